/*
 * Wraps Alipay checkout in a process-wide singleton that checkState must ready before use.
 * checkState reads the alipay_app_id manifest meta-data entry, swaps three known codes for fixed
 * app IDs, and marks the helper ready when the resulting ID is non-empty. checkInstallation and
 * requestPurchase refuse to work until then. A payment runs PayTask.payV2 on a new thread and
 * hands only the result status string to the caller's callback.
 */
package com.norlavex.socialization.alipay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alipay.sdk.app.PayTask;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;

import java.util.Map;

public class AliPayHelper {
    /**
     * These result codes are only written to the debug log by checkState.
     */
    private static final int RESULT_INIT_ALIPAY_SUCCESS = 0;
    private static final int RESULT_INIT_ALIPAY_WITHOUT_APPID = 1;
    private static final int RESULT_INIT_ALIPAY_WITHOUT_ABLE = 2;
    private static final int RESULT_INIT_ALIPAY_WITHOUT_APP = 3;
    private static final int RESULT_INIT_ALIPAY_WITHOUT_NOTIFY_URL = 4;

    private static final String APP_ID_BJEGLS = "<ALIPAY_APP_ID_BJEGLS>";
    private static final String APP_ID_XJEGLS = "<ALIPAY_APP_ID_XJEGLS>";
    private static final String APP_ID_BJZJQK = "<ALIPAY_APP_ID_BJZJQK>";

    private static AliPayHelper instance;
    /**
     * False until checkState runs, and false again after a run that finds no app ID.
     */
    private boolean checkState = false;
    
    private String mAlipayAppId = "";

    private AliPayHelper() {
    }

    public static synchronized AliPayHelper getInstance() {
        if (instance == null) {
            instance = new AliPayHelper();
        }
        return instance;
    }

    // 確認是否安裝支付寶
    public boolean checkInstallation(Activity activity) {
    	if(isReady()){
	        PackageInfo info = null;
	        try {
	            // Looks up the Alipay wallet package; NameNotFoundException means it is not
	            // installed and yields false.
	            info = activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	            return false;
	        }
	        return info != null;
    	} else {
    		return false;
    	}
    }

    // 確認AliPay是否可用
    public void checkState(Activity activity) {
    	// Values other than the three codes below are kept and used as the app ID directly; a
    	// missing entry gives an empty string and leaves the helper not ready.
    	mAlipayAppId = AppUtil.getAppMeta(activity).getString("alipay_app_id", "");
    	
    	// 將設定的代號換成對應的 appId
    	if(mAlipayAppId.equals("BJEGLS")) {
    		mAlipayAppId = APP_ID_BJEGLS;
    	} else if(mAlipayAppId.equals("XJEGLS")) {
    		mAlipayAppId = APP_ID_XJEGLS;
    	} else if(mAlipayAppId.equals("BJZJQK")) {
    		mAlipayAppId = APP_ID_BJZJQK;
    	}
    	
    	int resultCode;
    	if (FormatUtil.isEmpty(mAlipayAppId)) {
    		resultCode = RESULT_INIT_ALIPAY_WITHOUT_APPID;
    		
    		checkState = false;
    	} else {
    		resultCode = RESULT_INIT_ALIPAY_SUCCESS;
    		
    		checkState = true;
    	}
    	AGSTester.printDebug("AliPayHelper -> checkState():resultCode = " + resultCode);
    }
    
    // 取得是否初始化完成
    public boolean isReady() {
    	return checkState;
    }

    // 向支付寶發起付款，並回傳付款結果
    public void requestPurchase(final Activity activity, final String orderInfo,
                                final OnAliPayResultCallback callback) {
    	if (isReady()) {
	        // payV2 blocks until the user finishes, so it runs on its own thread, and the callback
	        // is invoked on that worker thread, not the UI thread.
	        Runnable payRunnable = new Runnable() {
	            @Override
	            public void run() {
	                PayTask alipay = new PayTask(activity);
	                Map<String, String> result = alipay.payV2(orderInfo, true);
	                AliPayResult payResult = new AliPayResult(result);
	                String resultState = payResult.getResultStatus();
	                if (callback != null) {
	                    callback.onPayResult(resultState);
	                }
	            }
	        };
	        Thread payThread = new Thread(payRunnable);
	        payThread.start();
    	} else {
    		if (callback != null) {
    			// In this branch the callback runs synchronously on the caller's thread before
    			// requestPurchase returns.
    			callback.onPayResult("1"); // 代表失敗
    		}
    	}
    }

    // 對外通知監聽支付寶回調結果
    public interface OnAliPayResultCallback {
        /**
         * Receives the resultStatus string from AliPayResult, or "1" when the helper was not
         * ready.
         */
        void onPayResult(String state);
    }

}
