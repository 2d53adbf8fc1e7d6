/*
 * Exercises small helpers against a launched page: MainActivityValueCallback and
 * MainActivityRunnable, each built with an integer index, and StorageLayoutHelper's text-direction
 * setter.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

  @Test
  public void runnableAndValueCallbackReachTheActivitysActions() {
    WebLayer page = WebLayer.launch(SharedTextTest.share("text/plain", "t", "x"));
    new MainActivityValueCallback(1, page.activity).onReceiveValue("\"err\"");
    // Evaluating a marker first lets lastScript show afterwards whether the runnable evaluated
    // anything new.
    page.webView.evaluateJavascript("marker", null);
    // After an err answer, index 1 sends the shared text again, so the latest script calls
    // __pelverexOnSharedText.
    new MainActivityRunnable(page.activity, 1).run();
    assertTrue(page.lastScript().contains("__pelverexOnSharedText"));
    new MainActivityValueCallback(1, page.activity).onReceiveValue("\"ok\"");
    page.webView.evaluateJavascript("marker", null);
    new MainActivityRunnable(page.activity, 1).run();
    // After an ok answer the runnable sends nothing, so the marker stays the last script.
    assertEquals("marker", page.lastScript());

    // Index 2 hands the quoted value to the back callback; consumed leaves the activity running,
    // while err finishes it once the looper idles.
    new MainActivityValueCallback(2, new MainActivityBackCallback(page.activity, true)).onReceiveValue("\"consumed\"");
    page.idle();
    assertFalse(page.activity.isFinishing());
    new MainActivityValueCallback(2, new MainActivityBackCallback(page.activity, true)).onReceiveValue("\"err\"");
    page.idle();
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void runnableFinishesTheActivityForOtherIndices() {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    new MainActivityRunnable(page.activity, 0).run();
    assertFalse("nothing staged, nothing to finish", page.activity.isFinishing());
    // With nothing staged, index 0 neither evaluates nor finishes, but index 7 finishes the
    // activity.
    new MainActivityRunnable(page.activity, 7).run();
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void layoutHelperSetsTheTextDirection() {
    StaticLayout.Builder builder = StaticLayout.Builder.obtain("abc", 0, 3, new TextPaint(), 200);
    StorageLayoutHelper.applyTextDirection(builder, TextDirectionHeuristics.RTL);
    // The Latin text abc would be laid out left to right by itself, so a right-to-left paragraph
    // proves the heuristic reached the builder.
    assertEquals(Layout.DIR_RIGHT_TO_LEFT, builder.build().getParagraphDirection(0));
  }
}
