/*
 * Wraps a MainActivity call in a Runnable chosen by index: 0 runs the file-ready signal, 1
 * delivers shared text, and any other index finishes the activity.
 */
package com.pelverex.reader;

/**
 * Runnable that dispatches to one of {@link MainActivity}'s actions by case index.
 */
public final class MainActivityRunnable implements Runnable {
    public final int caseIndex;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are matched; negative and larger values all reach finish().
        switch (caseIndex) {
            case 0:
                MainActivity.runFileReadySignal(activity);
                break;
            case 1:
                MainActivity.runSharedTextDelivery(activity);
                break;
            default:
                activity.finish();
                break;
        }
    }
}
