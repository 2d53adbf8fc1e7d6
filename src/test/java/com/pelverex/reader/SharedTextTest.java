/*
 * Checks that plain text shared with ACTION_SEND reaches the page as a title and text object. The
 * text is sent again until the page answers ok or queued, is never sent twice for the same Intent,
 * and delivery gives up after thirty retries.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedTextTest {

  static Intent share(String type, String title, String text) {
    return new Intent(Intent.ACTION_SEND).setType(type)
      .putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_TEXT, text);
  }

  @Test
  public void sharedTextReachesThePageUntilItAnswersOk() {
    WebLayer page = WebLayer.launch(share("text/plain", "A title", "Some text"));
    // The shared extras are embedded as a JSON object assigned to d inside the delivered script.
    assertTrue(page.lastScript(), page.lastScript()
      .contains("var d={\"title\":\"A title\",\"text\":\"Some text\"};"));
    page.answer("\"err\"");
    assertTrue(page.evaluatesMoreLater());
    page.answer("\"ok\"");
    assertTrue(!page.evaluatesMoreLater());

    // Delivering the same Intent object again sends nothing.
    page.activity.onNewIntent(page.activity.getIntent());
    assertTrue("the same Intent is not delivered twice", !page.evaluatesMoreLater());
    page.activity.onNewIntent(share("text/plain", null, "Second"));
    page.idle();
    // A null title is sent as an empty string.
    assertTrue(page.lastScript().contains("{\"title\":\"\",\"text\":\"Second\"}"));
    // A queued answer also ends the retries.
    page.answer("\"queued\"");
    assertTrue("a queued share is not queued again", !page.evaluatesMoreLater());
  }

  @Test
  public void otherTypesAndEmptyTextAreIgnored() {
    // Only text/plain is delivered, and plain text that is empty is ignored as well.
    WebLayer page = WebLayer.launch(share("text/html", "t", "<b>x</b>"));
    assertTrue(!page.evaluatesMoreLater());
    page.activity.onNewIntent(share("text/plain", "t", ""));
    assertTrue(!page.evaluatesMoreLater());
  }

  @Test
  public void deliveryStopsAfterThirtyRetries() {
    WebLayer page = WebLayer.launch(share("text/plain", "t", "x"));
    int deliveries = 1;
    page.answer("\"err\"");
    // The cap of 40 keeps the loop bounded; the first delivery plus thirty retries gives 31.
    while (deliveries < 40 && page.evaluatesMoreLater()) {
      deliveries++;
      page.answer("null");
    }
    assertEquals(31, deliveries);
  }
}
