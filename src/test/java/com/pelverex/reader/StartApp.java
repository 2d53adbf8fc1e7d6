/*
 * Starts the reader app as a JUnit test so it can be run from the build, and prints the loaded
 * page and whether each of the four plugin ids has a plugin behind it.
 */
package com.pelverex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): launches MainActivity under Robolectric and prints the
 * page that the bridge loaded and the plugins that it registered. Surefire runs it on demand only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the tasks queued on the main looper so the bridge's page load has happened before its
    // URL is read.
    shadowOf(Looper.getMainLooper()).idle();
    Bridge bridge = activity.getBridge();
    System.out.println("Page: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    for (String id : new String[] {"NativeTts", "ExternalLink", "SharedFile", "SaveFile"}) {
      // A null handle means no plugin answers to that id, so it prints as not registered.
      PluginHandle handle = bridge.getPlugin(id);
      System.out.println("Plugin " + id + ": "
        + (handle != null ? handle.getInstance().getClass().getName() : "not registered"));
    }
  }
}
