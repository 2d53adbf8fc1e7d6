/*
 * Drives ExternalLink.openUrl through a launched page and checks that an https URL starts an
 * ACTION_VIEW intent while other schemes are refused.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkPluginTest {

  @Test
  public void opensHttpUrlsOnlyWithActionView() throws Exception {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    JSONObject opened = page.call("ExternalLink", "openUrl",
      new JSONObject().put("url", "https://example.org/a")).getJSONObject("data");
    assertTrue(opened.getBoolean("opened"));
    // getNextStartedActivity removes the intent it returns, so the later null check sees only what
    // the refused call started.
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.org/a"), view.getData());

    JSONObject refused = page.call("ExternalLink", "openUrl",
      new JSONObject().put("url", "ftp://example.org/a")).getJSONObject("data");
    assertFalse(refused.getBoolean("opened"));
    assertEquals("not-http-url", refused.getString("reason"));
    // Null shows that the ftp URL started no activity at all, not merely a different one.
    assertNull(shadowOf(page.activity).getNextStartedActivity());
  }
}
