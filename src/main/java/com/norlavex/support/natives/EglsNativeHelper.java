/*
 * Loads the eglssupport native library on class load and exposes one native call.
 */
package com.norlavex.support.natives;

public class EglsNativeHelper {

    static {
        System.loadLibrary("eglssupport");
    }

    public static native String test();
}
