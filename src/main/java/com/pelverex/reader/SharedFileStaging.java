/*
 * Copies content shared from another app into a private cache file and tracks it in a small JSON
 * meta file beside it. Callers run begin, which wipes earlier data and writes a staging meta with
 * the display name, then copyIntoPlace, which streams the uri and rewrites the meta as ready with
 * size and path, or clears everything on failure. Meta updates go through a temp file and a
 * rename. The stagingNow flag marks a copy in progress in this process, and begin, copyIntoPlace
 * and clear are synchronized on the class.
 */
package com.pelverex.reader;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stages a shared file in the cache directory; its state ("staging" or "ready"),
 * display name, size and path are kept in a JSON meta file next to it.
 */
final class SharedFileStaging {

    private static final String META_NAME = "shared_book_meta.json";
    /**
     * Each staged data file starts with this prefix, which clear uses to sweep files the meta no
     * longer names.
     */
    private static final String DATA_PREFIX = "shared_book_";
    private static final int NAME_MAX = 120;

    /** True from {@link #begin} until {@link #copyIntoPlace} finishes. */
    private static volatile boolean stagingNow = false;

    private SharedFileStaging() {}

    public static boolean isStagingNow() {
        return stagingNow;
    }

    /**
     * Marks staging as in progress, clears any earlier staged data and publishes a
     * "staging" meta carrying the final display name.
     */
    public static synchronized void begin(Context ctx, String rawName, String mime) {
        // Set before clear so isStagingNow is already true while old data is wiped.
        stagingNow = true;
        // Start fresh: clear any prior data+meta.
        clear(ctx);
        // A failed meta write is ignored; copyIntoPlace then finds no meta and uses the default
        // name.
        try {
            JSONObject meta = new JSONObject();
            meta.put("state", "staging");
            meta.put("name", finalDisplayName(rawName, mime));
            writeMetaAtomic(ctx, meta);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stream the shared content into a new private staged file.
     *
     * <p>If the uri is unreadable or empty &rarr; clear any partial staging and fail.
     */
    public static synchronized boolean copyIntoPlace(Context ctx, Uri uri) {
        try {
            File dest = null;
            try {
                // createTempFile gives each copy a fresh unique name, so an earlier staged file is
                // not overwritten.
                dest = File.createTempFile(DATA_PREFIX, ".bin", ctx.getCacheDir());
                java.io.InputStream in = ctx.getContentResolver().openInputStream(uri);
                if (in == null) throw new IllegalStateException("stream-unavailable");
                long total = 0;
                java.io.FileOutputStream out = new java.io.FileOutputStream(dest);
                try {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        total += n;
                    }
                } finally {
                    try { out.close(); } catch (Exception ignored) {}
                    try { in.close(); } catch (Exception ignored) {}
                }
                // A zero-byte source counts as failure, e.g. a provider that opens but returns no
                // data.
                if (total <= 0) throw new IllegalStateException("empty-stream");

                // Data write succeeded → publish meta=ready,
                // keeping the display name written by begin().
                JSONObject prior = readMeta(ctx);
                // If the meta from begin is missing or has no name, the fallback "shared-book" is
                // used.
                String name = (prior != null) ? prior.optString("name", "") : "";
                if (name.isEmpty()) name = "shared-book";
                JSONObject meta = new JSONObject();
                meta.put("state", "ready");
                meta.put("name", name);
                meta.put("size", total);
                meta.put("path", dest.getAbsolutePath());
                writeMetaAtomic(ctx, meta);
                return true;
            } catch (Exception e) {
                if (dest != null && dest.exists()) dest.delete();
                // Failure: drop the partial file and the staging meta.
                clear(ctx);
                return false;
            }
        } finally {
            // The outer finally ends the staging window on success, on failure, or on any throw
            // from the inner catch.
            stagingNow = false;
        }
    }

    /** MIME type → file extension, or empty if unknown. */
    private static String extForMime(String mime) {
        if (mime == null) return "";
        switch (mime) {
            case "application/epub+zip":                    return ".epub";
            case "application/pdf":                         return ".pdf";
            case "text/html":                               return ".html";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                                                            return ".docx";
            case "text/plain":                              return ".txt";
            case "application/msword":                      return ".doc";
            default:                                        return "";
        }
    }

    private static String finalDisplayName(String raw, String mime) {
        // Blank names become "shared-book"; any dot counts as an extension, so "notes" with
        // text/plain becomes "notes.txt" while "v1.2 draft" is left unchanged.
        String name = (raw == null || raw.trim().isEmpty()) ? "shared-book" : raw.trim();
        if (name.contains(".")) return name;
        String ext = extForMime(mime);
        return ext.isEmpty() ? name : name + ext;
    }

    /** Whether a staged file exists and meta=ready. */
    public static boolean hasReadyStagedFile(Context ctx) {
        JSONObject meta = readMeta(ctx);
        if (meta == null || !"ready".equals(meta.optString("state"))) return false;
        // A ready meta whose data file was deleted reports false.
        return new File(meta.optString("path")).exists();
    }

    /** Clear all staged state: data + meta. */
    public static synchronized void clear(Context ctx) {
        try {
            // Exceptions are swallowed so begin and the failure path can call this freely; the
            // meta file is removed last.
            JSONObject meta = readMeta(ctx);
            if (meta != null) {
                String path = meta.optString("path", "");
                if (!path.isEmpty()) new File(path).delete();
            }
            // Also sweep any orphaned shared_book_* files.
            File dir = ctx.getCacheDir();
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.getName().startsWith(DATA_PREFIX)) f.delete();
                }
            }
            metaFile(ctx).delete();
        } catch (Exception ignored) {}
    }

    // ── internals ────────────────────────────────────────────

    private static File metaFile(Context ctx) {
        return new File(ctx.getCacheDir(), META_NAME);
    }

    public static JSONObject readMeta(Context ctx) {
        try {
            File f = metaFile(ctx);
            if (!f.exists()) return null;
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try {
                // One read capped at 64 KiB; unreadable or invalid JSON is caught and reported as
                // null, the same as no meta.
                byte[] buf = new byte[(int) Math.min(f.length(), 64 * 1024)];
                int n = in.read(buf);
                if (n <= 0) return null;
                return new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            } finally {
                try { in.close(); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeMetaAtomic(Context ctx, JSONObject meta) throws java.io.IOException {
        File dest = metaFile(ctx);
        File tmp = new File(ctx.getCacheDir(), META_NAME + ".tmp");
        java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
        try {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        // If the rename fails, as on platforms where renameTo cannot replace an existing file, the
        // old meta is deleted and the rename retried; a second failure leaves no meta and throws.
        if (!tmp.renameTo(dest)) {
            dest.delete();
            if (!tmp.renameTo(dest)) {
                throw new IllegalStateException("meta-rename-failed");
            }
        }
    }

    /** Best-effort display name: the provider's _display_name, then the uri's last segment. */
    public static String queryDisplayName(Context ctx, Uri uri) {
        String name = null;
        try {
            // Asks the provider for _display_name; any error, missing column or blank value falls
            // back to the uri's last segment, then to "shared-book".
            android.database.Cursor c = ctx.getContentResolver().query(
                uri, new String[]{"_display_name"}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int col = c.getColumnIndex("_display_name");
                        if (col >= 0) name = c.getString(col);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {}
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
            if (name == null || name.trim().isEmpty()) name = "shared-book";
        }
        // Strips reserved characters and trims, e.g. "a/b:c.pdf " becomes "abc.pdf"; a name made
        // only of them falls back to "shared-book".
        name = name.replaceAll("[/\\\\:*?\"<>|]", "").trim();
        if (name.isEmpty()) name = "shared-book";
        // Long names are cut to 120 characters, which can drop the extension.
        if (name.length() > NAME_MAX) name = name.substring(0, NAME_MAX);
        return name;
    }
}
