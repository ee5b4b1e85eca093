// Stand-in for the Tencent QQ open SDK's UserInfo (not served). The QQ service's profiles are what a
// test hands in with setProfile(openId, json); getUserInfo answers on the main thread from the
// session's openid: the profile, or an error for an invalid session or an unknown user.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final Map<String, String> profiles = new HashMap<>();
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Test entry: the profile the QQ service holds for an openid (JSON, e.g. {"nickname":"..."}). */
    public static synchronized void setProfile(String openId, String json) {
        profiles.put(openId, json);
    }

    public void getUserInfo(final IUiListener listener) {
        final String profile;
        synchronized (UserInfo.class) {
            profile = token.isSessionValid() ? profiles.get(token.getOpenId()) : null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!token.isSessionValid()) {
                listener.onError(new UiError(-1, "session invalid", null));
            } else if (profile == null) {
                listener.onError(new UiError(-2, "no such user", null));
            } else {
                try {
                    listener.onComplete(new JSONObject(profile));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
