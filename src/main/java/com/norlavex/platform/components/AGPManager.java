/*
 * Public static entry points that a game calls into the platform SDK: lifecycle forwarding, login,
 * account switch, guest binding, payment, sharing, achievements, dialogs and feature switches.
 * Most calls pass work to the AgpManager singleton, GameConfig static flags, AGSManager social
 * helpers or FloatMenuManager, or start one of the SDK activities with extras built here. A shared
 * 1.5-second cooldown, driven by a CountDownTimer and the isCanOperate flag, gates login and pay
 * so that repeated taps do not open screens twice. initSDK must run before the other calls,
 * because most of them read EglsBase.gameActivity and state held by AgpManager.
 */
package com.norlavex.platform.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.norlavex.agp.R;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.appsflyer.AppsFlyerHelper;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.igaw.IgawHelper;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.interfaces.AGPExitProcessListener;
import com.norlavex.platform.interfaces.AGPGuestBindProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.platform.interfaces.AGPRegisterProcessListenter;
import com.norlavex.platform.interfaces.AGPShareProcessListenter;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.others.AGPOperationActivity;
import com.norlavex.platform.payment.AGPPayActivity;
import com.norlavex.platform.usercenter.AGPUserCenterActivity;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.facebook.FacebookUser;
import com.norlavex.socialization.line.LINEHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.sina.WeiBoHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.interfaces.OnDialogCallback;
import com.norlavex.support.interfaces.OnResultActionCallback;
import com.norlavex.support.interfaces.OnSimpleActionCallback;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.DialogUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.PermissionUtil;

public class AGPManager {
    /**
     * One timer shared by both eglsLogin overloads and eglsPay: it runs for 1500 ms with a tick
     * every 1000 ms, so ticks fall near 0 ms and 1000 ms and onFinish comes at about 1500 ms.
     */
    private static OperationCooldownTimer operationCooldownTimer = new OperationCooldownTimer(1500, 1000);
    /**
     * Read by login and pay before they start the timer. It starts true so the first call goes
     * through, and only the timer callbacks change it.
     */
    private static boolean isCanOperate = true;

    // Blocks repeated login/pay calls while the timer is running
    private static class OperationCooldownTimer extends CountDownTimer {
        public OperationCooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clearing the flag on each tick keeps it false for the whole countdown, so calls that
            // arrive after the first tick return at once.
            isCanOperate = false;
        }

        @Override
        public void onFinish() {
            // Reopens login and pay about 1.5 s after the last start().
            isCanOperate = true;
        }
    }

    /**
     * Stores the package name in AgpManager for later use by the SDK. This call does no checking.
     */
    public static void addFlavorsBasePackage(String pkgName) {
        AgpManager.getInstance().setBasePackage(pkgName);
    }

    /**
     * Queues a runtime permission on AgpManager's pending list. Null or empty names are dropped.
     * WRITE_EXTERNAL_STORAGE and SYSTEM_ALERT_WINDOW are dropped as well, so these two never reach
     * the pending list even when a game asks for them. Other names are added without a duplicate
     * check.
     */
    public static void addNecessaryPermission(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
            return;
        }
        if ("android.permission.SYSTEM_ALERT_WINDOW".equals(permission)) {
            return;
        }
        AgpManager.getInstance().getPendingPermissions().add(permission);
    }

    /**
     * Saves the text AgpManager keeps as permission content. The value is stored as given.
     */
    public static void addPermissionContent(String content) {
        AgpManager.getInstance().setPermissionContent(content);
    }

    /**
     * Runs a JavaScript function in the SDK WebView, and only when AgpManager reports web mode and
     * the method name is not empty. A non-empty jsonStr is escaped and passed as one quoted
     * argument. For example, method "cb" with {"a":"x'y"} becomes javascript:cb('{"a":"x\'y"}'). A
     * null or empty jsonStr calls the function with no arguments.
     */
    public static void callJSMethodWithJsonStr(String method, String jsonStr) {
        if (!AgpManager.getInstance().getWebMode() || FormatUtil.isEmpty(method)) {
            return;
        }
        // Null and empty are treated the same way here, so a caller cannot pass an empty string as
        // an argument.
        if (jsonStr != null && jsonStr.length() != 0) {
            AgpManager.getInstance().getWebView().loadUrl("javascript:" + method + "('" + escapeJsString(jsonStr) + "')");
        } else {
            AgpManager.getInstance().getWebView().loadUrl("javascript:" + method + "()");
        }
    }

    /**
     * Like callJSMethodWithJsonStr, but each array element becomes its own quoted, escaped
     * argument. A null or empty array makes a call with no arguments.
     */
    public static void callJSMethodWithParams(String method, String[] params) {
        if (!AgpManager.getInstance().getWebMode() || FormatUtil.isEmpty(method)) {
            return;
        }
        if (params != null && params.length != 0) {
            // Each element adds 'value', to the string. For {"a","b"} the loop builds 'a','b', and
            // the substring step then removes the last comma, giving 'a','b'. A null element turns
            // into the text 'null' through String.valueOf.
            String args = "";
            for (int index = 0; index < params.length; index++) {
                args = args + "'" + escapeJsString(String.valueOf(params[index])) + "',";
            }
            // This is safe only because the branch guarantees at least one element, so at least
            // one comma is present to remove.
            args = args.substring(0, args.length() - 1);
            AgpManager.getInstance().getWebView().loadUrl("javascript:" + method + "(" + args + ")");
        } else {
            AgpManager.getInstance().getWebView().loadUrl("javascript:" + method + "()");
        }
    }

    // Makes a value safe to place inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are doubled first, so the backslashes added later for quotes and newlines
        // are not doubled again. For example, a\'b becomes a\\\'b: the backslash is doubled and
        // the quote gets its own escape.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Shows a confirm/cancel exit dialog on the game activity, using SDK string resources for the
     * title, buttons and message. The listener hears true for confirm and false for cancel. With a
     * null listener both buttons only close the dialog.
     */
    public static void eglsExit(final AGPExitProcessListener listener) {
        String title = EglsBase.gameActivity.getString(R.string.egls_support_dialog_text_1);
        String confirm = EglsBase.gameActivity.getString(R.string.egls_support_dialog_text_2);
        String cancel = EglsBase.gameActivity.getString(R.string.egls_support_dialog_text_3);
        String content = EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_67);
        DialogUtil.showDialog(EglsBase.gameActivity, title, content, true, confirm, new OnDialogCallback() {
            @Override
            public void dialogCallBack(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // Session tracking is protected before the game is told to exit. This runs
                    // only when a listener is set, so exiting with a null listener skips it.
                    AgpManager.getInstance().getIgawHelper().protectSessionTracking(EglsBase.gameActivity);
                    listener.onExitProcess(true);
                }
            }
        }, cancel, new OnDialogCallback() {
            @Override
            public void dialogCallBack(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onExitProcess(false);
                }
            }
        });
    }

    /**
     * Opens the guest-binding screen only when an account is cached, that account is a guest, and
     * a game activity exists. In every other case it does nothing. The debug log is written only
     * after the cached-account check passes.
     */
    public static void eglsGuestBind() {
        if (AgpManager.getInstance().getCachedAccount() == null) {
            return;
        }
        AGPDebugUtil.printInfo("AGPManager -> eglsGuestBind()");
        if (AgpManager.getInstance().getCachedAccount().isGuest() && EglsBase.gameActivity != null) {
            Intent intent = new Intent(EglsBase.gameActivity, AGPGuestBindActivity.class);
            EglsBase.gameActivity.startActivity(intent);
        }
    }

    /**
     * Starts login with the given platform type. It does nothing while the cooldown runs. The
     * switch-account flag is reset and the timer started before the listener check, so a null
     * listener still sets the platform type and blocks the next call for about 1.5 s, but opens no
     * sign-in screen.
     */
    public static void eglsLogin(int platformType, AGPLoginProcessListener listener) {
        if (!isCanOperate) {
            return;
        }
        AGPDebugUtil.printInfo("AGPManager -> eglsLogin()");
        GameConfig.isSwitchAccount = false;
        operationCooldownTimer.start();
        GameConfig.setPlatformType(platformType);
        if (listener == null) {
            return;
        }
        // The listener must be stored before the sign-in activity starts, so that the activity can
        // report its result through AgpManager.
        AgpManager.getInstance().setLoginListener(listener);
        Intent intent = new Intent(EglsBase.gameActivity, AGPSignInActivity.class);
        EglsBase.gameActivity.startActivity(intent);
    }

    @Deprecated
    public static void eglsLogin(boolean isShowAllList, AGPLoginProcessListener listener) {
        if (!isCanOperate) {
            return;
        }
        AGPDebugUtil.printInfo("AGPManager -> eglsLogin()");
        GameConfig.isSwitchAccount = false;
        operationCooldownTimer.start();
        GameConfig.setPlatformType(isShowAllList ? 1 : 0);
        if (listener == null) {
            return;
        }
        AgpManager.getInstance().setLoginListener(listener);
        Intent intent = new Intent(EglsBase.gameActivity, AGPSignInActivity.class);
        EglsBase.gameActivity.startActivity(intent);
    }

    /**
     * Logout here only marks the SDK as ready in GameConfig. It does not clear the cached account
     * or close any screens.
     */
    public static void eglsLogout() {
        AGPDebugUtil.printInfo("AGPManager -> eglsLogout()");
        GameConfig.setSdkReady(true);
    }

    @Deprecated
    public static void eglsPay(String price, String productId, String productName, String cpInfo, AGPClientPayProcessListener listener) {
        eglsPay(price, productId, productName, cpInfo, "", listener);
    }

    /**
     * Checks the pay request and opens the pay screen. The cooldown starts before any check, so
     * even a rejected call blocks the next login or pay for about 1.5 s. Without a cached account
     * the method returns silently. An empty price, product id or product name shows a warning
     * toast, and so does an empty cpInfo unless AGM is included.
     */
    public static void eglsPay(String price, String productId, String productName, String cpInfo, String channel,
            AGPClientPayProcessListener listener) {
        if (!isCanOperate) {
            return;
        }
        operationCooldownTimer.start();
        if (AgpManager.getInstance().getCachedAccount() == null) {
            return;
        }
        if (price == null || price.length() == 0) {
            showPayWarningToast();
            return;
        }
        if (productId == null || productId.length() == 0) {
            showPayWarningToast();
            return;
        }
        if (productName == null || productName.length() == 0) {
            showPayWarningToast();
            return;
        }
        if (!EglsBase.isIncludeAGM && TextUtils.isEmpty(cpInfo)) {
            showPayWarningToast();
            return;
        }
        // The listener is stored before the account and pay-mode checks, so when isNonePay() stops
        // the flow here, the new listener has still replaced any earlier one.
        AgpManager.getInstance().setClientPayListener(listener);
        if (AgpManager.getInstance().getCachedAccount() == null) {
            return;
        }
        if (EglsBase.isNonePay()) {
            return;
        }
        // Both values come from the app manifest metadata. The sandbox flag defaults to false and
        // the extra pay parameter defaults to an empty string.
        boolean isSandboxMode = AppUtil.getAppMeta(EglsBase.gameActivity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
        String payParam = AppUtil.getAppMeta(EglsBase.gameActivity).getString("EGLS_PAY_OTHER_PARAM", "");
        Bundle bundle = new Bundle();
        bundle.putString("amount", price);
        bundle.putString("productId", productId);
        bundle.putString("productName", productName);
        bundle.putString("cpOrderInfo", cpInfo);
        bundle.putString("payUnit", AgpManager.getInstance().getCurrency());
        bundle.putBoolean("isSandboxMode", isSandboxMode);
        // "isProductMode" is filled from getProductMode(), the value setProductMode stores.
        bundle.putBoolean("isProductMode", AgpManager.getInstance().getProductMode());
        bundle.putString("otherParam", payParam);
        bundle.putString("flag", channel);
        // Role data from the cached account goes into the bundle only when AGM is included. This
        // is the same case in which cpInfo may be empty.
        if (EglsBase.isIncludeAGM) {
            bundle.putString("serverId", AgpManager.getInstance().getCachedAccount().getServerId());
            bundle.putString("roleId", AgpManager.getInstance().getCachedAccount().getRoleId());
            bundle.putInt("roleLevel", AgpManager.getInstance().getCachedAccount().getRoleLevel());
            bundle.putInt("vipLevel", AgpManager.getInstance().getCachedAccount().getVipLevel());
        }
        Intent intent;
        // A guest account is sent to the guest-binding screen, which still gets the full pay
        // bundle, instead of the pay screen.
        if (AgpManager.getInstance().getCachedAccount().isGuest()) {
            intent = new Intent(EglsBase.gameActivity, AGPGuestBindActivity.class);
        } else {
            intent = new Intent(EglsBase.gameActivity, AGPPayActivity.class);
        }
        intent.putExtras(bundle);
        EglsBase.gameActivity.startActivity(intent);
    }

    /**
     * Shares through one social channel selected by channelId: 1 WeChat, 2 WeiBo, 3 Tencent, 4
     * Facebook, 5 LINE, 6 Naver. Any other id does nothing. A web URL takes priority over a
     * picture, and a picture over plain text. If all three are empty the method returns without
     * sharing and without calling back.
     */
    public static void eglsShare(Activity activity, int channelId, String subject, String content, String picUrl, String webUrl,
            boolean isFriends, AGPShareProcessListenter listener) {
        // A null listener leaves the earlier share listener in place. Each callback below reads
        // the listener only when a result arrives, so whichever listener is stored at that moment
        // receives the result.
        if (listener != null) {
            AgpManager.getInstance().setShareListener(listener);
        }
        switch (channelId) {
            case 1:
                WeChatHelper.WeChatShareCallback weChatShareCallback = new WeChatHelper.WeChatShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            // Results are reported as the channel id, the ordinal of an
                            // Action.Step value, and a message.
                            AgpManager.getInstance().getShareListener().onShareProcess(1, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            // WeChat and WeiBo pass the error message they receive on to the
                            // listener. The other channels send an empty string instead.
                            AgpManager.getInstance().getShareListener().onShareProcess(1, Action.Step.ERROR.ordinal(), msg);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(1, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    // The isFriends flag is passed to every WeChat share call but to no other
                    // channel.
                    AGSManager.getWeChatHelper().shareLink(activity, subject, content, picUrl, webUrl, isFriends, weChatShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getWeChatHelper().shareImage(activity, picUrl, isFriends, weChatShareCallback);
                } else {
                    if (!FormatUtil.isEmpty(content)) {
                        AGSManager.getWeChatHelper().shareText(activity, content, isFriends, weChatShareCallback);
                    } else {
                        return;
                    }
                }
                break;
            case 2:
                WeiBoHelper.WeiBoShareCallback weiBoShareCallback = new WeiBoHelper.WeiBoShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(2, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(2, Action.Step.ERROR.ordinal(), msg);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(2, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    AGSManager.getWeiBoHelper().shareLink(activity, subject, content, picUrl, webUrl, weiBoShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getWeiBoHelper().shareImage(activity, subject, content, picUrl, weiBoShareCallback);
                } else {
                    if (!FormatUtil.isEmpty(content)) {
                        AGSManager.getWeiBoHelper().shareText(activity, subject, content, weiBoShareCallback);
                    } else {
                        return;
                    }
                }
                break;
            case 3:
                TencentHelper.TencentShareCallback tencentShareCallback = new TencentHelper.TencentShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(3, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            // Tencent errors reach the listener with an empty message, and code
                            // and msg are dropped.
                            AgpManager.getInstance().getShareListener().onShareProcess(3, Action.Step.ERROR.ordinal(), "");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(3, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    AGSManager.getTencentHelper().shareLink(activity, subject, content, webUrl, tencentShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getTencentHelper().shareImage(activity, picUrl, tencentShareCallback);
                } else {
                    if (!FormatUtil.isEmpty(content)) {
                        AGSManager.getTencentHelper().shareText(activity, subject, content, tencentShareCallback);
                    } else {
                        return;
                    }
                }
                break;
            case 4:
                FacebookHelper.FacebookShareCallback facebookShareCallback = new FacebookHelper.FacebookShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(4, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(4, Action.Step.ERROR.ordinal(), "");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(4, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    // Facebook link and image sharing each get only the URL or picture. Subject
                    // and content are not passed.
                    AGSManager.getFacebookHelper().shareLink(activity, webUrl, facebookShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getFacebookHelper().shareImage(activity, picUrl, facebookShareCallback);
                } else {
                    // Text-only sharing is not supported for Facebook
                    return;
                }
                break;
            case 5:
                LINEHelper.LINEShareCallback lineShareCallback = new LINEHelper.LINEShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(5, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            // LINE errors are reported with an empty message.
                            AgpManager.getInstance().getShareListener().onShareProcess(5, Action.Step.ERROR.ordinal(), "");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(5, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    AGSManager.getLINEHelper().shareLink(activity, webUrl, lineShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getLINEHelper().shareImage(activity, picUrl, lineShareCallback);
                } else {
                    if (!FormatUtil.isEmpty(content)) {
                        AGSManager.getLINEHelper().shareText(activity, content, lineShareCallback);
                    } else {
                        return;
                    }
                }
                break;
            case 6:
                NaverHelper.NaverShareCallback naverShareCallback = new NaverHelper.NaverShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(6, Action.Step.SUCCESS.ordinal(), "");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            // Naver errors are reported with an empty message.
                            AgpManager.getInstance().getShareListener().onShareProcess(6, Action.Step.ERROR.ordinal(), "");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (AgpManager.getInstance().getShareListener() != null) {
                            AgpManager.getInstance().getShareListener().onShareProcess(6, Action.Step.CANCEL.ordinal(), "");
                        }
                    }
                };
                if (!FormatUtil.isEmpty(webUrl)) {
                    // For Naver, a web URL is shared through shareText with the URL in place of
                    // the content, so content is dropped when webUrl is set.
                    AGSManager.getNaverHelper().shareText(activity, subject, webUrl, naverShareCallback);
                } else if (!FormatUtil.isEmpty(picUrl)) {
                    AGSManager.getNaverHelper().shareImage(activity, subject, content, picUrl, naverShareCallback);
                } else {
                    if (!FormatUtil.isEmpty(content)) {
                        AGSManager.getNaverHelper().shareText(activity, subject, content, naverShareCallback);
                    } else {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the account switch through the sign-in screen, but only when an account is cached. It
     * sets the GameConfig switch flag and also sends isSwitchAccount=true as an intent extra. For
     * KR publishment the SDK is marked ready first. This path does not check the cooldown.
     */
    public static void eglsSwitch() {
        AGPDebugUtil.printInfo("AGPManager -> eglsSwitch()");
        if (AgpManager.getInstance().getCachedAccount() == null) {
            return;
        }
        GameConfig.isSwitchAccount = true;
        if (EglsBase.isKRPublishment()) {
            GameConfig.setSdkReady(true);
        }
        Intent intent = new Intent(EglsBase.gameActivity, AGPSignInActivity.class);
        intent.putExtra("isSwitchAccount", true);
        EglsBase.gameActivity.startActivity(intent);
    }

    /**
     * Opens the user center, or the guest-binding screen when the last joined account in the local
     * database has account_type "0". When there are no rows, joinType stays null and the user
     * center opens. The cursor and the database are both closed before any activity starts.
     */
    public static void eglsUserCenter() {
        String joinType = null;
        DatabaseManager databaseManager = new DatabaseManager(EglsBase.gameActivity);
        Cursor cursor = databaseManager.queryPlayerJoinLast();
        if (cursor != null && cursor.moveToFirst()) {
            joinType = cursor.getString(cursor.getColumnIndex("account_type"));
        }
        if (cursor != null) {
            cursor.close();
        }
        databaseManager.close();
        Intent intent;
        if ("0".equals(joinType)) {
            intent = new Intent(EglsBase.gameActivity, AGPGuestBindActivity.class);
        } else {
            intent = new Intent(EglsBase.gameActivity, AGPUserCenterActivity.class);
        }
        EglsBase.gameActivity.startActivity(intent);
    }

    public static AppsFlyerHelper getAppsFlyerHelper() {
        return AgpManager.getInstance().getAppsFlyerHelper();
    }

    public static FacebookUser getFacebookUser() {
        return AGSManager.getFacebookUser();
    }

    public static void getFacebookUserFriends(Activity activity, OnResultActionCallback callback) {
        AGSManager.getFacebookHelper().getUserFriends(activity, callback);
    }

    public static IgawHelper getIgawHelper() {
        return AgpManager.getInstance().getIgawHelper();
    }

    /**
     * Hides the floating menu only for a logged-in user. When nobody is logged in the call is
     * ignored.
     */
    public static void hideFloateMenu() {
        if (AGPNativeHelper.isLogin()) {
            FloatMenuManager.getInstance().hide();
        }
    }

    public static void incrementAchievement(String id, int increment) {
        AGSManager.getGoogleGamesHelper().incrementAchievement(id, increment);
    }

    /**
     * Same as the four-argument form with isNewMainPlusActivity set to false.
     */
    public static void initSDK(Activity activity, String gameId, AGPInitProcessListener listener) {
        initSDK(activity, gameId, false, listener);
    }

    /**
     * All setup happens in AgpManager.init. This call has to come before the methods that read
     * EglsBase.gameActivity or the cached account.
     */
    public static void initSDK(Activity activity, String gameId, boolean isNewMainPlusActivity, AGPInitProcessListener listener) {
        AgpManager.getInstance().init(activity, gameId, isNewMainPlusActivity, listener);
    }

    /**
     * The request and result codes are logged, and then the whole result is passed to AGSManager
     * so the social helpers can handle it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        AGPDebugUtil.printInfo("AGPManager -> onActivityResult():requestCode = " + requestCode);
        AGPDebugUtil.printInfo("AGPManager -> onActivityResult():resultCode = " + resultCode);
        AGSManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Native state is destroyed first, then the AgpManager singleton is released, then the
     * floating menu and the social helpers are torn down.
     */
    public static void onDestroy() {
        AGPDebugUtil.printInfo("AGPManager -> onDestory()");
        AGPNativeHelper.destroy();
        AgpManager.getInstance().release();
        FloatMenuManager.getInstance().onDestroy();
        AGSManager.onDestroy();
    }

    /**
     * Runs after the player enters the game. It checks each of the three payment helpers for
     * unfinished purchases. On a forced login it opens the Naver cafe once and clears the flag. It
     * chooses the Google Games achievement sign-in state in the background and then requests the
     * SDK activity. Any exception from the synchronous steps is caught and logged.
     */
    public static void onEnterGame() {
        try {
            AGPDebugUtil.printInfo("AGPManager -> onEnterGame():executed");

            AGSManager.getGooglePlayHelper().checkUnFinishedPurchase();
            AGSManager.getMyCardHelper().checkUnFinishedPurchase(EglsBase.gameActivity);
            AGSManager.getOneStoreHelper().checkUnFinishedPurchase(EglsBase.gameActivity);
            if (AgpManager.getInstance().getForceLogin()) {
                // Resetting the force-login flag right after the request makes the cafe open only
                // on the first onEnterGame after a forced login.
                AGSManager.getNaverHelper().requestNaverCafe(EglsBase.gameActivity, 0, AGPNativeHelper.getLoginPassportAccountId(), false, false);
                AgpManager.getInstance().setForceLogin(false);
            }
            // The database query runs on a separate thread. The outer try does not cover this
            // thread, so its own catch blocks close the cursor and the database on every exit
            // path.
            new Thread(new Runnable() {

                Cursor cursor;
                DatabaseManager databaseManager;

                @Override
                public void run() {
                    try {
                        this.databaseManager = new DatabaseManager(EglsBase.gameActivity);
                        this.cursor = this.databaseManager.queryPlayerJoinLast();
                        if (this.cursor != null && this.cursor.moveToFirst()) {
                            String joinType = this.cursor.getString(this.cursor.getColumnIndex("account_type"));
                            // Only account type "2" signs in to achievements. Every other type
                            // signs out, and when the table is empty neither call is made.
                            if (joinType.equals("2")) {
                                AGSManager.getGoogleGamesHelper().signInAchievement();
                            } else {
                                AGSManager.getGoogleGamesHelper().signOutAchievement();
                            }
                        }
                        if (this.cursor != null) {
                            this.cursor.close();
                        }
                        if (this.databaseManager != null) {
                            this.databaseManager.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (this.cursor != null) {
                            this.cursor.close();
                        }
                        if (this.databaseManager != null) {
                            this.databaseManager.close();
                        }
                    } catch (Throwable th) {
                        if (this.cursor != null) {
                            this.cursor.close();
                        }
                        if (this.databaseManager != null) {
                            this.databaseManager.close();
                        }
                        throw th;
                    }
                }
            }).start();
            // Runs after the background thread has started, not after it has finished, so the
            // achievement state may still be changing when this request is sent.
            AGPNativeHelper.requestEglsSdkActivity("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the game activity's intent so that later reads of getIntent see the new one, then
     * passes the intent to the Igaw helper. If the activity or the intent is null, nothing
     * happens.
     */
    public static void onNewIntent(Intent intent) {
        AGPDebugUtil.printInfo("AGPManager -> onNewIntent()");
        if (EglsBase.gameActivity != null && intent != null) {
            EglsBase.gameActivity.setIntent(intent);
            AgpManager.getInstance().getIgawHelper().onNewIntent(intent);
        }
    }

    /**
     * Passes the pause on to the AppsFlyer and Igaw helpers and to the floating menu, in that
     * order.
     */
    public static void onPause() {
        AGPDebugUtil.printInfo("AGPManager -> onPause()");
        AgpManager.getInstance().getAppsFlyerHelper().onPause();
        AgpManager.getInstance().getIgawHelper().onPause();
        FloatMenuManager.getInstance().onPause();
    }

    /**
     * Results for permission requests the SDK did not make are ignored, so the game's own requests
     * are not handled by PermissionUtil.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (!PermissionUtil.isAGPRequest()) {
            return;
        }
        AGPDebugUtil.printInfo("AGPManager -> onRequestPermissionsResult():requestCode = " + requestCode);
        PermissionUtil.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * The tracking helpers resume first, then the floating menu, and the social helpers resume
     * last.
     */
    public static void onResume() {
        AGPDebugUtil.printInfo("AGPManager -> onResume()");
        AgpManager.getInstance().getAppsFlyerHelper().onResume();
        AgpManager.getInstance().getIgawHelper().onResume();
        FloatMenuManager.getInstance().onResume();
        // FloatMenuManager.onResume runs first, then the menu is shown again only for a logged-in user.
        if (AGPNativeHelper.isLogin()) {
            FloatMenuManager.getInstance().show();
        }
        AGSManager.onResume();
    }

    public static void openAchievement() {
        AGSManager.getGoogleGamesHelper().openAchievement();
    }

    /**
     * Passes straight through to the Facebook helper. The callback receives whatever result the
     * helper reports.
     */
    public static void openFacebookGameInvitation(Activity activity, String title, String message, OnResultActionCallback callback) {
        AGSManager.getFacebookHelper().requestGameInvitation(activity, title, message, callback);
    }

    /**
     * Both callbacks are stored on AgpManager before the operation activity starts, and the
     * activity is told by its activityType extra which screen to show. The two booleans are passed
     * as extras.
     */
    public static void openFacebookOperation(Activity activity, boolean isEnableJoin, boolean isEnableShare, OnSimpleActionCallback joinFansCallback,
            OnSimpleActionCallback dailyShareCallback) {
        AgpManager.getInstance().setJoinFansCallback(joinFansCallback);
        AgpManager.getInstance().setDailyShareCallback(dailyShareCallback);
        Intent intent = new Intent(activity, AGPOperationActivity.class);
        intent.putExtra("activityType", "FACEBOOK_OPERATION");
        intent.putExtra("isEnableJoin", isEnableJoin);
        intent.putExtra("isEnableShare", isEnableShare);
        activity.startActivity(intent);
    }

    public static void openFiveStarReview(Activity activity, OnSimpleActionCallback callback) {
        // The callback is stored in the rating callback slot that AGPOperationActivity
        // reads.
        AgpManager.getInstance().setRatingCallback(callback);
        Intent intent = new Intent(activity, AGPOperationActivity.class);
        // The activityType extra chooses which operation screen AGPOperationActivity shows.
        intent.putExtra("activityType", "APP_RATING");
        activity.startActivity(intent);
    }

    public static void openLINEPromotion(Activity activity, OnSimpleActionCallback callback) {
        // The LINE promotion result goes through the LINE promotion callback slot.
        AgpManager.getInstance().setLinePromotionCallback(callback);
        Intent intent = new Intent(activity, AGPOperationActivity.class);
        intent.putExtra("activityType", "LINE_PROMOTION");
        activity.startActivity(intent);
    }

    /**
     * The flag is stored as given in AgpManager's banner setting.
     */
    public static void setEnableBannerSwitch(boolean isEnable) {
        AgpManager.getInstance().setBannerFlag(isEnable);
    }

    /**
     * Each of these sign-in switches writes a static GameConfig flag that the sign-in screen can
     * read when it opens.
     */
    public static void setEnableCRSignIn(boolean isEnable) {
        GameConfig.isCREnabled = isEnable;
    }

    public static void setEnableFacebookSignIn(boolean isEnable) {
        GameConfig.isFacebookEnabled = isEnable;
    }

    public static void setEnableGoogleSignIn(boolean isEnable) {
        GameConfig.isGoogleEnabled = isEnable;
    }

    public static void setEnableGuestSignIn(boolean isEnable) {
        GameConfig.isGuestEnabled = isEnable;
    }

    public static void setEnableQQSignIn(boolean isEnable) {
        GameConfig.isQQEnabled = isEnable;
    }

    /**
     * Enabling the floating menu does not show it. showFloateMenu or onResume has to be called,
     * and both require a logged-in user.
     */
    public static void setEnableShowFloateMenu(boolean isEnable) {
        FloatMenuManager.getInstance().setEnabled(isEnable);
    }

    /**
     * This switch writes GameConfig.isCnPublish, not a separate WeChat flag.
     */
    public static void setEnableWeChatSignIn(boolean isEnable) {
        GameConfig.isCnPublish = isEnable;
    }

    public static void setGuestBindProcessListener(AGPGuestBindProcessListener listener) {
        AgpManager.getInstance().setGuestBindListener(listener);
    }

    public static void setProductMode(boolean isProduction) {
        AGPDebugUtil.printInfo("AGPManager -> setProductMode():flag = " + isProduction);
        // The production flag is stored through AgpManager.setProductMode, the same value pay sends as
        // isProductMode.
        AgpManager.getInstance().setProductMode(isProduction);
    }

    public static void setRegisterProcessListener(AGPRegisterProcessListenter listener) {
        AgpManager.getInstance().setRegisterListener(listener);
    }

    /**
     * A null bundle is ignored, so the role info stored earlier is kept.
     */
    public static void setRoleInfo(Bundle roleInfo) {
        if (roleInfo != null) {
            AgpManager.getInstance().setRoleInfo(roleInfo);
        }
    }

    /**
     * Single-button dialog. It passes false for the flag that eglsExit sets to true.
     */
    public static void showDialog(Context ctx, String title, String content, String btnConfirm, OnDialogCallback confirmCallbck) {
        DialogUtil.showDialog(ctx, title, content, false, btnConfirm, confirmCallbck);
    }

    /**
     * Two-button version of the dialog above, again with the flag set to false.
     */
    public static void showDialog(Context ctx, String title, String content, String btnConfirm, OnDialogCallback confirmCallbck,
            String btnCancel, OnDialogCallback cancelCallback) {
        DialogUtil.showDialog(ctx, title, content, false, btnConfirm, confirmCallbck, btnCancel, cancelCallback);
    }

    /**
     * Shows the floating menu only for a logged-in user. When nobody is logged in the call is
     * ignored.
     */
    public static void showFloateMenu() {
        if (AGPNativeHelper.isLogin()) {
            FloatMenuManager.getInstance().show();
        }
    }

    /**
     * The same warning toast is used for every rejected pay field, so it does not say which field
     * was wrong.
     */
    private static void showPayWarningToast() {
        LogUtil.toast(EglsBase.gameActivity, EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_45));
    }

    public static void unlockAchievement(String id) {
        AGSManager.getGoogleGamesHelper().unlockAchievement(id);
    }

    /**
     * The only instance method in this class, so calling it needs an AGPManager object. It opens
     * the Naver cafe only for a logged-in user, with the same arguments onEnterGame uses.
     */
    public void openNaverCafeInHome() {
        if (AGPNativeHelper.isLogin()) {
            AGSManager.getNaverHelper().requestNaverCafe(EglsBase.gameActivity, 0, AGPNativeHelper.getLoginPassportAccountId(), false, false);
        }
    }
}
