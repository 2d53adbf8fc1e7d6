/*
 * Routes the back key through the page: a script asks window.__pelverexBack for a verdict, and the
 * activity finishes unless that verdict is consumed.
 */
package com.pelverex.reader;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

// Back-press handler that lets the web layer consume the back key first.
class MainActivityBackCallback extends OnBackPressedCallback {
  private final MainActivity activity;
  public MainActivityBackCallback(MainActivity activity, boolean enabled) {
    super(enabled);
    this.activity = activity;
  }
  @Override
  public void handleOnBackPressed() {
    // getBridge() is checked before getWebView(), so a bridge that does not exist yet yields a
    // null WebView instead of throwing.
    WebView webView = (activity.getBridge() != null) ? activity.getBridge().getWebView() : null;
    // With no WebView there is nothing to ask, so close directly.
    if (webView == null) {
      activity.finish();
      return;
    }
    // The web layer decides through __pelverexBack; 'none' if it is undefined.
    String js = "(function(){try{return (typeof window.__pelverexBack==='function')?window.__pelverexBack():'none'}catch(e){return 'err'}})()";
    // evaluateJavascript answers asynchronously with the JSON form of the returned value, so a
    // string verdict arrives wrapped in double quotes.
    webView.evaluateJavascript(js, this::processBackResult);
  }
  /**
   * Static entry point that lets another class feed a script result into this callback's verdict
   * handling.
   */
  static void handleBackResult(MainActivityBackCallback callback, String value) {
    callback.processBackResult(value);
  }
  /** Anything other than "consumed" closes the activity. */
  private void processBackResult(String value) {
    // Stripping quotes turns "consumed" into consumed; a null result becomes an empty string and
    // so finishes.
    String r = value != null ? value.replace("\"", "").trim() : "";
    // 'none', 'err' and a null result all close the activity, on the UI thread.
    if (!"consumed".equals(r)) {
      activity.runOnUiThread(activity::finish);
    }
  }
}
