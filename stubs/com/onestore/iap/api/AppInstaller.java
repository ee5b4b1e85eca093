// Stand-in for OneStore IAP's AppInstaller (not served): sends the user to the OneStore app's page
// to install or update it.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.onestore.extern.iap.InAppPurchaseService;

public class AppInstaller {
    public static void updateOrInstall(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + InAppPurchaseService.STORE_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
