// Stand-in for the com.twitter.TwitterSDK wrapper (no public artifact). post checks its input and
// keeps the tweet: a tweet over 280 characters or a missing image fails at once
// (RESULT_INVALID); otherwise the answer is what Twitter's service gives.
package com.twitter;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TwitterSDK {
    public static final int RESULT_INVALID = -1;
    private static String consumerKey;
    private static OnTwitterPostListener listener;
    private static final List<String[]> posts = new ArrayList<>();

    public static synchronized void sdkInitialize(Activity activity, String key, String secret, String callbackUrl,
            OnTwitterPostListener postListener) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("consumer key and secret required");
        }
        consumerKey = key;
        listener = postListener;
    }

    /** imagePath and link may be null or "". */
    public static synchronized void post(String title, String content, String imagePath, String link) {
        if (consumerKey == null) {
            throw new IllegalStateException("TwitterSDK.sdkInitialize was not called");
        }
        String text = (title + " " + content + (TextUtils.isEmpty(link) ? "" : " " + link)).trim();
        if (text.length() > 280) {
            listener.onPost(RESULT_INVALID, "tweet too long");
        } else if (!TextUtils.isEmpty(imagePath) && !new File(imagePath).isFile()) {
            listener.onPost(RESULT_INVALID, "no image at " + imagePath);
        } else {
            posts.add(new String[] {text, imagePath});
        }
    }
}
