package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics v2's Tracker, which no package registry serves: exceptions are
 * logged instead of sent.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    public void constructException(String description, boolean fatal) {
        Log.w(TAG, (fatal ? "fatal: " : "") + description);
    }

    /**
     * Only logs here, while Analytics v2 sends an exception hit.
     */
    public void sendException(String description, boolean fatal) {
        Log.w(TAG, (fatal ? "fatal: " : "") + description);
    }
}
