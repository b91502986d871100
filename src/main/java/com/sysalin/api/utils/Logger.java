/*
 * Static wrappers over android.util.Log, gated by two compile-time flags: d and w follow
 * ENABLE_LOGGING, and both e overloads follow ENABLE_ERROR_LOGGING.
 */
package com.sysalin.api.utils;

import android.util.Log;

/**
 * Log helper of the stream library, off like the app's own Logger.
 */
public class Logger {

    /**
     * With both flags false, every call is a no-op; setting one to true turns on its levels.
     */
    private static final boolean ENABLE_LOGGING = false;
    private static final boolean ENABLE_ERROR_LOGGING = false;

    public static void d(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (ENABLE_ERROR_LOGGING) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (ENABLE_ERROR_LOGGING) {
            Log.e(tag, message, throwable);
        }
    }
}
