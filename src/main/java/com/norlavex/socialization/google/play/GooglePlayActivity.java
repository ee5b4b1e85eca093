/*
 * Runs one Google Play in-app purchase for a caller and hands the outcome back as the activity
 * result. onCreate reads sku, orderId, appId and requestCode from the launching intent, makes sure
 * the shared IabHelper from GooglePlayHelper is set up, and starts the purchase flow on a
 * background thread. The purchase listener saves the purchase to the local "GooglePlay" table,
 * checks its developer payload and sku, then starts consumption. The consume listener saves it
 * again and returns the purchase details with result code 0; every failure returns 1. The
 * isPurchasing and isConsumeFinished flags, set by the listeners, decide whether the back key may
 * close the screen.
 */
package com.norlavex.socialization.google.play;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavex.ags.R;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.LogUtil;

public class GooglePlayActivity
    extends AppCompatActivity {
    private String mEGLSPayCenterAppId = null;
    /**
     * Result codes passed to setResult; only BILLING_RESULT_OK is sent with an intent of purchase
     * details.
     */
    private final static int BILLING_RESULT_OK = 0;
    private final static int BILLING_RESULT_ERROR = 1;
    /**
     * Reference to this activity for use inside the anonymous listeners and runnables.
     */
    private AppCompatActivity me = null;
    /**
     * Stays -1 when the intent has no "requestCode" extra; onCreate rejects any negative value.
     */
    private int currentRequestCode = -1;
    private String currentSku = null;
    private String currentOrderId = null;
    /**
     * Milliseconds since the epoch, as a string; each listener overwrites it, so the consume time
     * is the one returned.
     */
    private String purchaseTime = "";
    /**
     * Becomes true only when consumption starts; until then onKeyDown leaves the back key alone.
     */
    private boolean isPurchasing = false;
    private boolean isConsumeFinished = false;

    /**
     * Must run before anything that reads these fields; missing string extras come back as null.
     */
    private void initData() {
        me = this;
        Intent intent = this.getIntent();
        currentSku = intent.getStringExtra("sku");
        currentOrderId = intent.getStringExtra("orderId");
        mEGLSPayCenterAppId = intent.getStringExtra("appId");
        currentRequestCode = intent.getIntExtra("requestCode", -1);
    }

    /**
     * The purchase flow is launched with currentOrderId as its payload, so this checks that the
     * returned payload matches what was sent. A null payload, or a null currentOrderId, always
     * gives false.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        boolean result = false;
        String responsePayload = purchase.getDeveloperPayload();
        AGSTester.printDebug("GooglePlayActivity -> verifyDeveloperPayload():" + "responsePayload = " + responsePayload);
        AGSTester.printDebug("GooglePlayActivity -> verifyDeveloperPayload():" + "currentOrderId = " + currentOrderId);
        if (responsePayload != null && responsePayload.equals(currentOrderId)) {
            result = true;
        }
        return result;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AGSTester.printDebug("GooglePlayActivity -> onActivityResult()");
        // The Play purchase screen reports back here; IabHelper gets the first chance, and only
        // results it does not handle reach super.
        if (!GooglePlayHelper.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        // A missing or negative request code fails at once, before the helper is touched.
        if (currentRequestCode < 0) {
            setResult(BILLING_RESULT_ERROR);
            finish();
            return;
        }
        // Three cases: helper ready, so launch now; helper present but not set up, so set it up
        // first; no helper, so fail.
        if (GooglePlayHelper.getInstance().getIabHelper() != null && GooglePlayHelper.getInstance().getIabHelper().getSetupDone()) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // Clears the helper's in-progress mark so a leftover async operation does
                        // not make launchPurchaseFlow throw.
                        GooglePlayHelper.getInstance().getIabHelper().flagEndAsync();
                        // currentOrderId goes in as the developer payload, which
                        // verifyDeveloperPayload compares later. The result arrives in
                        // mPurchaseFinishedListener.
                        GooglePlayHelper.getInstance().getIabHelper()
                            .launchPurchaseFlow(me, currentSku, currentRequestCode, mPurchaseFinishedListener, currentOrderId);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        // A launch refused by the helper ends with toast code BA001 and an error
                        // result.
                        LogUtil.toast(me, "BA001");
                        setResult(BILLING_RESULT_ERROR);
                        finish();
                    }
                }
            }).start();
        } else if (GooglePlayHelper.getInstance().getIabHelper() != null && !GooglePlayHelper.getInstance().getIabHelper().getSetupDone()) {
            // Setup runs asynchronously; on success the same launch as above follows.
            GooglePlayHelper.getInstance().getIabHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        setResult(BILLING_RESULT_ERROR);
                        isConsumeFinished = true;
                        LogUtil.toast(me, "BA002");
                        setResult(BILLING_RESULT_ERROR);
                        finish();
                    } else {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                try {
                                    GooglePlayHelper.getInstance().getIabHelper().flagEndAsync();
                                    GooglePlayHelper.getInstance()
                                        .getIabHelper()
                                        .launchPurchaseFlow(me, currentSku, currentRequestCode, mPurchaseFinishedListener, currentOrderId);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                    LogUtil.toast(me, "BA001");
                                    setResult(BILLING_RESULT_ERROR);
                                    finish();
                                }
                            }
                        }).start();
                    }
                }
            });
        } else {
            // No helper is available, so there is nothing to buy with.
            setResult(BILLING_RESULT_ERROR);
            finish();
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press during consumption is intercepted; a held key repeats with a
        // non-zero count and goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (isPurchasing)) {
            AGSTester.printDebug("GooglePlayActivity -> onKeyDown():isConsumeFinished = " + isConsumeFinished);
            if (!isConsumeFinished) {
                // Consumption still running: the press is swallowed and a "submitting" message
                // shown so the result is not lost.
                LogUtil.toast(this, getString(R.string.egls_agg_submitting_data));
                return true;
            } else {
                finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A non-null purchase is saved first, then checked in this order: result status, developer
        // payload, sku. Only a purchase that passes all three is consumed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (purchase != null) {
                purchaseTime = System.currentTimeMillis() + "";
                AGSTester.printDebug("GooglePlayActivity -> onIabPurchaseFinished():" + "time = " + purchaseTime);
                String orderSignature = purchase.getSignature();
                String orderData = purchase.getOriginalJson();
                String orderId = purchase.getOrderId();
                String extra_1 = purchase.getDeveloperPayload();
                // Store the purchase before checking it, so it is not lost
                IabDBManager localIabDBManager = new IabDBManager(me);
                ContentValues localContentValues = new ContentValues();
                localContentValues.put("appId", mEGLSPayCenterAppId);
                localContentValues.put("orderId", orderId);
                localContentValues.put("signature", orderSignature);
                localContentValues.put("data", orderData);
                localContentValues.put("purchaseTime", purchaseTime);
                localContentValues.put("extra_1", extra_1);
                // Every rejection path below deletes this row by orderId, so only the path that
                // calls consumeAsync leaves it in place.
                localIabDBManager.tableReplace("GooglePlay", null, localContentValues);
                localIabDBManager.closeDB();
                // The result can report failure even when a purchase object is returned.
                if (result.isFailure()) {
                    setResult(BILLING_RESULT_ERROR);
                    isConsumeFinished = true;
                    new IabDBManager(me).tableDelete("GooglePlay", "orderId=?", new String[] { orderId });
                } else if (!verifyDeveloperPayload(purchase)) {
                    setResult(BILLING_RESULT_ERROR);
                    isConsumeFinished = true;
                    LogUtil.toast(me, "BA004");
                    new IabDBManager(me).tableDelete("GooglePlay", "orderId=?", new String[] { orderId });
                } else {
                    // The bought sku must equal the one requested in the intent.
                    if (purchase != null && purchase.getSku().equals(currentSku)) {
                        // Set before consumeAsync so a back press waits for
                        // mConsumeFinishedListener to set isConsumeFinished.
                        isPurchasing = true;
                        try {
                            GooglePlayHelper.getInstance().getIabHelper().consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                            LogUtil.toast(me, "BA005");
                        }
                        // Returns without finishing; the activity stays open until the consume
                        // listener calls finish.
                        return;
                    } else {
                        new IabDBManager(me).tableDelete("GooglePlay", "orderId=?", new String[] { orderId });
                        setResult(BILLING_RESULT_ERROR);
                    }
                }
            } else {
                // No purchase came back, so nothing is stored.
                setResult(BILLING_RESULT_ERROR);
            }
            // Reached by every path that does not start consumption.
            finish();
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Fails unless the purchase is non-null, its purchase state is 0 and the consume result
        // succeeded, checked in that order.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Consume time replaces the purchase time, so the stored row and the returned bundle
            // both carry it.
            purchaseTime = System.currentTimeMillis() + "";
            AGSTester.printDebug("GooglePlayActivity -> onConsumeFinished():" + "time = " + purchaseTime);
            if (purchase == null) {
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
                LogUtil.toast(me, "BA006");
                finish();
                return;
            }

            // Any purchase state other than 0 is treated as an error with toast code BA007.
            if (purchase.getPurchaseState() != 0) {
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
                LogUtil.toast(me, "BA007");
                finish();
                return;
            }
            if (result.isSuccess()) {
                try {
                    String orderSignature = purchase.getSignature();
                    String orderData = purchase.getOriginalJson();
                    String orderId = purchase.getOrderId();
                    String extra_1 = purchase.getDeveloperPayload();
                    IabDBManager localIabDBManager = new IabDBManager(me);
                    ContentValues localContentValues = new ContentValues();
                    localContentValues.put("appId", mEGLSPayCenterAppId);
                    localContentValues.put("orderId", orderId);
                    localContentValues.put("signature", orderSignature);
                    localContentValues.put("data", orderData);
                    localContentValues.put("purchaseTime", purchaseTime);
                    localContentValues.put("extra_1", extra_1);
                    // Replaces the row saved at purchase time with the same data plus the new
                    // time.
                    localIabDBManager.tableReplace("GooglePlay", null, localContentValues);
                    localIabDBManager.closeDB();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Keys the caller reads from the result intent; appId and extra_1 are stored
                    // locally but not returned.
                    bundle.putString("status", "success");
                    bundle.putString("orderId", orderId);
                    bundle.putString("signature", orderSignature);
                    bundle.putString("data", orderData);
                    bundle.putString("purchaseTime", purchaseTime);
                    intent.putExtras(bundle);
                    setResult(BILLING_RESULT_OK, intent);
                    isConsumeFinished = true;
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(BILLING_RESULT_ERROR);
                    isConsumeFinished = true;
                    LogUtil.toast(me, "BA008");
                    finish();
                }
            } else {
                // Consumption was reported as failed, so the caller gets an error with toast code
                // BA009.
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
                LogUtil.toast(me, "BA009");
                finish();
            }
        }
    };
}
