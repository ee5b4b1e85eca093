/*
 * Lets the app sign in with QQ and share images, links or text through one shared helper.
 * checkState reads the app id from manifest meta-data, and the Tencent instance and both listeners
 * are built once on the first login or share, then reused. Sign-in either starts the login UI or,
 * with a valid session, fetches user info directly. The login listener stores the token and openid
 * and then fetches user info, and success is reported only from the user-info reply, with the
 * nickname. The host Activity must forward activity results to onActivityResult, which routes them
 * to the login or share listener by request code.
 */
package com.norlavex.socialization.tencent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ImageUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentHelper {

	/**
	 * checkState assigns SUCCESS or WITHOUT_APPID; the code is only logged and then reduced to the
	 * checkState flag.
	 */
	private static final int RESULT_INIT_QQ_SUCCESS = 0;
	private static final int RESULT_INIT_QQ_WITHOUT_APPID = 1;
	private static final int RESULT_INIT_QQ_WITHOUT_SECRET = 2;
	private static final int RESULT_INIT_QQ_WITHOUT_APP = 3;

	/**
	 * onSuccess receives the openid as userId, together with the access token and the nickname
	 * from the user-info reply.
	 */
	public static interface TencentSignInCallback {
		public void onSuccess(String userId, String access_token, String nickName);
		public void onError();
		public void onCancel();
	}

	/**
	 * onError gets the SDK's UiError code and message; exceptions thrown while building a share
	 * are only printed and reach no callback.
	 */
	public static interface TencentShareCallback {
		public void onSuccess();
		public void onError(int errorCode, String errMessage);
		public void onCancel();
	}

	private static TencentHelper instance;
	private TencentSignInCallback mTencentSignInCallback;
	private TencentShareCallback mTencentShareCallback;
	/**
	 * Created once by initTencent from the application context and never replaced, so later
	 * Activities reuse it.
	 */
	private Tencent mTencent;
	/**
	 * Both listeners are shared by every request and read the current callback fields at the time
	 * a result arrives.
	 */
	private IUiListener mLoginIUiListener;
	private IUiListener mShareIUiListener;
	private UserInfo mUserInfo;
	private boolean checkState = false;

	private int tencentRequestCode = -1;
	private String mQQAppId;

	private TencentHelper() {
	}

	public synchronized static TencentHelper getInstance() {
		if (instance == null) {
			instance = new TencentHelper();
		}
		return instance;
	}

	private void initTencent(final Activity activity) {
		// Built once only; the login listener keeps the activity passed to this first call, and
		// updateUserInfo uses it for every later login.
		if (!isReady() || mTencent != null) {
			return;
		}

		mTencent = Tencent.createInstance(mQQAppId, activity.getApplicationContext());

		mLoginIUiListener = new IUiListener() {

			@Override
			public void onCancel() {
				AGSTester.printDebug("LoginIUiListener -> onCancel()");
				if (mTencentSignInCallback != null) {
					mTencentSignInCallback.onCancel();
				}
			}

			@Override
			public void onComplete(Object response) {
				AGSTester.printDebug("LoginIUiListener -> onComplete()");

				// A null or empty response is reported as an error and stops the login.
				if (response == null) {
					if (mTencentSignInCallback != null) {
						mTencentSignInCallback.onError();
					}
					return;
				}

				JSONObject jsonResponse = (JSONObject) response;
				if (jsonResponse != null && jsonResponse.length() == 0) {
					if (mTencentSignInCallback != null) {
						mTencentSignInCallback.onError();
					}
					return;
				}

				// getString throws when any of the three keys is missing; the exception is printed
				// and the caller receives no callback.
				try {
					String token = jsonResponse.getString("access_token");
					String expires = jsonResponse.getString("expires_in");
					String openId = jsonResponse.getString("openid");

					// The token and openid are stored on the Tencent instance only when all three
					// values are non-empty, and updateUserInfo then checks isSessionValid.
					if (!FormatUtil.isEmpty(token) && !FormatUtil.isEmpty(expires) && !FormatUtil.isEmpty(openId)) {
						mTencent.setAccessToken(token, expires);
						mTencent.setOpenId(openId);
					}

					// Success is reported later, from the user-info listener, and not here.
					updateUserInfo(openId, token, activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(UiError error) {
				AGSTester.printDebug("LoginIUiListener -> onError()");
				if (mTencentSignInCallback != null) {
					mTencentSignInCallback.onError();
				}
			}
		};

		mShareIUiListener = new IUiListener() {

			@Override
			public void onCancel() {
				AGSTester.printDebug("ShareIUiListener -> onCancel()");
				if (mTencentShareCallback != null) {
					mTencentShareCallback.onCancel();
				}
			}

			@Override
			public void onComplete(Object response) {
				AGSTester.printDebug("ShareIUiListener -> onComplete()");
				if (mTencentShareCallback != null) {
					mTencentShareCallback.onSuccess();
				}
			}

			@Override
			public void onError(UiError error) {
				AGSTester.printDebug("ShareIUiListener -> onError()");
				if (mTencentShareCallback != null) {
					mTencentShareCallback.onError(error.errorCode, error.errorMessage);
				}
			}
		};
	}

	private void updateUserInfo(final String openId, final String access_token, final Activity activity) {
		// Without a valid session this returns without calling any callback.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener userInfoListener = new IUiListener() {
				@Override
				public void onCancel() {
					AGSTester.printDebug("UserInfoIUiListener -> onCancel()");
					if (mTencentSignInCallback != null) {
						mTencentSignInCallback.onCancel();
					}
				}

				@Override
				public void onComplete(Object response) {
					JSONObject json = (JSONObject) response;
					// The nickname stays "" when the reply lacks it or it cannot be read.
					String nickname = "";
					if (json.has("nickname")) {
						try {
							nickname = json.getString("nickname");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					AGSTester.printDebug("UserInfoIUiListener -> onComplete");
					if (mTencentSignInCallback != null) {
						// Success is reported before the avatar load below begins.
						mTencentSignInCallback.onSuccess(openId, access_token, nickname);
					}
					if (json.has("figureurl")) {
						try {
							ImageUtil.uriToBitmap(json.getString("figureurl_qq_2"), new ImageUtil.OnLoadImageCallback() {

								@Override
								public void onLoaded(Bitmap bitmap) {
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError(UiError e) {
					AGSTester.printDebug("UserInfoIUiListener -> onError)");

					if (mTencentSignInCallback != null) {
						mTencentSignInCallback.onError();
					}
				}
			};
			// Built from the session's current QQ token, set by the login listener or by an
			// earlier session.
			mUserInfo = new UserInfo(activity, mTencent.getQQToken());
			mUserInfo.getUserInfo(userInfoListener);
		}
	}

	public void checkState(Activity activity) {
		int resultCode = -1;
		// check qq_app_id in the app meta-data
		mQQAppId = AppUtil.getAppMeta(activity).getString("qq_app_id", null);
		if (FormatUtil.isEmpty(mQQAppId)) {
			// A numeric meta-data value is not returned by the string lookup, so the int lookup
			// converts it; a missing key gives 0, which becomes "0" and counts as no app id.
			mQQAppId = AppUtil.getAppMeta(activity).getInt("qq_app_id", 0) + "";
		}
		if (FormatUtil.isEmpty(mQQAppId) || mQQAppId.equals("0")) {
			resultCode = RESULT_INIT_QQ_WITHOUT_APPID;
		} else {
			resultCode = RESULT_INIT_QQ_SUCCESS;
		}

		AGSTester.printDebug("TencentHelper -> checkState():resultCode = " + resultCode);
		checkState = (resultCode == RESULT_INIT_QQ_SUCCESS);
	}

	public boolean isReady() {
		return checkState;
	}

	/**
	 * Results whose request code matches neither branch are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isReady()) {
			return;
		}

		// 11101: login request
		if (mLoginIUiListener != null && requestCode == 11101) {
			AGSTester.printDebug("TencentHelper -> onActivityResult():requestCode = " + requestCode);
			AGSTester.printDebug("TencentHelper -> onActivityResult():resultCode = " + resultCode);

			switch (resultCode) {
				case Activity.RESULT_OK: {
					Tencent.handleResultData(data, mLoginIUiListener);
				}
					break;
				// Any result other than RESULT_OK is reported as a cancel directly, without
				// passing the data to the SDK.
				default: {
					if (mTencentSignInCallback != null) {
						mTencentSignInCallback.onCancel();
					}
				}
					break;
			}
		}

		// 10103 / 10104: QQ / QZone share requests
		if (mShareIUiListener != null && (requestCode == 10103 || requestCode == 10104)) {
			AGSTester.printDebug("TencentHelper -> onActivityResult():requestCode = " + requestCode);
			AGSTester.printDebug("TencentHelper -> onActivityResult():resultCode = " + resultCode);

			// Only RESULT_OK is passed to the share listener; any other result code produces no
			// share callback.
			switch (resultCode) {
				case Activity.RESULT_OK: {
					Tencent.handleResultData(data, mShareIUiListener);
				}
					break;
			}
		}
	}

	/**
	 * logoutAll logs out only when an instance with a valid session already exists, then signs in
	 * again.
	 */
	public void requestLogin(final Activity activity, final boolean logoutAll, TencentSignInCallback callback) {
		if (!isReady()) {
			return;
		}
		// On the first call mTencent is still null, so logoutAll has no effect then.
		if (mTencent != null && mTencent.isSessionValid() && logoutAll) {
			mTencent.logout(activity);
		}

		this.mTencentSignInCallback = callback;

		try {
			initTencent(activity);

			// With a valid session the login UI is skipped and user info is fetched with the
			// stored openid and token.
			if (!mTencent.isSessionValid()) {
				mTencent.login(activity, "all", mLoginIUiListener);
			} else {
				updateUserInfo(mTencent.getOpenId(), mTencent.getAccessToken(), activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty path, a missing file or a directory returns without calling the callback.
	 */
	public void shareImage(Activity activity, String imagePath, TencentShareCallback callback) {
		if (!isReady()) {
			return;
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

		try {
			this.mTencentShareCallback = callback;

			initTencent(activity);

			Bundle params = new Bundle();
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", imagePath);
			if (mTencent != null) {
				mTencent.shareToQQ(activity, params, mShareIUiListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty description is replaced with actionUrl, so the summary shows the target URL; an
	 * empty actionUrl still returns without sharing.
	 */
	public void shareLink(Activity activity, String title, String description, String actionUrl, TencentShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(title)) {
			title = "";
		}
		if (FormatUtil.isEmpty(description)) {
			description = actionUrl;
		}
		if (FormatUtil.isEmpty(actionUrl)) {
			return;
		}

		try {
			this.mTencentShareCallback = callback;

			initTencent(activity);

			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", description);
			params.putString("targetUrl", actionUrl);
			if (mTencent != null) {
				mTencent.shareToQQ(activity, params, mShareIUiListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * description is required and the call returns silently without it; it uses the same request
	 * type as shareLink but sends no target URL.
	 */
	public void shareText(Activity activity, String title, String description, TencentShareCallback callback) {
		if (!isReady()) {
			return;
		}
		if (FormatUtil.isEmpty(description)) {
			return;
		}
		if (FormatUtil.isEmpty(title)) {
			title = "";
		}

		try {
			this.mTencentShareCallback = callback;

			initTencent(activity);

			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", description);
			if (mTencent != null) {
				mTencent.shareToQQ(activity, params, mShareIUiListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
