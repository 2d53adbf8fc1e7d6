/*
 * Tests how a file shared with ACTION_SEND and EXTRA_STREAM is copied into the cache on the
 * activity's copy thread, announced to the page, and served back through the SharedFile plugin in
 * base64 chunks. A pipe holds the copy open so that the mid-copy staging state can be observed.
 * awaitCopy drains the copy executor before any results are checked. SharedFileStaging's naming
 * rules and chunk bounds are also called directly.
 */
package com.pelverex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedFileTest {
  static final byte[] BOOK = "0123456789".getBytes();

  /** What the sharing app's provider answers for the _display_name column. */
  static BaseCursor displayName(String name) {
    // Only the calls the staging code needs are answered; any column other than _display_name
    // reports index -1.
    return new BaseCursor() {
      @Override
      public boolean moveToFirst() {
        return true;
      }

      @Override
      public int getColumnIndex(String column) {
        return "_display_name".equals(column) ? 0 : -1;
      }

      @Override
      public String getString(int column) {
        return name;
      }

      @Override
      public void close() {}
    };
  }

  static Intent shareStream(Uri uri, String type) {
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
  }

  /** Waits until the activity's copy thread has run all that was handed to it. */
  static void awaitCopy() throws Exception {
    ExecutorService copyThread = ReflectionHelpers.getStaticField(MainActivity.class, "SHARE_FILE_EXEC");
    // An empty task completes only after the tasks queued ahead of it on the copy thread, and the
    // ten-second limit stops a hung copy from blocking the test forever.
    copyThread.submit(() -> {}).get(10, TimeUnit.SECONDS);
  }

  static JSONObject data(WebLayer page, String method, JSONObject options) throws Exception {
    return page.call("SharedFile", method, options).getJSONObject("data");
  }

  static byte[] chunk(WebLayer page, int offset, int length, boolean eof) throws Exception {
    JSONObject read = data(page, "readChunk", new JSONObject().put("offset", offset).put("length", length));
    assertEquals(eof, read.getBoolean("eof"));
    return Base64.decode(read.getString("base64"), Base64.NO_WRAP);
  }

  @Test
  public void sharedFileIsStagedSignalledAndReadInChunks() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Uri uri = Uri.parse("content://sender.files/doc/42");
    // Reads from the pipe block until the test writes, so the copy is still in progress when
    // getInfo runs.
    PipedOutputStream sender = new PipedOutputStream();
    shadowOf(app.getContentResolver()).registerInputStream(uri, new PipedInputStream(sender));
    shadowOf(app.getContentResolver()).setCursor(uri, displayName("book"));
    WebLayer page = WebLayer.launch(shareStream(uri, "application/epub+zip"));

    try {
      JSONObject staging = data(page, "getInfo", new JSONObject());
      // In the middle of the copy, getInfo reports both staging and live as true.
      assertTrue(staging.getBoolean("staging"));
      assertTrue(staging.getBoolean("live"));
    } finally {
      // Writing and closing inside finally means the copy thread is never left blocked on the pipe
      // when an assertion fails.
      sender.write(BOOK);
      sender.close();
    }
    awaitCopy();
    page.idle();
    assertTrue(page.lastScript().contains("window.__pelverexOnSharedFileReady()"));
    // A wait answer keeps the ready signal pending so it is sent again; only ok stops it.
    page.answer("\"wait\"");
    assertTrue(page.evaluatesMoreLater());
    page.answer("\"ok\"");
    assertFalse(page.evaluatesMoreLater());

    JSONObject info = data(page, "getInfo", new JSONObject());
    assertTrue(info.getBoolean("has"));
    // The display name book plus the epub MIME type gives book.epub.
    assertEquals("book.epub", info.getString("name"));
    assertEquals(BOOK.length, info.getInt("size"));
    assertArrayEquals("0123".getBytes(), chunk(page, 0, 4, false));
    // Offset 8 with length 4 is clipped to the 2 bytes 89, and eof is true because 8 + 2 reaches
    // the size of 10.
    assertArrayEquals("89".getBytes(), chunk(page, 8, 4, true));

    page.call("SharedFile", "clear", new JSONObject());
    assertFalse(data(page, "getInfo", new JSONObject()).getBoolean("has"));
    // clear also deletes the staged shared_book_ file from the cache.
    assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("shared_book_")).length);
  }

  @Test
  public void emptyStreamStagesNothingAndSendsNoSignal() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Uri uri = Uri.parse("content://sender.files/empty");
    shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[0]));
    WebLayer page = WebLayer.launch(shareStream(uri, "application/pdf"));
    awaitCopy();
    page.idle();
    // lastScript can be null when nothing has been evaluated, hence the null guard.
    assertFalse(page.lastScript() != null && page.lastScript().contains("__pelverexOnSharedFileReady"));
    assertFalse(data(page, "getInfo", new JSONObject()).getBoolean("has"));
  }

  static String stagedName(Context app, String rawName, String mime) {
    SharedFileStaging.begin(app, rawName, mime);
    return SharedFileStaging.readMeta(app).optString("name");
  }

  @Test
  public void displayNameRules() {
    Context app = RuntimeEnvironment.getApplication();
    Uri named = Uri.parse("content://sender.files/named");
    shadowOf(app.getContentResolver()).setCursor(named, displayName("a:b?.epub"));
    // The colon and question mark are dropped; with no cursor the last path segment 42 is used,
    // and 200 x plus .pdf is cut to 120 characters, which loses the extension.
    assertEquals("ab.epub", SharedFileStaging.queryDisplayName(app, named));
    assertEquals("42", SharedFileStaging.queryDisplayName(app, Uri.parse("content://sender.files/doc/42")));
    Uri longName = Uri.parse("content://sender.files/long");
    shadowOf(app.getContentResolver()).setCursor(longName, displayName("x".repeat(200) + ".pdf"));
    assertEquals("x".repeat(120), SharedFileStaging.queryDisplayName(app, longName));

    // The dot in v1.2 counts as an extension, so nothing is appended; the Word MIME adds .docx,
    // image/png adds nothing, and a blank name becomes shared-book.pdf.
    assertEquals("v1.2 notes", stagedName(app, "v1.2 notes", "application/pdf"));
    assertEquals("book.docx", stagedName(app, "book",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
    assertEquals("notes", stagedName(app, "notes", "image/png"));
    assertEquals("shared-book.pdf", stagedName(app, "  ", "application/pdf"));
  }

  @Test
  public void readChunkBounds() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    WebLayer page = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    // With nothing staged, readChunk returns empty data with eof true.
    assertArrayEquals(new byte[0], chunk(page, 0, 4, true));

    Uri uri = Uri.parse("content://sender.files/bounds");
    shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(BOOK));
    SharedFileStaging.begin(app, "b", "text/plain");
    assertTrue(SharedFileStaging.copyIntoPlace(app, uri));
    // A negative offset is clamped to 0 and length 0 reads to the end; an offset equal to the size
    // gives empty data with eof.
    assertArrayEquals(BOOK, chunk(page, -5, 0, true));
    assertArrayEquals(new byte[0], chunk(page, BOOK.length, 4, true));
  }
}
