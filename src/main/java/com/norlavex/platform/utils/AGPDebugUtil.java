/*
 * Gates info logging behind a static flag: printInfo writes to the Android log under a fixed tag
 * only after setEnable(true).
 */
package com.norlavex.platform.utils;

import android.util.Log;

public class AGPDebugUtil {
    private static final String TAG = "EGLS AGP SDK 4.6.21";
    public static boolean isEnable;

    public static void setEnable(boolean enable) {
        isEnable = enable;
    }

    public static void printInfo(String message) {
        if (isEnable) {
            Log.i(TAG, message);
        }
    }
}
