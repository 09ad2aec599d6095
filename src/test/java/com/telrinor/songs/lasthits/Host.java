package com.telrinor.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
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

  /**
   * Clears what the app keeps in static fields, which outlive a test, and the support library's
   * LocalBroadcastManager with the receivers of the last test's services.
   */
  static void reset() throws ReflectiveOperationException {
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    Audio535668_PlaylistManager.setCurrentPlaylist(null);
    AudioService.onPlaylistLoaded(null);
    for (String cacheFile : new String[] {Audio535668.CACHE_FILE, "cache", "other"}) {
      AudioCacheService.putCacheMap(cacheFile, null);
    }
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

  /** Runs the started services until none is left, and answers them. */
  static List<Intent> runAll(AudioCacheService cache) throws Exception {
    List<Intent> ran = new ArrayList<>();
    for (Intent intent = next(); intent != null; intent = next()) {
      run(intent, cache);
      ran.add(intent);
    }
    return ran;
  }

  /** Starts the main screen and runs what it starts. */
  static Audio535668 startApp(AudioCacheService cache) throws Exception {
    Audio535668 activity = Robolectric.buildActivity(Audio535668.class).setup().get();
    runAll(cache);
    return activity;
  }

  static ListView list(Audio535668 activity) {
    return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
