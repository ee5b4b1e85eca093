package com.norlavex.platform.components;

import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.components.EglsBase;

/**
 * SDK-wide settings: the game's switches (AGPManager), the login mode and the values of the SDK
 * profile (agreement and policy paths and texts).
 */
public class GameConfig {

    /**
     * Runs once the configuration is ready, on the UI thread.
     */
    public interface Callback {
        void onComplete();
    }

    /** Sign-in buttons the game enables (AGPManager.setEnable*SignIn); WeChat is isCnPublish. */
    public static boolean isCnPublish = false;
    public static boolean isCREnabled = false;
    public static boolean isFacebookEnabled = false;
    public static boolean isGoogleEnabled = false;
    public static boolean isGuestEnabled = true;
    public static boolean isQQEnabled = false;

    public static boolean isSwitchAccount = false;
    /** Set by AGPCheckRulesActivity; KR needs both before the sign-in screen opens. */
    public static boolean isRulesAccepted = false;
    public static boolean isPrivacyAccepted = false;
    /** Progress background for the sign-in progress theme: dimmed when true, else transparent. */
    public static boolean dimProgress = false;

    /** Verification code countdown, in seconds. */
    public static int timeoutSeconds = 60;

    /** From the SDK profile: client version status, agreement URI path and its text, policy URI path and its text. */
    public static String clientVersionStatus = "";
    public static String agreementPath = "";
    public static String agreementText = "";
    public static String policyPath = "";
    public static String policyText = "";
    /** Agreement wording: 0 or 1, from the agreement path. */
    public static int mode = 0;

    /**
     * Stays 0 until setPlatformType is called, so neither isPlatformTypeOne nor isPlatformTypeTwo
     * holds.
     */
    private static int platformType = 0;
    private static boolean sdkReady = true;

    /**
     * EglsBase.gameActivity must be set before this is called. runOnUiThread runs the callback at
     * once when already on the UI thread, else posts it.
     */
    public static void init(String appCode, final Callback callback) {
        EglsBase.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    /**
     * Debug output follows the product mode: on until the game calls AGPManager.setProductMode(true).
     */
    public static void applyDebugSettings() {
        // The product mode is read once per call, so after setProductMode changes, call this again
        // for the debug switch to follow.
        AGPDebugUtil.setEnable(!AgpManager.getInstance().getProductMode());
    }

    public static void setPlatformType(int type) {
        platformType = type;
    }

    public static boolean isPlatformTypeOne() {
        return platformType == 1;
    }

    public static boolean isPlatformTypeTwo() {
        return platformType == 2;
    }

    /**
     * True while no login holds the SDK; passed on as "force the provider's login again".
     */
    public static void setSdkReady(boolean ready) {
        sdkReady = ready;
    }

    public static boolean isSdkReady() {
        return sdkReady;
    }

    /**
     * A mode other than 0 or 1 makes both isModeZero and isModeOne false.
     */
    public static boolean isModeZero() {
        return mode == 0;
    }

    public static boolean isModeOne() {
        return mode == 1;
    }

    /**
     * The profile's client version status "1" asks for the real-name row in the user center.
     */
    public static boolean isGovernment() {
        // The literal comes first, so a null clientVersionStatus gives false.
        return "1".equals(clientVersionStatus);
    }
}
