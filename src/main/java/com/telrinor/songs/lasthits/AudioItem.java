package com.telrinor.songs.lasthits;

/**
 * One track of a playlist.
 */
public class AudioItem {

  /** the address of the track's audio */
  final String path;
  final String title;
  final String description;
  /** the MIME type of the track, as the catalog gives it */
  final String trackType;

  AudioItem(String path, String title, String description, String trackType) {
    this.path = path;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
