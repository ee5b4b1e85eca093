package com.norlavex.support.utils;

/**
 * Loads a text (an agreement or policy page) from a URL on a worker thread.
 */
public class StringUtil {

    public interface OnLoadStringCallback {
        void onLoaded(String string);
    }

    /**
     * The callback runs on the worker thread with the body of a 2xx answer, or null.
     */
    public static void uriToString(final String url, final OnLoadStringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // doGet blocks, hence the separate thread; the request code is not used here.
                NetUtil.doGet(0, url, new NetUtil.OnResponseCallback() {
                    @Override
                    public void onResponse(int requestCode, int responseCode, String content, String source) {
                        if (callback != null) {
                            // True for 200 to 299 only; -1 / 100 is 0, so a request with no answer
                            // gives null.
                            callback.onLoaded(responseCode / 100 == 2 ? content : null);
                        }
                    }
                });
            }
        }).start();
    }
}
