// Stand-in for the OneStore app's in-app purchase service and purchase screen (not served). The
// store keeps each app's unconsumed purchases. The purchase screen (PurchaseActivity, the
// purchaseIntent) finishes at once: unpaid, RESULT_OK with responseCode 1 (user cancel), unless a
// test called setNextPurchasePaid() first. Signatures are a SHA-256 digest of the purchase data, not
// the store's key. A Robolectric test installs it (the helper resolves, then binds, COMPONENT + ACTION):
//   ShadowPackageManager pm = shadowOf(app.getPackageManager());
//   pm.addServiceIfNotPresent(COMPONENT); pm.addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
//   shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, new StoreBinder());
package com.onestore.extern.iap;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseService extends Service {
    public static final String STORE_PACKAGE = "com.skt.skaf.OA00018282";
    public static final ComponentName COMPONENT = new ComponentName(STORE_PACKAGE, InAppPurchaseService.class.getName());
    public static final String ACTION = "com.onestore.extern.iap.InAppPurchaseService.ACTION";
    public static final int API_VERSION = 5;
    static final int OK = 0, USER_CANCELED = 1, NOT_SUPPORTED = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8, NEED_UPDATE = 11;

    // purchaseId -> {packageName, productType, purchaseData, signature}
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static boolean nextPaid;
    private static int count;

    /** Test entry: the user pays the next purchase. */
    public static synchronized void setNextPurchasePaid() {
        nextPaid = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new StoreBinder();
    }

    static int supported(int apiVersion, String packageName) {
        return apiVersion > API_VERSION ? NEED_UPDATE : apiVersion < API_VERSION || TextUtils.isEmpty(packageName) ? NOT_SUPPORTED : OK;
    }

    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("responseCode", code);
        return b;
    }

    public static class StoreBinder extends IInAppPurchaseService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName) {
            return supported(apiVersion, packageName);
        }

        @Override
        public Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle products) {
            int code = supported(apiVersion, packageName);
            Bundle b = response(code);
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> ids = products.getStringArrayList("productDetailList");
            for (int i = 0; code == OK && ids != null && i < ids.size(); i++) {
                // The store's product details also carry a title and a price. Here each entry
                // holds only the asked id and type. Any id asked for is listed, whether or not the
                // store knows it.
                details.add("{\"productId\":" + JSONObject.quote(ids.get(i)) + ",\"type\":" + JSONObject.quote(productType) + "}");
            }
            b.putStringArrayList("productDetailList", details);
            return b;
        }

        @Override
        public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType,
                String developerPayload) {
            int code = supported(apiVersion, packageName);
            if (code == OK && TextUtils.isEmpty(productId)) {
                code = ITEM_UNAVAILABLE;
            }
            Bundle b = response(code);
            if (code == OK) {
                b.putParcelable("purchaseIntent", new Intent().setComponent(new ComponentName(STORE_PACKAGE, PurchaseActivity.class.getName()))
                        .putExtra("packageName", packageName).putExtra("productId", productId).putExtra("productName", productName)
                        .putExtra("productType", productType).putExtra("developerPayload", developerPayload));
            }
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
            int code = supported(apiVersion, packageName);
            Bundle b = response(code);
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppPurchaseService.class) {
                for (String[] p : owned.values()) {
                    if (code == OK && p[0].equals(packageName) && p[1].equals(productType)) {
                        data.add(p[2]);
                        signatures.add(p[3]);
                    }
                }
            }
            b.putStringArrayList("purchaseDetailList", data);
            b.putStringArrayList("purchaseSignatureList", signatures);
            // The continuationKey passed in is ignored, and the key returned is always empty, so
            // every matching purchase comes back in one call. The store can split a long list and
            // return a key for the rest.
            b.putString("continuationKey", "");
            return b;
        }

        @Override
        public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
            int code = supported(apiVersion, packageName);
            synchronized (InAppPurchaseService.class) {
                String[] p = owned.get(purchaseId);
                if (code == OK && (p == null || !p[0].equals(packageName))) {
                    code = ITEM_NOT_OWNED;
                } else if (code == OK) {
                    owned.remove(purchaseId);
                }
            }
            return response(code);
        }
    }

    /** The store's purchase screen: pays only when the test decided it, else the user cancels. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            Intent out = new Intent();
            synchronized (InAppPurchaseService.class) {
                if (!nextPaid) {
                    out.putExtra("responseCode", USER_CANCELED);
                } else {
                    nextPaid = false;
                    count++;
                    long now = System.currentTimeMillis();
                    String purchaseId = "SANDBOX" + now + count;
                    try {
                        String data = new JSONObject().put("orderId", "ONESTORE" + now + count).put("packageName", in.getStringExtra("packageName"))
                                .put("productId", in.getStringExtra("productId")).put("purchaseTime", now).put("purchaseId", purchaseId)
                                .put("developerPayload", in.getStringExtra("developerPayload")).put("purchaseState", 0).toString();
                        String signature = InAppBillingService.sign(data);
                        // Only purchases made through this screen enter owned. getPurchases lists
                        // them, and consumePurchase removes them, both keyed by package and
                        // purchaseId.
                        owned.put(purchaseId, new String[] {in.getStringExtra("packageName"), in.getStringExtra("productType"), data, signature});
                        out.putExtra("responseCode", OK).putExtra("purchaseData", data).putExtra("purchaseSignature", signature);
                    } catch (JSONException e) {
                        out.putExtra("responseCode", ITEM_UNAVAILABLE);
                    }
                }
            }
            setResult(RESULT_OK, out);
            finish();
        }
    }
}
