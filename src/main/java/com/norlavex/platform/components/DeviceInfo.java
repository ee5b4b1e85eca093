package com.norlavex.platform.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.FileUtil;

import java.util.UUID;

/**
 * Device identity sent with guest logins and Gash orders, and the dial helper of the user center.
 */
public class DeviceInfo {

    /**
     * Stable per install: the ANDROID_ID, or a random UUID when there is none, kept in the app's
     * shared preferences after the first call.
     */
    public static String getDeviceId() {
        // The stored value wins, so ANDROID_ID is read only once and the id changes only when the
        // app's preferences are cleared.
        String id = FileUtil.getSPString(EglsBase.gameActivity, "egls_device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(EglsBase.gameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no ANDROID_ID the fallback UUID is random, so it holds only while the
            // preference lives.
            if (TextUtils.isEmpty(id)) {id = UUID.randomUUID().toString();}
            FileUtil.setSPString(EglsBase.gameActivity, "egls_device_id", id);
        }
        return id;
    }

    public static String getDeviceTag() {
        return Build.MODEL;
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void callPhone(Context context, String number) {
        // ACTION_DIAL only fills in the dialer and places no call itself.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
