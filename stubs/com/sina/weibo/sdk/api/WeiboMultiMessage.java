// Stand-in for the Sina Weibo 4.x SDK's WeiboMultiMessage (not served): what one share sends.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public TextObject textObject;
    /**
     * Weibo types this field as BaseMediaObject; here only a WebpageObject fits.
     */
    public WebpageObject mediaObject;
}
