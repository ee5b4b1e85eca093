package com.norlavex.support.interfaces;

import android.app.Activity;

/**
 * Result of a PermissionUtil.request: granted (or nothing to ask), refused but askable again, or
 * refused for good.
 */
public interface OnPermissionCallback {
    /**
     * permission names the one asked about, so one callback can serve several requests.
     */
    void onActive(Activity activity, String permission);

    void onClosed(Activity activity, String permission, boolean isClosed);

    void onContinue(Activity activity, String permission);
}
