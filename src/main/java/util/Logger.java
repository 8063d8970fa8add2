/*
 * Routes messages to logcat under one fixed tag. d, debug and log(String) write the same debug
 * line, as do log(Class, ...) and the other class-taking methods at their own levels.
 */
package util;

import android.util.Log;

/**
 * The app's log: every call goes to logcat under one tag.
 */
public final class Logger {

    private static final String TAG = "LocationHistory";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Verbose level.
     */
    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Class<?> source, String message) {
        // The class's simple name is put directly before the message, with no separator added.
        Log.d(TAG, source.getSimpleName() + message);
    }

    public static void info(Class<?> source, String message) {
        Log.i(TAG, source.getSimpleName() + message);
    }

    public static void warn(Class<?> source, String message) {
        Log.w(TAG, source.getSimpleName() + message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    /**
     * Identical to e: error level with the throwable's stack trace.
     */
    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
