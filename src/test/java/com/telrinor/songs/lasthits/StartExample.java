package com.telrinor.songs.lasthits;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints the titles on its main screen. The host's part
 * only: it starts Audio535668, runs the services that the app starts and gives the binding its
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() throws Exception {
    AudioCacheService cache = Host.bindableCache();
    Audio535668 activity = Robolectric.buildActivity(Audio535668.class).setup().get();
    Host.runAll(cache);
    ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("On screen:");
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
  }
}
