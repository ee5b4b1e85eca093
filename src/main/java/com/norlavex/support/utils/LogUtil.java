package com.norlavex.support.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Log lines under one tag, and short toasts that may be asked for from any thread.
 */
public class LogUtil {

    private static final String TAG = "EGLS";

    public static void debug(String msg) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Callers include billing and SDK callbacks on worker threads, so the toast is always posted
     * to the main looper.
     */
    public static void toast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        // The context is kept until the posted toast runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
