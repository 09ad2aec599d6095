package com.telrinor.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves the current playlist in the
 * background. Its progress is stored as a {@link PlaylistStatus} in
 * shared preferences and reported to listeners through local broadcasts.
 */
public class Audio535668_PlaylistManager extends IntentService {
  
  // members --------------------------------------------------------------
  
  private volatile PlaylistStatus status;
  /**
   * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
   * thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Once set by a CANCEL intent it is never reset, so any later LOAD or EXPAND handled by this
   * instance reports as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so the playlist outlives a single service instance and is shared by every caller in
   * the process.
   */
  private static Playlist currentPlaylist;
    
  // setup ----------------------------------------------------------------
  
  /**
   * Creates a new PlaylistManager.
   */
  public Audio535668_PlaylistManager() {
    // Names the worker thread; IntentService handles queued intents one at a time on it.
    super("Audio535668_PlaylistManager");
    
    // Sets only the field; preferences keep the previous status until setStatus runs.
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Builds an intent that loads the given playlist file without an age limit.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.LOAD", 
        null, context, Audio535668_PlaylistManager.class);
    intent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns the age check off; a LOAD intent without this extra gets 86400000 ms,
    // which is 24 hours.
    intent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  // play list loading ----------------------------------------------------
  
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // A new loader per load, so cancelling from onStartCommand or onDestroy reaches the latest
    // one.
    playlistLoader = new Playlist.PlaylistLoader();
    try {
      long start = System.currentTimeMillis();

      playlistLoader.load(this, filename);
      
      // stop if the load was cancelled or failed
      if (playlistLoader.isCancelled() || (playlistLoader.state 
          == Playlist.PlaylistLoader.LoaderState.FAILED)) {
        // Returns null without changing the status, so it stays LOADING unless the caller sets
        // another.
        return playlist;
      }
      
      // verify age of file
      long age = start - playlistLoader.timestamp;
      if (maxAge > 0) {
        if (age < 0 || age > maxAge) {
          // the file is too old
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
      }
      
      // create elements of new Playlist
      playlist = new Playlist(playlistLoader, this, (byte) 0);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the last playlist status directly from preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(
        "com.telrinor.songs.lasthits.Audio535668.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Gets the prefix used for all actions broadcast over the LocalBroadcastManager
   * system.
   */
  public static String getActionPrefix() {
    return "com.telrinor.songs.lasthits.Audio535668.PlaylistManager.";
  }
  
  /**
   * Sets the reference to the current Playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename skips writing and ends in ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        playlistLoader.state 
          = Playlist.PlaylistLoader.LoaderState.RUNNING;
        
        DataOutputStream outstream = null;
        try {
          // MODE_PRIVATE replaces any existing file of that name.
          outstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 
              MODE_PRIVATE)));
          playlistLoader.write(outstream);
          playlistLoader.state 
            = Playlist.PlaylistLoader.LoaderState.DONE;
        } catch (IOException e) {
          playlistLoader.state 
            = Playlist.PlaylistLoader.LoaderState.FAILED;
          // Rethrown so the outer catch reports ERROR_SAVING; the loader state is FAILED by then.
          throw e;
        } finally {
          // A flush or close failure also ends in ERROR_SAVING, even when the loader state is
          // already DONE; the stream is closed even when the flush fails.
          if (outstream != null) {
            try {
              outstream.flush();
            } finally {
              outstream.close();
            }
          }
        }
        
        setStatus(PlaylistStatus.SAVED);
        
        // notify listeners
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // no filename provided or the file could not be written
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field serves this instance; the preference copy lets readStatus answer from any context.
    // commit writes synchronously, so a read right after sees the new value.
    this.status = status;
    // persist to shared prefs so it can be read by readStatus
    SharedPreferences prefs = getSharedPreferences(
        "com.telrinor.songs.lasthits.Audio535668.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.broadcast.ERROR");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before, which tells receivers what failed.
    statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(statusIntent);
  }
  
  /**
   * An accessor for the currently loaded Playlist object.
   * @return the Playlist last loaded or expanded
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Answers true whenever this service is currently expanding.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Answers true whenever this service is currently loading or expanding.
   */
  static boolean isBusyLoading(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Answers true whenever this service is currently saving or expanding.
   */
  static boolean isBusySaving(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    // EXPANDING counts as saving, since an expand can end in a save.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  // service lifecycle ----------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
    // a convenience for broadcasting to registered listeners
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // make sure to stop any ongoing loading first!
    if (status != PlaylistStatus.SAVING) {
      // tell the loader to stop loading and exit on next iteration
      if (playlistLoader != null && (playlistLoader.state
          == Playlist.PlaylistLoader.LoaderState.STARTED || playlistLoader.state
          == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
        playlistLoader.state 
          = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // tell the expander to stop expanding and exit on next iteration
    if (playlistExpander != null && (playlistExpander.state
        == Playlist.PlaylistExpander.ExpanderState.STARTED || playlistExpander.state
        == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    if (intent != null && (action = intent.getAction()) != null) { 
      if ("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation outranks the result: even a loaded playlist is reported as
          // CANCELLED_LOADING.
          if (cancelled || (playlistLoader != null && 
                playlistLoader.isCancelled()) ||
              (playlistExpander != null && 
                playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // notify listeners of loaded playlist
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so receivers calling getCurrentPlaylist already get the
            // new playlist.
            currentPlaylist = playlist;
            statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
            statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", 
                playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
          } else {
            // notify listeners that the playlist was not loaded
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
            // the loader failed without throwing.
            statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
            statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(statusIntent);
          }
        } else {
          // no filename provided!
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.EXPAND".equals(action)) {
        // call to expand current playlist, which gets passed to
        // the reference in this class
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
        String playlistId = playlist.id;
        
        Playlist expandedPlaylist = null;
        int filesResId = intent.getIntExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResId = intent.getIntExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; the save then rejects it and reports ERROR_SAVING.
        boolean doSave = !"".equals(filename) && 
          intent.getBooleanExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else {
          Resources res = getResources();
          if (res != null) {
            // create expander
            playlistExpander = new Playlist.PlaylistExpander(
              playlist.id, playlist.timestamp);
            // create arrays of the parallel arrays of String resources
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs = res.getStringArray(descsResId);
            String[] types = res.getStringArray(typesResId);
            
            // copy over the list metadata from the current 
            // playlist BEFORE EXPANDING it
            playlistExpander.name = playlist.name;
            playlistExpander.description = playlist.description;
            playlistExpander.creator = playlist.creator;
            playlistExpander.notes = playlist.notes;
            
            expandedPlaylist = playlistExpander
              .expand(files, titles, descs, types)
              .toPlaylist();
          }
        }

        // A cancelled expander wins over any result it returned.
        if (playlistExpander != null && 
            playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          
          // notify listeners of expanded playlist
          Intent statusIntent = new Intent();
          statusIntent.setAction("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the broadcast, as on load.
          currentPlaylist = expandedPlaylist;
          statusIntent.putExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", 
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(statusIntent);
          
          // The save runs after the EXPANDED broadcast, so the status moves on to SAVED or
          // ERROR_SAVING.
          if (doSave) {
            // save it now
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        
        } else {
          // EXPAND with no current playlist has nothing to expand and reports an error without
          // ids.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.telrinor.songs.lasthits.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.CANCEL".equals(action)) {
        // nothing to do; cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && 
        "com.telrinor.songs.lasthits.Audio535668.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
      // work that onHandleIntent is still busy with.
      cancelled = true;
      // tell the loader to stop loading and exit on next iteration
      if (playlistLoader != null) {
        playlistLoader.state 
          = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
  
      // tell the expander to stop expanding and exit on next iteration
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      
      stopSelf();
    }
    // The CANCEL intent is still queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
