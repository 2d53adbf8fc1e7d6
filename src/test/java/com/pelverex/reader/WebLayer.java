/*
 * Drives MainActivity from tests the way the page's JavaScript would. A test calls launch, then
 * post or call for each plugin request; each post waits for the bridge's plugin thread and then
 * the main looper before returning. Replies are read back from the shadow WebView's last evaluated
 * script, so later scripts overwrite earlier ones and answers must be read right after the call
 * that caused them.
 */
package com.pelverex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the reader's web layer in tests: launches MainActivity, posts plugin calls to the bridge's
 * message handler as Capacitor's JavaScript does, and reads what the bridge or the activity hands
 * back to the WebView.
 */
final class WebLayer {
  final MainActivity activity;
  final WebView webView;
  /**
   * Counts posts on this instance so every callbackId is new, for example cb1 then cb2.
   */
  private int calls;

  private WebLayer(MainActivity activity) {
    this.activity = activity;
    this.webView = activity.getBridge().getWebView();
  }

  static WebLayer launch(Intent intent) {
    WebLayer page = new WebLayer(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    // Lets the bridge finish loading before any test posts to it.
    page.idle();
    return page;
  }

  /** Posts {callbackId, pluginId, methodName, options}; returns the callbackId. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = "cb" + (++calls);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).toString());
    // The countDown task is queued after the posted call on the bridge's executor, so reaching
    // zero means the call has been handled there; a timeout is ignored and the method goes on
    // after 10 seconds.
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    activity.getBridge().execute(pluginThreadDone::countDown);
    pluginThreadDone.await(10, TimeUnit.SECONDS);
    // Runs what the plugin posted back to the main thread, such as the reply script.
    idle();
    return callbackId;
  }

  /** Posts a call and returns the bridge's answer to it. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = post(pluginId, methodName, options);
    JSONObject answer = lastAnswer();
    // A mismatched id means this call left no reply of its own, so an older answer is not mistaken
    // for it.
    if (!callbackId.equals(answer.getString("callbackId"))) throw new AssertionError("no answer");
    return answer;
  }

  /** The last message that the bridge sent back: window.Capacitor.fromNative({...}). */
  JSONObject lastAnswer() throws Exception {
    String js = lastScript();
    // Keeps the text between the first '(' and the last ')', so
    // window.Capacitor.fromNative({"callbackId":"cb1"}) yields the object {"callbackId":"cb1"}.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** Runs the main looper's tasks one at a time and returns each answer the bridge sent meanwhile. */
  List<JSONObject> answers() throws Exception {
    List<JSONObject> answers = new ArrayList<>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      String before = lastScript();
      main.runOneTask();
      // Only fromNative scripts are answers, so other scripts the task evaluated are skipped.
      if (lastScript() != before && lastScript().startsWith("window.Capacitor.fromNative(")) {
        answers.add(lastAnswer());
      }
    }
    return answers;
  }

  String lastScript() {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** Answers the last script evaluated in the WebView as the page would. */
  void answer(String value) {
    ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
    callback.onReceiveValue(value);
    idle();
  }

  /** Marks the WebView, waits past several retry delays, and tells whether anything came since. */
  boolean evaluatesMoreLater() {
    webView.evaluateJavascript("marker", null);
    // Idling for 5 seconds also runs delayed tasks, which idle alone leaves queued.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    return !"marker".equals(lastScript());
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
