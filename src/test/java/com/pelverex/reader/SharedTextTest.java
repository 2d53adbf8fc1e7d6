package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedTextTest {

  static Intent share(String type, String title, String text) {
    return new Intent(Intent.ACTION_SEND).setType(type)
      .putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_TEXT, text);
  }

  /** Marks the WebView, waits past several retry delays, and tells whether anything came since. */
  static boolean deliveredAgain(WebLayer page) {
    page.webView.evaluateJavascript("marker", null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    return !"marker".equals(page.lastScript());
  }

  @Test
  public void sharedTextReachesThePageUntilItAnswersOk() {
    WebLayer page = WebLayer.launch(share("text/plain", "A title", "Some text"));
    assertTrue(page.lastScript(), page.lastScript()
      .contains("var d={\"title\":\"A title\",\"text\":\"Some text\"};"));
    page.answer("\"queued\"");
    assertTrue(deliveredAgain(page));
    page.answer("\"ok\"");
    assertTrue(!deliveredAgain(page));

    page.activity.onNewIntent(page.activity.getIntent());
    assertTrue("the same Intent is not delivered twice", !deliveredAgain(page));
    page.activity.onNewIntent(share("text/plain", null, "Second"));
    page.idle();
    assertTrue(page.lastScript().contains("{\"title\":\"\",\"text\":\"Second\"}"));
  }

  @Test
  public void otherTypesAndEmptyTextAreIgnored() {
    WebLayer page = WebLayer.launch(share("text/html", "t", "<b>x</b>"));
    assertTrue(!deliveredAgain(page));
    page.activity.onNewIntent(share("text/plain", "t", ""));
    assertTrue(!deliveredAgain(page));
  }

  @Test
  public void deliveryStopsAfterThirtyRetries() {
    WebLayer page = WebLayer.launch(share("text/plain", "t", "x"));
    int deliveries = 1;
    page.answer("\"queued\"");
    while (deliveries < 40 && deliveredAgain(page)) {
      deliveries++;
      page.answer("null");
    }
    assertEquals(31, deliveries);
  }
}
