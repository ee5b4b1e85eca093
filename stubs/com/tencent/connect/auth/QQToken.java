// Stand-in for the Tencent QQ open SDK's QQToken (not served): the session a QQ call is made with.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private final String openId;
    private final String accessToken;
    private final long expiresAt;

    /**
     * QQ's QQToken takes only the app id; its session fields come by setters.
     */
    public QQToken(String appId, String openId, String accessToken, long expiresAt) {
        this.appId = appId;
        this.openId = openId;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }
}
