/*
 * STAND-IN for WeChat's open API at api.weixin.qq.com (a sign-in service, not rebuilt), served by the
 * passport stand-in's server (PassportStub registers /sns/). Only what the code asks of it:
 * - GET /sns/oauth2/access_token?appid&secret&code&grant_type=authorization_code -> the access token and
 *   openid for the auth code the WeChat app handed over (the same code always gives the same openid);
 * - GET /sns/userinfo?access_token&openid -> that user's profile (nickname "WeChat " + code, sex,
 *   headimgurl), or WeChat's error for a token it did not issue to that openid.
 * The passport stand-in exchanges a WeChat sign-in's code here, as a game's server does.
 */
package com.norlavex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WeChatApiStub {

    private static final Map<String, String[]> ISSUED = new ConcurrentHashMap<>(); // access token -> {openid, code}

    private WeChatApiStub() {
    }

    /** The access token and openid for an auth code: {access_token, openid}. */
    static String[] exchange(String code) {
        String openId = "o" + Integer.toHexString(code.hashCode() * 31);
        String token = "at" + Integer.toHexString(code.hashCode()) + Long.toHexString(PassportStub.RANDOM.nextLong());
        ISSUED.put(token, new String[]{openId, code});
        return new String[]{token, openId};
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = PassportStub.form(ex.getRequestURI().getRawQuery());
        Map<String, Object> out = new LinkedHashMap<>();
        // The secret is never checked, and a code can be exchanged again here; WeChat rejects a
        // wrong secret and accepts each code only once.
        if (path.equals("/sns/oauth2/access_token") && !q.getOrDefault("appid", "").isEmpty()
                && !q.getOrDefault("code", "").isEmpty() && "authorization_code".equals(q.get("grant_type"))) {
            String[] t = exchange(q.get("code"));
            out.put("access_token", t[0]);
            out.put("expires_in", 7200);
            out.put("openid", t[1]);
            out.put("scope", "snsapi_userinfo");
        } else if (path.equals("/sns/userinfo")) {
            String[] user = ISSUED.get(q.getOrDefault("access_token", ""));
            if (user == null || !user[0].equals(q.get("openid"))) {
                out.put("errcode", 40003);
                out.put("errmsg", "invalid openid");
            } else {
                out.put("openid", user[0]);
                out.put("nickname", "WeChat " + user[1]);
                out.put("sex", 1);
                out.put("headimgurl", "http://api.weixin.qq.com/head/" + user[0]);
            }
        } else {
            out.put("errcode", 40029);
            out.put("errmsg", "invalid code");
        }
        PassportStub.send(ex, 200, "application/json", PassportStub.json(out));
    }
}
