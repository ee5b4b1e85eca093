/*
 * Binds the Play Store billing service, then runs purchases, inventory queries and consumption
 * through it. startSetup must have reported success before any other call, since each of them uses
 * mService, which only onServiceConnected sets. launchPurchaseFlow opens the purchase screen, and
 * the caller's activity result must come back through handleActivityResult, which ends the
 * operation and calls the stored listener. queryInventoryAsync and consumeAsync do their service
 * calls on a new thread and post the result to the main looper. flagStartAsync and flagEndAsync
 * guard the one-operation rule, and disposeWhenFinished defers unbinding until that flag clears.
 */
package com.norlavex.socialization.google.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.norlavex.socialization.components.AGSTester;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Google Play in-app billing (API 3) through the Play Store's billing service, bound with action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending. One
 * asynchronous operation runs at a time (IabAsyncInProgressException otherwise); listeners run on
 * the main thread. Purchase signatures are not checked here: GooglePlayHelper sends them with the
 * purchase data to the pay centre, which checks them.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 come from the billing service; the negative codes are the helper's own, so
     * they never clash with a service response.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    /**
     * Bound to the main looper, so a listener posted here runs on the main thread whichever thread
     * posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * mAsyncInProgress and mDisposeAfterAsync are only changed inside synchronized methods or
     * dispose(), which is called only from those, so the worker threads and the main thread see
     * them consistently.
     */
    private boolean mDebugLog, mSetupDone, mAsyncInProgress, mDisposeAfterAsync;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set in launchPurchaseFlow and cleared when the result is handled, when sending the intent
     * fails, or on dispose; together they let handleActivityResult recognise its own result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** base64PublicKey is the app's licence key; see the class comment for the signatures. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the service binding valid after the activity that created
        // the helper is gone.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is called from onServiceConnected, which can run again if the service
        // reconnects, or at once below when binding fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 marks setup done; a RemoteException becomes -1001, so mSetupDone
                // stays false.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(log(new IabResult(response, "setup")));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect clears only the service; mSetupDone keeps its value.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose() will not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(log(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service")));
        }
    }

    public void launchPurchaseFlow(final Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        // Throws before any state changes when another operation is running, so the caller must
        // catch IabAsyncInProgressException.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // The flag is cleared before the failure is posted, so the listener may start a new
            // operation when it runs.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                post(listener, log(new IabResult(response, "buy intent for " + sku)), null);
                return;
            }
            final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so handleActivityResult can match the result to
            // this purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The async flag stays set while the purchase screen is open; only
            // handleActivityResult or the send failure below clears it.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        act.startIntentSenderForResult(pendingIntent.getIntentSender(), mRequestCode, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        // This path already runs on the UI thread, so the listener is called
                        // directly, without post().
                        mPurchaseListener = null;
                        flagEndAsync();
                        listener.onIabPurchaseFinished(log(new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString())), null);
                    }
                }
            });
        } catch (RemoteException e) {
            flagEndAsync();
            post(listener, log(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString())), null);
        }
    }

    /** Hands the purchase screen's result to the purchase listener; false if it is not for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or with no purchase pending, is left alone and the
        // async flag untouched, so the caller can route it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and the flag cleared before it is called, so the listener may
        // start consumeAsync at once.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        // Missing data counts as -1002; otherwise the bundle's RESPONSE_CODE is used, with absent
        // meaning 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Malformed purchase JSON or a missing extra ends in the catch below, reported as
                // -1002 with no purchase.
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(log(new IabResult(response, "purchase")), purchase);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(log(new IabResult(IABHELPER_BAD_RESPONSE, e.toString())), null);
            }
        } else {
            // For example, RESULT_CANCELED gives -1005 whatever the response, while RESULT_OK with
            // response 7 reports 7.
            int failure = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : response;
            listener.onIabPurchaseFinished(log(new IabResult(failure, "purchase")), null);
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = new IabResult(queryPurchases(inventory), "inventory");
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                }
                // The flag is cleared on the worker thread before posting, so a pending disposal
                // happens here and the listener can start a new operation.
                flagEndAsync();
                final IabResult finalResult = log(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is delivered even on failure; it then holds whatever pages
                        // were read before the error.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what to consume; the service's code, 0 on
                    // success, becomes the result as is.
                    result = new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken),
                            "consume " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                }
                flagEndAsync();
                final IabResult finalResult = log(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Public so the operation can be ended from outside; it also runs a disposal that
     * disposeWhenFinished deferred.
     */
    public synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    /** Unbinds the billing service, after the running operation if there is one. */
    public synchronized void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Resets all setup state; after it startSetup must run again before any other call.
     */
    private void dispose() {
        mDisposeAfterAsync = false;
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Check and set happen under one lock, so two threads cannot both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    /** Owned purchases, page by page (INAPP_CONTINUATION_TOKEN); returns the response code. */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        // The first call passes a null token; if a page returns token "x", the next call passes
        // "x", and the loop stops when the token is null or empty.
        do {
            Bundle items = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(items);
            // The first non-OK code ends the query; purchases from earlier pages stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A page without a data list adds nothing; the signature at the same index goes with
            // each data entry.
            for (int i = 0; dataList != null && i < dataList.size(); i++) {
                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of a bundle (Integer or Long); absent means OK. */
    private int getResponseCode(Bundle bundle) {
        // For example, a Long 0L gives 0, and an absent key or null bundle also gives 0.
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Posts to the main thread so purchase failures reach the listener on the same thread as
     * successes.
     */
    private void post(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Returns its argument so a call site can wrap a new result and log it in one expression.
     */
    private IabResult log(IabResult result) {
        if (mDebugLog) {
            AGSTester.printDebug("IabHelper -> " + result);
        }
        return result;
    }
}
