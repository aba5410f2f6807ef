/*
 * Static wrapper that forwards debug messages unchanged to android.util.Log.d.
 */
package com.melvarex.utils;

/**
 * The app's logging entry point; writes to Android's log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
