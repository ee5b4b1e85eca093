/*
 * Wraps the WeChat open SDK in a lazily created singleton that handles sign-in, payment and
 * sharing for an Android app. checkState must run first: it reads the app id and secret from the
 * app's meta-data and sets the flag that isReady reports. Every public request except shareSound
 * and shareVideo sends nothing while that flag is false. The SDK handle and thumbnail size are set
 * up on the first request through initWeChat and then kept. Sign-in, purchase and share requests
 * store their callback in a field for other code to fetch through the getters, while the token and
 * user-info lookups call the Web API on a new thread and report through their own callbacks.
 */
package com.norlavex.socialization.wechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norlavex.ags.R;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ImageUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.NetUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WeChatHelper {
    /**
     * checkState prints code 0 or 1 in its debug output; none of these codes is returned to
     * callers.
     */
    private static final int RESULT_INIT_WECHAT_SUCCESS         =  0;       // 初始化 WeChatHelper 成功
    private static final int RESULT_INIT_WECHAT_WITHOUT_APPID   =  1;       // 没有 App Id
    private static final int RESULT_INIT_WECHAT_WITHOUT_SECRET  =  2;       // 没有 Secret
    private static final int RESULT_INIT_WECHAT_WITHOUT_APP     =  3;

    /**
     * Created once by getInstance; only that method is synchronized, so the instance fields below
     * are read and written without locking.
     */
    private static WeChatHelper                    instance;
    /**
     * Null until the first initWeChat call while ready; after that it is kept for the life of the
     * singleton, bound to the activity passed on that first call.
     */
    private IWXAPI mIWXAPI;
    private WeChatSignInCallback                   mWeChatSignInCallback           =  null;
    /**
     * Shared by every share method, so a new share request replaces the previous callback even if
     * WeChat has not answered the earlier one yet.
     */
    private WeChatShareCallback                    mWeChatShareCallback            =  null;
    private WeChatPurchaseCallback                 mWeChatPurchaseCallback         =  null;

    private String                                 mWeChatAppId                    =  null;
    private String                                 mWeChatSecret                   =  null;

    /**
     * Set only by checkState; true once a non-empty app id has been read.
     */
    private boolean                                checkState                      =  false;
    /**
     * Edge length in pixels of the square thumbnails; stays 0 until initWeChat runs while ready,
     * which sets it to 150.
     */
    private int                                    THUMB_SIZE                      =  0;



    private WeChatHelper() {
    }
    
    /**
     * The clock reading keeps transactions apart, e.g. type "img" at millisecond 12345 gives
     * "img12345", and a null type gives just "12345".
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * <summary>检查是否已安装微信</summary>
     */
    private boolean checkInstallation() {
        // Also false before initWeChat has created the handle, so callers treat a missing handle
        // the same as WeChat not being installed.
        return (mIWXAPI != null) && mIWXAPI.isWXAppInstalled();
    }

    public static synchronized WeChatHelper getInstance() {
        if (instance == null) {
            instance = new WeChatHelper();
        }

        return instance;
    }

    /**
     * <summary>初始化微信</summary>
     *
     * @param  activity
     */
    private void initWeChat(Activity activity) {
        // Without a non-empty app id from checkState, the handle is never created and THUMB_SIZE
        // stays 0.
        if (isReady()) {
            if (mIWXAPI == null) {
                mIWXAPI = WXAPIFactory.createWXAPI(activity, mWeChatAppId);
                mIWXAPI.registerApp(mWeChatAppId);
            }

            // Reset then filled in, so whenever the helper is ready the thumbnail size ends up as
            // 150.
            THUMB_SIZE = 0;

            if (THUMB_SIZE == 0) {
                THUMB_SIZE = 150;
            }
        }
    }
        
    /**
     * <summary>检查状态</summary>
     *
     * @param activity
     */
    public void checkState(Activity activity) {
        try {
            // A missing key yields null, but an exception is swallowed and leaves whatever id an
            // earlier call had stored.
            mWeChatAppId = AppUtil.getAppMeta(activity).getString("wx_app_id", null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or missing id also clears a ready state that an earlier successful call had
        // set.
        if (TextUtils.isEmpty(mWeChatAppId)) {
            AGSTester.printDebug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_WITHOUT_APPID);

            checkState = false;

            return;
        }

        // wx_secret is optional: the sign-in code is exchanged for a token by the game's server, so
        // the package does not need to carry the secret.
        try {
            // The secret may stay null; string concatenation then puts the text null into the
            // token URL built by requestAccessToken.
            mWeChatSecret = AppUtil.getAppMeta(activity).getString("wx_secret", null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        AGSTester.printDebug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_SUCCESS);

        // Ready depends only on the app id; a missing secret does not block it.
        checkState = true;
    }

    /**
     * <summary>获取 IWXAPI</summary>
     */
    public IWXAPI getIWXAPI() {
        return mIWXAPI;
    }

    /**
     * <summary>获取微信 App Id</summary>
     */
    public String getWeChatAppId() {
        return mWeChatAppId;
    }

    /**
     * Other code that handles WeChat's reply reads these getters; each returns null until a
     * matching request has stored a callback.
     */
    public WeChatPurchaseCallback getWeChatPurchaseCallback() {
        return mWeChatPurchaseCallback;
    }

    public WeChatShareCallback getWeChatShareCallback() {
        return mWeChatShareCallback;
    }

    public WeChatSignInCallback getWeChatSignInCallback() {
        return mWeChatSignInCallback;
    }

    /**
     * <summary>WeChatHelper 当前的状态是否合法</summary>
     */
    public boolean isReady() {
        return checkState;
    }

    /***********************************************
     *                                             *
     *  自动登录                                    *
     *                                             *
     ***********************************************/
    public void requestAccessToken(String code, RequestAccessTokenCallback callback) {
        // When not ready, no thread starts and the callback is never called.
        if (isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Query values are joined by plain concatenation without URL encoding, so
                    // code, app id and secret are sent exactly as given.
                    NetUtil.doGet(0, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + mWeChatAppId + "&secret=" + mWeChatSecret + "&code=" + code + "&grant_type=authorization_code", new NetUtil.OnResponseCallback() {
                        @Override
                        public void onResponse(int requestCode, int responseCode, String content, String source) {
                            String openId = null;
                            String accessToken = null;

                            // Any non-200 status leaves both values null.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    JSONObject json = new JSONObject(content);

                                    // The fields are parsed one after another, so if openid parses
                                    // but access_token is missing, the callback gets a null token
                                    // with a valid openId.
                                    openId = json.getString("openid").trim();
                                    accessToken = json.getString("access_token").trim();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (callback != null) {
                                // Called from NetUtil's response callback, off the caller's
                                // thread, so the callback must not assume it runs on the UI
                                // thread.
                                callback.onResponse(accessToken, openId);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * <summary>登录</summary>
     *
     * @param activity
     */
    public void requestLogin(Activity activity, WeChatSignInCallback callback) {
        if (isReady()) {
            // Must run before checkInstallation, which reports false until the handle exists.
            initWeChat(activity);
            
            // Stored before the installation check so the onCancel below reaches this callback.
            mWeChatSignInCallback = callback;
            
            if (checkInstallation()) {
                if (activity != null) {
                    SendAuth.Req req = new SendAuth.Req();

                    // The userinfo scope is what lets requestUserInfo read the nickname and avatar
                    // later; the state string comes back unchanged in WeChat's reply.
                    req.scope = "snsapi_userinfo";
                    req.state = "egls";

                    mIWXAPI.sendReq(req);
                }
            }
            else {
                // When WeChat is missing, the user sees a toast and the callback gets onCancel
                // right away, on the caller's thread.
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));

                if (mWeChatSignInCallback != null) {
                    mWeChatSignInCallback.onCancel();
                }
            }
        }
    }

    /***********************************************
     *                                             *
     *  购买                                        *
     *                                             *
     ***********************************************/
    public void requestPurchase(Activity activity, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, WeChatPurchaseCallback callback) {
        if (isReady()) {
            initWeChat(activity);

            // Stored before any check so every cancel path below can reach it.
            mWeChatPurchaseCallback = callback;

            if (checkInstallation()) {
                if (mIWXAPI != null) {
                    PayReq payReq = new PayReq();

                    payReq.appId = mWeChatAppId;
                    payReq.partnerId = partnerId;
                    payReq.prepayId = prepayId;
                    // Fixed package value sent with the server-made prepay id; the sign passed in
                    // must match these exact field values.
                    payReq.packageValue = "Sign=WXPay";
                    payReq.nonceStr = nonceStr;
                    payReq.timeStamp = timeStamp;
                    payReq.sign = sign;

                    // Success or failure is not reported here; it comes back later through
                    // whatever code reads getWeChatPurchaseCallback.
                    mIWXAPI.sendReq(payReq);

                    return;
                }

                if (mWeChatPurchaseCallback != null) {
                    mWeChatPurchaseCallback.onCancel();
                }

                return;
            }

            LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));

            if (mWeChatPurchaseCallback != null) {
                mWeChatPurchaseCallback.onCancel();
            }
        }
    }

    public void requestUserInfo(String accessToken, String openId, RequestUserInfoCallback callback) {
        if (isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The empty check runs inside the thread, so even this early ("", -1, "")
                    // answer arrives off the caller's thread.
                    if ((TextUtils.isEmpty(accessToken)) || (TextUtils.isEmpty(openId))) {
                        if (callback != null) {
                            callback.onResponse("", -1, "");
                        }

                        return;
                    }


                    NetUtil.doGet(0, "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId, new NetUtil.OnResponseCallback() {
                        @Override
                        public void onResponse(int requestCode, int responseCode, String content, String source) {
                            String nickname = "";
                            int gender = -1;
                            String iconUrl = "";

                            // Defaults of "", -1 and "" stay for any field not reached when the
                            // status is not 200 or parsing stops.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    JSONObject json = new JSONObject(content);

                                    nickname = json.getString("nickname");
                                    // Going through toString accepts sex as a JSON number or a
                                    // string, e.g. 1 or "1" both give 1; anything else throws and
                                    // leaves gender at -1.
                                    gender = Integer.parseInt(json.get("sex").toString());
                                    iconUrl = json.getString("headimgurl");
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (callback != null) {
                                callback.onResponse(nickname, gender, iconUrl);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void shareImage(Activity activity, Bitmap bitmap, boolean isTimelineCb, WeChatShareCallback callback) {
        AGSTester.printDebug("WeChatHelper -> shareImage():bitmap = " + bitmap);
        AGSTester.printDebug("WeChatHelper -> shareImage():isTimelineCb = " + isTimelineCb);

        if (isReady()) {
            // A null bitmap returns silently without storing or calling the callback.
            if (bitmap == null) {
                return;
            }

            // Must come before scaling: THUMB_SIZE is 0 until initWeChat sets it, and a 0 width
            // would make createScaledBitmap throw.
            initWeChat(activity);

            if (checkInstallation()) {
                mWeChatShareCallback = callback;

                WXImageObject imageObject = new WXImageObject(bitmap);
                WXMediaMessage mediaMessage = new WXMediaMessage();

                mediaMessage.mediaObject = imageObject;

                // Scaled to a 150 by 150 square, so the thumbnail does not keep the source aspect
                // ratio.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

                // Recycles the caller's bitmap; the caller must not draw or reuse it after this
                // call.
                bitmap.recycle();

                mediaMessage.thumbData = ImageUtil.bitmapToByteArray(scaledBitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();

                req.transaction = buildTransaction("img");
                req.message = mediaMessage;
                // true posts to Moments (timeline), false sends to a chat (session).
                req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(req);
            }
            else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    public void shareImage(Activity activity, String imageFilePath, boolean isTimelineCb, WeChatShareCallback callback) {
        AGSTester.printDebug("WeChatHelper -> shareImage():imageFilePath = " + imageFilePath);
        AGSTester.printDebug("WeChatHelper -> shareImage():isTimelineCb = " + isTimelineCb);

        if (isReady()) {
            // An empty path or one that is not an existing regular file returns silently, leaving
            // the stored callback unchanged.
            if (FormatUtil.isEmpty(imageFilePath)) {
                return;
            }

            File file = new File(imageFilePath);

            if ((!file.exists()) || (!file.isFile())) {
                return;
            }

            initWeChat(activity);

            if (checkInstallation()) {
                mWeChatShareCallback = callback;

                WXImageObject imageObject = new WXImageObject();

                // WeChat loads the full image from this path itself; only the thumbnail is sent as
                // bytes.
                imageObject.setImagePath(imageFilePath);

                WXMediaMessage mediaMessage = new WXMediaMessage();

                mediaMessage.mediaObject = imageObject;

                // Decoded only to build the thumbnail, then recycled right after scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

                bitmap.recycle();

                mediaMessage.thumbData = ImageUtil.bitmapToByteArray(scaledBitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();

                req.transaction = buildTransaction("img");
                req.message = mediaMessage;
                req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(req);
            }
            else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    public void shareLink(Activity activity, String title, String description, String imageFilePath, String webpageUrl, boolean isTimelineCb, WeChatShareCallback callback) {
        AGSTester.printDebug("WeChatHelper -> shareLink():title = " + title);
        AGSTester.printDebug("WeChatHelper -> shareLink():text = " + description);
        AGSTester.printDebug("WeChatHelper -> shareLink():imageFilePath = " + imageFilePath);
        AGSTester.printDebug("WeChatHelper -> shareLink():url = " + webpageUrl);
        AGSTester.printDebug("WeChatHelper -> shareLink():isTimelineCb = " + isTimelineCb);

        // Empty title and description become "", so a link is shared even without them.
        if (FormatUtil.isEmpty(title)) {
            title = "";
        }

        if (FormatUtil.isEmpty(description)) {
            description = "";
        }

        // A URL is the only required field; without it, or when not ready, nothing is sent or
        // stored.
        if (FormatUtil.isEmpty(webpageUrl) || !isReady()) {
            return;
        }

        // Unlike the other share methods, there is no installation check or toast here; the
        // request goes straight to the handle.
        initWeChat(activity);
        mWeChatShareCallback = callback;

        WXWebpageObject webpageObject = new WXWebpageObject();

        webpageObject.webpageUrl = webpageUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);

        mediaMessage.title = title;
        mediaMessage.description = description;

        Bitmap bitmap;

        // Without an image path, the app icon from EglsBase is used as the thumbnail source.
        if (FormatUtil.isEmpty(imageFilePath)) {
            bitmap = ImageUtil.drawableToBitmap(EglsBase.appIconDrawable);
        }
        else {
            bitmap = BitmapFactory.decodeFile(imageFilePath);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

        mediaMessage.thumbData = ImageUtil.bitmapToByteArray(scaledBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = buildTransaction("webpage");
        req.message = mediaMessage;
        req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        mIWXAPI.sendReq(req);

        // Recycled only after sendReq, because the scaled thumbnail above was made from it.
        bitmap.recycle();
    }

    public void shareSound(String title, String description, Bitmap bitmap, String musicUrl, boolean supportLowBand, boolean isTimelineCb) {
        // Does not check isReady or call initWeChat, so this only sends once an earlier request
        // has created the handle and WeChat is installed.
        if (!checkInstallation()) {
            return;
        }

        // The flag chooses which WXMusicObject URL field gets the single URL passed in; the other
        // field stays unset.
        if (supportLowBand) {
            WXMusicObject musicObject = new WXMusicObject();

            musicObject.musicLowBandUrl = musicUrl;

            WXMediaMessage mediaMessage = new WXMediaMessage();

            mediaMessage.mediaObject = musicObject;
            mediaMessage.title = title;
            mediaMessage.description = description;
            // The bitmap is converted as given, without scaling to THUMB_SIZE, so the caller must
            // supply a thumbnail-sized image.
            mediaMessage.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();

            req.transaction = buildTransaction("music");
            req.message = mediaMessage;
            req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(req);
        }
        else {
            WXMusicObject musicObject = new WXMusicObject();

            musicObject.musicUrl = musicUrl;

            WXMediaMessage mediaMessage = new WXMediaMessage();

            mediaMessage.mediaObject = musicObject;
            mediaMessage.title = title;
            mediaMessage.description = description;
            mediaMessage.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();

            req.transaction = buildTransaction("music");
            req.message = mediaMessage;
            req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(req);
        }
    }

    public void shareText(Activity activity, String text, boolean isTimelineCb, WeChatShareCallback callback) {
        AGSTester.printDebug("WeChatHelper -> shareText():text = " + text);
        AGSTester.printDebug("WeChatHelper -> shareText():isTimelineCb = " + isTimelineCb);

        if (isReady()) {
            if (FormatUtil.isEmpty(text)) {
                return;
            }

            initWeChat(activity);

            if (checkInstallation()) {
                mWeChatShareCallback = callback;

                WXTextObject textObject = new WXTextObject();

                textObject.text = text;

                WXMediaMessage mediaMessage = new WXMediaMessage();

                mediaMessage.mediaObject = textObject;
                // The text also goes into the description, so the message carries the same string
                // in both places.
                mediaMessage.description = text;

                SendMessageToWX.Req req = new SendMessageToWX.Req();

                req.transaction = buildTransaction("text");
                req.message = mediaMessage;
                req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(req);
            }
            else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
            }
        }

    }

    public void shareVideo(String title, String description, Bitmap bitmap, String videoUrl, boolean supportLowBand, boolean isTimelineCb) {
        if (!checkInstallation()) {
            return;
        }

        // The flag chooses the low-band or normal video URL field; this branch sets no thumbnail,
        // while the other one uses the bitmap.
        if (supportLowBand) {
            WXVideoObject videoObject = new WXVideoObject();

            videoObject.videoLowBandUrl = videoUrl;

            WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);

            mediaMessage.title = title;
            mediaMessage.description = description;

            SendMessageToWX.Req req = new SendMessageToWX.Req();

            req.transaction = buildTransaction("video");
            req.message = mediaMessage;
            req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
            
            mIWXAPI.sendReq(req);
        }
        else {
            WXVideoObject videoObject = new WXVideoObject();

            videoObject.videoUrl = videoUrl;

            WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);

            mediaMessage.title = title;
            mediaMessage.description = description;
            mediaMessage.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();

            req.transaction = buildTransaction("video");
            req.message = mediaMessage;
            req.scene = (isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(req);
        }

    }

    public interface RequestAccessTokenCallback {
        public void onResponse(String accessToken, String openId);
    }

    /**
     * A gender of -1 means the user info could not be read, or the token or openId passed in was
     * empty.
     */
    public interface RequestUserInfoCallback {
        public void onResponse(String nickname, int gender, String iconUrl);
    }

    public interface WeChatPurchaseCallback {
        public void onCancel();

        public void onError(int errCode, String errMsg);

        public void onSuccess();
    }

    public interface WeChatShareCallback {
        public void onCancel();

        public void onError(int errCode, String errMsg);

        public void onSuccess();
    }

    /**
     * The code given to onSuccess is the kind of value requestAccessToken takes as its code
     * argument.
     */
    public interface WeChatSignInCallback {
        public void onCancel();

        public void onError(int errCode, String errMsg);

        public void onSuccess(String code);
    }
}
