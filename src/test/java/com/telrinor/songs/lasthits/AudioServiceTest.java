/*
 * Tests what a tap on a list item makes the audio service do: play the item's cached file, or
 * start a download with autoplay when the item has none. tap clicks the item, takes the PLAY
 * intent the click started, runs it in a new service and returns that service for inspection.
 */
package com.telrinor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private ListView list;

  @Before
  public void start() throws Exception {
    Host.reset();
    list = Host.list(Host.startApp(Host.bindableCache()));
  }

  /** Taps the item and runs the PLAY that the tap starts. */
  private AudioService tap(int position) {
    list.performItemClick(null, position, position);
    Intent play = Host.next();
    assertEquals(AudioService.ACTION_PLAY, play.getAction());
    return Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
  }

  @Test
  public void tapOnACachedItemPlaysItsFile() throws Exception {
    String path = Audio535668Test.cacheFirstItem().getPath();
    // The shadow player needs media info for a data source before it can prepare it; 1000 is the
    // duration in milliseconds and 0 the preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    AudioService player = tap(0);
    assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
    assertTrue(player.player.isPlaying());
  }

  @Test
  public void tapOnAnItemNotCachedDownloadsItWithAutoplay() {
    // Item 2 has no cached file, so running its PLAY starts a DOWNLOAD of its address.
    tap(2);
    Intent download = Host.next();
    assertEquals("com.telrinor.songs.lasthits.AudioCache.action.DOWNLOAD", download.getAction());
    assertEquals("http://localhost:8000/last-train.mp3", download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertTrue(download.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    PendingIntent autoplay = download.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
    // The autoplay intent carries position 2, the same item that was tapped.
    Intent play = shadowOf(autoplay).getSavedIntent();
    assertEquals(AudioService.ACTION_PLAY, play.getAction());
    assertEquals(2, play.getIntExtra(AudioService.EXTRA_POSITION, -1));
  }
}
