package com.norlavex.socialization.components;

import android.util.Log;

/**
 * Debug output of the socialization helpers; off until setPrint(true) (the debug switch in
 * egls.prop).
 */
public class AGSTester {
    private static final String TAG = "EGLS AGS SDK";
    /**
     * Starts false, so nothing is logged before setPrint(true).
     */
    private static boolean isPrint;

    public static void setPrint(boolean print) {
        isPrint = print;
    }

    public static void printDebug(String message) {
        if (isPrint) {
            Log.d(TAG, message);
        }
    }

    public static void printError(String message) {
        // Errors are gated by the same switch as debug output.
        if (isPrint) {
            Log.e(TAG, message);
        }
    }
}
