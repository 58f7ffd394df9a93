package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics v2's EasyTracker, which no package registry serves: it logs the
 * activities it is told of instead of sending them.
 */
public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void setContext(Context context) {
        Log.i(TAG, "context " + context.getPackageName());
    }

    /**
     * Only logs the activity's simple name here, while Google Analytics v2's EasyTracker also
     * sends a hit for the activity.
     */
    public void activityStart(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
