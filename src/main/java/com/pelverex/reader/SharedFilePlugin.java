/*
 * Lets the web layer read a file staged by SharedFileStaging: getInfo reports whether a copy is in
 * progress or a ready file exists, readChunk returns base64 slices by byte offset, and clear
 * discards the staged state. Each call reads the meta file afresh, so answers follow whatever
 * staging last published.
 */
package com.pelverex.reader;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

@CapacitorPlugin(name = "SharedFile")
public class SharedFilePlugin extends Plugin {

    // Upper bound on the length of one readChunk, in bytes (1.5 MiB).
    private static final int MAX_CHUNK = 1572864;

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject info = new JSObject();
        JSONObject meta = SharedFileStaging.readMeta(getContext());
        if (meta == null) {
            info.put("has", false);
            call.resolve(info);
            return;
        }
        String state = meta.optString("state", "");
        // Staging answers carry staging and live but no has key; live comes from the in-process
        // flag, so it reads false in a new process even if the meta still says staging.
        if ("staging".equals(state)) {
            info.put("staging", true);
            info.put("live", SharedFileStaging.isStagingNow());
            call.resolve(info);
            return;
        }
        File f = new File(meta.optString("path", ""));
        if ("ready".equals(state) && f.exists()) {
            info.put("has", true);
            info.put("name", meta.optString("name", "shared-book"));
            info.put("size", f.length());
            call.resolve(info);
            return;
        }
        info.put("has", false);
        call.resolve(info);
    }

    @PluginMethod
    public void readChunk(PluginCall call) {
        JSObject out = new JSObject();
        int offset = call.getInt("offset", 0);
        int length = call.getInt("length", MAX_CHUNK);
        // A length of 0, a negative one or one above 1,572,864 is clamped to MAX_CHUNK.
        if (length <= 0 || length > MAX_CHUNK) length = MAX_CHUNK;
        JSONObject meta = SharedFileStaging.readMeta(getContext());
        File f = meta == null ? null : new File(meta.optString("path", ""));
        // Any state other than a ready meta with an existing file answers empty data with eof
        // true, so a reading loop stops instead of failing.
        if (meta == null || !"ready".equals(meta.optString("state")) || f == null
                || !f.exists()) {
            out.put("base64", "");
            out.put("eof", true);
            call.resolve(out);
            return;
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            long fileLength = raf.length();
            if (offset < 0) offset = 0;
            if (offset >= fileLength) {
                out.put("base64", "");
                out.put("eof", true);
                call.resolve(out);
                return;
            }
            // Reads only what remains: a 2,000,000-byte file at offset 1,572,864 yields 427,136
            // bytes, and eof is true because the end is reached.
            int bytesToRead = (int) Math.min(length, fileLength - offset);
            byte[] buf = new byte[bytesToRead];
            raf.seek(offset);
            raf.readFully(buf);
            out.put("base64", Base64.encodeToString(buf, Base64.NO_WRAP));
            out.put("eof", (offset + bytesToRead) >= fileLength);
            call.resolve(out);
        } catch (Exception ignored) {
            out.put("base64", "");
            out.put("eof", true);
            call.resolve(out);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {}
            }
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        SharedFileStaging.clear(getContext());
        call.resolve();
    }
}
