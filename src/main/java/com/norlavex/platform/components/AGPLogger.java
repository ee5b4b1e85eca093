package com.norlavex.platform.components;

import android.util.Log;

import com.norlavex.platform.utils.AGPDebugUtil;

/**
 * SDK log lines. log, info and debug follow the debug switch of AGPDebugUtil; errors always show.
 */
public class AGPLogger {
    private static final String TAG = "EGLS AGP";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        if (AGPDebugUtil.isEnable) {Log.v(TAG, String.valueOf(msg));}
    }

    public static void info(String msg) {
        if (AGPDebugUtil.isEnable) {Log.i(TAG, String.valueOf(msg));}
    }

    public static void debug(String msg) {
        if (AGPDebugUtil.isEnable) {Log.d(TAG, String.valueOf(msg));}
    }

    public static void error(String msg) {
        // Not gated by the debug switch.
        Log.e(TAG, String.valueOf(msg));
    }
}
