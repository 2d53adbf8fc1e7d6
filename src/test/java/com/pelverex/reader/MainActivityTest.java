/*
 * Checks MainActivity's wiring under Robolectric: the launcher intent resolves to it, its bridge
 * registers four plugins and configures the WebView, the back key defers to the page, and a
 * floating selection menu is cut down to paste. The WebView's settings are swapped for a recording
 * subclass after create() has built the view. The later lifecycle steps then apply their settings
 * to that recording object, where the test can read them.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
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
    // Only create() runs here, so the WebView exists and its settings can be replaced before
    // start, postCreate and resume run.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
    WebView webView = controller.get().findViewById(com.getcapacitor.android.R.id.webview);
    MenuItemSettings settings = new MenuItemSettings();
    // ReflectionHelpers replaces the shadow's private webSettings field, so the settings the
    // activity configures go to this recording instance.
    ReflectionHelpers.setField(shadowOf(webView), "webSettings", settings);
    MainActivity activity = controller.start().postCreate(null).resume().visible().get();

    assertEquals(webView, activity.getBridge().getWebView());
    for (String id : new String[] {"NativeTts", "ExternalLink", "SharedFile", "SaveFile"}) {
      assertNotNull(id, activity.getBridge().getPlugin(id));
    }
    // The activity must allow media playback without a user gesture and keep text zoom at 100
    // percent.
    assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    assertEquals(100, settings.getTextZoom());
    assertEquals(WebSettings.MENU_ITEM_SHARE | WebSettings.MENU_ITEM_WEB_SEARCH
      | WebSettings.MENU_ITEM_PROCESS_TEXT, settings.disabledMenuItems);
  }

  @Test
  public void backKeyFinishesUnlessThePageConsumesIt() {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // The press evaluates a script that calls window.__pelverexBack; answer then feeds the page's
    // reply to that script's callback.
    assertTrue(page.lastScript().contains("window.__pelverexBack()"));
    page.answer("\"consumed\"");
    assertFalse(page.activity.isFinishing());
    // A second press is needed because the first one was consumed and left the activity open.
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    page.answer("\"none\"");
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void selectionActionModeKeepsOnlyPaste() {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    // The callback offers copy, paste, share and select all, but after startActionMode only paste
    // remains, so the menu size is 1.
    ActionMode mode = page.webView.startActionMode(new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(0, android.R.id.copy, 0, "Copy");
        menu.add(0, android.R.id.paste, 1, "Paste");
        menu.add(0, android.R.id.shareText, 2, "Share");
        menu.add(0, android.R.id.selectAll, 3, "Select all");
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {}
    }, ActionMode.TYPE_FLOATING);
    assertEquals(1, mode.getMenu().size());
    assertEquals(android.R.id.paste, mode.getMenu().getItem(0).getItemId());
  }
}
