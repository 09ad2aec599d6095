package com.telrinor.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player. It plays the items of the playlist that the playlist service
 * last handed it: an item's cached file plays at once, an item not cached
 * is downloaded first and played when its download ends.
 */
public class AudioService extends Service {

  static final String ACTION_PLAY = "com.telrinor.songs.lasthits.AudioService.action.PLAY";
  static final String EXTRA_POSITION = "com.telrinor.songs.lasthits.AudioService.extra.POSITION";

  /**
   * Static, as the playlist service hands it on without an instance.
   */
  private static volatile Playlist playlist;
  MediaPlayer player;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  /**
   * Builds an intent that plays the item at the given position of the playlist.
   */
  static Intent createPlayIntent(Context context, int position) {
    Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
    intent.putExtra(EXTRA_POSITION, position);
    return intent;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Playlist current = playlist;
    if (intent != null && ACTION_PLAY.equals(intent.getAction()) && current != null) {
      int position = intent.getIntExtra(EXTRA_POSITION, -1);
      if (position >= 0 && position < current.items.size()) {
        play(current.items.get(position), position);
      }
    }
    return START_NOT_STICKY;
  }

  private void play(AudioItem item, int position) {
    LookupResult result = Lookup.find(item);
    if (result.code == Lookup.CODE_CACHED_FILE) {
      releasePlayer();
      player = new MediaPlayer();
      try {
        player.setDataSource(result.path);
        player.prepare();
        player.start();
      } catch (IOException e) {
        e.printStackTrace();
        releasePlayer();
      }
    } else {
      // download it first; the cache service sends the same PLAY once it is cached
      PendingIntent autoplayIntent = PendingIntent.getService(this, position,
          createPlayIntent(this, position), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent download = new Intent("com.telrinor.songs.lasthits.AudioCache.action.DOWNLOAD", null,
          this, AudioCacheService.class);
      download.putExtra(AudioCacheService.EXTRA_FROM_URI, item.path);
      download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
      download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
      startService(download);
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }
}
