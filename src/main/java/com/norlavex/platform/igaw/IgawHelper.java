/*
 * Wraps the IGAWorks SDK classes IgawCommon, IgawAdbrix, IgawLiveOps and IgawCommerce behind one
 * shared instance. checkState decides, once per activity, whether the SDK may be used: it needs
 * the KR publishment flag and both manifest meta-data keys. When those pass, it turns on service
 * push, deferred deep links and the popup resource request. Every method that calls the SDK does
 * nothing unless isReady returns true, so checkState must succeed before events, sessions or
 * popups have any effect. Most event methods report the same name to both
 * IgawAdbrix.firstTimeExperience and IgawAdbrix.retention.
 */
package com.norlavex.platform.igaw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;
import com.igaworks.interfaces.DeferredLinkListener;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

public class IgawHelper 
{
	public static String SPACE_KEY_EGLS_LOGIN = "egls_login";
	
	/**
	 * A prefix; the level number is appended at call time.
	 */
	private static String EVENT_NAME_ROLE_LEVEL_UP = "level_";
	private static String EVENT_NAME_VIP_LEVEL_UP = "vip_";
	public static String EVENT_NAME_SOCIAL_LOGIN = "social_login";
	public static String EVENT_NAME_TERMS_AGREE = "terms_agree";
	private static String EVENT_NAME_TUTORIAL_START = "tutorial_start";
	private static String EVENT_NAME_CHARATER_NAME = "character_name";
	private static String EVENT_NAME_VISIT_SHOP = "visit_shop";
	private static String EVENT_NAME_SPLASH_IMAGE = "splash_image";
	private static String EVENT_NAME_TUTORIAL_COMPLETE = "tutorial_complete";
	private static String EVENT_NAME_CHARATER_SELECT = "character_select";
	private static String EVENT_NAME_VISIT_FANSITE = "visit_fansite";
	
	/**
	 * These flags are set to true by the open methods or through the public setters; of the four,
	 * only isEnableServicePush is read inside this class, in onResume.
	 */
	private boolean isEnableServicePush = false;
	private boolean isEnableClientPush = false;
	private boolean isEnableDeepLink = false;
	private boolean isEnablePopup = false;
	
	/**
	 * These result codes appear only in checkState's log lines.
	 */
	private static final int RESULT_INIT_IGAW_SUCCESS = 0;
	private static final int RESULT_INIT_IGAW_WITHOUT_APP_KEY = 1;
	private static final int RESULT_INIT_IGAW_WITHOUT_HASH_KEY = 2;
	private static final int RESULT_INIT_IGAW_WITHOUT_ABLE = 3;
	
	/**
	 * The gate returned by isReady; only the checkState method writes it.
	 */
	private boolean checkState = false;
	
	private static IgawHelper instance;
	
	private IgawHelper() {}
	
	/**
	 * synchronized, so threads racing on the first call still get a single instance.
	 */
	public static synchronized IgawHelper getInstance() {
		if (instance == null) {
			instance = new IgawHelper();
		}
		return instance;
	}
	
	/**
	 * Called only from openIgawPopup; the SDK receives the application context, not the activity.
	 */
	private void requestIgawPopupResource(Activity activity, LiveOpsPopupResourceEventListener listener) 
	{
		if (isReady()) 
		{
			AGPDebugUtil.printInfo("IgawHelper -> requestIgawPopupResource()");
			IgawLiveOps.requestPopupResource(activity.getApplicationContext(), listener);
		}
	}
	
	/**
	 * 检查IGAW功能是否可用
	 * 
	 * @param activity
	 */
	public void checkState(Activity activity)
	{
		// Any other publishment marks the helper as not ready and logs code 3.
		if(EglsBase.isKRPublishment())
		{
			// 获取meta-data中igaworks_app_key数据
			int igaw_app_key = AppUtil.getAppMeta(activity).getInt("igaworks_app_key", 0);
			// 如果igaworks_app_key不存在
			if (0==igaw_app_key)
			{
				checkState = false;
				AGPLogger.info("IgawHelper -> checkState():" + RESULT_INIT_IGAW_WITHOUT_APP_KEY);
				return;
			}
			// 获取meta-data中igaworks_hash_key数据
			if (TextUtils.isEmpty(AppUtil.getAppMeta(activity).getString("igaworks_hash_key", "")))
			{
				checkState = false;
				AGPLogger.info("IgawHelper -> checkState():" + RESULT_INIT_IGAW_WITHOUT_HASH_KEY);
				return;
			}
			// This must be set before the open calls below, since each of them returns at once
			// while isReady is false.
			checkState = true;
			openIgawServicePush(activity);
			openIgawDeepLink(activity);
			// The result of the popup resource request is only logged.
			openIgawPopup(activity, new LiveOpsPopupResourceEventListener() {
				@Override
				public void onReceiveResource(boolean isReceive) {
					AGPLogger.info("LiveOpsPopupResourceEventListener -> onReceiveResource():isReceive = " + isReceive);
				}
			});
			AGPLogger.info("IgawHelper -> checkState():" + RESULT_INIT_IGAW_SUCCESS);
		}
		else
		{
			checkState = false;
			AGPLogger.info("IgawHelper -> checkState():" + RESULT_INIT_IGAW_WITHOUT_ABLE);
		}
	}
	
	public void destroyIgawAllPopups() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> destroyIgawAllPopups()");
			IgawLiveOps.destroyAllPopups();
		}
	}
	
	public void destroyIgawPopup() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> destroyIgawPopup()");
			IgawLiveOps.destroyPopup();
		}
	}
	
	/**
	 * 取名事件统计
	 */
	public void eventIgawCharacterName() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawCharacterName()");
			
			// An event is sent as a first-time experience and again as retention under the same
			// name.
			IgawAdbrix.firstTimeExperience(EVENT_NAME_CHARATER_NAME);
			IgawAdbrix.retention(EVENT_NAME_CHARATER_NAME);
		}
	}
	
	/**
	 * 选择角色事件统计
	 */
	public void eventIgawCharacterSelect() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawCharacterSelect()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_CHARATER_SELECT);
			IgawAdbrix.retention(EVENT_NAME_CHARATER_SELECT);
		}
	}
	
	/**
	 * 自定义事件统计
	 * 
	 * @param name
	 * @param value
	 */
	public void eventIgawCustom(String name, String value) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawCustom()");
			// With an empty value per FormatUtil, only the name is sent; otherwise the name and
			// value go to both calls.
			if(FormatUtil.isEmpty(value)) {
				IgawAdbrix.firstTimeExperience(name);
				IgawAdbrix.retention(name);
			} else {
				IgawAdbrix.firstTimeExperience(name, value);
				IgawAdbrix.retention(name, value);
			}
		}
	}
	
	/**
	 * 访问粉丝网站事件统计
	 */
	public void eventIgawFansite() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawFansite()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_VISIT_FANSITE);
			IgawAdbrix.retention(EVENT_NAME_VISIT_FANSITE);
		}
	}
	
	/**
	 * 
	 * 购买事件统计
	 * 
	 * @param context
	 * @param orderid
	 * @param productid
	 * @param productname
	 * @param price
	 * @param quantity
	 * @param category
	 */
	public void eventIgawPurchase(Context context, String orderid, String productid, String productname, double price, int quantity, String category) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawPurchase()");
			
			IgawCommerceProductCategoryModel categoryModel = IgawCommerceProductCategoryModel.create(category);
			// The currency is always KR_KRW and the payment method always MobilePayment, whatever
			// was charged; price and quantity are passed as given.
			IgawAdbrix.purchase(
					context, 
					orderid, 
					IgawCommerceProductModel.create(productid, productname, price, 0d, quantity, IgawCommerce.Currency.KR_KRW, categoryModel, null), 
					IgawCommerce.IgawPaymentMethod.MobilePayment
			);
		}
	}
	
	/**
	 * 角色等级提升事件统计
	 * 
	 * @param level
	 */
	public void eventIgawRoleLevelUp(int level) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawRoleLevelUp():level = " + level);
			
			// For example, level 15 sends the event name "level_15".
			IgawAdbrix.firstTimeExperience(EVENT_NAME_ROLE_LEVEL_UP + level);
			IgawAdbrix.retention(EVENT_NAME_ROLE_LEVEL_UP + level);
		}
	}
	
	/**
	 * 社交登录事件统计
	 */
	public void eventIgawSocialLogin() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawSocialLogin()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_SOCIAL_LOGIN);
			IgawAdbrix.retention(EVENT_NAME_SOCIAL_LOGIN);
		}
	}
	
	/**
	 * 闪屏事件统计
	 */
	public void eventIgawSplashImage() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawSplashImage()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_SPLASH_IMAGE);
			IgawAdbrix.retention(EVENT_NAME_SPLASH_IMAGE);
		}
	}
	
	/**
	 * 同意条款事件统计
	 */
	public void eventIgawTermsAgree() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawTermsAgree()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_TERMS_AGREE);
			IgawAdbrix.retention(EVENT_NAME_TERMS_AGREE);
		}
	}
	
	/**
	 * 教程开始事件统计
	 */
	public void eventIgawTutorialStart() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawTutorialStart()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_TUTORIAL_START);
			IgawAdbrix.retention(EVENT_NAME_TUTORIAL_START);
		}
	}
	
	/**
	 * VIP等级提升事件统计
	 * 
	 * @param vip
	 */
	public void eventIgawVIPLevelUp(int vip) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawVIPLevelUp():level = " + vip);
			
			// For example, vip 3 sends "vip_3".
			IgawAdbrix.firstTimeExperience(EVENT_NAME_VIP_LEVEL_UP + vip);
			IgawAdbrix.retention(EVENT_NAME_VIP_LEVEL_UP + vip);
		}
	}
	
	/**
	 * 访问商城事件统计
	 */
	public void eventIgawVisitShop() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawVisitShop()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_VISIT_SHOP);
			IgawAdbrix.retention(EVENT_NAME_VISIT_SHOP);
		}
	}
	
	/**
	 * 教程结束事件统计
	 */
	public void eventIgawtutorialComplete() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> eventIgawtutorialComplete()");
			
			IgawAdbrix.firstTimeExperience(EVENT_NAME_TUTORIAL_COMPLETE);
			IgawAdbrix.retention(EVENT_NAME_TUTORIAL_COMPLETE);
		}
	}
	
	public boolean isEnableClientPush() {
		return isEnableClientPush;
	}
	
	public boolean isEnableDeepLink() {
		return isEnableDeepLink;
	}
	
	public boolean isEnablePopup() {
		return isEnablePopup;
	}
	
	public boolean isEnableServicePush() {
		return isEnableServicePush;
	}

	/**
	 * 是否可用
	 * 
	 * @return
	 */
	public boolean isReady() {
		return checkState;
	}
	
	/**
	 * 当IGAW服务push打开应用
	 * 
	 * @param intent
	 */
	public void onNewIntent(Intent intent) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> onNewIntent()");
			// The SDK receives EglsBase.gameActivity, not the activity that received the intent.
			IgawLiveOps.onNewIntent(EglsBase.gameActivity, intent);
		}
	}
	
	/**
	 * Activity-onPause()
	 */
	public void onPause() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> onPause()");
			// Ends the SDK session that onResume started.
			IgawCommon.endSession();
		}
	}
	
	/**
	 * Activity.onResume()
	 */
	public void onResume() {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> onResume()");
			IgawCommon.startSession(EglsBase.gameActivity);
			if (isEnableServicePush()) {
				// LiveOps is resumed only after openIgawServicePush has set its flag.
				IgawLiveOps.resume(EglsBase.gameActivity);
			}
		}
	}
	
	/**
	 * 打开DeepLink功能
	 * 
	 * @param activity
	 */
	public void openIgawDeepLink(final Activity activity) {
		if (isReady()) {
			AGPDebugUtil.printInfo("IgawHelper -> openIgawDeepLink()");
			// IgawLiveOps.initialize is also called by openIgawServicePush, so a successful
			// checkState runs it twice.
			setEnableDeepLink(true);
			IgawLiveOps.initialize(activity);
			IgawCommon.setDeferredLinkListener(activity, new DeferredLinkListener() {

				@Override
				public void onReceiveDeeplink(String deeplink) {
					// The link is opened as a browsable ACTION_VIEW intent. An exception, such as
					// no activity to handle it or a null link reaching Uri.parse, is printed
					// rather than thrown back into the SDK callback.
					try {
						AGPLogger.info("IGAWORKS Facebook Deeplink: " + deeplink);
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(deeplink));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * 打开Popup功能
	 * 
	 * @param activity
	 * @param listener
	 */
	public void openIgawPopup(Activity activity, LiveOpsPopupResourceEventListener listener) {
		if (isReady()) {
			AGPDebugUtil.printInfo("IgawHelper -> openIgawPopup()");
			setEnablePopup(true);
			// The flag is set before the request, so isEnablePopup reads true even if no resource
			// arrives.
			requestIgawPopupResource(activity, listener);
		}
	}
	
	/**
	 * 打开IGAW PUSH功能
	 * 
	 * @param activity
	 */
	public void openIgawServicePush(Activity activity) {
		if (isReady()) {
			AGPDebugUtil.printInfo("IgawHelper -> openIgawServicePush()");
			setEnableServicePush(true);
			IgawLiveOps.initialize(activity);
			IgawLiveOps.setNotificationIconStyle(activity.getApplicationContext(), "egls_igaw_push_icon", "", 0xFFE90F0F);
		}
	}
	
	public void protectSessionTracking(Activity activity) {
		if (isReady()) {
			IgawCommon.protectSessionTracking(activity);
		}
	}

	/**
	 * 设置是否开启PUSH功能
	 * 
	 * @param isEnableClientPush
	 */
	public void setEnableClientPush(boolean isEnableClientPush) {
		this.isEnableClientPush = isEnableClientPush;
	}

	/**
	 * 设置是否开启DeepLink功能
	 * 
	 * @param isEnableDeepLink
	 */
	public void setEnableDeepLink(boolean isEnableDeepLink) {
		this.isEnableDeepLink = isEnableDeepLink;
	}
	
	/**
	 * 设置是否开启POPUP功能
	 * 
	 * @param isEnablePopup
	 */
	public void setEnablePopup(boolean isEnablePopup) {
		this.isEnablePopup = isEnablePopup;
	}
	
	/**
	 * 设置是否开启SERVICE PUSH功能
	 * 
	 * @param isEnableServicePush
	 */
	public void setEnableServicePush(boolean isEnableServicePush) {
		this.isEnableServicePush = isEnableServicePush;
	}
	
	/**
	 * 设置广告平台的Popup事件监听器
	 * 
	 * @param listener
	 */
	public void setIgawLiveOpsPopupEventListener(LiveOpsPopupEventListener listener) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> setIgawLiveOpsPopupEventListener()");
			// A null listener is ignored, so this method cannot clear a listener that was set
			// before.
			if (listener != null) {
				IgawLiveOps.setLiveOpsPopupEventListener(listener);
			}
		}
	}
	
    /**
     * 设置帐号ID到广告平台
     * 
     * @param activity
     * @param userId
     */
    public void setUserId(Activity activity, String userId)
    {
    	if(isReady()) {
    		// userId is passed through unchanged with the application context.
    		IgawCommon.setUserId(activity.getApplicationContext(), userId);
    	}
    }

	public void showIgawPopUp(Activity activity, String popupId) {
		if (isReady()) {
			AGPLogger.info("IgawHelper -> showIgawPopUp()");
			// Deep link data from the popup is only logged.
			IgawLiveOps.showPopUp(activity, popupId, new LiveOpsDeepLinkEventListener() {
				@Override
				public void onReceiveDeeplinkData(String msg) {
					AGPLogger.info("LiveOpsDeepLinkEventListener -> onReceiveDeeplinkData():msg = " + msg);
				}
			});
		}
	}
	
}
