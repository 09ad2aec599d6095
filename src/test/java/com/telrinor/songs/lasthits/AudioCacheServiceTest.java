/*
 * Tests of the audio cache service against a local HTTP server: downloads, refused and stopped
 * downloads, deletion and replacement, saving and loading the cache map, downloads recorded for a
 * cache file that is no longer current, and merging another cache file in. Every locally broadcast
 * event is collected in events by its suffix, in order of arrival. Host.runAll drives the services
 * the app starts on this thread, against the one bound instance.
 */
package com.telrinor.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Twenty thousand bytes; the server sends them in two halves, so a download can be stopped
   * between the halves.
   */
  private static final byte[] SONG = new byte[20000];
  private static final String BROADCAST = "com.telrinor.songs.lasthits.AudioCache.broadcast.";

  /**
   * Holds action suffixes such as SAVED; setUp already leaves one ERROR here, and the checks below
   * count with it.
   */
  private final List<String> events = new ArrayList<>();
  private HttpServer server;
  private String song;
  /**
   * Both fields are written and read across the server's thread and the test's thread, hence
   * volatile; accept holds the last request's Accept header.
   */
  private volatile String accept;
  private volatile FileDownloader stopped;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    Host.reset();
    // serves any path as audio, *.html as a web page; /stop.mp3 stops its downloader midway
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      accept = exchange.getRequestHeaders().getFirst("Accept");
      String path = exchange.getRequestURI().getPath();
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The full 20000 bytes are declared even when the download is stopped after the first 10000.
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG, 0, SONG.length / 2);
        out.flush();
        if (path.equals("/stop.mp3")) {
          // The test sets stopped before handing this request's intent to that downloader.
          stopped.onDestroy();
        }
        out.write(SONG, SONG.length / 2, SONG.length / 2);
      }
    });
    server.start();
    song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "ERROR",
        "DELETED", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
      filter.addAction(BROADCAST + event);
    }
    // A filter that lists categories still matches intents that carry none, and this lets intents
    // carrying CATEGORY_DEFAULT match as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent.getAction().substring(BROADCAST.length()));
      }
    }, filter);
    cache = Host.bindableCache();
    // Makes "cache" the current file; the run that follows leaves the single ERROR event the tests
    // below start from.
    cache.setCurrentFile("cache", false);
    Host.runAll(cache);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private PendingIntent autoplay() {
    // Passed with a download so that a finished download starts a PLAY for position 7, which plays
    // counts among the intents that were run.
    return PendingIntent.getService(Host.app(), 0, AudioService.createPlayIntent(Host.app(), 7),
        PendingIntent.FLAG_IMMUTABLE);
  }

  private static long plays(List<Intent> ran) {
    return ran.stream().filter(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())).count();
  }

  @Test
  public void downloadCachesTheFileAndPlaysIt() throws Exception {
    assertTrue(cache.download(song, false, true, autoplay()));
    List<Intent> ran = Host.runAll(cache);
    assertEquals("audio/*", accept);
    assertTrue(events.containsAll(List.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "SAVED")));
    assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
    assertTrue(cache.isCached(song));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
    assertEquals(1, plays(ran));
    events.clear();
    // A request for an address that is already cached still answers true, but it is reported as
    // ALREADY_IN_CACHE.
    assertTrue(cache.downloadFile(song));
    Host.idle();
    assertTrue(events.contains("ALREADY_IN_CACHE"));
    // that was no download: the next one still ends in a save
    cache.downloadFile(song.replace("song", "next"));
    Host.runAll(cache);
    assertTrue(events.contains("SAVED"));
  }

  @Test
  public void refusedAndStoppedDownloadsLeaveNothingCached() throws Exception {
    String page = song.replace("song.mp3", "page.html");
    cache.downloadFile(page);
    Host.runAll(cache);
    // The first ERROR comes from setUp; the refused HTML page then gives two STATUS_CHANGE events
    // and its own ERROR.
    assertEquals(List.of("ERROR", "STATUS_CHANGE", "STATUS_CHANGE", "ERROR"), events.subList(0, 4));
    assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);

    String stop = song.replace("song", "stop");
    cache.downloadFile(stop);
    // The download intent is taken without running it, so the downloader can be built here and
    // stored in stopped before the server reaches the midpoint.
    Intent download = Host.next();
    stopped = Robolectric.buildService(FileDownloader.class).create().get();
    // This runs on the test's thread while the server's handler stops the downloader between the
    // two halves.
    stopped.onHandleIntent(download);
    Host.idle();
    assertEquals(CacheItem.Status.CANCELLED, cache.getItem(stop).status);
    assertFalse(cache.isCached(stop));
    assertFalse(new File(cache.getFilePath(stop)).exists());
  }

  @Test
  public void deleteAndReplaceRemoveTheFiles() throws Exception {
    cache.downloadFile(song);
    Host.runAll(cache);
    File first = new File(cache.getFilePath(song));
    // Downloading a cached address again with the second flag true replaces it at a new path. The
    // old file is deleted off this thread, hence the wait for DELETED.
    cache.download(song, true, false, null);
    Host.runAll(cache);
    Host.await(() -> events.contains("DELETED"));
    assertFalse(first.exists());
    File second = new File(cache.getFilePath(song));
    assertTrue(second.exists());

    events.clear();
    cache.onStartCommand(new Intent("com.telrinor.songs.lasthits.AudioCache.action.DELETE")
        .putExtra(AudioCacheService.EXTRA_FROM_URI, song), 0, 1);
    Host.await(() -> events.contains("DELETED"));
    assertFalse(second.exists());
    assertFalse(cache.isCached(song));
  }

  private void save() {
    cache.onStartCommand(new Intent("com.telrinor.songs.lasthits.AudioCache.action.SAVE_CACHE")
        .putExtra(AudioCacheService.EXTRA_FILENAME, "cache")
        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
  }

  @Test
  public void saveOnlyWhenChangedThenLoadInANewInstance() throws Exception {
    // Only setUp's ERROR is recorded so far, and a save with only-if-changed set starts no service
    // while the map is unchanged.
    assertEquals(List.of("ERROR"), events);
    save();
    assertNull(Host.next());
    cache.setCached(song, true);
    cache.setStatus(song, CacheItem.Status.DOWNLOADED);
    save();
    Host.runAll(cache);
    assertTrue(events.contains("SAVED"));

    // Dropping the static map makes the new instance read "cache" from disk; the entry set before
    // that load runs must survive the load.
    AudioCacheService.putCacheMap("cache", null);
    AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
    second.setCurrentFile("cache", false);
    second.setCached("http://tracked/while-loading.mp3", true);
    Host.runAll(second);
    assertTrue(events.contains("LOADED"));
    assertTrue(second.isCached(song));
    assertTrue(second.isCached("http://tracked/while-loading.mp3"));
    assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(song).status);
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
    cache.download(song, false, true, autoplay());
    // The current file changes before the queued download runs, yet the result is written to the
    // "cache" file the download was queued for, not to the current map.
    cache.setCurrentFile("other", false);
    List<Intent> ran = Host.runAll(cache);
    assertTrue(events.contains("DOWNLOADED"));
    assertEquals(1, plays(ran));
    assertTrue(AudioCacheMap.readFile(Host.app(), "cache").isCached(song));
    assertFalse(cache.isCached(song));

    // tracked by the current map too: recorded in both, reported once
    String next = song.replace("song", "next");
    cache.download(next, false, true, autoplay());
    cache.setCurrentFile("cache", false);
    // Queuing next in the current map too makes both maps track it; it is still reported once and
    // played once.
    cache.setStatus(next, CacheItem.Status.QUEUED);
    events.clear();
    ran = Host.runAll(cache);
    assertEquals(1, Collections.frequency(events, "DOWNLOADED"));
    assertEquals(1, plays(ran));
    assertTrue(AudioCacheMap.readFile(Host.app(), "other").isCached(next));
    assertTrue(cache.isCached(next));
  }

  @Test
  public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
    AudioCacheMap other = new AudioCacheMap(null);
    other.setCached("http://other/a.mp3", true);
    other.writeFile(Host.app(), "other");
    cache.setCached(song, true);
    // MERGE_AND_DELETE folds the entries of "other" into the current map. The file is then deleted
    // off this thread, and its name is marked as not found.
    Host.run(new Intent(Host.app(), AudioCacheLoader.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "other")
        .putExtra("com.telrinor.songs.lasthits.extra.MERGE_AND_DELETE", true), cache);
    Host.await(() -> !Host.app().getFileStreamPath("other").exists());
    assertTrue(events.contains("LOADED"));
    assertTrue(cache.isCached("http://other/a.mp3"));
    assertTrue(cache.isCached(song));
    assertTrue(AudioCacheService.isMarkedNotFound(Host.app(), "other"));
  }
}
