package com.telrinor.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: it runs the services that the app starts and gives the
 * binding its service.
 */
final class Host {

  private Host() { }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Clears what the app keeps in static fields, which outlive a test. */
  static void reset() {
    Audio535668_PlaylistManager.setCurrentPlaylist(null);
    AudioService.onPlaylistLoaded(null);
    AudioCacheService.putCacheMap(Audio535668.CACHE_FILE, null);
  }

  /** A cache service that a bindService of the app connects to. */
  static AudioCacheService bindableCache() {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
    return cache;
  }

  /** The next service that the app started, or null. */
  static Intent next() {
    idle();
    return shadowOf(app()).getNextStartedService();
  }

  /**
   * Runs one started service: the cache's own intents go to the given instance, and its bind
   * (recorded here too, with no action) is already served.
   */
  @SuppressWarnings("unchecked")
  static void run(Intent intent, AudioCacheService cache) throws Exception {
    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    if (type == AudioCacheService.class) {
      if (intent.getAction() != null) {
        cache.onStartCommand(intent, 0, 1);
      }
    } else if (IntentService.class.isAssignableFrom(type)) {
      Service service = Robolectric.buildService(type).create().get();
      Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      handle.invoke(service, intent);
    } else {
      Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
    idle();
  }

  /** Runs the started services until none is left. */
  static void runAll(AudioCacheService cache) throws Exception {
    for (Intent intent = next(); intent != null; intent = next()) {
      run(intent, cache);
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for work on other threads, at most five seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }
}
