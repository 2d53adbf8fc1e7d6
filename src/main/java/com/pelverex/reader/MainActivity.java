package com.pelverex.reader;

import compat.SelectionMenuSettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Hosts the Capacitor WebView and intercepts system text-selection actions. */
public class MainActivity extends BridgeActivity {

  /**
   * 30 retries at 600 ms apart gives roughly 18 s for the web layer to come up before giving up.
   */
  private static final int SHARE_RETRY_MAX = 30;
  private static final long SHARE_RETRY_DELAY_MS = 600L;

  /** Selection action mode currently being tracked. */
  private ActionMode selectionActionMode;
  private Handler shareRetryHandler;
  private String pendingSharedJson;
  private int shareAttempts;
  private int fileReadyAttempts;
  private static final ExecutorService SHARE_FILE_EXEC = Executors.newSingleThreadExecutor();
  /** Identity of the last Intent we processed — avoids processing the same Intent twice. */
  private Intent lastCapturedIntent;

  /** Registers the app's plugins and captures any incoming share Intent. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge.
    registerPlugin(NativeTtsPlugin.class);
    registerPlugin(ExternalLinkPlugin.class);
    registerPlugin(SharedFilePlugin.class);
    registerPlugin(SaveFilePlugin.class);
    super.onCreate(savedInstanceState);
    captureSharedText(getIntent());
    getOnBackPressedDispatcher().addCallback(this, new MainActivityBackCallback(this, true));
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    captureSharedText(intent);
  }

  /**
   * Reads ACTION_SEND text (title + text) from the incoming Intent and queues
   * it for delivery to the web layer. Idempotent per Intent identity.
   */
  private void captureSharedText(Intent intent) {
    if (intent == null) return;
    // onCreate and onNewIntent can hand over the same Intent object; the identity check stops it
    // being delivered twice.
    if (intent == lastCapturedIntent) return;
    lastCapturedIntent = intent;
    if (!Intent.ACTION_SEND.equals(intent.getAction())) return;

    // Stream shares (files) are staged separately.
    if (intent.hasExtra(Intent.EXTRA_STREAM)) {
      captureSharedFile(intent);
      return;
    }

    String type = intent.getType();
    // Only text/plain shares are taken; the Intent is still marked as seen, so it is never
    // retried.
    if (type == null || !"text/plain".equals(type)) return;
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    if (text == null || text.length() == 0) return;
    CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
    try {
      pendingSharedJson = new JSONObject()
        .put("title", title != null ? title.toString() : "")
        .put("text", text.toString())
        .toString();
    } catch (Exception ignored) {
      pendingSharedJson = null;
      return;
    }
    shareAttempts = 0;
    // Reset the counter per new share and post the first attempt with no delay.
    scheduleShareDelivery(0);
  }

  private void captureSharedFile(Intent intent) {
    Uri uri;
    try {
      Object extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      // An extra that is not a Uri is treated as absent.
      uri = (extra instanceof Uri) ? (Uri) extra : null;
    } catch (Exception ignored) {
      return;
    }
    if (uri == null) return;
    final Context ctx = getApplicationContext();
    String type = intent.getType();
    String name = SharedFileStaging.queryDisplayName(ctx, uri);
    // Signal intake synchronously, then copy the bytes in the background.
    SharedFileStaging.begin(ctx, name, type);
    SHARE_FILE_EXEC.execute(() -> onSharedFileCopied(ctx, uri));
  }

  static void runFileReadySignal(MainActivity activity) {
    activity.deliverFileReadySignal();
  }

  static void runSharedTextDelivery(MainActivity activity) {
    activity.deliverSharedText();
  }

  static void handleFileReadyResult(MainActivity activity, String value) {
    activity.processFileReadyResult(value);
  }

  static void handleSharedTextResult(MainActivity activity, String value) {
    activity.processSharedTextResult(value);
  }

  private void deliverSharedText() {
    if (pendingSharedJson == null) return;
    if (getBridge() == null) {
      retryShareLater();
      return;
    }
    WebView webView = getBridge().getWebView();
    if (webView == null) {
      retryShareLater();
      return;
    }
    // pendingSharedJson is serialized JSON, so it inlines as a valid object literal. 'ok' and
    // 'queued' clear it, as the page then holds it; 'err' keeps it pending for another attempt.
    String js = "(function(){try{var d=" + pendingSharedJson
      + ";if(typeof window.__pelverexOnSharedText==='function'){"
      + "window.__pelverexOnSharedText(d);return 'ok';}"
      + "(window.__zhShareQueue=window.__zhShareQueue||[]).push(d);return 'queued';"
      + "}catch(e){return 'err';}})()";
    webView.evaluateJavascript(js, this::processSharedTextResult);
  }

  private void deliverFileReadySignal() {
    if (!SharedFileStaging.hasReadyStagedFile(this)) return;
    WebView webView = null;
    if (getBridge() != null) webView = getBridge().getWebView();
    if (webView == null) {
      retryFileReadyLater();
      return;
    }
    // Returns 'wait' while the handler is undefined; anything but 'ok' retries.
    String js = "(function(){try{if(typeof window.__pelverexOnSharedFileReady==='function')"
      + "{window.__pelverexOnSharedFileReady();return 'ok';}return 'wait';}catch(e){return 'err';}})()";
    webView.evaluateJavascript(js, this::processFileReadyResult);
  }

  /** Runs on a background thread; hops back to main to signal the renderer. */
  private void onSharedFileCopied(Context ctx, Uri uri) {
    boolean ok = SharedFileStaging.copyIntoPlace(ctx, uri);
    if (ok) {
      // Called on the executor thread; the counter and the handler belong to the main thread.
      runOnUiThread(() -> {
        fileReadyAttempts = 0;
        scheduleFileReadySignal(0);
      });
    }
  }

  private void processFileReadyResult(String value) {
    // evaluateJavascript hands back a JSON-encoded string, so quotes are stripped; null becomes ""
    // and counts as failure.
    String r = value != null ? value.replace("\"", "").trim() : "";
    if (!"ok".equals(r)) retryFileReadyLater();
  }

  private void processSharedTextResult(String value) {
    String r = value != null ? value.replace("\"", "").trim() : "";
    if ("ok".equals(r) || "queued".equals(r)) {
      pendingSharedJson = null;
    } else {
      retryShareLater();
    }
  }

  private void retryFileReadyLater() {
    fileReadyAttempts++;
    // Stops after SHARE_RETRY_MAX retries; the counter is reset for each successfully copied file.
    if (fileReadyAttempts > SHARE_RETRY_MAX) return;
    scheduleFileReadySignal(SHARE_RETRY_DELAY_MS);
  }

  /** Disables the WebView's selection menu items on API 24+. */
  private void disableSelectionMenuItems(WebView webView) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
    SelectionMenuSettings.disableMenuItems(webView.getSettings());
  }

  @SuppressLint("NewApi")
  private boolean isPasteItem(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.paste) return true;
    // pasteAsPlainText exists only from API 26, hence the version check.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && id == android.R.id.pasteAsPlainText;
  }

  private void retryShareLater() {
    if (pendingSharedJson == null) return;
    shareAttempts++;
    // After the last retry the pending text is dropped.
    if (shareAttempts > SHARE_RETRY_MAX) {
      pendingSharedJson = null;
      return;
    }
    scheduleShareDelivery(SHARE_RETRY_DELAY_MS);
  }

  private void scheduleFileReadySignal(long delayMs) {
    // One main-looper handler, created lazily, serves both text and file retries.
    if (shareRetryHandler == null) shareRetryHandler = new Handler(Looper.getMainLooper());
    shareRetryHandler.postDelayed(this::deliverFileReadySignal, delayMs);
  }

  private void scheduleShareDelivery(long delayMs) {
    if (pendingSharedJson == null) return;
    if (shareRetryHandler == null) {
      shareRetryHandler = new Handler(Looper.getMainLooper());
    }
    shareRetryHandler.postDelayed(this::deliverSharedText, delayMs);
  }

  /** Removes every item from the selection menu except paste. */
  private void stripSelectionMenu(ActionMode mode) {
    Menu menu = mode.getMenu();
    if (menu == null) return;
    // Walk backwards because removing an item shifts the later indices.
    for (int i = menu.size() - 1; i >= 0; i--) {
      MenuItem item = menu.getItem(i);
      if (isPasteItem(item)) continue;
      menu.removeItem(item.getItemId());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Allow media playback without a user gesture.
    WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
    if (webView != null) {
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      // Keep the WebView's own text zoom neutral at 100%.
      webView.getSettings().setTextZoom(100);
      disableSelectionMenuItems(webView);
    }
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    super.onActionModeFinished(mode);
    // Clear only our tracked mode so the next selection is stripped again.
    if (mode == selectionActionMode) selectionActionMode = null;
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    // While a tracked mode is open, later action modes are left untouched.
    if (selectionActionMode != null) return;
    selectionActionMode = mode;
    stripSelectionMenu(mode);
  }
}
