/*
 * Writes exports into the device's Downloads, either in one call with a base64 payload or as a
 * session: open, then any number of write or writeText calls, then commit or abort. A session is
 * keyed by a 32-character hex token that names a cache temp file, while its sanitized name and
 * MIME type wait in the static TMP_META map until commit. Both flows end in the same copy step,
 * through MediaStore on Android Q and later or into a directory on older releases, and return a
 * location. Export temp files untouched for two hours are deleted whenever a new session opens.
 */
package com.pelverex.reader;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours; sweepStale deletes export temp files last
     * modified longer ago than this.
     */
    private static final long TMP_MAX_AGE_MS = 2 * 60 * 60 * 1000L;
    private static final int COPY_BUF = 8192;
    private static final String TMP_PREFIX = "zh_export_";
    private static final String SUB_DIR = "纸航";
    /**
     * Token to {sanitized name, MIME} for open sessions; static and concurrent, so all plugin
     * instances share one thread-safe table, and entries leave only on a successful commit or an
     * abort.
     */
    private static final ConcurrentHashMap<String, String[]> TMP_META =
        new ConcurrentHashMap<String, String[]>();

    // One-shot save: the whole base64 payload goes through a temp file and is committed at once.
    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("name", "");
        String mime = call.getString("mime", "application/octet-stream");
        String b64 = call.getString("base64", "");
        if (name.isEmpty() || b64.isEmpty()) {
            call.reject("missing-name-or-data");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(b64, Base64.NO_WRAP);
        } catch (Exception e) {
            call.reject("bad-base64");
            return;
        }
        // A UUID without dashes is 32 lowercase hex characters, the same form isExportToken
        // accepts.
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            FileOutputStream fos = new FileOutputStream(tmpFile(token), false);
            try { fos.write(bytes); } finally { fos.close(); }
            String loc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? commitViaMediaStore(sanitize(name), mime, tmpFile(token))
                : commitLegacy(sanitize(name), tmpFile(token));
            JSObject out = new JSObject();
            out.put("saved", true);
            out.put("via", "native");
            out.put("location", loc);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("save-failed", e.getMessage());
        } finally {
            // The temp file is deleted whether the commit succeeded or threw.
            tmpFile(token).delete();
        }
    }

    // ── Streaming export (open/write/writeText/commit/abort) ────────
    // Large files stream through a cache temp file; nothing builds a full
    // binary payload in memory.

    @PluginMethod
    public void open(PluginCall call) {
        String name = call.getString("name", "");
        String mime = call.getString("mime", "application/octet-stream");
        if (name.isEmpty()) { call.reject("missing-name"); return; }
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            // Each open first deletes files from sessions abandoned without commit or abort,
            // judged by file age.
            sweepStale();
            // Creates an empty temp file now, since commit rejects a token whose file does not
            // exist.
            new FileOutputStream(tmpFile(token), false).close();
            TMP_META.put(token, new String[]{sanitize(name), mime});
            JSObject out = new JSObject();
            out.put("token", token);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("open-failed", e.getMessage());
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        String token = call.getString("token", "");
        String b64 = call.getString("base64", "");
        if (token.isEmpty() || b64.isEmpty()) {
            call.reject("missing-token-or-data");
            return;
        }
        // Only the token's form is checked here, not TMP_META; hex-only tokens cannot carry path
        // separators into tmpFile, and append mode creates the file if it is missing.
        if (!isExportToken(token)) {
            call.reject("no-such-export");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(b64, Base64.NO_WRAP);
        } catch (Exception e) {
            call.reject("write-failed", e.getMessage());
            return;
        }
        try {
            // Append mode makes chunks accumulate in call order, so callers have to send them one
            // after another.
            FileOutputStream fos = new FileOutputStream(tmpFile(token), true);
            try { fos.write(bytes); } finally { fos.close(); }
            JSObject out = new JSObject();
            // Reports decoded bytes, not base64 characters: a 4-character chunk such as "AAAA"
            // counts as 3.
            out.put("written", bytes.length);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("write-failed", e.getMessage());
        }
    }

    // writeText — token 导出分块入口：无需 base64，文本按 UTF-8 编码后直接追加到临时文件。
    @PluginMethod
    public void writeText(PluginCall call) {
        String token = call.getString("token", "");
        String text = call.getString("text", "");
        if (token.isEmpty() || text.isEmpty()) {
            call.reject("missing-token-or-data");
            return;
        }
        if (!isExportToken(token)) {
            call.reject("no-such-export");
            return;
        }
        try {
            // The count is in UTF-8 bytes, e.g. "héllo" reports 6 because é takes two bytes; text
            // and base64 chunks can be mixed in one file.
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            FileOutputStream fos = new FileOutputStream(tmpFile(token), true);
            try { fos.write(bytes); } finally { fos.close(); }
            JSObject out = new JSObject();
            out.put("written", bytes.length);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("write-failed", e.getMessage());
        }
    }

    @PluginMethod
    public void commit(PluginCall call) {
        String token = call.getString("token", "");
        String[] meta = isExportToken(token) ? TMP_META.get(token) : null;
        File tmp = tmpFile(token);
        // Both the map entry and the temp file must exist; a session whose file was swept as stale
        // is rejected here.
        if (meta == null || !tmp.exists()) {
            call.reject("no-such-export");
            return;
        }
        try {
            String loc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? commitViaMediaStore(meta[0], meta[1], tmp)
                : commitLegacy(meta[0], tmp);
            // Cleanup follows a successful copy only; after a failure the file and entry remain,
            // so the same token can be committed again or aborted.
            tmp.delete();
            TMP_META.remove(token);
            JSObject out = new JSObject();
            out.put("saved", true);
            out.put("via", "native");
            out.put("location", loc);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("commit-failed", e.getMessage());
        }
    }

    @PluginMethod
    public void abort(PluginCall call) {
        String token = call.getString("token", "");
        if (isExportToken(token)) {
            tmpFile(token).delete();
            TMP_META.remove(token);
        }
        call.resolve();
    }

    /**
     * Inserts a pending row under Download/SUB_DIR, streams the temp file into it, then clears
     * IS_PENDING; the result is a display label, not a filesystem path.
     */
    private String commitViaMediaStore(String displayName, String mime, File tmp) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR);
        // While IS_PENDING is 1 other apps do not see the half-written entry.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        android.content.ContentResolver cr = getContext().getContentResolver();
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("mediastore-insert-null");
        java.io.InputStream in = null; OutputStream out = null;
        boolean copied = false;
        try {
            in = new BufferedInputStream(new java.io.FileInputStream(tmp));
            out = cr.openOutputStream(uri);
            if (out == null) throw new Exception("output-stream-null");
            byte[] buf = new byte[COPY_BUF]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            copied = true;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            // A failed copy drops its pending entry, so a retried commit leaves no orphan behind.
            if (!copied) try { cr.delete(uri, null, null); } catch (Exception ignored) {}
        }
        // Reached only after a full copy, because a failed copy rethrows once the finally block
        // has run; setting IS_PENDING to 0 makes the file visible.
        cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, cv, null, null);
        return "下载/" + SUB_DIR + "/" + displayName;
    }

    /**
     * Before Q: with write-storage permission granted the file goes to public Downloads/SUB_DIR,
     * otherwise to the app's own external Download folder; an existing file of the same name is
     * overwritten.
     */
    private String commitLegacy(String fileName, File tmp) throws Exception {
        int perm = StorageLayoutHelper.checkWriteStoragePermission(getContext());
        boolean pub = perm == PackageManager.PERMISSION_GRANTED;
        File base = pub
            ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SUB_DIR)
            : new File(getContext().getExternalFilesDir(null), "Download");
        // exists is tested first because mkdirs returns false for a folder that already exists;
        // only a missing folder that cannot be made aborts.
        if (!base.exists() && !base.mkdirs()) throw new Exception("mkdirs-failed");

        File target = new File(base, fileName);
        java.io.InputStream in = null; OutputStream out = null;
        try {
            in = new BufferedInputStream(new java.io.FileInputStream(tmp));
            out = new BufferedOutputStream(new FileOutputStream(target, false));
            byte[] buf = new byte[COPY_BUF]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        // Only the public copy goes to the media scanner so other apps can find it; scan errors
        // are ignored since the file is already written.
        if (pub) {
            try {
                android.media.MediaScannerConnection.scanFile(getContext(),
                    new String[]{target.getAbsolutePath()}, null, null);
            } catch (Exception ignored) {}
        }
        return pub ? "下载/" + SUB_DIR + "/" + fileName : target.getAbsolutePath();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static String sanitize(String s) {
        // Replaces each of \ / : * ? " < > | with an underscore, e.g. "a/b:c.txt" becomes
        // "a_b_c.txt".
        return s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static boolean isExportToken(String token) {
        return token != null && token.matches("[0-9a-f]+");
    }

    private File tmpFile(String token) {
        return new File(getContext().getCacheDir(), TMP_PREFIX + token);
    }

    private void sweepStale() {
        File[] kids = getContext().getCacheDir().listFiles();
        if (kids == null) return;
        long now = System.currentTimeMillis();
        for (File f : kids) {
            // Age counts from the last write, so a session that keeps appending stays fresh; files
            // without the export prefix are not touched.
            if (f.getName().startsWith(TMP_PREFIX) && now - f.lastModified() > TMP_MAX_AGE_MS) {
                f.delete();
            }
        }
    }
}
