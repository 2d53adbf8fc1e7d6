/*
 * Holds one static helper that removes built-in entries from the WebView's text-selection menu;
 * the private constructor stops instantiation.
 */
package compat;

import android.webkit.WebSettings;

/** WebView settings that exist from API 24 on. */
public final class SelectionMenuSettings {

  private SelectionMenuSettings() {}

  /** Turns off the WebView's own selection menu items: share, web search and process-text. */
  public static void disableMenuItems(WebSettings settings) {
    settings.setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_SHARE
      | WebSettings.MENU_ITEM_WEB_SEARCH | WebSettings.MENU_ITEM_PROCESS_TEXT);
  }
}
