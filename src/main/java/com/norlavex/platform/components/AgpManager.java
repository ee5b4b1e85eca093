/*
 * Drives the platform layer's startup, sign-in, guest binding and payment requests through one
 * lazily created instance, and routes each native passport result back to the current screen.
 * Startup runs init, then the EglsBase init callback, the storage-permission callback and
 * continueInit, which registers EventReceiver and sends the first profile request. Results arrive
 * as the "com.norlavex.support.RECEIVER" broadcast; EventReceiver reads them from AGPNativeHelper
 * and handleResult dispatches by request action, updating loginAccount, cachedAccount and the
 * player database and notifying listeners. Lifecycle methods keep activity and activityStack on
 * the screen that should get results, while policyFailed, loginResumed and passportHost carry
 * retry state.
 */
package com.norlavex.platform.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.norlavex.agp.R;
import com.norlavex.platform.account.AGPCheckRulesActivity;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.appsflyer.AppsFlyerHelper;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.igaw.IgawHelper;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.interfaces.AGPGuestBindProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.platform.interfaces.AGPRegisterProcessListenter;
import com.norlavex.platform.interfaces.AGPShareProcessListenter;
import com.norlavex.platform.model.AccountInfo;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.payment.AGPPayActivity;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.crunchyroll.CrunchyRollHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.interfaces.OnEglsBaseListener;
import com.norlavex.support.interfaces.OnPermissionCallback;
import com.norlavex.support.interfaces.OnSimpleActionCallback;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.PermissionUtil;
import com.norlavex.support.utils.ResUtil;
import com.norlavex.support.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * The Class AgpManager.
 */
public class AgpManager {

    /**
     * The instance.
     */
    private static AgpManager instance;

    /**
     * The event receiver.
     */
    private EventReceiver receiver = null;

    /**
     * The activity.
     */
    private AGPBaseActivity activity;

    /**
     * The login account.
     */
    private AccountInfo loginAccount = null;

    /**
     * The cached account.
     */
    private AccountInfo cachedAccount = null;

    /**
     * The init listener.
     */
    private AGPInitProcessListener initListener = null;

    /**
     * The login listener.
     */
    private AGPLoginProcessListener loginListener = null;

    /**
     * The register listener.
     */
    private AGPRegisterProcessListenter registerListener = null;

    /**
     * The guest bind listener.
     */
    private AGPGuestBindProcessListener guestBindListener = null;

    /**
     * The client pay listener.
     */
    private AGPClientPayProcessListener clientPayListener = null;

    /**
     * The share listener.
     */
    private AGPShareProcessListenter shareListener = null;

    /**
     * The rating callback.
     */
    private OnSimpleActionCallback ratingCallback = null;

    /**
     * The join fans callback.
     */
    private OnSimpleActionCallback joinFansCallback = null;

    /**
     * The daily share callback.
     */
    private OnSimpleActionCallback dailyShareCallback = null;

    /**
     * The LINE promotion callback.
     */
    private OnSimpleActionCallback linePromotionCallback = null;

    /**
     * The pending permissions.
     */
    private List<String> pendingPermissions = new ArrayList<>();

    /**
     * The activity stack.
     */
    private Stack<AGPBaseActivity> activityStack = new Stack<>();

    /**
     * The permission index.
     */
    private int permissionIndex = 0;

    /**
     * The app code.
     */
    private String appCode = "";

    /**
     * The passport host.
     */
    private String passportHost = "";

    /**
     * The portal url.
     */
    private String portalUrl = "";

    /**
     * The banner flag.
     */
    private boolean bannerFlag = false;

    /**
     * The processor count.
     */
    private final int processorCount = Runtime.getRuntime().availableProcessors();

    /**
     * The started count.
     */
    private int startedCount = 0;

    /**
     * Connectivity flags rebuilt from scratch on each CONNECTIVITY_CHANGE broadcast in
     * EventReceiver; networkAvailable is the one that gates the profile retry there, the wifi and
     * mobile flags just record which type made it true.
     */
    private boolean networkAvailable = false;
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;

    /**
     * Fetched again on every connectivity broadcast rather than once at init, so it is only
     * non-null after the first such broadcast.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Set to true by continueInit for the KR publishment and otherwise only through setForceLogin;
     * read back through getForceLogin.
     */
    private boolean forceLogin = false;

    private boolean productMode = false;

    private boolean initialized = false;

    /**
     * True after a profile/policy request fails (state 0 or 2, or a non-success response) and
     * cleared on a successful REQUEST_POLICY; while true and passportHost is still empty, a
     * regained network connection resends the profile request.
     */
    private boolean policyFailed = false;

    /** resumeLogin sent a failed request again once: the next failure is reported. */
    private boolean loginResumed = false;

    /**
     * Chosen by init; when true, continueInit builds the WebView and a successful REQUEST_POLICY
     * loads the portal URL into it.
     */
    private boolean webMode = false;

    /**
     * Created only by initWebView, so it stays null unless web mode is on; loadPortalUrl relies on
     * that pairing.
     */
    private WebView webView;

    /**
     * The permission callback.
     */
    private OnPermissionCallback permissionCallback = new OnPermissionCallback() {

        // Runs for each permission the user grants. Granting WRITE_EXTERNAL_STORAGE while the
        // necessary flag is still set starts continueInit, and only after that does the chain move
        // on to the next entry of pendingPermissions.
        @Override
        public void onActive(Activity activity, String permission) {
            if (permission != null
                    && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (PermissionUtil.isNecessary()) {continueInit();}
            }
            // Walks pendingPermissions one at a time, each grant asking for the next; when the
            // index passes the end the necessary flag is cleared, which also stops continueInit
            // from running again on a later storage grant. permissionIndex is never reset, so
            // entries already asked for are not asked again.
            if (PermissionUtil.isNecessary()) {
                if (pendingPermissions != null && permissionIndex < pendingPermissions.size()) {
                    PermissionUtil.request(activity, pendingPermissions.get(permissionIndex++), false, true, this);
                } else {
                    PermissionUtil.setNecessary(false);
                }
            }
        }

        // While permissions are still required, closing the request sends the user to the app's
        // system settings page and finishes the game activity, so the game cannot continue without
        // the grant.
        @Override
        public void onClosed(Activity activity, String permission, boolean isClosed) {
            if (PermissionUtil.isNecessary()) {
                AppUtil.openAppDetailSetting(activity);
                exitGame();
            }
        }

        // Asks for the same permission again with the same flags and this callback, so the chain
        // resumes where it stopped.
        @Override
        public void onContinue(Activity activity, String permission) {
            PermissionUtil.request(activity, permission, false, true, this);
        }

    };

    /**
     * Instantiates a new agp manager.
     */
    private AgpManager() {
    }

    /**
     * Checks if is guest bind activity.
     *
     * @return true, if is guest bind activity
     */
    private boolean isGuestBindActivity() {
        // Both checks look at the current tracked activity, so they answer false while no activity
        // is tracked.
        return activity instanceof AGPGuestBindActivity;
    }

    /**
     * Checks if is sign in activity.
     *
     * @return true, if is sign in activity
     */
    private boolean isSignInActivity() {
        return activity instanceof AGPSignInActivity;
    }

    /**
     * Gets the single instance of AgpManager.
     *
     * @return single instance of AgpManager
     */
    public static synchronized AgpManager getInstance() {
        // Lazy creation under the class lock; the private constructor leaves this as the only way
        // to get an instance.
        if (instance == null) {
            instance = new AgpManager();
        }
        return instance;
    }

    /**
     * Resume login.
     *
     * @param requestAction  the request action
     * @param responseAction the response action
     */
    private void resumeLogin(int requestAction, int responseAction) {
        // Gives a failed login or profile request one automatic retry on platform types one and
        // two, then reports the failure. Example: a LOGIN fails, loginResumed is false, so it
        // becomes true and login runs again with the same loginAccount; if that also fails, the
        // else branch resets the flag, shows the generic tip and hands the listener the response
        // with null fields.
        if (activity == null) {return;} // Terminating
        if (!isSignInActivity()) {return;} // Terminating
        // Any other platform type always takes the reporting branch, so it gets no retry.
        if ((GameConfig.isPlatformTypeOne() || GameConfig.isPlatformTypeTwo()) && !loginResumed) {
            loginResumed = true;
            // Without a passport host the profile has never loaded, so the profile request is
            // resent instead of the login; its success path logs in again itself when the sign-in
            // screen is current.
            if (FormatUtil.isEmpty(passportHost)) {
                AGPNativeHelper.requestEglsSdkProfile(EglsBase.eglsPlatformServer + "");
            } else if (activity != null
                    && loginAccount != null
                    && (requestAction == Action.Request.LOGIN_THIRD_CR.ordinal()
                    || requestAction == Action.Request.LOGIN_THIRD_FACEBOOK.ordinal()
                    || requestAction == Action.Request.LOGIN_THIRD_GOOGLE.ordinal()
                    || requestAction == Action.Request.LOGIN_THIRD_QQ.ordinal()
                    || requestAction == Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()
                    || requestAction == Action.Request.LOGIN.ordinal()
                    || requestAction == Action.Request.LOGIN_QUICK.ordinal())) {
                // Only the seven login request actions are retried; for any other action the flag
                // is still set, nothing is resent, and the next failure is reported.
                login(activity, false, false, loginAccount);
            }
        } else {
            // Resetting here lets the next independent failure earn its own retry.
            loginResumed = false;
            if (loginListener != null) {
                LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_5));
                loginListener.onLoginProcess(responseAction, null, null, null, null);
            }
        }
    }

    /**
     * On guest bind result.
     *
     * @param state          the state
     * @param requestAction  the request action
     * @param responseAction the response action
     * @param msg            the msg
     */
    private void onGuestBindResult(int state, int requestAction, int responseAction, String msg) {
        // Finishes a successful channel bind: the row for the last joined player supplies login
        // type, account, uid and token for loginAccount, which must already be set by login. If
        // the query yields no row, loginAccount is cached and reported unchanged.
        DatabaseManager dbManager = new DatabaseManager(activity);
        Cursor cursor = dbManager.queryPlayerJoinLast();
        if (cursor != null && cursor.moveToFirst()) {
            loginAccount.setLoginType(cursor.getString(cursor.getColumnIndex("login_type")));
            String eglsAccount = cursor.getString(cursor.getColumnIndex("egls_account"));
            loginAccount.setEglsAccount(eglsAccount, false);
            loginAccount.setEglsUid(cursor.getString(cursor.getColumnIndex("egls_uid")));
            loginAccount.setEglsToken(cursor.getString(cursor.getColumnIndex("egls_token")));
            // Rewrites the "last" record to the bound account and replaces its player row by
            // deleting any row with the same egls_account first, so the account ends up with one
            // stored row.
            dbManager.clearLast();
            dbManager.replaceLast(eglsAccount);
            dbManager.deletePlayer("egls_account", loginAccount.getEglsAccount());
            dbManager.replacePlayer(loginAccount);
        }
        if (cursor != null) {cursor.close();}
        dbManager.close();
        // The bound account becomes the cached one before listeners hear of it, so a listener
        // reading getCachedAccount sees the new data.
        getInstance().setCachedAccount(loginAccount);
        if (guestBindListener != null) {
            guestBindListener.onGuestBindProcess(responseAction, loginAccount.getAccountType(), loginAccount.getDisplayName());
        }
        // The current activity is notified after the listener; activity must be non-null, which
        // handleResult checks before any bind branch.
        activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
    }

    /**
     * Handle result.
     *
     * @param state          the state
     * @param requestAction  the request action
     * @param responseAction the response action
     * @param msg            the msg
     */
    private void handleResult(int state, int requestAction, int responseAction, String msg) {
        // Dispatches one passport result. Failed states are handled first; after that each request
        // action has its own block that ends in a return, and anything unmatched falls through to
        // the activity at the end.
        AGPLogger.log("AGPHelper -> handleResultFromPlatform(" + state + "," + requestAction + "," + responseAction + (FormatUtil.isEmpty(msg) ? "" : "," + msg) + ")");
        // States 0 and 2 are handled as failed requests
        if (state == 2 || state == 0) {
            if (requestAction == Action.Request.REQUEST_POLICY.ordinal()) {
                policyFailed = true;
                if (activity != null && isSignInActivity()) {
                    resumeLogin(requestAction, Action.Response.FAIL.ordinal());
                }
            } else if (requestAction != Action.Request.LOGIN_THIRD_CR.ordinal()
                    && requestAction != Action.Request.LOGIN_THIRD_FACEBOOK.ordinal()
                    && requestAction != Action.Request.LOGIN_THIRD_GOOGLE.ordinal()
                    && requestAction != Action.Request.LOGIN_THIRD_QQ.ordinal()
                    && requestAction != Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()
                    && requestAction != Action.Request.LOGIN.ordinal()
                    && requestAction != Action.Request.LOGIN_QUICK.ordinal()) {
                // Falls back to the game activity when no platform screen is tracked, so the tip
                // still has a context.
                Activity toastActivity = activity != null ? activity : EglsBase.gameActivity;
                LogUtil.toast(toastActivity, toastActivity.getString(R.string.egls_agp_sys_tip_5));
            } else {
                resumeLogin(requestAction, Action.Response.FAIL.ordinal());
            }
            // The sign-in screen is left alone here because resumeLogin already retried or
            // reported through the login listener; other screens get the raw failure.
            if (activity == null || isSignInActivity()) {return;} // Terminating
            activity.hideProgress();
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        // Nothing is done for this request on any response, success included.
        if (requestAction == Action.Request.SDK_ACTIVITY.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {}
            return; // Terminating
        }
        // Both outcomes are forwarded; on success the account is queried again with the cached
        // token, so cachedAccount must be non-null at this point.
        if (requestAction == Action.Request.REAL_NAME_AUTHENTICATION.ordinal()) {
            if (activity == null) {return;} // Terminating
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
                AGPNativeHelper.requestEglsAccountQuery(getInstance().getCachedAccount().getEglsToken());
            } else {
                activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            }
            return; // Terminating
        }
        // Final step of every successful login: the earlier login blocks only request this query,
        // and its success fills loginAccount from the native session.
        if (requestAction == Action.Request.QUERY_ACCOUNT.ordinal()) {
            if (activity == null) {return;} // Terminating
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_8));
                // A completed login ends the retry cycle, so a later failure gets its own retry in
                // resumeLogin.
                loginResumed = false;
                // Account data is copied only when the sign-in screen is current; on other screens
                // the success is just forwarded.
                if (isSignInActivity()) {
                    loginAccount.setEglsToken(AGPNativeHelper.getLoginToken());
                    loginAccount.setEglsUid(AGPNativeHelper.getLoginPassportAccountId());
                    loginAccount.setEglsAccount(AGPNativeHelper.getLoginPassportAccount(), true);
                    loginAccount.setMobile(AGPNativeHelper.getAccountMobile(), true);
                    loginAccount.setMail(AGPNativeHelper.getAccountMail(), true);
                    // Persists the signed-in account as both the last player and a player row,
                    // then caches it, so the next init can restore it.
                    DatabaseManager dbManager = new DatabaseManager(activity);
                    dbManager.clearLast();
                    dbManager.replaceLast(loginAccount.getEglsAccount());
                    dbManager.replacePlayer(loginAccount);
                    dbManager.close();
                    getInstance().setCachedAccount(loginAccount);
                    activity.hideProgress();
                    // Analytics get the uid as customer id and a "login" event carrying the result
                    // code, token, uid, account and message.
                    getInstance().getAppsFlyerHelper().setCustomerUserId(loginAccount.getEglsUid());
                    Map<String, Object> map = new HashMap<>();
                    map.put("resultCode", responseAction);
                    map.put("eglsToken", loginAccount.getEglsToken());
                    map.put("eglsUid", loginAccount.getEglsUid());
                    map.put("eglsAccount", loginAccount.getEglsAccount());
                    map.put("msg", msg);
                    getInstance().getAppsFlyerHelper().trackEventCustom(activity, "login", map);
                    getIgawHelper().eventIgawSocialLogin();
                    // Greeting uses the display name, or the decoded account name when that is
                    // empty; an email or phone number is masked before display.
                    String text = FormatUtil.isEmpty(getCachedAccount().getDisplayName()) ? AppUtil.deCode(getCachedAccount().getAccountName()) : getCachedAccount().getDisplayName();
                    if (FormatUtil.isEmail(text)) {text = FormatUtil.hideEmail(text);} else if (FormatUtil.isPhoneNumber(text)) {text = FormatUtil.hidePhoneNumber(text);}
                    String hello = EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_72) + text;
                    // On platform type two the banner depends on a stored flag that defaults to
                    // "false" and is set to "true" just after. So the first login on a fresh
                    // install shows no banner and every later one does; other platform types
                    // always show it.
                    if (GameConfig.isPlatformTypeTwo()) {
                        boolean isEnableShowBanner = Boolean.parseBoolean(FileUtil.getSPString(EglsBase.gameActivity, "isEnableShowBanner", "false"));
                        if (isEnableShowBanner) {FloatBannerManager.getInstance().show(hello, bannerFlag);}
                    } else {
                        FloatBannerManager.getInstance().show(hello, bannerFlag);
                    }
                    if (GameConfig.isPlatformTypeTwo()) {
                        FileUtil.setSPString(EglsBase.gameActivity, "isEnableShowBanner", "true");
                    }
                    // The listener gets the result code with token, uid, account type and display
                    // name from loginAccount.
                    if (loginListener != null) {
                        loginListener.onLoginProcess(responseAction, loginAccount.getEglsToken(), loginAccount.getEglsUid(), loginAccount.getAccountType(), loginAccount.getDisplayName());
                    }
                }
            } else {
                // A failed query hides progress, reports nulls to the login listener on the
                // sign-in screen, and shows the native message.
                activity.hideProgress();
                if (isSignInActivity()) {
                    if (loginListener != null) {
                        loginListener.onLoginProcess(responseAction, null, null, null, null);
                    }
                }
                LogUtil.toast(activity, msg);
            }
            // Reached on both outcomes, so the activity sees every query result after the
            // listener.
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        // Profile/policy result. Success stores the host and document paths, fetches the agreement
        // and policy texts, and restarts a pending sign-in; failure marks policyFailed and goes
        // through resumeLogin.
        if (requestAction == Action.Request.REQUEST_POLICY.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                policyFailed = false;
                loginResumed = false;
                AGPDebugUtil.printInfo(EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_39));
                // Saved to shared preferences as well as the field; resumeLogin and the
                // connectivity retry treat an empty host as "profile not loaded".
                passportHost = AGPNativeHelper.getPassportHost();
                FileUtil.setSPString(EglsBase.gameActivity, "egls_passport_host", passportHost);
                GameConfig.clientVersionStatus = AGPNativeHelper.getClientVersionStatus();
                GameConfig.agreementPath = AGPNativeHelper.getAgreementURI();
                // An empty path leaves mode unchanged. Otherwise a path containing "egls" gives 0,
                // a path containing neither "egls" nor "elive" gives 0, and only a path with
                // "elive" but not "egls" gives 1.
                if (!TextUtils.isEmpty(GameConfig.agreementPath)) {
                    if (GameConfig.agreementPath.contains("egls") || !GameConfig.agreementPath.contains("elive")) {
                        GameConfig.mode = 0;
                    } else {
                        GameConfig.mode = 1;
                    }
                }
                // Loaded asynchronously; the callback stores the text and broadcasts a loaded
                // event, which EventReceiver turns into a refresh of the rules screen if it is
                // current.
                StringUtil.uriToString("http://" + passportHost + GameConfig.agreementPath, new StringUtil.OnLoadStringCallback() {

                    @Override
                    public void onLoaded(String string) {
                        GameConfig.agreementText = string;
                        Intent intent = new Intent("com.norlavex.support.RECEIVER_LOADED_AGREEMENT");
                        EglsBase.gameActivity.sendBroadcast(intent);
                    }

                });
                // Same pattern as the agreement: the policy text is stored when loaded and
                // announced by its own broadcast.
                GameConfig.policyPath = AGPNativeHelper.getPolicyURI();
                StringUtil.uriToString("http://" + passportHost + GameConfig.policyPath, new StringUtil.OnLoadStringCallback() {

                    @Override
                    public void onLoaded(String string) {
                        GameConfig.policyText = string;
                        Intent intent = new Intent("com.norlavex.support.RECEIVER_LOADED_POLICY");
                        EglsBase.gameActivity.sendBroadcast(intent);
                    }

                });
                AGPNativeHelper.requestEglsSdkActivity("");
                // A sign-in started before the profile arrived is sent again now that the host is
                // known.
                if (GameConfig.isPlatformTypeOne() || GameConfig.isPlatformTypeTwo()) {
                    if (activity != null && isSignInActivity()) {
                        if (loginAccount != null) {login(activity, false, false, loginAccount);}
                    }
                }
                // An empty portal URL leaves the page unloaded; in web mode the WebView already
                // exists because continueInit built it before sending the profile request.
                if (getInstance().getWebMode()) {
                    portalUrl = AGPNativeHelper.getPortalURL();
                    if (FormatUtil.isEmpty(portalUrl)) {return;} // Terminating
                    getInstance().loadPortalUrl();
                }
            } else {
                // The server answered but not with success: the native message is shown and
                // policyFailed lets a later network change retry the profile.
                policyFailed = true;
                final String msgReq = AGPNativeHelper.getPassportMessage();
                Toast.makeText(EglsBase.gameActivity, msgReq, Toast.LENGTH_SHORT).show();
                AGPDebugUtil.printInfo(EglsBase.gameActivity.getString(R.string.egls_agp_sys_tip_40));
                if (activity == null) {return;} // Terminating
                if (!isSignInActivity()) {return;} // Terminating
                // Uses the sign-in screen's own pending request action, so resumeLogin's login
                // retry applies to it.
                resumeLogin(((AGPSignInActivity) activity).getLoginRequestAction(), Action.Response.FAIL.ordinal());
            }
            return; // Terminating
        }
        // Every remaining block calls methods on the current activity, so they are skipped while
        // none is tracked.
        if (activity == null) {return;} // Terminating
        // The four bind blocks share one shape: success clears the SDK-ready flag and completes
        // the bind through onGuestBindResult, while each failure hides progress, shows a message
        // and gives the bind listener the response with null fields.
        if (requestAction == Action.Request.BIND_THIRD_FACEBOOK.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                onGuestBindResult(state, requestAction, responseAction, msg);
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else if (responseAction == Action.Response.ACCOUNT_REPEAT.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_32));
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            }
            return; // Terminating
        }
        if (requestAction == Action.Request.BIND_THIRD_GOOGLE.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                onGuestBindResult(state, requestAction, responseAction, msg);
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else if (responseAction == Action.Response.ACCOUNT_REPEAT.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_31));
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            }
            return; // Terminating
        }
        if (requestAction == Action.Request.BIND_THIRD_QQ.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                onGuestBindResult(state, requestAction, responseAction, msg);
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else if (responseAction == Action.Response.ACCOUNT_REPEAT.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_66));
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            }
            return; // Terminating
        }
        // The WeChat bind needs the user's nickname, fetched with the access token and openId from
        // the account extension JSON, before the bind completes.
        if (requestAction == Action.Request.BIND_THIRD_WE_CHAT.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_29));
                // Missing keys or unparsable JSON leave both values empty and the user-info
                // request is still sent with them.
                String accessToken = "", openId = "";
                try {
                    final String ext = AGPNativeHelper.getAccountExt();
                    JSONObject object = new JSONObject(ext);
                    accessToken = object.optString("accessToken", "");
                    openId = object.optString("openId", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The bind is completed only inside this callback, with the nickname set first so
                // onGuestBindResult reports it.
                AGSManager.getWeChatHelper().requestUserInfo(accessToken, openId, new WeChatHelper.RequestUserInfoCallback() {

                    @Override
                    public void onResponse(String nickname, int gender, String iconUrl) {
                        GameConfig.setSdkReady(false);
                        loginAccount.setDisplayName(nickname);
                        onGuestBindResult(state, requestAction, responseAction, msg);
                    }

                });
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else if (responseAction == Action.Response.ACCOUNT_REPEAT.ordinal()) {
                activity.hideProgress();
                LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_60));
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (guestBindListener != null) {guestBindListener.onGuestBindProcess(responseAction, null, null);}
            }
            return; // Terminating
        }
        // The login blocks share one shape: success clears the SDK-ready flag and requests the
        // account query, whose result finishes the login; LOGIN_FAIL is treated as an expired
        // token; any other response is reported with null fields.
        if (requestAction == Action.Request.LOGIN_THIRD_CR.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                // Returning here skips the activity notification; the activity hears of this login
                // only when the query result arrives.
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_cr)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                // Other failures show the native message and report the response with null token,
                // uid, type and name.
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            // Reached by both failure paths, so the activity sees every failed login result.
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        if (requestAction == Action.Request.LOGIN_THIRD_FACEBOOK.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_facebook)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        if (requestAction == Action.Request.LOGIN_THIRD_GOOGLE.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_google)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        if (requestAction == Action.Request.LOGIN_THIRD_QQ.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_qq)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        // WeChat login waits for the user info before querying the account, so the nickname is in
        // place when the query result fills the rest.
        if (requestAction == Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                String accessToken = "", openId = "";
                try {
                    final String ext = AGPNativeHelper.getAccountExt();
                    JSONObject object = new JSONObject(ext);
                    accessToken = object.optString("accessToken", "");
                    openId = object.optString("openId", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AGSManager.getWeChatHelper().requestUserInfo(accessToken, openId, new WeChatHelper.RequestUserInfoCallback() {

                    @Override
                    public void onResponse(String nickname, int gender, String iconUrl) {
                        // Account type "4" is set here as well, matching the WeChat branch that
                        // login uses.
                        loginAccount.setDisplayName(nickname);
                        loginAccount.setAccountType("4");
                        AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                    }

                });
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_wechat)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        if (requestAction == Action.Request.LOGIN.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.AUTHENTICATION_FAIL.ordinal()) {
                // An authentication failure only hides progress: no toast and no listener call,
                // just the activity notification below.
                activity.hideProgress();
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_egls)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        if (requestAction == Action.Request.LOGIN_QUICK.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                GameConfig.setSdkReady(false);
                AGPNativeHelper.requestEglsAccountQuery(AGPNativeHelper.getLoginToken());
                return; // Terminating
            } else if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                activity.hideProgress();
                AGPDebugUtil.printInfo(activity.getString(R.string.egls_agp_sys_tip_7));
                GameConfig.setSdkReady(true);
                String expiredTip = activity.getString(R.string.egls_agp_sys_tip_3)
                        + activity.getString(R.string.egls_agp_text_guest)
                        + activity.getString(R.string.egls_agp_sys_tip_4);
                LogUtil.toast(activity, expiredTip);
                if (loginListener != null) {loginListener.onTokenFailure();}
            } else {
                activity.hideProgress();
                LogUtil.toast(activity, msg);
                if (loginListener != null) {loginListener.onLoginProcess(responseAction, null, null, null, null);}
            }
            activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
            return; // Terminating
        }
        // Request actions without a block, such as registration or payment results, go straight to
        // the current activity.
        activity.handleResultFromPlatform(state, requestAction, responseAction, msg);
    }

    /**
     * Continue init.
     */
    private void continueInit() {
        // Second stage of init, started by the storage-permission grant: property files load
        // before GameConfig.init, and everything else waits for its completion callback.
        EglsBase.loadPropFiles();
        GameConfig.init(appCode, new GameConfig.Callback() {

            @Override
            public void onComplete() {
                GameConfig.applyDebugSettings();
                // KR publishment forces login by setting forceLogin.
                if (EglsBase.isKRPublishment()) {
                    setForceLogin(true);
                }
                // From here on passport results, document loads and network changes reach this
                // instance; release unregisters the same receiver.
                receiver = new EventReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.norlavex.support.RECEIVER");
                intentFilter.addAction("com.norlavex.support.RECEIVER_LOADED_AGREEMENT");
                intentFilter.addAction("com.norlavex.support.RECEIVER_LOADED_POLICY");
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // From API 33 the not-exported flag is passed, so the receiver gets broadcasts
                // from this app plus system broadcasts such as connectivity changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    EglsBase.gameActivity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    EglsBase.gameActivity.registerReceiver(receiver, intentFilter);
                }
                // Success is reported before the profile request below, so the game sees init
                // succeed before any profile result; init guarantees this listener is non-null.
                initListener.onInitProcess(Action.Step.SUCCESS.ordinal(), "");
                AGSManager.initSDK(EglsBase.gameActivity);
                FloatMenuManager.getInstance().init();
                FloatBannerManager.getInstance().refresh();
                AGPLogger.log("AGPHelper -> continueInit():eglsAppId = " + EglsBase.eglsAppId);
                AGPLogger.log("AGPHelper -> continueInit():eglsPublishmentArea = " + EglsBase.eglsPublishmentArea);
                AGPLogger.log("AGPHelper -> continueInit():eglsPlatformServer = " + EglsBase.eglsPlatformServer);
                AGPLogger.log("AGPHelper -> continueInit():eglsPayChannel = " + EglsBase.eglsPayChannel);
                AGPLogger.log("AGPHelper -> continueInit():devicePhysicalWidth = " + EglsBase.devicePhysicalWidth);
                AGPLogger.log("AGPHelper -> continueInit():devicePhysicalHeight = " + EglsBase.devicePhysicalHeight);
                // The WebView must exist before the profile request, because a successful profile
                // result in web mode loads the portal URL into it.
                if (webMode) {initWebView();}
                AGPNativeHelper.requestEglsSdkProfile(EglsBase.eglsPlatformServer + "");
            }

        });
    }

    /**
     * Pay.
     *
     * @param activity    the activity
     * @param productId   the product id
     * @param productName the product name
     * @param amount      the amount
     * @param cpOrderInfo the cp order info
     * @param payType     the pay type
     */
    public void pay(Activity activity, String productId, String productName, String amount, String cpOrderInfo, String payType) {
        // Starts a purchase on the first payment channel that EglsBase reports as enabled. The
        // activity must be an AGPPayActivity, since it is cast for the warning toast and progress.
        if (activity == null) {return;}
        // Reads as (no AGM and empty order info) or empty product id or empty amount; with AGM
        // included, empty order info is accepted.
        if (!EglsBase.isIncludeAGM && FormatUtil.isEmpty(cpOrderInfo)
                || FormatUtil.isEmpty(productId)
                || FormatUtil.isEmpty(amount)) {
            ((AGPPayActivity) activity).showWarningToast();
            return;
        }
        ((AGPPayActivity) activity).showProgress();
        // Channel checks run in a fixed order and the first match wins; payType is compared only
        // inside the EglsBase and Google branches, where it must be non-null.
        if (EglsBase.isEglsPay()) {
            if (payType.equals("TYPE_FLAG_ALI")) {
                AGPNativeHelper.aliPay(productId, amount, cpOrderInfo);
            } else if (payType.equals("TYPE_FLAG_WECHAT")) {
                AGPNativeHelper.wxPay(productId, amount, cpOrderInfo);
            }
        } else if (EglsBase.isGooglePay()) {
            // Within the Google channel a web MyCard type is sent to myCardPay with "2", while the
            // MyCard channel itself passes "1".
            if (payType.equals("TYPE_FLAG_MYCARD_WEB")) {
                AGPNativeHelper.myCardPay(productId, amount, cpOrderInfo, productName, "2", "false");
            } else {
                AGPNativeHelper.googlePay(productId, amount, cpOrderInfo);
            }
        } else if (EglsBase.isMycardPay()) {
            AGPNativeHelper.myCardPay(productId, amount, cpOrderInfo, productName, "1", "false");
        } else if (EglsBase.isOneStorePay()) {
            AGPNativeHelper.oneStorePay(productId, amount, cpOrderInfo);
        } else if (EglsBase.isGashPay()) {
            AGPNativeHelper.gashPay(productId, amount, cpOrderInfo, "TWD", DeviceInfo.getDeviceTag());
        }
    }

    /**
     * Card pay.
     *
     * @param activity   the activity
     * @param payFlag    the pay flag
     * @param productId    the product id
     * @param amount       the amount
     * @param cpOrderInfo  the cp order info
     * @param cardNo       the card number
     * @param cardPassword the card password
     */
    public void cardPay(Activity activity, int payFlag, String productId, String amount, String cpOrderInfo, String cardNo, String cardPassword) {
        // Card purchase: order details are checked first, then card number and password each with
        // their own tip, and only then is the request sent.
        if (activity == null) {return;}
        if (!EglsBase.isIncludeAGM && FormatUtil.isEmpty(cpOrderInfo)) {
            ((AGPPayActivity) activity).showWarningToast();
            return;
        }
        if (FormatUtil.isEmpty(productId)
                || FormatUtil.isEmpty(amount)) {
            ((AGPPayActivity) activity).showWarningToast();
            return;
        }
        if (FormatUtil.isEmpty(cardNo)) {
            LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_46));
            return;
        }
        if (FormatUtil.isEmpty(cardPassword)) {
            LogUtil.toast(activity, activity.getString(R.string.egls_agp_sys_tip_47));
            return;
        }
        // Maps the pay step to a one-letter code: MOBILE_PAY gives "m", UNICOM_PAY "u",
        // TELECOM_PAY "t", J_CARD_PAY "j"; any other flag leaves it empty.
        String payWay = "";
        if (payFlag == Action.Step.MOBILE_PAY.ordinal()) {
            payWay = "m";
        } else if (payFlag == Action.Step.UNICOM_PAY.ordinal()) {
            payWay = "u";
        } else if (payFlag == Action.Step.TELECOM_PAY.ordinal()) {
            payWay = "t";
        } else if (payFlag == Action.Step.J_CARD_PAY.ordinal()) {
            payWay = "j";
        }
        // No progress is shown here, unlike pay.
        AGPNativeHelper.cardPay(productId, amount, cpOrderInfo, payWay, cardNo, cardPassword);
    }

    /**
     * Initializes the platform.
     *
     * @param activity the activity
     * @param appCode  the app code
     * @param webMode  the web mode
     * @param listener the listener
     */
    public void init(final Activity activity, final String appCode, final boolean webMode, AGPInitProcessListener listener) {
        // Entry point: returns without any callback when activity or listener is null. The result
        // arrives later on the listener, from continueInit after the storage permission is
        // granted.
        if (activity == null) {return;}
        if (listener == null) {return;}
        this.appCode = appCode;
        setWebMode(webMode);
        setInitListener(listener);
        EglsBase.prepare(activity);
        // The init mode comes from the manifest meta-data "EGLS_AGP_INIT_MODE", defaulting to 3
        // when absent.
        EglsBase.init(AppUtil.getAppMeta(activity).getInt("EGLS_AGP_INIT_MODE", 3), new OnEglsBaseListener() {

            @Override
            public void onInitOK() {
                // The necessary flag makes the permission callback start continueInit on grant and
                // exit the game if the request is closed.
                PermissionUtil.setNecessary(true);
                PermissionUtil.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true, permissionCallback);
            }

        });
        // Runs right away, independent of the permission flow: when a last player is recorded, its
        // joined row is copied into cachedAccount so a returning player is known before login.
        DatabaseManager dbManager = new DatabaseManager(EglsBase.gameActivity);
        if (dbManager.hasLastData()) {
            cachedAccount = new AccountInfo();
            Cursor cursor = dbManager.queryPlayerJoinLast();
            // When the query returns no row, cachedAccount stays a blank AccountInfo rather than
            // null.
            if (cursor.moveToFirst()) {
                cachedAccount.setAccountType(cursor.getString(cursor.getColumnIndex("account_type")));
                cachedAccount.setLoginType(cursor.getString(cursor.getColumnIndex("login_type")));
                cachedAccount.setAccountName(cursor.getString(cursor.getColumnIndex("user_account")), false);
                cachedAccount.setEglsAccount(cursor.getString(cursor.getColumnIndex("egls_account")), false);
                cachedAccount.setUserPassword(cursor.getString(cursor.getColumnIndex("user_password")), false);
                cachedAccount.setEglsUid(cursor.getString(cursor.getColumnIndex("egls_uid")));
                cachedAccount.setChannelUid(cursor.getString(cursor.getColumnIndex("channel_uid")));
                cachedAccount.setEglsToken(cursor.getString(cursor.getColumnIndex("egls_token")));
                cachedAccount.setChannelToken(cursor.getString(cursor.getColumnIndex("channel_token")));
                cachedAccount.setDisplayName(cursor.getString(cursor.getColumnIndex("extra_3")));
                cachedAccount.setChannelExtra(cursor.getString(cursor.getColumnIndex("extra_4")));
            }
            if (cursor != null) {cursor.close();}
        }
        dbManager.close();
        // Both tracking helpers check their state once per init against the game activity.
        getAppsFlyerHelper().checkState(EglsBase.gameActivity);
        getIgawHelper().checkState(EglsBase.gameActivity);
    }

    /**
     * Login.
     *
     * @param activity              the activity
     * @param displayProgressDialog the display progress dialog
     * @param isBind                whether the account is being bound
     * @param account               the account
     */
    public void login(final Activity activity, final boolean displayProgressDialog, final boolean isBind, final AccountInfo account) {
        // Starts a login or bind for the given account. loginAccount is set first because every
        // callback and later result reads it. Progress is shown on the tracked activity; strings
        // and SDK calls use the passed activity.
        loginAccount = account;
        // With "EGLS_AGP_PROGRESS_THEME" set to 1, the sign-in screen on platform types one and
        // two gets a dimmed background, 0x66 alpha black or about 40 percent, when dimProgress is
        // on, and a transparent one otherwise.
        if (isSignInActivity() && (GameConfig.isPlatformTypeOne() || GameConfig.isPlatformTypeTwo())) {
            if (AppUtil.getAppMeta(EglsBase.gameActivity).getInt("EGLS_AGP_PROGRESS_THEME", 0) == 1) {
                if (GameConfig.dimProgress) {
                    this.activity.setProgressRootBgColor(Color.parseColor("#66000000"));
                } else {
                    this.activity.setProgressRootBgColor(Color.TRANSPARENT);
                }
            }
        }
        // Progress stays visible on success paths until handleResult hides it; cancel and error
        // callbacks hide it themselves.
        this.activity.showProgress();
        // The account type string must parse as an integer; values outside 0 to 6 match no branch
        // and leave progress showing.
        final int accountType = Integer.parseInt(loginAccount.getAccountType());
        // Guest login uses the device id, with the guest label as display name.
        if (accountType == 0) {
            loginAccount.setDisplayName(activity.getString(R.string.egls_agp_text_guest));
            AGPNativeHelper.requestEglsGuestLogin(DeviceInfo.getDeviceId());
        } else if (accountType == 1) {
            // A stored account without a password cannot log in: the sign-in screen is switched to
            // its account page with the password-changed flag set so the user can retype it.
            if (loginAccount.getUserPassword() == null
                    || loginAccount.getUserPassword().length() == 0) {
                this.activity.hideProgress();
                Toast.makeText(activity, activity.getString(R.string.egls_agp_sys_tip_9), Toast.LENGTH_SHORT).show();
                if (!isSignInActivity()) {return;} // Terminating
                ((AGPSignInActivity) this.activity).setPasswordChanged(true);
                ((AGPSignInActivity) this.activity).setAction(Action.Page.SIGN_IN_EGLS.ordinal());
            } else {
                if (isSignInActivity()) {((AGPSignInActivity) this.activity).setPasswordChanged(false);}
                loginAccount.setDisplayName(AppUtil.deCode(loginAccount.getAccountName()));
                // Name and password are stored encoded and decoded here before the request; the
                // decoded name also becomes the display name.
                AGPNativeHelper.requestEglsAccountLogin(AppUtil.deCode(loginAccount.getAccountName()), AppUtil.deCode(loginAccount.getUserPassword()));
            }
        } else if (accountType == 2) {
            // Third-party branches share one pattern: the channel helper signs in, and on success
            // its token, uid and name go into loginAccount, followed by either a channel bind or a
            // channel auth request, chosen by isBind.
            AGSManager.getGoogleSignInHelper().requestLogin(activity, displayProgressDialog, new GoogleSignInHelper.GoogleSignInCallback() {

                @Override
                public void onCancel() {
                    AGPLogger.log("GoogleSignInCallback -> onCancel()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onError() {
                    AGPLogger.log("GoogleSignInCallback -> onError()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onSuccess(String token, String uid, String name) {
                    AGPLogger.log("GoogleSignInCallback -> onSuccess():uid = " + uid);
                    loginAccount.setChannelToken(token);
                    loginAccount.setChannelUid(uid);
                    loginAccount.setDisplayName(name);
                    // The account name is cleared for channel accounts, so the QUERY_ACCOUNT
                    // greeting falls back to the display name.
                    loginAccount.setAccountName("", false);
                    // Bind and auth take their arguments in different orders: bind gets token then
                    // uid, auth gets uid then token plus an extra value.
                    if (isBind) {
                        AGPNativeHelper.requestChannelBind((Action.Request.BIND_THIRD_GOOGLE.ordinal() + ""), token, uid);
                    } else {
                        AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_GOOGLE.ordinal() + ""), uid, token, "");
                    }
                }

            });
        } else if (accountType == 3) {
            AGSManager.getFacebookHelper().requestLogin(activity, displayProgressDialog, new FacebookHelper.FacebookSignInCallback() {

                @Override
                public void onCancel() {
                    AGPLogger.log("FacebookSignInCallback -> onCancel()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onError() {
                    AGPLogger.log("FacebookSignInCallback -> onError()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onSuccess(String token, String uid, String name) {
                    AGPLogger.log("FacebookSignInCallback -> onSuccess():uid = " + uid);
                    loginAccount.setChannelToken(token);
                    loginAccount.setChannelUid(uid);
                    loginAccount.setDisplayName(name);
                    loginAccount.setAccountName("", false);
                    if (isBind) {
                        AGPNativeHelper.requestChannelBind((Action.Request.BIND_THIRD_FACEBOOK.ordinal() + ""), token, uid);
                    } else {
                        AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_FACEBOOK.ordinal() + ""), uid, token, "");
                    }
                }

            });
        } else if (accountType == 4) {
            // WeChat returns only an authorization code, stored as the channel token with an empty
            // uid; the display name comes later from requestUserInfo in handleResult.
            AGSManager.getWeChatHelper().requestLogin(activity, new WeChatHelper.WeChatSignInCallback() {

                @Override
                public void onCancel() {
                    AGPLogger.log("WeChatSignInCallback -> onCancel()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    AGPLogger.log("WeChatSignInCallback -> onError():errCode = " + errCode);
                    AGPLogger.log("WeChatSignInCallback -> onError():message = " + errMsg);
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onSuccess(String code) {
                    AGPLogger.log("WeChatSignInCallback -> onSuccess()");
                    loginAccount.setChannelToken(code);
                    loginAccount.setChannelUid("");
                    loginAccount.setAccountName("", false);
                    if (isBind) {
                        AGPNativeHelper.requestChannelBind((Action.Request.BIND_THIRD_WE_CHAT.ordinal() + ""), code, "");
                    } else {
                        AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_WE_CHAT.ordinal() + ""), "", code, "");
                    }
                }

            });
        } else if (accountType == 5) {
            AGSManager.getTencentHelper().requestLogin(activity, displayProgressDialog, new TencentHelper.TencentSignInCallback() {

                @Override
                public void onCancel() {
                    AGPLogger.log("TencentSignInCallback -> onCancel()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onError() {
                    AGPLogger.log("TencentSignInCallback -> onError()");
                    AgpManager.this.activity.hideProgress();
                }

                @Override
                public void onSuccess(String openId, String token, String name) {
                    AGPLogger.log("TencentSignInCallback -> onSuccess():openId = " + openId);
                    loginAccount.setChannelToken(token);
                    loginAccount.setChannelUid(openId);
                    loginAccount.setDisplayName(name);
                    loginAccount.setAccountName("", false);
                    if (isBind) {
                        AGPNativeHelper.requestChannelBind((Action.Request.BIND_THIRD_QQ.ordinal() + ""), token, openId);
                    } else {
                        AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_QQ.ordinal() + ""), openId, token, "");
                    }
                }

            });
        } else if (accountType == 6) {
            // Crunchyroll reuses the stored credentials unless a dialog is requested, a bind is
            // running, or any of uid, token or sign is empty; any of these opens the interactive
            // sign-in.
            if (displayProgressDialog || isBind || FormatUtil.isEmpty(loginAccount.getChannelUid()) || FormatUtil.isEmpty(loginAccount.getChannelToken()) || FormatUtil.isEmpty(loginAccount.getChannelExtra())) {
                AGSManager.getCRHelper().requestLogin(activity, displayProgressDialog, AGPNativeHelper.getPassportHost(), new CrunchyRollHelper.CRSignInCallback() {

                    @Override
                    public void onCancel() {
                        AGPLogger.log("CRSignInCallback -> onCancel()");
                        AgpManager.this.activity.hideProgress();
                    }

                    @Override
                    public void onError() {
                        AGPLogger.log("CRSignInCallback -> onError()");
                        AgpManager.this.activity.hideProgress();
                    }

                    @Override
                    public void onSuccess(String oauthToken, String userId, String sign) {
                        AGPLogger.log("CRSignInCallback -> onSuccess()");
                        loginAccount.setChannelToken(oauthToken);
                        loginAccount.setChannelUid(userId);
                        loginAccount.setDisplayName("Crunchyroll Player");
                        loginAccount.setAccountName("", false);
                        loginAccount.setChannelExtra(sign);
                        // In bind mode the credentials are only stored and no request is sent, so
                        // no bind result follows.
                        if (!isBind) {
                            AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_CR.ordinal() + ""), userId, oauthToken, sign);
                        }
                    }

                });
            } else {
                // Stored uid, token and sign are sent straight to channel auth without showing the
                // sign-in again.
                final String cr_userId = loginAccount.getChannelUid();
                final String cr_oauthToken = loginAccount.getChannelToken();
                final String cr_sign = loginAccount.getChannelExtra();
                AGPNativeHelper.requestChannelAuth((Action.Request.LOGIN_THIRD_CR.ordinal() + ""), cr_userId, cr_oauthToken, cr_sign);
            }
        }
    }

    /**
     * Sets the role info.
     *
     * @param bundle the new role info
     */
    public void setRoleInfo(Bundle bundle) {
        // Copies the game's role data into cachedAccount and mirrors server, role id, level and
        // VIP level to the native side; with no cached account nothing happens, and the bundle
        // must be non-null.
        if (cachedAccount == null) {return;}
        cachedAccount.setServerId(bundle.getString("serverId", ""));
        AGPNativeHelper.setSubgame(cachedAccount.getServerId());
        cachedAccount.setServerName(bundle.getString("serverName", ""));
        cachedAccount.setRoleId(bundle.getString("roleId", ""));
        AGPNativeHelper.setRoleId(cachedAccount.getRoleId());
        cachedAccount.setRoleName(bundle.getString("roleName", ""));
        // Missing keys default to level 1, balance 0 and VIP level 0, and to empty strings for the
        // text fields.
        cachedAccount.setRoleLevel(bundle.getInt("roleLevel", 1));
        AGPNativeHelper.setLevel(cachedAccount.getRoleLevel() + "");
        cachedAccount.setRoleBalance(bundle.getInt("roleBalance", 0));
        cachedAccount.setVipLevel(bundle.getInt("vipLevel", 0));
        AGPNativeHelper.setVipLevel(cachedAccount.getVipLevel() + "");
    }

    /**
     * Sets the cached account.
     *
     * @param account the new cached account
     */
    public void setCachedAccount(final AccountInfo account) {
        // Only account type "1" stores its account name in shared preferences; a null account just
        // clears the cache.
        if (account != null && account.getAccountType().equals("1")) {FileUtil.setSPString(EglsBase.gameActivity, "egls_agp_account", account.getEglsAccount());}
        cachedAccount = account;
    }

    /*************************** life cycle methods **************************/

    public void onCreate(AGPBaseActivity activity) {
        // Makes the new screen current and pushes it, then runs initData, initViews and
        // changeUI(null) in that order, so views are built after the data they show.
        if (activity == null) {return;}
        this.activity = activity;
        activityStack.push(activity);
        AGPLogger.log("AGPHelper -> onCreate():" + activityStack.peek().getClass().getSimpleName());
        activity.initData();
        activity.initViews();
        activity.changeUI(null);
    }

    public void onActivityResult(AGPBaseActivity activity, int requestCode, int responseCode, Intent intent) {
        // The activity field is updated before the filter, so even ignored results make this
        // screen current.
        this.activity = activity;
        // Only the sign-in and guest-bind screens forward results to the social SDKs, where
        // third-party sign-in answers arrive.
        if (!isSignInActivity() && !isGuestBindActivity()) {return;}
        AGPLogger.log("AGPHelper -> onActivityResult():" + activityStack.peek().getClass().getSimpleName());
        AGSManager.onActivityResult(requestCode, responseCode, intent);
    }

    public void onRequestPermissionsResult(AGPBaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Sets the client pay listener.
     *
     * @param clientPayListener the new client pay listener
     */
    public void setClientPayListener(AGPClientPayProcessListener clientPayListener) {
        this.clientPayListener = clientPayListener;
    }

    /**
     * Sets the guest bind listener.
     *
     * @param guestBindListener the new guest bind listener
     */
    public void setGuestBindListener(AGPGuestBindProcessListener guestBindListener) {
        this.guestBindListener = guestBindListener;
    }

    /**
     * Sets the init listener.
     */
    public void setInitListener(AGPInitProcessListener initListener) {
        this.initListener = initListener;
    }

    /**
     * Sets the login listener.
     *
     * @param loginListener the new login listener
     */
    public void setLoginListener(AGPLoginProcessListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Sets the register listener.
     *
     * @param registerListener the new register listener
     */
    public void setRegisterListener(AGPRegisterProcessListenter registerListener) {
        this.registerListener = registerListener;
    }

    /**
     * Sets the share listener.
     *
     * @param shareListener the new share listener
     */
    public void setShareListener(AGPShareProcessListenter shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * Sets the rating callback.
     *
     * @param ratingCallback the new rating callback
     */
    public void setRatingCallback(OnSimpleActionCallback ratingCallback) {
        this.ratingCallback = ratingCallback;
    }

    public void setPermissionContent(String permissionContent) {
        EglsBase.permissionContent = permissionContent;
    }

    public void setProductMode(boolean enabled) {
        productMode = enabled;
    }

    /**
     * Exit game.
     */
    public void exitGame() {
        AGPLogger.log("AGPHelper -> exitGame()");
        if (EglsBase.gameActivity != null) {
            EglsBase.gameActivity.finish();
        }
    }

    public void onStart(final AGPBaseActivity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        if (activityStack.contains(activity)) {
            if (!activity.equals(activityStack.peek())) {
                // Moves an already tracked activity to the top. Stack.search counts from the top
                // starting at 1, so size minus it is the index from the bottom: with [A, B, C] and
                // A resumed, search gives 3, index 0, and the stack becomes [B, C, A].
                int index = activityStack.size() - activityStack.search(activity);
                activityStack.remove(index);
                activityStack.push(activity);
            }
        } else {
            activityStack.push(activity);
        }
        AGPLogger.log("AGPHelper -> onStart():" + activityStack.peek().getClass().getSimpleName());
        // Incremented here and decremented in onStop, so it counts screens started and not yet
        // stopped.
        startedCount++;
    }

    /**
     * Sets the join fans callback.
     *
     * @param joinFansCallback the new join fans callback
     */
    public void setJoinFansCallback(OnSimpleActionCallback joinFansCallback) {
        this.joinFansCallback = joinFansCallback;
    }

    public void setBasePackage(String basePackage) {
        ResUtil.setFlavorsBasePackage(basePackage);
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public void initWebView() {
        // Builds the web-mode page, exposes the game activity to page scripts as
        // "EGLSH5Interface", enables scripts, script-opened windows and DOM storage, and replaces
        // the game activity's content with it.
        webView = new WebView(EglsBase.gameActivity);
        WebSettings settings = webView.getSettings();
        webView.addJavascriptInterface(EglsBase.gameActivity, "EGLSH5Interface");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                // Page alerts appear as a native dialog that must be dismissed with its button,
                // since it cannot be cancelled.
                new AlertDialog.Builder(EglsBase.gameActivity)
                        .setTitle(com.norlavex.support.R.string.egls_support_dialog_text_1)
                        .setMessage(message)
                        .setPositiveButton(EglsBase.gameActivity.getString(com.norlavex.support.R.string.egls_support_dialog_text_2), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }

                        })
                        .setCancelable(false)
                        .create()
                        .show();
                // Returning true tells the WebView the alert was handled here, so it shows no
                // dialog of its own.
                return true;
            }

        });
        EglsBase.gameActivity.setContentView(webView);
    }

    public void onResume(AGPBaseActivity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        // Same reordering as onStart, without touching startedCount.
        if (activityStack.contains(activity)) {
            if (!activity.equals(activityStack.peek())) {
                int index = activityStack.size() - activityStack.search(activity);
                activityStack.remove(index);
                activityStack.push(activity);
            }
        } else {
            activityStack.push(activity);
        }
        AGPLogger.log("AGPHelper -> onResume():" + activityStack.peek().getClass().getSimpleName());
    }

    /**
     * Sets the daily share callback.
     *
     * @param dailyShareCallback the new daily share callback
     */
    public void setDailyShareCallback(OnSimpleActionCallback dailyShareCallback) {
        this.dailyShareCallback = dailyShareCallback;
    }

    /**
     * Sets the banner flag.
     *
     * @param bannerFlag the new banner flag
     */
    public void setBannerFlag(boolean bannerFlag) {
        this.bannerFlag = bannerFlag;
    }

    /**
     * Checks if is over version.
     *
     * @param osVersion the os version
     */
    public boolean isOverVersion(String osVersion) {
        boolean isOverVersion = false;
        // Parses the first two dot-separated parts as integers, so the string needs at least
        // "major.minor". Answers true for 4.6 and below: "4.4" gives true, "4.7" and "5.0" give
        // false.
        String[] array = osVersion.split("[.]");
        int major = Integer.parseInt(array[0]);
        int minor = Integer.parseInt(array[1]);
        if (major < 4
                || major == 4 && minor <= 6) {
            isOverVersion = true;
        }
        AGPLogger.log("AGPHelper -> isOverVersion(" + osVersion + "):result = " + isOverVersion);
        return isOverVersion;
    }

    public void loadPortalUrl() {
        // Requires initWebView to have run and portalUrl to be set by a successful REQUEST_POLICY.
        webView.loadUrl(portalUrl);
    }

    public void onPause(AGPBaseActivity activity) {
        if (activity == null) {return;}
        // Index from the bottom as in onStart; the activity must be on the stack for the logged
        // element to exist.
        int index = activityStack.size() - activityStack.search(activity);
        AGPLogger.log("AGPHelper -> onPause():" + activityStack.elementAt(index).getClass().getSimpleName());
        // Zero resources turn off the transition animation for this pause.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Sets the LINE promotion callback.
     *
     * @param linePromotionCallback the new LINE promotion callback
     */
    public void setLinePromotionCallback(OnSimpleActionCallback linePromotionCallback) {
        this.linePromotionCallback = linePromotionCallback;
    }

    public void setWebMode(boolean webMode) {
        this.webMode = webMode;
    }

    public WebView getWebView() {
        return webView;
    }

    public void onStop(final AGPBaseActivity activity) {
        if (activity == null) {return;}
        // Looks up the stack index only for logging; the stack is not changed here.
        startedCount--;
        int index = activityStack.size() - activityStack.search(activity);
        AGPLogger.log("AGPHelper -> onStop():" + activityStack.elementAt(index).getClass().getSimpleName());
    }

    public String getCurrency() {
        // First matching publishment wins; none matching gives an empty string.
        String currency = "";
        if (EglsBase.isCNPublishment()) {
            currency = "CNY";
        } else if (EglsBase.isTWPublishment()) {
            currency = "TWD";
        } else if (EglsBase.isKRPublishment()) {
            currency = "KRW";
        } else if (EglsBase.isJPPublishment()) {
            currency = "JPY";
        } else if (EglsBase.isUSPublishment()) {
            currency = "USD";
        } else if (EglsBase.isSGPublishment()) {
            currency = "SGD";
        }
        return currency;
    }

    public void onDestroy(AGPBaseActivity activity) {
        if (activity == null) {return;}
        // The one place an activity leaves the stack; it must still be tracked so the computed
        // index points at it.
        int index = activityStack.size() - activityStack.search(activity);
        AGPLogger.log("AGPHelper -> onDestroy():" + activityStack.elementAt(index).getClass().getSimpleName());
        activityStack.remove(index);
    }

    public boolean getProductMode() {
        return productMode;
    }

    /**
     * Gets the apps flyer helper.
     *
     * @return the apps flyer helper
     */
    public AppsFlyerHelper getAppsFlyerHelper() {
        return AppsFlyerHelper.getInstance();
    }

    /**
     * Gets the igaw helper.
     *
     * @return the igaw helper
     */
    public IgawHelper getIgawHelper() {
        return IgawHelper.getInstance();
    }

    public boolean getForceLogin() {
        return forceLogin;
    }

    /**
     * Gets the login listener.
     *
     * @return the login listener
     */
    public AGPLoginProcessListener getLoginListener() {
        return loginListener;
    }

    /**
     * Gets the register listener.
     *
     * @return the register listener
     */
    public AGPRegisterProcessListenter getRegisterListener() {
        return registerListener;
    }

    /**
     * Gets the guest bind listener.
     *
     * @return the guest bind listener
     */
    public AGPGuestBindProcessListener getGuestBindListener() {
        return guestBindListener;
    }

    /**
     * Gets the client pay listener.
     *
     * @return the client pay listener
     */
    public AGPClientPayProcessListener getClientPayListener() {
        return clientPayListener;
    }

    /**
     * Gets the share listener.
     *
     * @return the share listener
     */
    public AGPShareProcessListenter getShareListener() {
        return shareListener;
    }

    /**
     * Gets the cached account.
     *
     * @return the cached account
     */
    public AccountInfo getCachedAccount() {
        return cachedAccount;
    }

    public AccountInfo getPlayer() {
        return getCachedAccount();
    }

    public AGPLoginProcessListener getCallback() {
        return getLoginListener();
    }

    public void startGuestBind(Activity activity, boolean displayProgressDialog, boolean isBind, AccountInfo account) {
        // Same flow as login; a guest bind is just a login with isBind true.
        login(activity, displayProgressDialog, isBind, account);
    }

    /**
     * Gets the login account.
     *
     * @return the login account
     */
    public AccountInfo getLoginAccount() {
        return loginAccount;
    }

    public List<String> getPendingPermissions() {
        // Returns the live list, so entries added by the caller are what the permission callback
        // requests next.
        return pendingPermissions;
    }

    public void release() {
        AGPLogger.log("AGPHelper -> release()");
        /***************************** Unregister receiver *******************************/
        if (receiver != null) {
            // Stops passport results from reaching handleResult; receiver is nulled so another
            // call skips unregistering.
            EglsBase.gameActivity.unregisterReceiver(receiver);
            receiver = null;
        }
        initialized = false;
    }

    /**
     * Gets the rating callback.
     *
     * @return the rating callback
     */
    public OnSimpleActionCallback getRatingCallback() {
        return ratingCallback;
    }

    /**
     * Gets the join fans callback.
     *
     * @return the join fans callback
     */
    public OnSimpleActionCallback getJoinFansCallback() {
        return joinFansCallback;
    }

    public OnSimpleActionCallback getDailyShareCallback() {
        return dailyShareCallback;
    }

    public OnSimpleActionCallback getLinePromotionCallback() {
        return linePromotionCallback;
    }

    public boolean getWebMode() {
        return webMode;
    }

    public Activity getRootActivity() {
        // Bottom of the stack, the first screen still alive; the stack must hold at least one
        // activity.
        Activity rootActivity = null;
        if (activityStack != null) {
            rootActivity = activityStack.firstElement();
        }
        return rootActivity;
    }

    /**
     * The Class EventReceiver.
     */
    private class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the four actions registered in continueInit.
            if (intent == null) {return;} // Terminating
            if (intent.getAction() == null) {return;} // Terminating
            if (intent.getAction().equals("com.norlavex.support.RECEIVER")) {
                // Only the state travels in the intent; request action, response and message are
                // read from the native side.
                final int state = intent.getIntExtra("state", 0);
                AGPDebugUtil.printInfo("state = " + state);
                final int requestAction = AGPNativeHelper.getPassportRequestAction();
                AGPDebugUtil.printInfo("requestAction = " + requestAction);
                final int responseAction = AGPNativeHelper.getPassportResponse();
                AGPDebugUtil.printInfo("responseAction = " + responseAction);
                final String msg = AGPNativeHelper.getPassportMessage();
                handleResult(state, requestAction, responseAction, msg);
            } else if (intent.getAction().equals("com.norlavex.support.RECEIVER_LOADED_AGREEMENT")) {
                // Refreshes only when the rules screen is current; texts loaded while it is not
                // are still stored in GameConfig.
                if (activity instanceof AGPCheckRulesActivity) {((AGPCheckRulesActivity) activity).refreshAgreement();}
            } else if (intent.getAction().equals("com.norlavex.support.RECEIVER_LOADED_POLICY")) {
                if (activity instanceof AGPCheckRulesActivity) {
                    if (activity instanceof AGPCheckRulesActivity) {((AGPCheckRulesActivity) activity).refreshOperationPolicy();}
                }
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                connectivityManager = (ConnectivityManager) EglsBase.gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Reset first, so a network type other than wifi or mobile leaves networkAvailable
                // false.
                networkAvailable = false;
                wifiConnected = false;
                mobileConnected = false;
                if (networkInfo == null) {
                    networkAvailable = false;
                    wifiConnected = false;
                    mobileConnected = false;
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkAvailable = true;
                        wifiConnected = true;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkAvailable = true;
                        mobileConnected = true;
                    }
                }
                // Retries the profile request only while the last profile attempt failed and no
                // host is known, which lets startup recover once the device reconnects.
                if (networkAvailable) {
                    if (policyFailed && FormatUtil.isEmpty(passportHost)) {
                        AGPNativeHelper.requestEglsSdkProfile(EglsBase.eglsPlatformServer + "");
                    }
                }
            }
        }

    }

}
