package com.telrinor.songs.lasthits;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    ListView list = Host.list(Host.startApp(Host.bindableCache()));
    System.out.println("On screen:");
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
  }
}
