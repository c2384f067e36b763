/*
 * Static logging helper that writes everything under one fixed tag and filters by a threshold that
 * can change at run time. Each leveled method compares its Android log priority with LOG_LEVEL,
 * then prefixes the message with a bracketed Class#method:line taken from the call stack. logEvent
 * formats its four parts into one line and sends it at debug level. A separate QA channel ignores
 * the threshold and prints only after loadQaTestFlag has read a true flag from the app's manifest
 * meta-data, so that method must run first for QA output to appear.
 */
package jp.obnotia.vamp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class ErrorLogger {

    private static final String TAG = "VAMPSDK";

    /**
     * Compared against Android priorities, which run from VERBOSE (2) to ERROR (6). With the
     * default INFO (4), debug output is dropped, while info, warning and error output pass.
     */
    private static int LOG_LEVEL = Log.INFO;

    /** フラグ QA用テストが有効かどうか */
    private static boolean qaTestEnabled = false;

    public static String getTag() {
        return TAG;
    }

    public static void setLogLevel(int logLevel) {
        LOG_LEVEL = logLevel;
    }

    public static void loadQaTestFlag(Context context) {
        // The flag is reset first, so any failure below leaves QA logging off. That includes an
        // app with no meta-data bundle, where metaData is null and the resulting exception is
        // caught.
        qaTestEnabled = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData.containsKey("vamp_qatest_enable")) {
                qaTestEnabled = info.metaData.getBoolean("vamp_qatest_enable", false);
            }
        } catch (Exception e) {
            // nop
        }
    }

    private static boolean isLoggable(int level) {
        // For example, after setLogLevel(Log.WARN), logInfo checks 4 >= 5 and writes nothing,
        // while logError checks 6 >= 5 and writes.
        return (level >= LOG_LEVEL);
    }

    /**
     * Reads a fixed depth of the current thread's stack, so it counts on a set number of frames
     * between itself and the code being reported. Most public methods call it straight from their
     * own body, but logEvent reaches it through logDebug, one frame deeper. The result looks like
     * [Foo#run:42] with the package removed, so x.y.Foo becomes Foo.
     */
    private static String getCallerTag() {
        /* 呼び出し元クラスの取得 */
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[4];
        String className = traceElement.getClassName();

        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(ERROR_HEAD);
        strBuilder.append(className.substring(className.lastIndexOf(".") + 1));
        strBuilder.append("#").append(traceElement.getMethodName());
        strBuilder.append(":").append(traceElement.getLineNumber());
        strBuilder.append(ERROR_TAIL);

        return strBuilder.toString();
    }

    /**
     * Builds cate(action:label), then a space and value when value is non-empty. For example,
     * ("ad","load","top","ok") gives ad(load:top) ok, and a null cate, action or label appears as
     * the text null.
     */
    public static void logEvent(String cate, String action, String label, String value) {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(cate);
        strBuff.append("(");
        strBuff.append(action);
        strBuff.append(":");
        strBuff.append(label);
        strBuff.append(")");
        // value非必須
        if (value != null && value.length() > 0) {
            strBuff.append(" ");
            strBuff.append(value);
        }

        logDebug(strBuff.toString());
    }

    public static void logDebug(String message) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(TAG, getCallerTag() + nullSafe(message));
        }
    }

    public static void logWarning(String message) {
        if (isLoggable(Log.WARN)) {
            Log.w(TAG, getCallerTag() + nullSafe(message));
        }
    }

    public static void logError(String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e(TAG, getCallerTag() + nullSafe(message));
        }
    }

    public static void logWarning(String message, Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            Log.w(TAG, getCallerTag() + nullSafe(message), throwable);
        }
    }

    public static void logError(String message, Throwable throwable) {
        if (isLoggable(Log.ERROR)) {
            Log.e(TAG, getCallerTag() + nullSafe(message), throwable);
        }
    }

    public static void log(String message, Throwable throwable) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(TAG, getCallerTag() + nullSafe(message), throwable);
        }
    }

    public static void logInfo(String message) {
        if (isLoggable(Log.INFO)) {
            Log.i(TAG, getCallerTag() + nullSafe(message));
        }
    }

    /**
     * QA向けログ出力
     * @param message 出力ログ摘要
     * @param errorInfo エラー情報 なければnull
     */
    public static void logQa(String message, ErrorInfo errorInfo) {
        // QA output skips LOG_LEVEL entirely and goes out at debug priority whenever the flag is
        // set. The error description is appended straight after the message, with no separator.
        if (qaTestEnabled) {
            if (errorInfo != null) {
                Log.d(TAG, "[QA]" + message + errorInfo.getDescription());
            } else {
                Log.d(TAG, "[QA]" + message);
            }
        }
    }

    public static boolean isQaTestEnabled() {
        return qaTestEnabled;
    }

    /**
     * The leveled methods turn a null message into (null). logQa does not use this helper, so a
     * null message there prints as null.
     */
    private static String nullSafe(String s) {
        if (s == null) {
            return "(null)";
        } else {
            return s;
        }
    }

    private static final String ERROR_HEAD = "[";
    private static final String ERROR_TAIL = "] ";

}
