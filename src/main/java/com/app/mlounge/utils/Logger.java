package com.app.mlounge.utils;

import android.util.Log;

/**
 * Утилита логов
 * - Отключены ошибки и debug
 */
public class Logger {
    

    private static final boolean ENABLE_LOGGING = false;
    private static final boolean ENABLE_ERROR_LOGGING = false;

    public static void v(String tag, String message) {
        if (ENABLE_LOGGING && ENABLE_ERROR_LOGGING) {
            Log.v(tag, message);
        }
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING && ENABLE_ERROR_LOGGING) {
            Log.v(tag, message, throwable);
        }
    }

    public static void d(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            Log.d(tag, message, throwable);
        }
    }

    public static void i(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            Log.i(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            Log.w(tag, message, throwable);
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
