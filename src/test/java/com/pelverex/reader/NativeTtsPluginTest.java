/*
 * Drives the NativeTts plugin through a launched page, with Robolectric's TextToSpeech shadow
 * playing the engine. Each test posts its calls and then completes the engine's init by hand with
 * initEngine, because replies come only after init reports; answers() then lists the replies in
 * order. The tests cover language probing, init failure and timeout, clipping and rate and pitch
 * scaling in speak, and done events through addListener. They also cover stop, the settings
 * intent, and one shared init that falls back to another engine.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeTtsPluginTest {

  static WebLayer launch() {
    return WebLayer.launch(new Intent(Intent.ACTION_MAIN));
  }

  /** Lets the engine that the plugin created last finish its init with the given status. */
  static TextToSpeech initEngine(int status) {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(status);
    return tts;
  }

  /** A system engine is the default one. */
  static void installEngine(WebLayer page, String packageName, int flags) {
    // Registering under INTENT_ACTION_TTS_SERVICE is what makes the package manager list this
    // package as an installed engine.
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = packageName;
    info.serviceInfo.name = packageName + ".Service";
    info.serviceInfo.applicationInfo = new ApplicationInfo();
    info.serviceInfo.applicationInfo.flags = flags;
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(
      new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
  }

  @Test
  public void isAvailableReportsTheEnginesLanguages() throws Exception {
    // Availability is set before launch; a UK voice makes hasEn true, so any English locale
    // counts, and simplified Chinese likewise sets hasZh.
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    WebLayer page = launch();
    page.post("NativeTts", "isAvailable", new JSONObject());
    initEngine(TextToSpeech.SUCCESS);
    JSONObject data = page.answers().get(0).getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertTrue(data.getBoolean("hasEn"));
    assertTrue(data.getBoolean("hasZh"));
  }

  @Test
  public void isAvailableAnswersFalseWhenTheInitFailsOrTimesOut() throws Exception {
    WebLayer page = launch();
    page.post("NativeTts", "isAvailable", new JSONObject());
    // ERROR is -1, and the reason string carries it as tts-init-error:-1.
    initEngine(TextToSpeech.ERROR);
    JSONObject failed = page.answers().get(0).getJSONObject("data");
    assertFalse(failed.getBoolean("available"));
    assertEquals("tts-init-error:-1", failed.getString("reason"));

    page.post("NativeTts", "isAvailable", new JSONObject());
    // The second isAvailable never gets onInit, so it is answered only by the plugin's timeout;
    // idling four seconds passes it, so the limit is at most four seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    // lastAnswer is used because the first answer is still the earlier init failure.
    JSONObject timedOut = page.lastAnswer().getJSONObject("data");
    assertFalse(timedOut.getBoolean("available"));
    assertEquals("tts-init-timeout", timedOut.getString("reason"));
  }

  @Test
  public void speakClipsTheTextAndReportsStartAndDone() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    WebLayer page = launch();
    String events = page.post("NativeTts", "addListener", new JSONObject().put("eventName", "ttsUtterance"));
    // 750 characters go in and 600 are spoken, so speak clips to 600; rate 1.5 and pitch 0.8 reach
    // the engine as 150 and 80, each scaled by 100.
    String speak = page.post("NativeTts", "speak", new JSONObject().put("text", "a".repeat(750))
      .put("lang", "en-US").put("rate", 1.5).put("pitch", 0.8).put("notifyDone", true));
    TextToSpeech tts = initEngine(TextToSpeech.SUCCESS);
    List<JSONObject> answers = page.answers();

    assertEquals("a".repeat(600), shadowOf(tts).getLastSpokenText());
    // The engine keeps rate and pitch in its private mParams bundle, which is read by reflection.
    Bundle params = ReflectionHelpers.getField(tts, "mParams");
    assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    // The first answer settles speak itself; the second goes to the addListener callback id as a
    // done event carrying the same utteranceId.
    assertEquals(speak, answers.get(0).getString("callbackId"));
    JSONObject started = answers.get(0).getJSONObject("data");
    assertTrue(started.getBoolean("started"));
    assertEquals(events, answers.get(1).getString("callbackId"));
    JSONObject done = answers.get(1).getJSONObject("data");
    assertEquals("done", done.getString("event"));
    assertEquals(started.getString("utteranceId"), done.getString("utteranceId"));

    // The start timeout does not settle the call a second time.
    assertFalse(page.evaluatesMoreLater());
  }

  @Test
  public void speakRejectsEmptyTextAndAnswersMissingLanguages() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    WebLayer page = launch();
    // A lone space is rejected as empty, so the text is trimmed before the check and the call
    // fails at once without waiting for the engine.
    JSONObject empty = page.call("NativeTts", "speak", new JSONObject().put("text", " "));
    assertFalse(empty.getBoolean("success"));
    assertEquals("text is required", empty.getJSONObject("error").getString("message"));

    // Only en-US is available, so zh-CN settles with started false and reason lang-missing rather
    // than with an error.
    page.post("NativeTts", "speak", new JSONObject().put("text", "你好").put("lang", "zh-CN"));
    initEngine(TextToSpeech.SUCCESS);
    JSONObject missing = page.answers().get(0).getJSONObject("data");
    assertFalse(missing.getBoolean("started"));
    assertEquals("lang-missing", missing.getString("reason"));
  }

  @Test
  public void notifyDoneMustBeTheBooleanTrue() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    WebLayer page = launch();
    String events = page.post("NativeTts", "addListener", new JSONObject().put("eventName", "ttsUtterance"));
    // The string "true" is not the boolean true, so no reply ever reaches the listener's callback
    // id.
    page.post("NativeTts", "speak", new JSONObject().put("text", "hi").put("notifyDone", "true"));
    initEngine(TextToSpeech.SUCCESS);
    for (JSONObject answer : page.answers()) assertFalse(events.equals(answer.getString("callbackId")));
  }

  @Test
  public void stopAndOpenSettings() throws Exception {
    WebLayer page = launch();
    page.post("NativeTts", "isAvailable", new JSONObject());
    TextToSpeech tts = initEngine(TextToSpeech.SUCCESS);
    // Flushes pending main-looper work so that stop runs against an engine whose init is complete.
    page.idle();
    assertTrue(page.call("NativeTts", "stop", new JSONObject()).getBoolean("success"));
    assertTrue(shadowOf(tts).isStopped());

    assertTrue(page.call("NativeTts", "openSettings", new JSONObject()).getBoolean("success"));
    // openSettings starts an activity with this system TTS settings action.
    assertEquals("com.android.settings.TTS_SETTINGS",
      shadowOf(page.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void callersQueueBehindOneInitThatFallsBackToTheNextEngine() throws Exception {
    WebLayer page = launch();
    installEngine(page, "engine.default", ApplicationInfo.FLAG_SYSTEM);
    installEngine(page, "engine.other", 0);
    // Both calls arrive before any init finishes; the second joins the pending init, so the last
    // instance is still the default engine's.
    page.post("NativeTts", "isAvailable", new JSONObject());
    TextToSpeech defaultEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    page.post("NativeTts", "isAvailable", new JSONObject());
    assertSame("a second caller starts no second init",
      defaultEngine, ShadowTextToSpeech.getLastTextToSpeechInstance());

    // When the default engine's init fails and the looper runs, that engine is shut down and a new
    // one is requested for engine.other, as mRequestedEngine shows.
    initEngine(TextToSpeech.ERROR);
    page.idle();
    TextToSpeech fallback = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("engine.other", ReflectionHelpers.getField(fallback, "mRequestedEngine"));
    assertTrue(shadowOf(defaultEngine).isShutdown());
    initEngine(TextToSpeech.SUCCESS);
    List<JSONObject> answers = page.answers();
    // Two answers, both available, show that the fallback's success settled both queued callers.
    assertEquals(2, answers.size());
    for (JSONObject answer : answers) assertTrue(answer.getJSONObject("data").getBoolean("available"));
  }
}
