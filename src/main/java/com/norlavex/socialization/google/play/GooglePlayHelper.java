/*
 * Runs Google Play in-app purchases and reports each purchase to a payment server. checkState
 * reads the public key and server choice, builds the notify URL and creates the IabHelper.
 * requestPurchase opens GooglePlayActivity, and onActivityResult passes the signed purchase to
 * sendPurchaseNotify. checkUnFinishedPurchase queries the inventory, consumes one owned item,
 * stores it in the local "GooglePlay" table and notifies the server, then resends rows still in
 * that table. sendPurchaseNotify posts on its own thread, deletes the stored row once the server
 * answers, retries failures with a growing delay, and reports each outcome as an Action.Step
 * ordinal through AGSHelper.onAGSDataSubmitCallback.
 */
package com.norlavex.socialization.google.play;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSSystem;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class GooglePlayHelper {

    /**
     * Created by initHelper and set to null by disposeWhenFinished; while it is null,
     * checkUnFinishedPurchase goes straight to the database resend.
     */
    private IabHelper mIabHelper = null;
    /**
     * Set only after a successful checkState; the listeners and background threads use it for
     * toasts, shared preferences and database access.
     */
    private Activity mActivity = null;

    private String mGooglePlayPublicKey = null;
    private String mEGLSPayCenterAppId = null;

    /**
     * Holds the SKU most recently examined by the inventory listener.
     */
    private String currentSku = null;
    private String notifyUrl = null;

    /**
     * Starts at -1, so onActivityResult matches no result until requestPurchase stores a code.
     */
    private int currentRequestCode = -1;
    /**
     * Set by checkState; true only when every check passed. isReady returns it and every public
     * entry point tests it first.
     */
    private boolean checkState = false;

    /**
     * Shared by all notify threads and read without a lock; each failure raises it by one, up to
     * 10, and any accepted notify resets it to 0.
     */
    private int notifyResendTime = 0;// 重发次数

    private GooglePlayHelper() {
    }

    private static GooglePlayHelper instance;

    /**
     * Lazily creates one shared helper; the method is synchronized so two threads cannot both see
     * null and build two instances.
     */
    public synchronized static GooglePlayHelper getInstance() {
        if (instance == null) {
            instance = new GooglePlayHelper();
        }
        return instance;
    }

    private static final int RESULT_INIT_GOOGLE_PLAY_SUCCESS = 0;// 初始化成功

    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM = 1;// 没有AppKey
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE = 2;// 谷歌支付功能无效
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_APP = 3;// 初始化失败
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL = 4;// 初始化失败

    /**
     * 初始化渠道检测
     *
     * @param activity 调用的子Activity
     */
    public void checkState(Activity activity) {

        // The result code is only logged; it is not returned or kept.
        int resultCode = RESULT_INIT_GOOGLE_PLAY_SUCCESS;

        // 是否可以使用GooglePay
        if (!EglsBase.isGooglePay()) {
            resultCode = RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE;
            checkState = false;

            AGSTester.printDebug("GooglePlayHelper -> checkState():resultCode = " + resultCode);

            return;
        }

        // 检查Meta-Data是否配置Key
        mGooglePlayPublicKey = AppUtil.getAppMeta(activity).getString("CHANNEL_GOOGLE_PUBLIC_KEY", "");
        if (TextUtils.isEmpty(mGooglePlayPublicKey)) {
            resultCode = RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM;
            checkState = false;

            AGSTester.printDebug("GooglePlayHelper -> checkState():resultCode = " + resultCode);

            return;
        }

        // The URL is built before the server index is checked, so a negative index still leaves a
        // notifyUrl in place; only checkState stays false.
        notifyUrl = "https://" + AGSSystem.getDefaultPassortPolicy(EglsBase.eglsPlatformServer)
                + "/paycenter/google/notify";
        if (EglsBase.eglsPlatformServer < 0) {
            resultCode = RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL;
            checkState = false;

            AGSTester.printDebug("GooglePlayHelper -> checkState():resultCode = " + resultCode);

            return;
        }

        resultCode = RESULT_INIT_GOOGLE_PLAY_SUCCESS;
        checkState = true;

        AGSTester.printDebug("GooglePlayHelper -> checkState():resultCode = " + resultCode);

        // Activity and app id are stored only on the success path, so a failed check leaves
        // earlier values unchanged.
        mActivity = activity;

        mEGLSPayCenterAppId = EglsBase.packageName;

        initHelper(activity, false);
    }

    /**
     * 初始化Google支付模块
     *
     * @param activity
     * @param enableDebug
     */
    private void initHelper(Activity activity, boolean enableDebug) {
        mIabHelper = new IabHelper(activity, mGooglePlayPublicKey);
        mIabHelper.enableDebugLogging(enableDebug);
    }

    /**
     * 检测是否可用
     *
     * @return 返回可否使用Google支付
     */
    public boolean isReady() {
        return checkState;
    }

    /**
     * 检测是否有未完成的库存
     */
    public void checkUnFinishedPurchase() {
        if (!isReady()) {
            return;
        }

        AGSTester.printDebug("GooglePlayHelper -> checkUnFinishedPurchase()");

        // When setup is already done, flagEndAsync clears any pending async marker before the
        // query; if the query still reports an async operation in progress, a toast is shown and
        // control falls to the database resend below.
        if (getIabHelper() != null && getIabHelper().getSetupDone()) {
            try {
                getIabHelper().flagEndAsync();
                getIabHelper().queryInventoryAsync(mGotInventoryListener);
                return;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                LogUtil.toast(mActivity, "BS012");
            }

        } else if (getIabHelper() != null && !getIabHelper().getSetupDone()) {
            // Setup runs first when needed. A failed setup, or a query that throws, falls through
            // to the database resend; a started query returns and leaves the database step to the
            // inventory listener.
            getIabHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        LogUtil.toast(mActivity, "BS013");
                    } else {
                        try {
                            getIabHelper().queryInventoryAsync(mGotInventoryListener);
                            return;
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }

                    checkUnFinishedPurchaseInDB();
                }
            });
            // The setup callback decides the next step, so the method ends here and does not also
            // run the database resend.
            return;
        }

        checkUnFinishedPurchaseInDB();
    }

    private void checkUnFinishedPurchaseInDB() {
        if (!isReady()) {
            return;
        }

        AGSTester.printDebug("GooglePlayHelper -> checkUnFinishedPurchaseInDB");

        // Database access and the waits between rows run on a new thread so they do not block the
        // caller.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 查询本地数据库相关表
                IabDBManager dbManager;
                Cursor cursor = null;

                dbManager = new IabDBManager(mActivity);
                cursor = dbManager.tableSelectAll("GooglePlay");

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Each stored row is rebuilt into the same five fields that
                        // getUrlParamString sends and passed to sendPurchaseNotify, keyed by
                        // orderId so a row the server accepts is deleted.
                        while (cursor != null && !cursor.isAfterLast()) {
                            String data = cursor.getString(cursor.getColumnIndex("data"));
                            String appId = cursor.getString(cursor.getColumnIndex("appId"));
                            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                            String signature = cursor.getString(cursor.getColumnIndex("signature"));
                            String purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));

                            ContentValues values = new ContentValues();
                            values.put("appId", appId);
                            values.put("orderId", orderId);
                            values.put("signature", signature);
                            values.put("data", data);
                            values.put("purchaseTime", purchaseTime);

                            sendPurchaseNotify(values, "orderId", orderId);
                            try {
                                // sendPurchaseNotify starts its own thread, so this wait only
                                // spaces the rows: with three rows the second goes out 60000 ms
                                // after the first, the third 60000 ms after that.
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                LogUtil.toast(mActivity, "BS022");
                            }

                            cursor.moveToNext();
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
                // The cursor is closed before the database that owns it.
                dbManager.closeDB();
            }
        }).start();
    }

    /**
     * 发起请求
     *
     * @param activity    当前页面
     * @param sku         商品ID
     * @param orderId     内标OrderId
     * @param requestCode 请求码
     */
    public void requestPurchase(final Activity activity, final String sku, final String orderId,
            final int requestCode) {
        if (!isReady()) {
            return;
        }

        // Saved in shared preferences so the success callback in sendPurchaseNotify can return
        // this order id after the purchase screen closes.
        FileUtil.setSPString(activity, "eglsOrderId", orderId);// 临时保存

        currentRequestCode = requestCode;

        // The purchase runs in GooglePlayActivity; the extras give it the SKU, internal order id,
        // app id, public key and request code.
        Intent intent = new Intent(activity, GooglePlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putString("orderId", orderId);
        bundle.putString("appId", mEGLSPayCenterAppId);
        bundle.putString("payKey", mGooglePlayPublicKey);
        bundle.putInt("requestCode", requestCode);

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 处理支付页面返回结果，成功时通知后台，否则回调错误
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) {
            return;
        }

        // Only a result with the stored request code, resultCode 0, non-null data and status
        // "success" is sent to the server; every other result reports ERROR to the callback.
        if (requestCode == currentRequestCode && resultCode == 0 && data != null) {
            String status = data.getStringExtra("status");
            if (status.equals("success")) {
                String orderId = data.getStringExtra("orderId");
                String signature = data.getStringExtra("signature");
                String intentData = data.getStringExtra("data");
                String purchaseTime = data.getStringExtra("purchaseTime");

                ContentValues values = new ContentValues();
                values.put("appId", mEGLSPayCenterAppId);
                values.put("orderId", orderId);
                values.put("signature", signature);
                values.put("data", intentData);
                values.put("purchaseTime", purchaseTime);

                sendPurchaseNotify(values, "orderId", orderId);

                return;

            }
        }

        if (AGSHelper.onAGSDataSubmitCallback != null) {
            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
        }

    }

    /**
     * 释放支付资源
     */
    public void disposeWhenFinished() {
        // Runs only when isReady is true; clearing the field afterwards keeps later calls from
        // reaching the released helper.
        if (isReady() && mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
    }

    /**
     * 获取支付插件Helper
     *
     * @return
     */
    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    /**
     * 发送Google支付订单信息(.json)信息到后台
     *
     * @param contentValues
     */
    private void sendPurchaseNotify(final ContentValues contentValues, final String deleteField,
            final String deleteValue) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection httpConn = null;
                PrintWriter printWriter = null;
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                StringBuffer result = new StringBuffer();

                // With no URL the thread ends at once and reports nothing to the callback.
                if (notifyUrl == null || notifyUrl.length() <= 0) {
                    return;
                }

                String params = getUrlParamString(contentValues);

                AGSTester.printDebug("GooglePlayHelper -> sendPurchaseNotify():notifyUrl = " + notifyUrl + "?" + params);

                try {
                    URL httpUrl = new URL(notifyUrl);
                    httpConn = (HttpURLConnection) httpUrl.openConnection();

                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setRequestMethod("POST");

                    // The body is the form-encoded string from getUrlParamString, sent by POST.
                    printWriter = new PrintWriter(httpConn.getOutputStream());

                    printWriter.print(params);
                    printWriter.flush();

                    int responseCode = httpConn.getResponseCode();

                    AGSTester.printDebug("GooglePlayHelper -> sendPurchaseNotify():responseCode = " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        inputStream = httpConn.getInputStream();
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line);
                        }

                        AGSTester.printDebug("GooglePlayHelper -> sendPurchaseNotify():responseResult = " + result);

                        String contentString = contentValues.getAsString("data");

                        // A body of exactly "success" deletes the stored row and reports SUCCESS
                        // with the order id saved by requestPurchase, or an empty string if none
                        // was saved.
                        if (result.toString().equals("success")) {
                            if (mActivity != null && deleteField != null && deleteValue != null) {
                                IabDBManager dbManager = new IabDBManager(mActivity);
                                dbManager.tableDelete("GooglePlay", deleteField + "=?",
                                        new String[]{deleteValue});
                                dbManager.closeDB();
                            }

                            if (AGSHelper.onAGSDataSubmitCallback != null) {
                                ContentValues values = new ContentValues();
                                values.put("eglsOrderId", FileUtil.getSPString(mActivity, "eglsOrderId", ""));
                                AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), values);

                            }

                            notifyResendTime = 0;

                        } else if (result.length() > 0 && contentString.contains(result.toString())) {
                            if (mActivity != null && deleteField != null && deleteValue != null) {
                                IabDBManager dbManager = new IabDBManager(mActivity);
                                dbManager.tableDelete("GooglePlay", deleteField + "=?",
                                        new String[]{deleteValue});
                                dbManager.closeDB();

                                if (AGSHelper.onAGSDataSubmitCallback != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("eglsOrderId", FileUtil.getSPString(mActivity, "eglsOrderId", result.toString()));
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), values);
                                }

                                notifyResendTime = 0;

                            } else {
                                if (AGSHelper.onAGSDataSubmitCallback != null) {
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
                                }
                            }

                        } else {
                            // Any other HTTP 200 body is final: the row is deleted where possible
                            // and ERROR is reported, with no retry.
                            if (mActivity != null && deleteField != null && deleteValue != null) {
                                IabDBManager dbManager = new IabDBManager(mActivity);
                                dbManager.tableDelete("GooglePlay", deleteField + "=?",
                                        new String[]{deleteValue});
                                dbManager.closeDB();

                                if (AGSHelper.onAGSDataSubmitCallback != null) {
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
                                }
                            } else {
                                if (AGSHelper.onAGSDataSubmitCallback != null) {
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
                                }
                            }
                        }

                    } else {
                        if (AGSHelper.onAGSDataSubmitCallback != null) {
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
                        }

                        // The wait is 30000 ms times the current count: 0 ms on the first failure,
                        // 30000 ms on the second, capped at 300000 ms once the count reaches 10.
                        Thread.sleep(500 * notifyResendTime * 60);

                        synchronized (GooglePlayHelper.this) {
                            if (notifyResendTime < 10) {
                                notifyResendTime++;
                            }
                        }

                        // resend this order only
                        if (isReady()) {
                            // Each retry starts a new thread for this same purchase and keeps
                            // retrying until the server answers HTTP 200 or isReady turns false.
                            sendPurchaseNotify(contentValues, deleteField, deleteValue);
                        }
                    }

                } catch (Exception e) {
                    // Any exception, such as a connection or read failure, reports AGAIN and
                    // retries with the same delay and count rule as a non-200 response.
                    AGSTester.printDebug("GooglePlayHelper -> sendPurchaseNotify():e = " + e.getMessage());

                    if (AGSHelper.onAGSDataSubmitCallback != null) {
                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
                    }

                    try {
                        Thread.sleep(500 * notifyResendTime * 60);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    synchronized (GooglePlayHelper.this) {
                        if (notifyResendTime < 10) {
                            notifyResendTime++;
                        }
                    }

                    if (isReady()) {
                        sendPurchaseNotify(contentValues, deleteField, deleteValue);
                    }

                } finally {

                    // Runs on every path, including after a retry has been started, so the
                    // connection and streams of this attempt are always released.
                    if (httpConn != null) {
                        httpConn.disconnect();
                        httpConn = null;
                    }

                    try {
                        if (printWriter != null) {
                            printWriter.close();
                            printWriter = null;
                        }

                        if (bufferedReader != null) {
                            bufferedReader.close();
                            bufferedReader = null;
                        }

                    } catch (IOException ex) {
                        AGSTester.printDebug("GooglePlayHelper -> sendPurchaseNotify():ex = " + ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Callback for the inventory query.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AGSTester.printDebug("GooglePlayHelper -> onQueryInventoryFinished()");

            if (result.isFailure()) {
                LogUtil.toast(mActivity, "BS001");

                checkUnFinishedPurchaseInDB();
                return;
            }

            // Stops at the first owned SKU that has a purchase; consuming it leads to
            // onConsumeFinished, which stores and notifies that purchase. Other owned items wait
            // for a later checkUnFinishedPurchase.
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            if (ownedSkus != null && ownedSkus.size() > 0) {
                try {
                    for (int i = 0; i < ownedSkus.size(); i++) {
                        currentSku = ownedSkus.get(i);

                        Purchase purchase = inventory.getPurchase(currentSku);
                        if (purchase != null) {
                            if (verifyDeveloperPayload(purchase)) {
                                AGSTester.printDebug("GooglePlayHelper -> onQueryInventoryFinished():currentSku = " +
                                        currentSku);

                                getIabHelper().consumeAsync(inventory.getPurchase(currentSku),
                                        mConsumeFinishedListener);
                                return;
                            }
                        }
                    }

                    checkUnFinishedPurchaseInDB();
                    return;

                } catch (Exception e) {
                    LogUtil.toast(mActivity, "BS002");
                    AGSTester.printDebug("GooglePlayHelper -> onQueryInventoryFinished():e = " + e.getMessage());
                }
            }

            checkUnFinishedPurchaseInDB();
        }
    };

    /**
     * Returns true, so every owned purchase is accepted for consumption.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // purchaseTime is the local clock at consumption in milliseconds, not a time read from
            // the purchase.
            String purchaseTime = System.currentTimeMillis() + "";

            AGSTester.printDebug("GooglePlayHelper -> onConsumeFinished():time = " + purchaseTime);

            if (purchase == null) {
                LogUtil.toast(mActivity, "BS003");
                return;
            }

            if (purchase.getPurchaseState() == 0) {

                if (result.isSuccess()) {
                    try {
                        String signature = purchase.getSignature();
                        String data = purchase.getOriginalJson();
                        String orderId = purchase.getOrderId();

                        String developerPayload = purchase.getDeveloperPayload();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("appId", mEGLSPayCenterAppId);
                        contentValues.put("orderId", orderId);
                        contentValues.put("signature", signature);
                        contentValues.put("data", data);
                        contentValues.put("purchaseTime", purchaseTime);
                        contentValues.put("extra_1", developerPayload);

                        // The row is written before the notify, so if every attempt fails it is
                        // still in the table for checkUnFinishedPurchaseInDB; extra_1 keeps the
                        // developer payload but is not sent.
                        IabDBManager dbManager = new IabDBManager(mActivity);
                        dbManager.tableReplace("GooglePlay", null, contentValues);
                        dbManager.closeDB();

                        sendPurchaseNotify(contentValues, "orderId", orderId);

                    } catch (Exception e) {
                        LogUtil.toast(mActivity, "BS005");
                        AGSTester.printDebug("GooglePlayHelper -> onConsumeFinished():e = " + e.getMessage());
                    }

                } else {
                    LogUtil.toast(mActivity, "BS006");
                }

            } else {
                LogUtil.toast(mActivity, "BS004");
            }
        }
    };

    /**
     * Builds "appId=...&orderId=...&signature=...&data=...&purchaseTime=..." in that order, each
     * value UTF-8 URL-encoded. If a key is missing the exception is caught and the part built so
     * far is returned; null or empty input gives "".
     */
    private String getUrlParamString(ContentValues contentValues) {
        StringBuffer stringBuffer = new StringBuffer();

        if (contentValues != null) {
            if (contentValues.size() > 0) {
                try {
                    stringBuffer.append(
                            "appId=" + URLEncoder.encode(contentValues.get("appId").toString(), "utf-8") + "&");

                    stringBuffer.append(
                            "orderId=" + URLEncoder.encode(contentValues.get("orderId").toString(), "utf-8") + "&");

                    stringBuffer.append("signature=" +
                            URLEncoder.encode(contentValues.get("signature").toString(), "utf-8") + "&");

                    stringBuffer.append("data=" + URLEncoder.encode(contentValues.get("data").toString(), "utf-8") + "&");

                    stringBuffer.append(
                            "purchaseTime=" + URLEncoder.encode(contentValues.get("purchaseTime").toString(), "utf-8"));

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.toast(mActivity, "BS032");
                }
            }
        }

        return stringBuffer.toString();
    }

}
