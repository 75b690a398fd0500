/*
 * Writes any reported throwable to the Android error log under one fixed tag, with its stack
 * trace.
 */
package com.dravavo.analytics;

import android.util.Log;

/**
 * Stand-in for a reporting server, which does not exist here: a reported throwable is only
 * logged, with its stack trace.
 */
public class ErrorReporter {

    public static void report(Throwable e) {
        Log.e("ErrorReporter", "report", e);
    }
}
