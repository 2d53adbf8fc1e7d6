package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** RoboWebSettings forgets the disabled menu items; this one keeps them. */
  static class MenuItemSettings extends RoboWebSettings {
    int disabledMenuItems;

    @Override
    public void setDisabledActionModeMenuItems(int items) {
      disabledMenuItems = items;
    }
  }

  @Test
  public void startsTheBridgeWithThePluginsAndSetsUpTheWebView() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.pelverex.reader");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
    WebView webView = controller.get().findViewById(com.getcapacitor.android.R.id.webview);
    MenuItemSettings settings = new MenuItemSettings();
    ReflectionHelpers.setField(shadowOf(webView), "webSettings", settings);
    MainActivity activity = controller.start().postCreate(null).resume().visible().get();

    assertEquals(webView, activity.getBridge().getWebView());
    for (String id : new String[] {"NativeTts", "ExternalLink", "SharedFile", "SaveFile"}) {
      assertNotNull(id, activity.getBridge().getPlugin(id));
    }
    assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    assertEquals(100, settings.getTextZoom());
    assertEquals(WebSettings.MENU_ITEM_SHARE | WebSettings.MENU_ITEM_WEB_SEARCH
      | WebSettings.MENU_ITEM_PROCESS_TEXT, settings.disabledMenuItems);
  }
}
