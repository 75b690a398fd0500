/*
 * Thin static wrappers over android.util.Log that put the level before each message, e.g. ERROR
 * and "x" give "ERROR: x". log maps ERROR to the error priority and every other level to info,
 * while d, i and e keep their own priority whatever the level. String concatenation prints a null
 * message as "null", so no check is needed.
 */
package com.dravavo.util;

import android.util.Log;

import com.dravavo.base.AlxLogLevel;

/**
 * Writes to android.util.Log. The message may be null (callers pass e.getMessage()).
 */
public class AlxLogger {

    public static void log(AlxLogLevel level, String tag, String msg) {
        Log.println(level == AlxLogLevel.ERROR ? Log.ERROR : Log.INFO, tag, line(level, msg));
    }

    public static void d(AlxLogLevel level, String tag, String msg) {
        Log.d(tag, line(level, msg));
    }

    public static void i(AlxLogLevel level, String tag, String msg) {
        Log.i(tag, line(level, msg));
    }

    public static void e(AlxLogLevel level, String tag, String msg) {
        Log.e(tag, line(level, msg));
    }

    private static String line(AlxLogLevel level, String msg) {
        return level + ": " + msg;
    }
}
