// Stand-in for the Play Store's in-app billing v3 service and purchase screen. The store keeps each
// app's unconsumed purchases. BUY_INTENT is a PendingIntent for PurchaseActivity, which finishes at
// once: unpaid, RESULT_CANCELED with RESPONSE_CODE 1 (user cancel), unless a test called
// setNextPurchasePaid() first. Signatures are a SHA-256 digest of the purchase data, not Play's key.
// A Robolectric test installs it for the standard bind intent (ACTION + setPackage(STORE_PACKAGE)):
//   ShadowPackageManager pm = shadowOf(app.getPackageManager());
//   pm.addServiceIfNotPresent(COMPONENT); pm.addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
//   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(STORE_PACKAGE), COMPONENT, new StoreBinder(app));
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final ComponentName COMPONENT = new ComponentName(STORE_PACKAGE, InAppBillingService.class.getName());
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    // purchaseToken -> {packageName, type, sku, purchaseData, signature}
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static boolean nextPaid;
    private static int count;

    /** Test entry: the user pays the next purchase. */
    public static synchronized void setNextPurchasePaid() {
        nextPaid = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new StoreBinder(this);
    }

    static int supported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && !TextUtils.isEmpty(packageName) && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    /** Also the OneStore stand-in's signature. */
    public static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class StoreBinder extends IInAppBillingService.Stub {
        private final Context context;

        public StoreBinder(Context context) {
            this.context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, packageName, type);
        }

        /** Every sku is on sale: details name its id and type. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            int code = supported(apiVersion, packageName, type);
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (int i = 0; code == OK && skus != null && i < skus.size(); i++) {
                // Each detail here names only productId and type; Play's SKU details also carry
                // fields such as price, title and description, so code reading those gets nothing
                // from this stub.
                details.add("{\"productId\":" + JSONObject.quote(skus.get(i)) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
            Bundle b = response(code);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            int code = supported(apiVersion, packageName, type);
            code = code == OK && TextUtils.isEmpty(sku) ? ITEM_UNAVAILABLE : code;
            synchronized (InAppBillingService.class) {
                for (String[] p : owned.values()) {
                    code = code == OK && p[0].equals(packageName) && p[2].equals(sku) ? ITEM_ALREADY_OWNED : code;
                }
                count++;
            }
            Bundle b = response(code);
            if (code == OK) {
                Intent buy = new Intent(context, PurchaseActivity.class).putExtra("packageName", packageName).putExtra("sku", sku)
                        .putExtra("type", type).putExtra("developerPayload", developerPayload);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, count, buy, PendingIntent.FLAG_IMMUTABLE));
            }
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            int code = supported(apiVersion, packageName, type);
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (String[] p : owned.values()) {
                    if (code == OK && p[0].equals(packageName) && p[1].equals(type)) {
                        skus.add(p[2]);
                        data.add(p[3]);
                        signatures.add(p[4]);
                    }
                }
            }
            Bundle b = response(code);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            // The continuation token is always null, so every matching purchase comes back in one
            // bundle; Play can instead return a token when more purchases remain to be fetched.
            b.putString("INAPP_CONTINUATION_TOKEN", null);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            int code = supported(apiVersion, packageName, "inapp");
            synchronized (InAppBillingService.class) {
                String[] p = owned.get(purchaseToken);
                if (code == OK && (p == null || !p[0].equals(packageName))) {
                    return ITEM_NOT_OWNED;
                }
                return code == OK && owned.remove(purchaseToken) != null ? OK : code;
            }
        }
    }

    /** Play's purchase screen: pays only when the test decided it, else the user cancels. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            Intent out = new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
            int result = RESULT_CANCELED;
            synchronized (InAppBillingService.class) {
                if (nextPaid) {
                    nextPaid = false;
                    long now = System.currentTimeMillis();
                    String token = "token." + now + "." + ++count;
                    try {
                        String data = new JSONObject().put("orderId", "GPA.0000-" + now + "-" + count).put("packageName", in.getStringExtra("packageName"))
                                .put("productId", in.getStringExtra("sku")).put("purchaseTime", now).put("purchaseState", 0)
                                .put("developerPayload", in.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
                        String signature = sign(data);
                        owned.put(token, new String[] {in.getStringExtra("packageName"), in.getStringExtra("type"), in.getStringExtra("sku"), data, signature});
                        out.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
                        result = RESULT_OK;
                    } catch (JSONException e) {
                        out.putExtra("RESPONSE_CODE", ITEM_UNAVAILABLE);
                    }
                }
            }
            setResult(result, out);
            finish();
        }
    }
}
