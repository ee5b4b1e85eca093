// Stand-in for the Sina Weibo 4.x SDK's TextObject (not served): a text to share.
package com.sina.weibo.sdk.api;

/**
 * Weibo's TextObject also has a text field, which this stub lacks.
 */
public class TextObject {
    public String title;
    public String description;
}
