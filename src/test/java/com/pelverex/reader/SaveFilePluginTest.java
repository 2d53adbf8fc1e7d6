/*
 * Covers the SaveFile plugin's two ways into Downloads: a one-shot save of base64 data, and a
 * streamed export opened with a token, fed in chunks, then committed or aborted. On current API
 * levels the bytes go through a MediaStore Downloads insert whose output stream the test captures.
 * Files prefixed zh_export_ in the cache directory belong to exports and must be gone once one
 * ends. The last test forces SDK_INT to P to reach the pre-Android-10 file paths.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {

  /**
   * NO_WRAP keeps the encoded payload on one line with no newline characters.
   */
  static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /** Where the next MediaStore Downloads entry's bytes go. */
  static ByteArrayOutputStream nextDownload(WebLayer page) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // This relies on the first Downloads insert in the shadow resolver getting id 1, so a stream
    // registered at that URI captures what the plugin writes.
    shadowOf(page.activity.getContentResolver())
      .registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
    return out;
  }

  static String[] exportFiles(WebLayer page) {
    return page.activity.getCacheDir().list((dir, name) -> name.startsWith("zh_export_"));
  }

  static JSONObject data(WebLayer page, String method, JSONObject options) throws Exception {
    JSONObject answer = page.call("SaveFile", method, options);
    // The whole answer becomes the failure message, which makes a rejected call readable in the
    // test output.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // optJSONObject returns null when a successful answer carries no data.
    return answer.optJSONObject("data");
  }

  static String error(WebLayer page, String method, JSONObject options) throws Exception {
    JSONObject answer = page.call("SaveFile", method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void saveLandsThePayloadInDownloads() throws Exception {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    ByteArrayOutputStream saved = nextDownload(page);
    // The name a/b:c.txt becomes a_b_c.txt because the slash and the colon each turn into an
    // underscore; the é checks that its two UTF-8 bytes pass through unchanged.
    JSONObject result = data(page, "save", new JSONObject().put("name", "a/b:c.txt")
      .put("mime", "text/plain").put("base64", base64("héllo")));
    assertTrue(result.getBoolean("saved"));
    // location is a display label, separate from the RELATIVE_PATH stored in MediaStore below.
    assertEquals("下载/纸航/a_b_c.txt", result.getString("location"));
    assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), saved.toByteArray());

    ContentResolver resolver = page.activity.getContentResolver();
    ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
    ContentValues values = insert.getContentValues();
    assertEquals("a_b_c.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Download/纸航", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The follow-up update sets IS_PENDING to 0, which in MediaStore makes the entry visible to
    // other apps.
    ContentValues update = shadowOf(resolver).getUpdateStatements().get(0).getContentValues();
    assertEquals(0, (int) update.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // A one-shot save leaves no zh_export_ file behind.
    assertEquals(0, exportFiles(page).length);

    // A missing base64 field and a missing name both produce the same error.
    assertEquals("missing-name-or-data", error(page, "save", new JSONObject().put("base64", base64("x"))));
    assertEquals("missing-name-or-data", error(page, "save", new JSONObject().put("name", "x.txt")));
  }

  @Test
  public void streamedExportLandsItsChunksInOrder() throws Exception {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    ByteArrayOutputStream saved = nextDownload(page);
    // open returns a token, and every later write, commit or abort must name it.
    String token = data(page, "open", new JSONObject().put("name", "export.json")
      .put("mime", "application/json")).getString("token");
    // written counts the decoded bytes: the base64 of AB decodes to 2 bytes.
    assertEquals(2, data(page, "write", new JSONObject().put("token", token).put("base64", base64("AB")))
      .getInt("written"));
    // writeText appends the text as UTF-8 between base64 chunks, so the output reads ABçdEF in
    // call order.
    data(page, "writeText", new JSONObject().put("token", token).put("text", "çd"));
    data(page, "write", new JSONObject().put("token", token).put("base64", base64("EF")));
    assertTrue(data(page, "commit", new JSONObject().put("token", token)).getBoolean("saved"));
    assertEquals("ABçdEF", saved.toString("UTF-8"));
    assertEquals(0, exportFiles(page).length);

    String aborted = data(page, "open", new JSONObject().put("name", "b.txt")).getString("token");
    data(page, "write", new JSONObject().put("token", aborted).put("base64", base64("x")));
    data(page, "abort", new JSONObject().put("token", aborted));
    assertEquals(0, exportFiles(page).length);
    // After abort the token is gone, and an unknown token or a path-like one such as ../x is
    // rejected in the same way.
    assertEquals("no-such-export", error(page, "commit", new JSONObject().put("token", aborted)));
    assertEquals("no-such-export", error(page, "commit", new JSONObject().put("token", "deadbeef")));
    assertEquals("no-such-export",
      error(page, "write", new JSONObject().put("token", "../x").put("base64", base64("x"))));
  }

  @Test
  public void openSweepsOnlyStaleTempFiles() throws Exception {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    File stale = new File(page.activity.getCacheDir(), "zh_export_stale");
    File recent = new File(page.activity.getCacheDir(), "zh_export_recent");
    Files.write(stale.toPath(), new byte[1]);
    Files.write(recent.toPath(), new byte[1]);
    long now = System.currentTimeMillis();
    // stale is two hours plus a minute old and recent is two hours less a minute old (7,200,000 ms
    // each side of a 60,000 ms margin), so open deletes files older than two hours.
    stale.setLastModified(now - 2 * 60 * 60 * 1000L - 60_000L);
    recent.setLastModified(now - 2 * 60 * 60 * 1000L + 60_000L);
    data(page, "open", new JSONObject().put("name", "c.txt"));
    assertFalse(stale.exists());
    assertTrue(recent.exists());
  }

  @Test
  public void beforeAndroid10TheFileGoesToADirectory() throws Exception {
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    int sdk = Build.VERSION.SDK_INT;
    // Overriding the static SDK_INT reaches the pre-Android-10 branch; finally restores it because
    // the field is shared by every later test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      // Without WRITE_EXTERNAL_STORAGE the file goes under the app's own external Download folder,
      // and location is its absolute path.
      JSONObject own = data(page, "save", new JSONObject().put("name", "a.txt").put("base64", base64("own")));
      File ownFile = new File(page.activity.getExternalFilesDir(null), "Download/a.txt");
      assertEquals(ownFile.getAbsolutePath(), own.getString("location"));
      assertEquals("own", new String(Files.readAllBytes(ownFile.toPath()), StandardCharsets.UTF_8));

      // Once the permission is granted, the same call writes into a subfolder of the public
      // Downloads directory instead.
      shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      JSONObject pub = data(page, "save", new JSONObject().put("name", "b.txt").put("base64", base64("pub")));
      assertEquals("下载/纸航/b.txt", pub.getString("location"));
      File pubFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "纸航/b.txt");
      assertEquals("pub", new String(Files.readAllBytes(pubFile.toPath()), StandardCharsets.UTF_8));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
