// Stand-in for the Sina Weibo 4.x SDK's WbSdk (not served): holds the app's AuthInfo once installed.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static synchronized void install(Context context, AuthInfo info) {
        if (info == null || info.getAppKey() == null || info.getAppKey().isEmpty()) {
            throw new IllegalArgumentException("app key required");
        }
        authInfo = info;
    }

    /** The installed AuthInfo; throws before install, as every Weibo call needs it. */
    public static synchronized AuthInfo getAuthInfo() {
        if (authInfo == null) {
            throw new IllegalStateException("WbSdk.install was not called");
        }
        return authInfo;
    }
}
