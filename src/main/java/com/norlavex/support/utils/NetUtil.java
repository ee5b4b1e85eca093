package com.norlavex.support.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET; call it off the main thread.
 */
public class NetUtil {

    /**
     * @param requestCode  the code given to doGet
     * @param responseCode the HTTP status, or -1 when no answer came
     * @param content      the body (also of an error status), or null
     * @param source       the URL asked
     */
    public interface OnResponseCallback {
        void onResponse(int requestCode, int responseCode, String content, String source);
    }

    public static void doGet(int requestCode, String url, OnResponseCallback callback) {
        // Stays -1 when the connection or getResponseCode() fails.
        int status = -1;
        String content = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect, then at most 15 s of waiting on each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            status = conn.getResponseCode();
            // For an error status getInputStream() throws, so the body comes from
            // getErrorStream(), which may be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            content = in != null ? readAll(in) : null;
        } catch (IOException e) {
            // A failure after the status arrived still reports that status, with null content.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (callback != null) {
            // The callback runs on the calling thread, after disconnect.
            callback.onResponse(requestCode, status, content, url);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
