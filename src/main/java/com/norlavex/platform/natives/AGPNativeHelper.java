/*
 * Java binding to the native library eglsagp, where almost every member is a static native method
 * whose logic sits in that library; this class only fixes names and signatures. Setters push app,
 * device and player values down as strings. Request and payment methods start work and return
 * nothing. Getters read values back, mostly as strings with a few ints. The class holds no fields,
 * so nothing in this Java code links a request to the getters that read its outcome. onHttpState
 * is the only method with a Java body.
 */
package com.norlavex.platform.natives;

import android.content.Intent;

import com.norlavex.agp.R;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.components.EglsBase;

public class AGPNativeHelper {

    static {
        // Runs once, when the class is first initialized, so the library is bound before any
        // native method here can be called. If it cannot load, the UnsatisfiedLinkError escapes
        // the initializer, and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("eglsagp");
    }

    /**
     * Each getter call crosses into native code and returns that value at the time of the call.
     * Nothing is cached on the Java side, so reading a value twice makes two native calls, as
     * AGPOperationActivity does with getActivityImages.
     */
    public static native boolean isLogin();
    public static native String getAccountRegisterTime();
    public static native String getAccountExt();
    public static native String getAccountDeviceId();
    public static native String getAccountMail();
    public static native String getAccountMobile();
    public static native String getPassportHost();
    public static native String getLoginToken();
    public static native String getLoginGameName();
    public static native String getLoginPassportAccount();
    public static native String getLoginPassportAccountId();
    public static native String getPassportMessage();
    public static native String getIsNew();
    public static native String getIdentityNumber();
    /**
     * These three return ints, unlike the string getters around them; this class declares no
     * constants for their values.
     */
    public static native int getPassportResponse();
    public static native int getPassportLoginAction();
    public static native int getPassportRequestAction();
    public static native String getAgreementURI();
    public static native String getPortalURL();
    public static native String getPolicyURI();
    public static native String getPayResult();
    public static native String getQueryPayResult();
    /**
     * The activity getters are keyed by an activityType string; AGPOperationActivity passes
     * APP_RATING, FACEBOOK_FANS, FACEBOOK_SHARE and LINE_PROMOTION.
     */
    public static native String getActivityLink(String activityType);
    public static native String getActivityTitle(String activityType);
    public static native String getActivityDescription(String activityType);
    public static native String getClientVersionStatus();
    public static native int getActivityImageNum(String activityType);
    /**
     * Callers in AGPOperationActivity use the array's length for paging and arrows, and treat a
     * length of zero as no images.
     */
    public static native String[] getActivityImages(String activityType);

    /**
     * Request methods return void, so no outcome can be read from the call itself; the getters
     * above, such as getPassportResponse and getPassportMessage, are what this class offers for
     * reading state afterwards.
     */
    public static native void requestEglsCaptchaSend(String target, String kind, String purpose);
    public static native void requestEglsCaptchaValidate(String captcha);
    public static native void requestEglsIdentityCardVerify(String realName, String idNumber);
    public static native void requestEglsGuestLogin(String udid);
    public static native void requestEglsAccountLogin(String account, String password);
    public static native void requestEglsAccountQuery(String token);
    public static native void requestChannelAuth(String action, String uid, String channelToken, String extra);
    public static native void requestChannelBind(String action, String channelToken, String uid);
    public static native void requestEglsRegister(String account, String password);
    public static native void requestEglsBind(String account, String password);
    public static native void requestEglsMobileVerifyForRegister(String mobile);
    public static native void requestEglsMobileVerifyForBind(String mobile);
    public static native void requestEglsMobileBind(String target, String password, String code, String captcha);
    public static native void requestEglsMobileRebind(String code, String captcha);
    public static native void requestEglsMobileRegister(String mobile, String password, String code);
    public static native void requestEglsPasswordReset(String account, String code);
    public static native void requestEglsMailVerifyForRegister(String mail);
    public static native void requestEglsMailVerifyForBind(String mail);
    public static native void requestEglsMailBind(String target, String password, String code, String captcha);
    public static native void requestEglsMailRebind(String code, String captcha);
    public static native void requestEglsMailRegister(String mail, String password, String code);
    public static native void requestEglsPasswordModify(String oldPassword, String newPassword);
    public static native void requestEglsSdkProfile(String server);
    public static native void requestEglsSdkActivity(String activityType);
    /**
     * Payment entry points differ by provider. All take the product id, amount and cp order info;
     * MyCard, card and Gash style calls take more after them.
     */
    public static native void aliPay(String productId, String amount, String cpOrderInfo);
    /**
     * Every extra argument is a String, sandbox included, so callers must turn flags and numbers
     * into text first.
     */
    public static native void myCardPay(String productId, String amount, String cpOrderInfo, String productName, String type, String sandbox);
    public static native void cardPay(String productId, String amount, String cpOrderInfo, String payWay, String cardNo, String cardPassword);
    public static native void gashPay(String productId, String amount, String cpOrderInfo, String currency, String deviceTag);
    public static native void wxPay(String productId, String amount, String cpOrderInfo);
    public static native void googlePay(String productId, String amount, String cpOrderInfo);
    public static native void oneStorePay(String productId, String amount, String cpOrderInfo);


    /**
     * aliPayWeb takes the same three arguments as aliPay; queryPay takes none, and by name
     * getQueryPayResult is the getter that pairs with it.
     */
    public static native void aliPayWeb(String productId, String amount, String cpOrderInfo);
    public static native void queryPay();

    /**
     * Each setter takes a single String, even for level, VIP level and the root flag, so callers
     * convert numbers and booleans to text before passing them.
     */
    public static native void setQQAppId(String id);
    public static native void setAppId(String id);
    public static native void setPayAppId(String id);
    public static native void setWeChatAppId(String id);
    public static native void setGoogleClientId(String id);
    public static native void setALAppId(String id);
    public static native void setRoleId(String id);
    public static native void setChannel(String id);
    public static native void setUid(String id);
    public static native void setVipLevel(String id);
    public static native void setLevel(String id);
    public static native void setGame(String id);
    public static native void setSdkVersion(String id);
    public static native void setMacAddress(String id);
    public static native void setSubgame(String id);
    public static native void setChip(String id);
    public static native void setAdid(String id);
    public static native void setPlatformDevice(String id);
    public static native void setBrand(String id);
    public static native void setPlatformVersion(String id);
    public static native void setUdid(String id);
    public static native void setPlatformIsRoot(String id);
    public static native void setVersion(String id);
    public static native void setPackageName(String id);
    public static native void setWifi(String id);
    public static native void setADFrom(String id);
    public static native void setPayExtra(String id);
    public static native void setOneStoreAppId(String id);
    public static native void setLocale(String id);
    /**
     * setPassportHost is the only setter here with a matching getter, getPassportHost.
     */
    public static native void setPassportHost(String id);
    /**
     * Unlike the other setters it takes two strings, a log tag and the on or off flag as text.
     */
    public static native void setShowLog(String logTag, String isShowLog);

    /**
     * init, run and destroy take no arguments; only run returns a value, an int this class gives
     * no constants for.
     */
    public static native void init();
    public static native int run();
    public static native void destroy();

    /**
     * Public static Java method, so the native side can call it to report HTTP state. It
     * rebroadcasts the state under action "com.norlavex.support.RECEIVER" with int extra "state". It
     * needs EglsBase.gameActivity to be set, otherwise it throws a NullPointerException.
     */
    public static void onHttpState(int state) {

        // An implicit broadcast that names no component, so any receiver registered for this
        // action string gets it; the state travels only in the extra.
        Intent intent = new Intent("com.norlavex.support.RECEIVER");
        intent.putExtra("state", state);
        EglsBase.gameActivity.sendBroadcast(intent);

        // The logged text is a fixed string resource and does not include the state value.
        AGPDebugUtil.printInfo(
                EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_42)
        );

    }

}
