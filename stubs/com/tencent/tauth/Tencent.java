// Stand-in for the Tencent QQ open SDK's Tencent (not served). login and shareToQQ start the QQ app
// for a result; the app's answer comes back through handleResultData, read from the result Intent
// as the QQ app would build it (a test builds it): extra KEY_RESPONSE (JSON text) -> onComplete,
// KEY_ERROR_CODE (+ KEY_ERROR_MSG) -> onError, neither -> onCancel. The session keeps the access
// token, its expiry and the openid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return TextUtils.isEmpty(appId) ? null : new Tencent(appId);
    }

    /** expiresIn: seconds from now, as the QQ app reports it. */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId) && System.currentTimeMillis() < expiresAt;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }

    public QQToken getQQToken() {
        return new QQToken(appId, openId, accessToken, expiresAt);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // Without the QQ app this throws ActivityNotFoundException; QQ's SDK falls back to web
        // sign-in.
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra("appid", appId).putExtra("scope", scope), REQUEST_LOGIN);
        return 0;
    }

    /** req_type 5 shares the local image imageLocalUrl; 1 shares title/summary (and targetUrl). */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        int type = params.getInt("req_type", 1);
        String image = params.getString("imageLocalUrl");
        boolean valid = type == 5 ? image != null && new File(image).isFile()
                : type == 1 && !(TextUtils.isEmpty(params.getString("title")) && TextUtils.isEmpty(params.getString("summary")));
        if (!valid) {
            listener.onError(new UiError(-6, "invalid share params", null));
            return;
        }
        activity.startActivityForResult(new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE)
                .putExtra("appid", appId).putExtras(params), REQUEST_QQ_SHARE);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null) {
            listener.onError(new UiError(-6, "no result data", null));
            return false;
        }
        if (data.hasExtra(KEY_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(KEY_ERROR_CODE, -1), data.getStringExtra(KEY_ERROR_MSG), null));
        } else if (data.hasExtra(KEY_RESPONSE)) {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response: " + e.getMessage(), null));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }
}
