/*
 * Robolectric tests that drive the playlist manager service's LOAD, SAVE, EXPAND and CANCEL
 * actions and check the broadcasts it sends back. setUp records every result broadcast through a
 * local receiver. handle() then calls onHandleIntent directly, so each action runs synchronously,
 * and reduces the last broadcast to "EVENT STATUS". The playlist being saved or loaded is passed
 * through the manager's static current playlist, so tests set it before SAVE or EXPAND and read it
 * after LOAD.
 */
package com.telrinor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." + name,
   * so both must follow the manager's own prefix.
   */
  private static final String PREFIX = Audio535668_PlaylistManager.getActionPrefix();
  /**
   * Every extra key is this literal plus a name, so it has to match the keys the manager reads and
   * writes.
   */
  private static final String EXTRA = "com.telrinor.songs.lasthits.PlaylistManager.extra.";

  /**
   * Broadcasts in arrival order; handle() clears the list before each action, so indexes count
   * from that action's first broadcast.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private Audio535668_PlaylistManager manager;

  @Before
  public void setUp() throws Exception {
    Host.reset();
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // create() runs onCreate before any test calls onHandleIntent.
    manager = Robolectric.buildService(Audio535668_PlaylistManager.class).create().get();
  }

  private Intent intent(String action, String filename) {
    return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
  }

  /** Handles the intent and answers the last broadcast's event and its status. */
  private String handle(Intent intent) {
    broadcasts.clear();
    manager.onHandleIntent(intent);
    // Idling first lets any broadcast still queued for the receiver reach the list before it is
    // read.
    Host.idle();
    // Throws if the action sent no broadcast, which fails the test.
    Intent last = broadcasts.get(broadcasts.size() - 1);
    // For example, a "broadcast.PLAYLIST_NOT_LOADED" intent with STATUS "STALE" gives
    // "PLAYLIST_NOT_LOADED STALE", and an intent with no STATUS gives "... null".
    return last.getAction().substring(PREFIX.length() + "broadcast.".length())
        + " " + last.getStringExtra(EXTRA + "STATUS");
  }

  private static Playlist playlist(long timestamp, String... files) {
    // One array serves as files, titles, descriptions and track types, so each item's title equals
    // its path.
    return new Playlist.PlaylistExpander("list-1", timestamp).expand(files, files, files, files).toPlaylist();
  }

  private void save(Playlist playlist, String filename) {
    Audio535668_PlaylistManager.setCurrentPlaylist(playlist);
    assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE", filename)));
  }

  @Test
  public void loadGivesTheSavedPlaylist() {
    save(playlist(System.currentTimeMillis(), "a.mp3", "b.mp3"), "saved");
    // Cleared so that only the load can set the current playlist again.
    Audio535668_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("PLAYLIST_LOADED null", handle(Audio535668_PlaylistManager.createLoadIntent(Host.app(), "saved")));
    assertEquals("list-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Audio535668_PlaylistManager.getCurrentPlaylist();
    assertEquals(2, loaded.items.size());
    assertEquals("b.mp3", loaded.items.get(1).path);
    assertEquals(PlaylistStatus.FRESH, Audio535668_PlaylistManager.readStatus(Host.app()));
  }

  @Test
  public void loadReportsWhyNothingWasLoaded() throws Exception {
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "missing")));
    // A timestamp of 1000 ms after the epoch is older than the 1000 ms maximum age at any current
    // clock, so the load reports STALE.
    save(playlist(1000, "a.mp3"), "old");
    assertEquals("PLAYLIST_NOT_LOADED STALE",
        handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
    // Mode 0 is MODE_PRIVATE; the three bytes are not a saved playlist, so reading them fails.
    try (FileOutputStream out = Host.app().openFileOutput("broken", 0)) {
      out.write(new byte[] {1, 2, 3});
    }
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(intent("LOAD", "broken")));
    // With no FILENAME extra, the result is a general ERROR rather than PLAYLIST_NOT_LOADED.
    assertEquals("ERROR ERROR_LOADING", handle(new Intent(PREFIX + "action.LOAD")));
  }

  @Test
  public void expandBuildsTheItemsFromTheArraysAndSaves() {
    // An empty playlist, so every item after expanding comes from the resource arrays.
    Audio535668_PlaylistManager.setCurrentPlaylist(playlist(1000));
    handle(intent("EXPAND", "expanded")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.catalog_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalog_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalog_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    // EXPANDED must come before SAVED, as SAVE_AFTER_EXPANDING saves the expanded list.
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
    Playlist expanded = Audio535668_PlaylistManager.getCurrentPlaylist();
    assertEquals("City Rain", expanded.items.get(1).title);
    assertEquals("audio/mpeg", expanded.items.get(1).trackType);
    assertEquals("PLAYLIST_LOADED null",
        handle(Audio535668_PlaylistManager.createLoadIntent(Host.app(), "expanded")));
    assertEquals(3, Audio535668_PlaylistManager.getCurrentPlaylist().items.size());
  }

  @Test
  public void expandAndSaveWithoutTheirInputsFail() {
    assertEquals("ERROR ERROR_EXPANDING", handle(intent("EXPAND", null)));
    Audio535668_PlaylistManager.setCurrentPlaylist(playlist(1000));
    assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", null)));
  }

  /** A manager that is sent CANCEL as soon as its load opens the file. */
  static class CancelledWhileLoading extends Audio535668_PlaylistManager {
    boolean busyLoading;

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
      busyLoading = isBusyLoading(Host.app());
      // CANCEL goes through onStartCommand, as a second start would, while onHandleIntent is still
      // running the load on this thread.
      onStartCommand(new Intent(getActionPrefix() + "action.CANCEL"), 0, 2);
      return super.openFileInput(name);
    }
  }

  @Test
  public void cancelStopsARunningLoad() {
    save(playlist(System.currentTimeMillis(), "a.mp3"), "saved");
    CancelledWhileLoading cancelled = Robolectric.buildService(CancelledWhileLoading.class).create().get();
    // handle() calls whatever manager this field holds.
    manager = cancelled;
    assertEquals("ERROR CANCELLED_LOADING", handle(intent("LOAD", "saved")));
    assertTrue(cancelled.busyLoading);
    // Once cancelled, no busy flag is left set.
    assertFalse(Audio535668_PlaylistManager.isBusyLoading(Host.app()));
    assertFalse(Audio535668_PlaylistManager.isBusySaving(Host.app()));
    assertFalse(Audio535668_PlaylistManager.isExpanding(Host.app()));
  }
}
