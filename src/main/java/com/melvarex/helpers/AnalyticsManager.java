/*
 * Shares one instance whose reportException writes the exception with its stack trace to the error
 * log. ImageRequestListener and the player service send failures here, and the tests find them by
 * this log tag.
 */
package com.melvarex.helpers;

import android.util.Log;

/**
 * Stand-in for the app's analytics backend, which is not served here: a reported exception is
 * recorded in the app's log under the tag "AnalyticsManager".
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    public static AnalyticsManager getAnalyticsManagerInstance() {
        return INSTANCE;
    }

    public void reportException(Exception e) {
        Log.e(TAG, "Reported exception", e);
    }
}
