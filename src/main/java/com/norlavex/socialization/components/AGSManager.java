/*
 * Exposes the socialization helpers as static methods that all go through the AGSHelper singleton,
 * and forwards activity lifecycle events to them. initSDK must run first with a non-null activity.
 * It loads the system and game prop files and then lets each helper run checkState; AliPayHelper,
 * for one, reports isReady false until that has happened. onActivityResult, onResume and onDestroy
 * each pass their event to a fixed subset of helpers.
 */
package com.norlavex.socialization.components;

import android.app.Activity;
import android.content.Intent;

import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.crunchyroll.CrunchyRollHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.facebook.FacebookUser;
import com.norlavex.socialization.gash.GashHelper;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.line.LINEHelper;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.onestore.OneStoreHelperV5;
import com.norlavex.socialization.sina.WeiBoHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.interfaces.OnResultActionCallback;

// 泛指 Game Socialization SDK
public class AGSManager {
	
    /**
     * Each getter returns the same object as AGSHelper's matching method, which is that helper's
     * singleton.
     */
    public static AliPayHelper getAliPayHelper() {
        return AGSHelper.getInstance().getAliPayHelper();
    }

    public static CrunchyRollHelper getCRHelper() {
        return AGSHelper.getInstance().getCRHelper();
    }

    public static FacebookHelper getFacebookHelper() {
        return AGSHelper.getInstance().getFacebookHelper();
    }

    /**
     * Reads the user object from the Facebook helper singleton each time it is called.
     */
    public static FacebookUser getFacebookUser() {
        return AGSHelper.getInstance().getFacebookHelper().getFacebookUser();
    }
    
    /**
     * Passes the activity and callback straight through to the Facebook helper singleton.
     */
    public static void getFacebookUserFriends(Activity activity, OnResultActionCallback onResultActionCallback){
    	AGSHelper.getInstance().getFacebookHelper().getUserFriends(activity, onResultActionCallback);
    }

    public static GashHelper getGashHelper() {
        return AGSHelper.getInstance().getGashHelper();
    }

    public static GoogleGamesHelper getGoogleGamesHelper() {
        return AGSHelper.getInstance().getGoogleGamesHelper();
    }
    
    public static GooglePlayHelper getGooglePlayHelper() {
        return AGSHelper.getInstance().getGooglePlayHelper();
    }
    
    public static GoogleSignInHelper getGoogleSignInHelper() {
    	return AGSHelper.getInstance().getGoogleSignInHelper();
    }

    public static LINEHelper getLINEHelper() {
        return AGSHelper.getInstance().getLINEHelper();
    }

    public static MyCardHelper getMyCardHelper() {
        return AGSHelper.getInstance().getMyCardHelper();
    }

    public static NaverHelper getNaverHelper() {
        return AGSHelper.getInstance().getNaverHelper();
    }
    
    public static OneStoreHelperV5 getOneStoreHelper() {
        return AGSHelper.getInstance().getOneStoreHelper();
    }

    public static TencentHelper getTencentHelper() {
        return AGSHelper.getInstance().getTencentHelper();
    }

    public static WeChatHelper getWeChatHelper() {
        return AGSHelper.getInstance().getWeChatHelper();
    }

    public static WeiBoHelper getWeiBoHelper() {
        return AGSHelper.getInstance().getWeiBoHelper();
    }

    /**
     * Loads the system prop before the game prop and helper checks, so a debug-print switch in it
     * is on before the checkState calls log. Every checkState receives the same activity.
     */
    public static void initSDK(Activity activity) {
        // activity 為空時不進行任何初始化
    	if(activity == null){
    		// A null activity returns without loading props or running any checkState, so helpers
    		// keep their pre-check state.
    		return;
    	}
    	
    	// 初始化系統設定檔
    	AGSHelper.getInstance().initSystemProp(); // Create System Prop
		// 初始化遊戲設定檔
		AGSHelper.getInstance().initGameProp(); // Create Game Prop
    	
        // 初始化Wechat
        AGSHelper.getInstance().getWeChatHelper().checkState(activity);
        // 初始化Tencent
        AGSHelper.getInstance().getTencentHelper().checkState(activity);
        // 初始化WeiBo
        AGSHelper.getInstance().getWeiBoHelper().checkState(activity);
        // 初始化Google Games
        AGSHelper.getInstance().getGoogleGamesHelper().checkState(activity);
        // 初始化Google SignIn
        AGSHelper.getInstance().getGoogleSignInHelper().checkState(activity);
        // 初始化Facebook
        AGSHelper.getInstance().getFacebookHelper().checkState(activity);
        // 初始化CR
        AGSHelper.getInstance().getCRHelper().checkState(activity);
        // 初始化LINE
        AGSHelper.getInstance().getLINEHelper().checkState(activity);
        // 初始化Twitter
        AGSHelper.getInstance().getTwitterHelper().checkState(activity);
        // 初始化Naver
        AGSHelper.getInstance().getNaverHelper().checkState(activity);
        // 初始化Alipay
        AGSHelper.getInstance().getAliPayHelper().checkState(activity);
        // 初始化Google Play
        AGSHelper.getInstance().getGooglePlayHelper().checkState(activity);
        // 初始化MyCard
        AGSHelper.getInstance().getMyCardHelper().checkState(activity);
        // 初始化OneStore
        AGSHelper.getInstance().getOneStoreHelper().checkState(activity);
        // 初始化Gash
        AGSHelper.getInstance().getGashHelper().checkState(activity);
    }

    /**
     * Returns false for any result other than success, after showing a fix-it dialog where the
     * user can resolve the error.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        return AGSHelper.getInstance().isGooglePlayServicesAvailable(activity);
    }

    /**
     * Every result is passed to all the helpers below. Each helper has to ignore request codes that
     * are not its own.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 微博專用
        AGSHelper.getInstance().getWeiBoHelper().onActivityResult(requestCode, resultCode, data);
        //騰訊專用回調
        AGSHelper.getInstance().getTencentHelper().onActivityResult(requestCode, resultCode, data);
        // Facebook專用回調
        AGSHelper.getInstance().getFacebookHelper().onActivityResult(requestCode, resultCode, data);
        // Only these five helpers receive activity results; others, such as the Twitter and LINE
        // helpers, get none from here.
        AGSHelper.getInstance().getGoogleSignInHelper().onActivityResult(requestCode, resultCode, data);
        AGSHelper.getInstance().getGoogleGamesHelper().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Achievements are disconnected only when both initialized and signed in; the Google Play and
     * OneStore helpers are released unconditionally.
     */
    public static void onDestroy() {
    	// Google
    	if (AGSManager.getGoogleGamesHelper().isInitAchievement()
				&& AGSManager.getGoogleGamesHelper().isSignInAchievement()) {
    		AGSManager.getGoogleGamesHelper().disconnectAchievement();
    	}
    	
        AGSManager.getGooglePlayHelper().disposeWhenFinished();
        
        AGSManager.getOneStoreHelper().onDestory();
    }

	/**
	 * Only the OneStore helper is told about resume, matching the helpers it releases in
	 * onDestroy.
	 */
	public static void onResume() {
		AGSManager.getOneStoreHelper().onResume();
	}
	
}
