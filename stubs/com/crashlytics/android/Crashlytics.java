/* Stands in for Crashlytics: its log goes to the device's local log. */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    /**
     * Writes to logcat; Crashlytics' log(String) only keeps the message for crash reports.
     */
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
