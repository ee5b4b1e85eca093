// Stand-in for the Sina Weibo 4.x SDK's SsoHandler (not served). authorize starts the Weibo app for
// a result (REQUEST_AUTH); authorizeCallBack reads the Intent the app returns (a test builds it):
// RESULT_OK with extras "access_token" and "uid" -> onSuccess, RESULT_OK with "error" (and
// "error_code") -> onFailure, anything else -> cancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_AUTH = "com.sina.weibo.sdk.action.AUTH";
    public static final int REQUEST_AUTH = 0x5742;

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        AuthInfo info = WbSdk.getAuthInfo();
        this.listener = listener;
        // Without the Weibo app this throws ActivityNotFoundException; Weibo's SsoHandler falls
        // back to web sign-in.
        activity.startActivityForResult(new Intent(ACTION_AUTH).setPackage(WEIBO_PACKAGE)
                .putExtra("appKey", info.getAppKey()).putExtra("redirectUri", info.getRedirectUrl())
                .putExtra("scope", info.getScope()), REQUEST_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTH || listener == null) {
            return;
        }
        WbAuthListener l = listener;
        listener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            l.cancel();
        } else if (data.hasExtra("error")) {
            l.onFailure(new WbConnectErrorMessage(data.getStringExtra("error_code"), data.getStringExtra("error")));
        } else if (data.getStringExtra("access_token") != null && data.getStringExtra("uid") != null) {
            l.onSuccess(new Oauth2AccessToken(data.getStringExtra("access_token"), data.getStringExtra("uid")));
        } else {
            l.cancel();
        }
    }
}
