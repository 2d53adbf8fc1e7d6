/*
 * Exposes openUrl to the web layer, which hands an http or https URL to an app handling
 * ACTION_VIEW and resolves with an opened flag instead of rejecting, plus a reason when it refuses
 * or fails.
 */
package com.pelverex.reader;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens http/https URLs with an ACTION_VIEW Intent.
 *
 * Non-HTTP(S) URLs are rejected with the reason "not-http-url".
 */
@CapacitorPlugin(name = "ExternalLink")
public class ExternalLinkPlugin extends Plugin {
    private boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", null);
        if (url == null || !isHttpUrl(url)) {
            JSObject ret = new JSObject();
            ret.put("opened", false);
            ret.put("reason", "not-http-url");
            call.resolve(ret);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start succeed even when getContext() is not an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("opened", true);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("opened", false);
            // The reason is the exception's simple class name, e.g. ActivityNotFoundException when
            // no app can view the URL.
            ret.put("reason", e.getClass().getSimpleName());
            call.resolve(ret);
        }
    }
}
