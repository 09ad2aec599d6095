package com.telrinor.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its metadata. It is read and written by a
 * {@link PlaylistLoader} and built from string arrays by a
 * {@link PlaylistExpander}.
 */
public class Playlist {

  final String id;
  /** when the playlist was made; a LOAD checks its age against it */
  final long timestamp;
  final String name;
  final String description;
  final String creator;
  final String notes;
  final List<AudioItem> items;

  private Playlist(String id, long timestamp, String name, String description,
      String creator, String notes, List<AudioItem> items) {
    this.id = id;
    this.timestamp = timestamp;
    this.name = name;
    this.description = description;
    this.creator = creator;
    this.notes = notes;
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  /**
   * Builds a playlist from what the given loader read. The context and
   * the mode are not needed to build it.
   */
  Playlist(PlaylistLoader loader, Context context, byte mode) {
    this(loader.id, loader.timestamp, loader.name, loader.description,
        loader.creator, loader.notes, loader.items);
  }

  /**
   * Reads and writes a playlist file. Its state may be set to CANCELLED
   * from another thread; a load checks it between items.
   */
  static class PlaylistLoader {

    enum LoaderState { STARTED, RUNNING, DONE, FAILED, CANCELLED }

    /** marks the start of a playlist file */
    private static final int MAGIC = 0x504c5331;

    volatile LoaderState state = LoaderState.STARTED;
    long timestamp;
    private String id;
    private String name;
    private String description;
    private String creator;
    private String notes;
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * Creates a loader that reads a playlist file.
     */
    PlaylistLoader() {
    }

    /**
     * Creates a loader that writes the given playlist.
     */
    PlaylistLoader(Playlist playlist) {
      timestamp = playlist.timestamp;
      id = playlist.id;
      name = playlist.name;
      description = playlist.description;
      creator = playlist.creator;
      notes = playlist.notes;
      items.addAll(playlist.items);
    }

    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Reads the app's private file of the given name.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file is broken
     */
    void load(Context context, String filename) throws IOException {
      if (isCancelled()) {
        return;
      }
      state = LoaderState.RUNNING;
      DataInputStream in = null;
      try {
        in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        if (in.readInt() != MAGIC) {
          throw new IOException("not a playlist file: " + filename);
        }
        timestamp = in.readLong();
        id = readString(in);
        name = readString(in);
        description = readString(in);
        creator = readString(in);
        notes = readString(in);
        int count = in.readInt();
        if (count < 0) {
          throw new IOException("broken playlist file: " + filename);
        }
        for (int i = 0; i < count; i++) {
          // stop here when cancelled from the main thread
          if (isCancelled()) {
            return;
          }
          items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
        }
        state = LoaderState.DONE;
      } catch (IOException e) {
        state = LoaderState.FAILED;
        throw e;
      } finally {
        if (in != null) {
          in.close();
        }
      }
    }

    /**
     * Writes the playlist in the format that load reads.
     */
    void write(DataOutputStream out) throws IOException {
      out.writeInt(MAGIC);
      out.writeLong(timestamp);
      writeString(out, id);
      writeString(out, name);
      writeString(out, description);
      writeString(out, creator);
      writeString(out, notes);
      out.writeInt(items.size());
      for (AudioItem item : items) {
        writeString(out, item.path);
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, item.trackType);
      }
    }

    private static String readString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
      out.writeBoolean(s != null);
      if (s != null) {
        out.writeUTF(s);
      }
    }
  }

  /**
   * Builds the items of a playlist from parallel string arrays. It may be
   * cancelled from another thread; expand checks between items.
   */
  static class PlaylistExpander {

    enum ExpanderState { STARTED, RUNNING, DONE, CANCELLED }

    volatile ExpanderState state = ExpanderState.STARTED;
    String name;
    String description;
    String creator;
    String notes;
    private final String id;
    private final long timestamp;
    private final List<AudioItem> items = new ArrayList<>();

    PlaylistExpander(String id, long timestamp) {
      this.id = id;
      this.timestamp = timestamp;
    }

    void cancel() {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    /**
     * Adds one item for each entry of the parallel arrays, until cancelled.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      if (isCancelled()) {
        return this;
      }
      state = ExpanderState.RUNNING;
      for (int i = 0; i < files.length; i++) {
        if (isCancelled()) {
          return this;
        }
        items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
      }
      state = ExpanderState.DONE;
      return this;
    }

    Playlist toPlaylist() {
      return new Playlist(id, timestamp, name, description, creator, notes, items);
    }
  }
}
