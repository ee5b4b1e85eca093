// Stand-in for the Sina Weibo 4.x SDK's WbShareCallback (not served): the answers of a share.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
