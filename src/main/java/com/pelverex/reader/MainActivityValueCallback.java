package com.pelverex.reader;

import android.webkit.ValueCallback;

/**
 * ValueCallback that forwards a string result to one of {@link MainActivity}'s
 * handlers by case index.
 */
public final class MainActivityValueCallback implements ValueCallback {
    public final int caseIndex;
    public final Object receiver;

    public MainActivityValueCallback(int caseIndex, Object receiver) {
        this.caseIndex = caseIndex;
        this.receiver = receiver;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The value is cast to String. The receiver is cast to MainActivity for cases 0 and 1 and
        // to MainActivityBackCallback otherwise, so a mismatched receiver throws
        // ClassCastException.
        switch (caseIndex) {
            case 0:
                MainActivity.handleFileReadyResult((MainActivity) receiver, (String) value);
                break;
            case 1:
                MainActivity.handleSharedTextResult((MainActivity) receiver, (String) value);
                break;
            default:
                MainActivityBackCallback.handleBackResult((MainActivityBackCallback) receiver, (String) value);
                break;
        }
    }
}
