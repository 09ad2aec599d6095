package com.telrinor.songs.lasthits;

  // the tags read from a track's file; any of them may be null
  final class TrackInfo
  {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
  }
