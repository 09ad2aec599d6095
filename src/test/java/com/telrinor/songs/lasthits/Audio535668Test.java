/*
 * Robolectric tests of the main activity: its first start lists and saves the catalog, and a long
 * press on an item shows what is known about its track. Each test clears static state and starts
 * the app with a cache service that the app's bindService connects to. cacheFirstItem makes item 0
 * count as cached, for these tests and for AudioServiceTest.
 */
package com.telrinor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio535668Test {

  private Audio535668 activity;
  private ListView list;

  @Before
  public void start() throws Exception {
    Host.reset();
    activity = Host.startApp(Host.bindableCache());
    list = Host.list(activity);
  }

  @Test
  public void firstStartListsAndSavesTheCatalog() {
    String[] titles = activity.getResources().getStringArray(R.array.catalog_titles);
    assertEquals(titles.length, list.getCount());
    // The list's items are the catalog titles themselves, so position 1 holds the second title.
    assertEquals(titles[1], list.getItemAtPosition(1));
    assertTrue(activity.getFileStreamPath(Audio535668.PLAYLIST_FILE).exists());
  }

  /** Caches item 0 in the app's cache map and answers its file. */
  static File cacheFirstItem() throws Exception {
    String uri = Audio535668_PlaylistManager.getCurrentPlaylist().items.get(0).path;
    AudioCacheMap map = AudioCacheService.getCacheMap(Audio535668.CACHE_FILE);
    // Lookup.find counts a cached file only while the map marks the address cached and the file
    // exists on disk, so the file is created first and then recorded and flagged.
    File file = new File(map.createFilePath(uri));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    map.setFilePath(uri, file.getPath());
    map.setCached(uri, true);
    return file;
  }

  private String longPress(int position, BooleanSupplier shown) throws Exception {
    // The listener is called directly with no view. The result may come from another thread, so
    // the caller's condition is awaited before the latest dialog is read; a dialog that is not
    // showing gives null.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    Host.await(shown);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
  }

  @Test
  public void longPressOnACachedItemShowsItsTags() throws Exception {
    String path = cacheFirstItem().getPath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    String text = longPress(0, () -> activity.showTrackInfo);
    // The tags read from the cached file sit between the title and the address, one per line, in
    // the order artist, album, year.
    assertEquals("Morning Light\nThe Band\nFirst Album\n1999\nhttp://localhost:8000/morning-light.mp3", text);
  }

  @Test
  public void longPressOnAnItemNotCachedShowsTitleAndAddress() throws Exception {
    // Without a cached file, the message holds just the title and the item's address.
    assertEquals("City Rain\nhttp://localhost:8000/city-rain.mp3", longPress(1, () -> activity.showTrackInfo));
  }

  @Test
  public void longPressOnAnUnreadableFileToasts() throws Exception {
    String path = cacheFirstItem().getPath();
    // A retriever that throws for the cached file's source turns the long press into a toast
    // instead of a dialog.
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource(path), new IllegalArgumentException());
    longPress(0, () -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
