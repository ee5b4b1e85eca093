// Stand-in for the Sina Weibo 4.x SDK's WbShareHandler (not served). shareMessage starts the Weibo
// app with the message for a result (REQUEST_SHARE); doResultIntent reads the Intent the app
// returns (a test builds it) for a pending share only: extra EXTRA_RESULT = RESULT_SUCCESS,
// RESULT_CANCEL or anything else (fail). Intents without that extra are not Weibo's and are ignored.
// As Weibo does, it refuses a message with nothing to share, or an image with no picture in it. The
// answer goes back to the Activity that started the share: one destroyed since never gets it.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WbShareHandler {
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final int REQUEST_SHARE = 0x5743;
    public static final String EXTRA_RESULT = "wb_share_result";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Activity activity;
    private String appKey;
    private boolean pending;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        appKey = WbSdk.getAuthInfo().getAppKey();
        return true;
    }

    /**
     * clientOnly is ignored and the Weibo app must be present; Weibo's handler, with clientOnly
     * false, shares through the web instead.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (appKey == null) {
            throw new IllegalStateException("registerApp was not called");
        }
        if (message.imageObject == null && message.textObject == null && message.mediaObject == null) {
            throw new IllegalArgumentException("empty message");
        }
        ImageObject image = message.imageObject;
        if (image != null && image.imageData == null && image.imagePath == null) {
            throw new IllegalArgumentException("image without picture");
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(SsoHandler.WEIBO_PACKAGE).putExtra("appKey", appKey);
        WebpageObject page = message.mediaObject;
        if (page != null) {
            intent.putExtra("title", page.title).putExtra("description", page.description)
                    .putExtra("actionUrl", page.actionUrl).putExtra("thumbData", page.thumbData);
        } else if (image != null) {
            intent.putExtra("title", image.title).putExtra("description", image.description)
                    .putExtra("imagePath", image.imagePath).putExtra("actionUrl", image.actionUrl).putExtra("imageData", image.imageData);
        } else {
            intent.putExtra("title", message.textObject.title).putExtra("description", message.textObject.description);
        }
        pending = true;
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public boolean doResultIntent(Intent data, WbShareCallback callback) {
        if (!pending || activity.isDestroyed() || data == null || !data.hasExtra(EXTRA_RESULT)) {
            return false;
        }
        pending = false;
        int result = data.getIntExtra(EXTRA_RESULT, RESULT_FAIL);
        if (result == RESULT_SUCCESS) {
            callback.onWbShareSuccess();
        } else if (result == RESULT_CANCEL) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
        return true;
    }
}
