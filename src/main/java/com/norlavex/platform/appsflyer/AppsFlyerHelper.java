/*
 * Holds a lazily created singleton that gates every AppsFlyer call on the checkState flag.
 * checkState must run first with an activity: it reads the dev key from the app meta-data and, if
 * the key is present, starts tracking; until then every other method does nothing. onPause and
 * onResume together turn a return from pause into a launch event. Purchases are tracked in two
 * steps: setPurchaseParams stores the order, and trackEventPurchase sends it once and clears it.
 */
package com.norlavex.platform.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper around the AppsFlyer SDK. Every call does nothing unless checkState() found the dev key
 * (meta-data appsflyer_dev_key).
 */
public class AppsFlyerHelper
{
	/**
	 * Event names sent to AppsFlyer: the first by trackEventOneCallLogin, the second by
	 * trackEventPurchase.
	 */
	public static String EVENT_NAME_ONE_CALL_LOGIN = "one_call_login";
	public static String EVENT_NAME_PURCHASE = "af_purchase";
	
	/**
	 * Logged as the outcome of checkState: 0 when tracking started and 1 when no dev key was
	 * found.
	 */
	private static final int RESULT_INIT_APPSFLYER_SUCCESS = 0;
	private static final int RESULT_INIT_APPSFLYER_WITHOUT_DEV_KEY = 1;
	
	private boolean checkState = false;
	/**
	 * Set only while ready, so a resume with no tracked pause before it sends nothing.
	 */
	private boolean isPaused = false;
	private String devKey = null;
	/**
	 * Set by setPurchaseParams() when an order goes to a pay channel, tracked and cleared by
	 * trackEventPurchase() when it is paid.
	 */
	private Map<String, Object> purchaseParams = null;
	
	private static AppsFlyerHelper instance;
	
	private AppsFlyerHelper() {}
	
	public static synchronized AppsFlyerHelper getInstance() {
		if (instance == null) {
			instance = new AppsFlyerHelper();
		}
		return instance;
	}
	
	/**
	 * 检查AppsFlyer功能是否可用, 可用时开始统计
	 * 
	 * @param activity
	 */
	public void checkState(Activity activity) {
		// An empty key counts as missing just as a null one does, and a later call with no key
		// switches a ready helper back off.
		devKey = AppUtil.getAppMeta(activity).getString("appsflyer_dev_key", null);
		if (TextUtils.isEmpty(devKey)) {
			checkState = false;
			AGPLogger.info("AppsFlyerHelper -> checkState():" + RESULT_INIT_APPSFLYER_WITHOUT_DEV_KEY);
			return;
		}
		checkState = true;
		AppsFlyerLib.getInstance().startTracking(activity.getApplication(), devKey);
		AGPLogger.info("AppsFlyerHelper -> checkState():" + RESULT_INIT_APPSFLYER_SUCCESS);
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	/**
	 * Activity-onPause()
	 */
	public void onPause() {
		if (isReady()) {
			AGPLogger.info("AppsFlyerHelper -> onPause()");
			isPaused = true;
		}
	}
	
	/**
	 * Activity.onResume(): coming back from the background counts as a new launch.
	 */
	public void onResume() {
		if (isReady() && isPaused) {
			AGPLogger.info("AppsFlyerHelper -> onResume()");
			isPaused = false;
			// The launch is reported against the game activity held by EglsBase, not against the
			// activity being resumed.
			AppsFlyerLib.getInstance().trackAppLaunch(EglsBase.gameActivity, devKey);
		}
	}
	
	public void setCustomerUserId(String uid) {
		if (isReady()) {
			AGPLogger.info("AppsFlyerHelper -> setCustomerUserId()");
			AppsFlyerLib.getInstance().setCustomerUserId(uid);
		}
	}
	
	/**
	 * 自定义事件统计
	 */
	public void trackEventCustom(Context context, String event, Map<String, Object> values) {
		if (isReady()) {
			AGPLogger.info("AppsFlyerHelper -> trackEventCustom():event = " + event);
			AppsFlyerLib.getInstance().trackEvent(context, event, values);
		}
	}
	
	/**
	 * 一键登录事件统计
	 */
	public void trackEventOneCallLogin() {
		if (isReady()) {
			AGPLogger.info("AppsFlyerHelper -> trackEventOneCallLogin()");
			AppsFlyerLib.getInstance().trackEvent(EglsBase.gameActivity, EVENT_NAME_ONE_CALL_LOGIN, null);
		}
	}
	
	/**
	 * 记录正在支付的订单, 支付成功时由trackEventPurchase统计
	 */
	public void setPurchaseParams(String amount, String cpOrderInfo, String productId, String productName, String orderId) {
		if (isReady()) {
			// Each call replaces the stored order, so only the latest one set before the purchase
			// event is tracked.
			purchaseParams = new HashMap<>();
			purchaseParams.put("af_revenue", amount);
			purchaseParams.put("af_content_id", productId);
			purchaseParams.put("af_content", productName);
			purchaseParams.put("af_order_id", orderId);
			purchaseParams.put("cp_order_info", cpOrderInfo);
		}
	}
	
	/**
	 * 支付事件统计
	 */
	public void trackEventPurchase(Activity activity) {
		if (isReady() && purchaseParams != null) {
			AGPLogger.info("AppsFlyerHelper -> trackEventPurchase()");
			AppsFlyerLib.getInstance().trackEvent(activity, EVENT_NAME_PURCHASE, purchaseParams);
			// Clearing makes the event fire at most once per stored order; a second call without a
			// new setPurchaseParams does nothing.
			purchaseParams = null;
		}
	}
}
