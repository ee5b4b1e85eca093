/*
 * Lets the app sign in with Weibo and share images, links or text through one shared helper.
 * checkState reads the app key from manifest meta-data, and isReady gates every later call on that
 * result. Each login or share call stores the caller's callback, prepares the SDK objects for the
 * calling Activity through initWeiBo, then hands a request to the SDK. The host Activity must
 * forward its activity results to onActivityResult, which passes them to the SSO and share
 * handlers. The anonymous listeners report the outcome to whichever callback fields were stored
 * last.
 */
package com.norlavex.socialization.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.File;

/**
 * Singleton wrapper around the Weibo SDK for sign-in and sharing. checkState must run first; every
 * public entry point returns silently while isReady() is false, and the SDK objects are only
 * created on the first login or share call from an Activity.
 */
public class WeiBoHelper {
	/**
	 * checkState assigns SUCCESS or WITHOUT_APPKEY; the code is only logged and then reduced to
	 * the checkState flag.
	 */
	private static final int RESULT_INIT_WEIBO_SUCCESS = 0;
	private static final int RESULT_INIT_WEIBO_WITHOUT_APPKEY = 1;
	private static final int RESULT_INIT_WEIBO_WITHOUT_SECRET = 2;
	private static final int RESULT_INIT_WEIBO_WITHOUT_APP = 3;

	/**
	 * Implemented by callers of requestLogin; the helper keeps only the latest instance, so a
	 * second login replaces the first login's callback.
	 */
	public static interface WeiBoSignInCallback {
		public void onSuccess(String userId, String access_token, String nickName);
		public void onError();
		public void onCancel();
	}

	/**
	 * onError receives code 2 both for SDK share failures and for exceptions thrown while building
	 * a message.
	 */
	public static interface WeiBoShareCallback {
		public void onSuccess();
		public void onError(int errorCode, String errMessage);
		public void onCancel();
	}

	private static WeiBoHelper instance;
	private WeiBoSignInCallback mWeiBoSignInCallback;
	private WeiBoShareCallback mWeiBoShareCallback;
	private SsoHandler mSsoHandler;
	private WbShareHandler mWbShareHandler;
	private WbShareCallback mWbShareCallback;
	/**
	 * Written only by checkState and returned by isReady; while false, every public entry point
	 * returns without calling any callback.
	 */
	private boolean checkState = false;
	/**
	 * Together with mActivity, decides whether initWeiBo rebuilds the SDK objects.
	 */
	private boolean isInitOK = false;
	private Activity mActivity = null;

	/**
	 * Filled by checkState from meta-data and passed to AuthInfo; it is never null once isReady is
	 * true.
	 */
	private String mWeiBoAppKey = null;
	private String mWeiBoRedirectUrl = "https://api.weibo.com/oauth2/default.html";
	private String mWeiBoScope = "";

	private WeiBoHelper() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; the other methods are
	 * not synchronized.
	 */
	public synchronized static WeiBoHelper getInstance() {
		if (instance == null) {
			instance = new WeiBoHelper();
		}
		return instance;
	}

	/**
	 * Builds the SDK objects; later calls from the same Activity return early. A call from another
	 * Activity builds them again, bound to that Activity.
	 */
	private void initWeiBo(final Activity activity) {
		// Example: a login from Activity A builds the objects, a share from A reuses them, and a
		// share from B rebuilds them for B.
		if (!isReady() || (isInitOK && activity == mActivity)) {
			return;
		}
		// Recorded before the build so the next call can be compared against it.
		mActivity = activity;

		//Create WbSdk
		AuthInfo authInfo = new AuthInfo(activity, mWeiBoAppKey, mWeiBoRedirectUrl, mWeiBoScope);
		// The SDK is installed with the auth info before the SSO and share handlers below are
		// created.
		WbSdk.install(activity, authInfo);

		//Create mSsoHandler
		mSsoHandler = new SsoHandler(activity);

		//Create mWbShareHandler
		mWbShareHandler = new WbShareHandler(activity);
		mWbShareHandler.registerApp();

		// Shared by every share call from this Activity. It always reports to whichever
		// WeiBoShareCallback was set most recently, so two overlapping shares both report to the
		// later caller.
		mWbShareCallback = new WbShareCallback() {

			@Override
			public void onWbShareCancel() {
				if (mWeiBoShareCallback != null) {
					mWeiBoShareCallback.onCancel();
				}
			}

			@Override
			public void onWbShareFail() {
				if (mWeiBoShareCallback != null) {
					mWeiBoShareCallback.onError(2, "");
				}
			}

			@Override
			public void onWbShareSuccess() {
				if (mWeiBoShareCallback != null) {
					mWeiBoShareCallback.onSuccess();
				}
			}
		};

		// Set only after every object exists, so if a constructor above throws, the next call
		// tries the whole build again.
		isInitOK = true;
	}

	public void checkState(Activity activity) {
		int resultCode = -1;
		// check wb_app_key in the app meta-data
		mWeiBoAppKey = AppUtil.getAppMeta(activity).getString("wb_app_key", null);
		if (FormatUtil.isEmpty(mWeiBoAppKey)) {
			// A numeric meta-data value is not returned by the string lookup, so the int lookup
			// converts it; a missing key gives 0, which becomes "0".
			mWeiBoAppKey = AppUtil.getAppMeta(activity).getInt("wb_app_key", 0) + "";
		}
		// "0" means the key was missing or zero, so it counts as no app key.
		if (FormatUtil.isEmpty(mWeiBoAppKey) || mWeiBoAppKey.equals("0")) {
			resultCode = RESULT_INIT_WEIBO_WITHOUT_APPKEY;
		} else {
			resultCode = RESULT_INIT_WEIBO_SUCCESS;
		}

		AGSTester.printDebug("WeiBoHelper -> checkState():resultCode = " + resultCode);
		// A later call that finds no key turns the helper off again.
		checkState = (resultCode == RESULT_INIT_WEIBO_SUCCESS);
	}

	public boolean isReady() {
		return checkState;
	}

	/**
	 * Every result is offered to both handlers, whichever request started it; the handlers are
	 * null until the first login or share.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isReady()) {
			return;
		}

		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if (mWbShareHandler != null) {
			mWbShareHandler.doResultIntent(data, mWbShareCallback);
		}
	}

	/**
	 * The callback is stored before initWeiBo, because the listener below reads the field and not
	 * this parameter.
	 */
	public void requestLogin(final Activity activity, final boolean logoutAll, WeiBoSignInCallback callback) {
		if (!isReady()) {
			return;
		}

		mWeiBoSignInCallback = callback;

		// isReady was true above, so initWeiBo leaves mSsoHandler non-null here.
		initWeiBo(activity);

		mSsoHandler.authorize(new WbAuthListener() {
			@Override
			public void onSuccess(Oauth2AccessToken token) {
				if (mWeiBoSignInCallback != null && token != null) {
					// The uid is passed as the first argument and the SDK token as the second. The
					// nickname is always empty on this path.
					mWeiBoSignInCallback.onSuccess(token.getUid(), token.getToken(), "");
				}
			}

			@Override
			public void cancel() {
				if (mWeiBoSignInCallback != null) {
					mWeiBoSignInCallback.onCancel();
				}
			}

			@Override
			public void onFailure(WbConnectErrorMessage message) {
				if (mWeiBoSignInCallback != null) {
					mWeiBoSignInCallback.onError();
				}
			}
		});
	}

	/**
	 * A null bitmap returns without calling the callback; an empty description is sent as "".
	 */
	public void shareImage(Activity activity, String title, String description, Bitmap bitmap, WeiBoShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(description)) {
			description = "";
		}
		if (bitmap == null) {
			return;
		}

		// Stored before the share so that the SDK result and the catch block below both report to
		// this caller.
		this.mWeiBoShareCallback = callback;

		initWeiBo(activity);

		try {
			ImageObject mediaObject = new ImageObject();
			mediaObject.title = title;
			mediaObject.description = description;
			mediaObject.setImageObject(bitmap);

			WeiboMultiMessage msg = new WeiboMultiMessage();
			msg.imageObject = mediaObject;
			mWbShareHandler.shareMessage(msg, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (mWeiBoShareCallback != null) {
				mWeiBoShareCallback.onError(2, e.getMessage());
			}
		}
	}

	/**
	 * An empty path, a missing file or a directory returns without calling the callback.
	 */
	public void shareImage(Activity activity, String title, String description, String imagePath, WeiBoShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(description)) {
			description = "";
		}
		if (FormatUtil.isEmpty(imagePath)) {
			return;
		}
		File file = new File(imagePath);
		if (!file.exists()) {
			return;
		}
		if (!file.isFile()) {
			return;
		}

		this.mWeiBoShareCallback = callback;

		initWeiBo(activity);

		try {
			ImageObject mediaObject = new ImageObject();
			mediaObject.title = title;
			mediaObject.description = description;
			mediaObject.imagePath = imagePath;
			// The path and the decoded bitmap are both set; decodeFile yields null when the file
			// cannot be decoded as an image.
			mediaObject.setImageObject(BitmapFactory.decodeFile(imagePath));

			WeiboMultiMessage msg = new WeiboMultiMessage();
			msg.imageObject = mediaObject;
			mWbShareHandler.shareMessage(msg, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (mWeiBoShareCallback != null) {
				mWeiBoShareCallback.onError(2, e.getMessage());
			}
		}
	}

	/**
	 * actionUrl is required; imagePath is optional and only supplies a thumbnail.
	 */
	public void shareLink(Activity activity, String title, String description, String imagePath, String actionUrl, WeiBoShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(description)) {
			description = "";
		}
		if (FormatUtil.isEmpty(actionUrl)) {
			return;
		}

		this.mWeiBoShareCallback = callback;

		initWeiBo(activity);

		try {
			WebpageObject mediaObject = new WebpageObject();
			mediaObject.title = title;
			mediaObject.description = description;
			mediaObject.actionUrl = actionUrl;
			// A thumbnail is added only when the path names an existing regular file; otherwise
			// the link is sent without one.
			if (!FormatUtil.isEmpty(imagePath)) {
				File file = new File(imagePath);
				if (file.exists()) {
					if (file.isFile()) {
						mediaObject.setThumbImage(BitmapFactory.decodeFile(imagePath));
					}
				}
			}

			WeiboMultiMessage msg = new WeiboMultiMessage();
			msg.mediaObject = mediaObject;
			mWbShareHandler.shareMessage(msg, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (mWeiBoShareCallback != null) {
				mWeiBoShareCallback.onError(2, e.getMessage());
			}
		}
	}

	/**
	 * description is required and the call returns silently without it; an empty title is sent as
	 * "".
	 */
	public void shareText(Activity activity, String title, String description, WeiBoShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(title)) {
			title = "";
		}
		if (FormatUtil.isEmpty(description)) {
			return;
		}

		this.mWeiBoShareCallback = callback;

		initWeiBo(activity);

		try {
			TextObject mediaObject = new TextObject();
			mediaObject.title = title;
			mediaObject.description = description;

			WeiboMultiMessage msg = new WeiboMultiMessage();
			msg.textObject = mediaObject;
			mWbShareHandler.shareMessage(msg, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (mWeiBoShareCallback != null) {
				mWeiBoShareCallback.onError(2, e.getMessage());
			}
		}
	}
}
