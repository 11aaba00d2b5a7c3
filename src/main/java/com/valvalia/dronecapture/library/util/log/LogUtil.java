package com.valvalia.dronecapture.library.util.log;

import android.util.Log;

/**
 * LogUtil is for logging simplified variables.
 */
public class LogUtil {
    /**
     * Log with debug annotation
     *
     * @param tag  - log message tag
     * @param msg  - log message
     */
    public static void LOGD(final String tag, final String msg) {
        // Each method passes tag and message unchanged to the android.util.Log call of the same
        // priority.
        Log.d(tag, msg);
    }

    /**
     * Log with debug annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     * @param tr  - exception
     */
    public static void LOGD(final String tag, final String msg, Throwable tr) {
        // android.util.Log appends the throwable's stack trace to the message.
        Log.d(tag, msg, tr);
    }

    /**
     * Log with verbose annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     */
    public static void LOGV(final String tag, final String msg) {
        // Verbose is the lowest android.util.Log priority, below debug.
        Log.v(tag, msg);
    }

    /**
     * Log with verbose annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     * @param tr  - exception
     */
    public static void LOGV(final String tag, final String msg, Throwable tr) {
        Log.v(tag, msg, tr);
    }

    /**
     * Log with error annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     */
    public static void LOGE(final String tag, final String msg) {
        // Error is the highest priority here apart from the wtf methods.
        Log.e(tag, msg);
    }

    /**
     * Log with error annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     * @param tr  - exception
     */

    public static void LOGE(final String tag, final String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Log with what a terrible failure annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     */
    public static void LOGWTF(final String tag, final String msg) {
        // Log.wtf is for conditions that should never happen and, depending on system settings,
        // may end the process.
        Log.wtf(tag, msg);
    }

    /**
     * Log with what a terrible failure annotation
     *
     * @param tag - log message tag
     * @param msg - log message
     * @param tr  - exception
     */
    public static void LOGWTF(final String tag, final String msg, Throwable tr) {
        Log.wtf(tag, msg, tr);
    }

    /**
     * Private constructor to prevent instantiation of utility class.
     */
    private LogUtil() {

    }
}
