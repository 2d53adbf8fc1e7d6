package com.pelverex.reader;

import android.Manifest;
import android.content.Context;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

/**
 * Small wrappers around platform calls.
 */
public abstract class StorageLayoutHelper {

    // Sets the text direction heuristic on a StaticLayout builder.
    public static void applyTextDirection(
        StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
        builder.setTextDirection(heuristic);
    }

    // Returns the WRITE_EXTERNAL_STORAGE permission state for the given context.
    public static int checkWriteStoragePermission(Context ctx) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED. commitLegacy uses it to choose between
        // public Downloads and the app-specific dir.
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
