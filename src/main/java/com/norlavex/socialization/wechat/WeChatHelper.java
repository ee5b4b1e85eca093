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
    private static final int RESULT_INIT_WECHAT_SUCCESS         =  0;       // 初始化 WeChatHelper 成功
    private static final int RESULT_INIT_WECHAT_WITHOUT_APPID   =  1;       // 没有 App Id
    private static final int RESULT_INIT_WECHAT_WITHOUT_SECRET  =  2;       // 没有 Secret
    private static final int RESULT_INIT_WECHAT_WITHOUT_APP     =  3;

    private static WeChatHelper                    instance;
    private IWXAPI mIWXAPI;
    private WeChatSignInCallback                   mWeChatSignInCallback           =  null;
    private WeChatShareCallback                    mWeChatShareCallback            =  null;
    private WeChatPurchaseCallback                 mWeChatPurchaseCallback         =  null;

    private String                                 mWeChatAppId                    =  null;
    private String                                 mWeChatSecret                   =  null;

    private boolean                                checkState                      =  false;
    private int                                    THUMB_SIZE                      =  0;



    private WeChatHelper() {
    }
    
    private String buildTransaction(String paramType) {
        return (paramType == null) ? String.valueOf(System.currentTimeMillis()) : paramType + System.currentTimeMillis();
    }

    /**
     * <summary>检查是否已安装微信</summary>
     */
    private boolean checkInstallation() {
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
     * @param  paramActivity
     */
    private void initWeChat(Activity paramActivity) {
        if (isReady()) {
            if (mIWXAPI == null) {
                mIWXAPI = WXAPIFactory.createWXAPI(paramActivity, mWeChatAppId);
                mIWXAPI.registerApp(mWeChatAppId);
            }

            THUMB_SIZE = 0;

            if (THUMB_SIZE == 0) {
                THUMB_SIZE = 150;
            }
        }
    }
        
    /**
     * <summary>检查状态</summary>
     *
     * @param paramActivity
     */
    public void checkState(Activity paramActivity) {
        try {
            mWeChatAppId = AppUtil.getAppMeta(paramActivity).getString("wx_app_id", null);
        }
        catch (Exception localException) {
            localException.printStackTrace();
        }

        if (TextUtils.isEmpty(mWeChatAppId)) {
            AGSTester.printDebug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_WITHOUT_APPID);

            checkState = false;

            return;
        }

        // wx_secret is optional: the sign-in code is exchanged for a token by the game's server, so
        // the package does not need to carry the secret.
        try {
            mWeChatSecret = AppUtil.getAppMeta(paramActivity).getString("wx_secret", null);
        }
        catch (Exception localException) {
            localException.printStackTrace();
        }
        
        AGSTester.printDebug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_SUCCESS);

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
    public void requestAccessToken(String paramCode, RequestAccessTokenCallback paramRequestAccessTokenCallback) {
        if (isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetUtil.doGet(0, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + mWeChatAppId + "&secret=" + mWeChatSecret + "&code=" + paramCode + "&grant_type=authorization_code", new NetUtil.OnResponseCallback() {
                        @Override
                        public void onResponse(int requestCode, int responseCode, String content, String source) {
                            String openId = null;
                            String accessToken = null;

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    JSONObject localJSONObject = new JSONObject(content);

                                    openId = localJSONObject.getString("openid").trim();
                                    accessToken = localJSONObject.getString("access_token").trim();
                                }
                                catch (Exception localException) {
                                    localException.printStackTrace();
                                }
                            }

                            if (paramRequestAccessTokenCallback != null) {
                                paramRequestAccessTokenCallback.onResponse(accessToken, openId);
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
     * @param paramActivity
     */
    public void requestLogin(Activity paramActivity, WeChatSignInCallback paramWeChatSignInCallback) {
        if (isReady()) {
            initWeChat(paramActivity);
            
            mWeChatSignInCallback = paramWeChatSignInCallback;
            
            if (checkInstallation()) {
                if (paramActivity != null) {
                    SendAuth.Req localReq = new SendAuth.Req();

                    localReq.scope = "snsapi_userinfo";
                    localReq.state = "egls";

                    mIWXAPI.sendReq(localReq);
                }
            }
            else {
                LogUtil.toast(paramActivity, paramActivity.getString(R.string.egls_share_wx_uninstalled));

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
    public void requestPurchase(Activity paramActivity, String paramPartnerId, String paramPrepayId, String paramNonceStr, String paramTimeStamp, String paramSign, WeChatPurchaseCallback paramWeChatPurchaseCallback) {
        if (isReady()) {
            initWeChat(paramActivity);

            mWeChatPurchaseCallback = paramWeChatPurchaseCallback;

            if (checkInstallation()) {
                if (mIWXAPI != null) {
                    PayReq localPayReq = new PayReq();

                    localPayReq.appId = mWeChatAppId;
                    localPayReq.partnerId = paramPartnerId;
                    localPayReq.prepayId = paramPrepayId;
                    localPayReq.packageValue = "Sign=WXPay";
                    localPayReq.nonceStr = paramNonceStr;
                    localPayReq.timeStamp = paramTimeStamp;
                    localPayReq.sign = paramSign;

                    mIWXAPI.sendReq(localPayReq);

                    return;
                }

                if (mWeChatPurchaseCallback != null) {
                    mWeChatPurchaseCallback.onCancel();
                }

                return;
            }

            LogUtil.toast(paramActivity, paramActivity.getString(R.string.egls_share_wx_uninstalled));

            if (mWeChatPurchaseCallback != null) {
                mWeChatPurchaseCallback.onCancel();
            }
        }
    }

    public void requestUserInfo(String paramAccessToken, String paramOpenId, RequestUserInfoCallback paramRequestUserInfoCallback) {
        if (isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if ((TextUtils.isEmpty(paramAccessToken)) || (TextUtils.isEmpty(paramOpenId))) {
                        if (paramRequestUserInfoCallback != null) {
                            paramRequestUserInfoCallback.onResponse("", -1, "");
                        }

                        return;
                    }


                    NetUtil.doGet(0, "https://api.weixin.qq.com/sns/userinfo?access_token=" + paramAccessToken + "&openid=" + paramOpenId, new NetUtil.OnResponseCallback() {
                        @Override
                        public void onResponse(int requestCode, int responseCode, String content, String source) {
                            String nickname = "";
                            int gender = -1;
                            String iconUrl = "";

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    JSONObject localJSONObject = new JSONObject(content);

                                    nickname = localJSONObject.getString("nickname");
                                    gender = Integer.parseInt(localJSONObject.get("sex").toString());
                                    iconUrl = localJSONObject.getString("headimgurl");
                                }
                                catch (Exception localException) {
                                    localException.printStackTrace();
                                }
                            }

                            if (paramRequestUserInfoCallback != null) {
                                paramRequestUserInfoCallback.onResponse(nickname, gender, iconUrl);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void shareImage(Activity paramActivity, Bitmap paramBitmap, boolean paramIsTimelineCb, WeChatShareCallback paramWeChatShareCallback) {
        AGSTester.printDebug("WeChatHelper -> shareImage():bitmap = " + paramBitmap);
        AGSTester.printDebug("WeChatHelper -> shareImage():isTimelineCb = " + paramIsTimelineCb);

        if (isReady()) {
            if (paramBitmap == null) {
                return;
            }

            initWeChat(paramActivity);

            if (checkInstallation()) {
                mWeChatShareCallback = paramWeChatShareCallback;

                WXImageObject localWXImageObject = new WXImageObject(paramBitmap);
                WXMediaMessage localWXMediaMessage = new WXMediaMessage();

                localWXMediaMessage.mediaObject = localWXImageObject;

                Bitmap localScaledBitmap = Bitmap.createScaledBitmap(paramBitmap, THUMB_SIZE, THUMB_SIZE, true);

                paramBitmap.recycle();

                localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(localScaledBitmap, true);

                SendMessageToWX.Req localReq = new SendMessageToWX.Req();

                localReq.transaction = buildTransaction("img");
                localReq.message = localWXMediaMessage;
                localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(localReq);
            }
            else {
                LogUtil.toast(paramActivity, paramActivity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    public void shareImage(Activity paramActivity, String paramImageFilePath, boolean paramIsTimelineCb, WeChatShareCallback paramWeChatShareCallback) {
        AGSTester.printDebug("WeChatHelper -> shareImage():imageFilePath = " + paramImageFilePath);
        AGSTester.printDebug("WeChatHelper -> shareImage():isTimelineCb = " + paramIsTimelineCb);

        if (isReady()) {
            if (FormatUtil.isEmpty(paramImageFilePath)) {
                return;
            }

            File localFile = new File(paramImageFilePath);

            if ((!localFile.exists()) || (!localFile.isFile())) {
                return;
            }

            initWeChat(paramActivity);

            if (checkInstallation()) {
                mWeChatShareCallback = paramWeChatShareCallback;

                WXImageObject localWXImageObject = new WXImageObject();

                localWXImageObject.setImagePath(paramImageFilePath);

                WXMediaMessage localWXMediaMessage = new WXMediaMessage();

                localWXMediaMessage.mediaObject = localWXImageObject;

                Bitmap localBitmap = BitmapFactory.decodeFile(paramImageFilePath);

                Bitmap localScaledBitmap = Bitmap.createScaledBitmap(localBitmap, THUMB_SIZE, THUMB_SIZE, true);

                localBitmap.recycle();

                localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(localScaledBitmap, true);

                SendMessageToWX.Req localReq = new SendMessageToWX.Req();

                localReq.transaction = buildTransaction("img");
                localReq.message = localWXMediaMessage;
                localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(localReq);
            }
            else {
                LogUtil.toast(paramActivity, paramActivity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    public void shareLink(Activity paramActivity, String paramTitle, String paramDescription, String paramImageFilePath, String paramWebpageUrl, boolean paramIsTimelineCb, WeChatShareCallback paramWeChatShareCallback) {
        AGSTester.printDebug("WeChatHelper -> shareLink():title = " + paramTitle);
        AGSTester.printDebug("WeChatHelper -> shareLink():text = " + paramDescription);
        AGSTester.printDebug("WeChatHelper -> shareLink():imageFilePath = " + paramImageFilePath);
        AGSTester.printDebug("WeChatHelper -> shareLink():url = " + paramWebpageUrl);
        AGSTester.printDebug("WeChatHelper -> shareLink():isTimelineCb = " + paramIsTimelineCb);

        if (FormatUtil.isEmpty(paramTitle)) {
            paramTitle = "";
        }

        if (FormatUtil.isEmpty(paramDescription)) {
            paramDescription = "";
        }

        if (FormatUtil.isEmpty(paramWebpageUrl) || !isReady()) {
            return;
        }

        initWeChat(paramActivity);
        mWeChatShareCallback = paramWeChatShareCallback;

        WXWebpageObject localWXWebpageObject = new WXWebpageObject();

        localWXWebpageObject.webpageUrl = paramWebpageUrl;

        WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);

        localWXMediaMessage.title = paramTitle;
        localWXMediaMessage.description = paramDescription;

        Bitmap localBitmap;

        if (FormatUtil.isEmpty(paramImageFilePath)) {
            localBitmap = ImageUtil.drawableToBitmap(EglsBase.appIconDrawable);
        }
        else {
            localBitmap = BitmapFactory.decodeFile(paramImageFilePath);
        }

        Bitmap localScaledBitmap = Bitmap.createScaledBitmap(localBitmap, THUMB_SIZE, THUMB_SIZE, true);

        localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(localScaledBitmap, true);

        SendMessageToWX.Req localReq = new SendMessageToWX.Req();

        localReq.transaction = buildTransaction("webpage");
        localReq.message = localWXMediaMessage;
        localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        mIWXAPI.sendReq(localReq);

        localBitmap.recycle();
    }

    public void shareSound(String paramTitle, String paramDescription, Bitmap paramBitmap, String paramMusicUrl, boolean paramSupportLowBand, boolean paramIsTimelineCb) {
        if (!checkInstallation()) {
            return;
        }

        if (paramSupportLowBand) {
            WXMusicObject localWXMusicObject = new WXMusicObject();

            localWXMusicObject.musicLowBandUrl = paramMusicUrl;

            WXMediaMessage localWXMediaMessage = new WXMediaMessage();

            localWXMediaMessage.mediaObject = localWXMusicObject;
            localWXMediaMessage.title = paramTitle;
            localWXMediaMessage.description = paramDescription;
            localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(paramBitmap, true);

            SendMessageToWX.Req localReq = new SendMessageToWX.Req();

            localReq.transaction = buildTransaction("music");
            localReq.message = localWXMediaMessage;
            localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(localReq);
        }
        else {
            WXMusicObject localWXMusicObject = new WXMusicObject();

            localWXMusicObject.musicUrl = paramMusicUrl;

            WXMediaMessage localWXMediaMessage = new WXMediaMessage();

            localWXMediaMessage.mediaObject = localWXMusicObject;
            localWXMediaMessage.title = paramTitle;
            localWXMediaMessage.description = paramDescription;
            localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(paramBitmap, true);

            SendMessageToWX.Req localReq = new SendMessageToWX.Req();

            localReq.transaction = buildTransaction("music");
            localReq.message = localWXMediaMessage;
            localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(localReq);
        }
    }

    public void shareText(Activity paramActivity, String paramText, boolean paramIsTimelineCb, WeChatShareCallback paramWeChatShareCallback) {
        AGSTester.printDebug("WeChatHelper -> shareText():text = " + paramText);
        AGSTester.printDebug("WeChatHelper -> shareText():isTimelineCb = " + paramIsTimelineCb);

        if (isReady()) {
            if (FormatUtil.isEmpty(paramText)) {
                return;
            }

            initWeChat(paramActivity);

            if (checkInstallation()) {
                mWeChatShareCallback = paramWeChatShareCallback;

                WXTextObject localWXTextObject = new WXTextObject();

                localWXTextObject.text = paramText;

                WXMediaMessage localWXMediaMessage = new WXMediaMessage();

                localWXMediaMessage.mediaObject = localWXTextObject;
                localWXMediaMessage.description = paramText;

                SendMessageToWX.Req localReq = new SendMessageToWX.Req();

                localReq.transaction = buildTransaction("text");
                localReq.message = localWXMediaMessage;
                localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                mIWXAPI.sendReq(localReq);
            }
            else {
                LogUtil.toast(paramActivity, paramActivity.getString(R.string.egls_share_wx_uninstalled));
            }
        }

    }

    public void shareVideo(String paramTitle, String paramDescription, Bitmap paramBitmap, String paramVideoUrl, boolean paramSupportLowBand, boolean paramIsTimelineCb) {
        if (!checkInstallation()) {
            return;
        }

        if (paramSupportLowBand) {
            WXVideoObject localWXVideoObject = new WXVideoObject();

            localWXVideoObject.videoLowBandUrl = paramVideoUrl;

            WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXVideoObject);

            localWXMediaMessage.title = paramTitle;
            localWXMediaMessage.description = paramDescription;

            SendMessageToWX.Req localReq = new SendMessageToWX.Req();

            localReq.transaction = buildTransaction("video");
            localReq.message = localWXMediaMessage;
            localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
            
            mIWXAPI.sendReq(localReq);
        }
        else {
            WXVideoObject localWXVideoObject = new WXVideoObject();

            localWXVideoObject.videoUrl = paramVideoUrl;

            WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXVideoObject);

            localWXMediaMessage.title = paramTitle;
            localWXMediaMessage.description = paramDescription;
            localWXMediaMessage.thumbData = ImageUtil.bitmapToByteArray(paramBitmap, true);

            SendMessageToWX.Req localReq = new SendMessageToWX.Req();

            localReq.transaction = buildTransaction("video");
            localReq.message = localWXMediaMessage;
            localReq.scene = (paramIsTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

            mIWXAPI.sendReq(localReq);
        }

    }

    public interface RequestAccessTokenCallback {
        public void onResponse(String accessToken, String openId);
    }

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

    public interface WeChatSignInCallback {
        public void onCancel();

        public void onError(int errCode, String errMsg);

        public void onSuccess(String code);
    }
}
