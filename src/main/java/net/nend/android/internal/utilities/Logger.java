/*
 * Static logcat wrappers under one tag; an error message is prefixed with the code's name, or a
 * throwable is passed so its stack trace is logged.
 */
package net.nend.android.internal.utilities;

import android.util.Log;

/**
 * Writes the SDK's errors and warnings to logcat.
 */
public final class Logger {
    private static final String TAG = "nend";

    private Logger() {
    }

    public static void error(ErrorCode code, String message) {
        Log.e(TAG, code + ": " + message);
    }

    public static void error(ErrorCode code, Throwable t) {
        Log.e(TAG, code.name(), t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
