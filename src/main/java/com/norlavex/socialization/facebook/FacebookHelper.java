/*
 * Wraps the Facebook SDK behind one shared instance for sign-in, friend lists, game invitations
 * and photo or link sharing. checkState reads the application id from the manifest metadata and
 * sets the ready flag that most actions check first. initFacebook sets up the SDK and the callback
 * manager. The hosting activity must pass its results through onActivityResult so the registered
 * dialog callbacks can fire. Share dialogs report through one shared sharer callback to whichever
 * share callback was stored last. Invitation recipients are looked up one at a time, and each
 * finished Graph lookup starts the next.
 */
package com.norlavex.socialization.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.norlavex.ags.R;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.interfaces.OnResultActionCallback;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Result codes that checkState computes; they are only logged.
	 */
	private static final int RESULT_INIT_FACEBOOK_SUCCESS = 0;	// 成功。
	private static final int RESULT_INIT_FACEBOOK_WITHOUT_APPID = 1;	// 缺少Application Id。
	private static final int RESULT_INIT_FACEBOOK_WITHOUT_SECRET = 2;	// 缺少Client Secret。
	private static final int RESULT_INIT_FACEBOOK_WITHOUT_APP = 3;	// 未安装APP。
	private static FacebookHelper instance = null;
	/**
	 * Static cursor into toList for the invitation lookup chain. It is reset to 0 when a game
	 * request succeeds and is advanced after each lookup completes.
	 */
	private static int invitedFriendNum = 0;
	private static int invitedFriendIndex = 0;

	private FacebookSignInCallback mFacebookSignInCallback = null;
	private FacebookShareCallback mFacebookShareCallback = null;
	private boolean isSetUserFriend = false;
	private boolean isSetEmail = false;
	private AccessToken mAccessToken = null;
	private CallbackManager mCallbackManager;
	private FacebookCallback<Sharer.Result> mSharerResultCallback;
	private ShareDialog mShareDialog;
	private String mApplicationId = null;
	private List<FacebookUserFriend> fbUFList = null;
	private List<FacebookInvitedFriend> fbIFList = null;
	/**
	 * Ready flag, true only after checkState finds a non-empty application id.
	 */
	private boolean checkState = false;
	/**
	 * Callback of the latest game request. It receives the list of invited friends, or null on
	 * cancel or error.
	 */
	private OnResultActionCallback invitedUserInfoResponseCallback = null;
	/**
	 * Recipient ids from the last successful game request.
	 */
	private List<String> toList = null;
	/**
	 * Drives the lookup chain: each completed lookup advances the index and re-enters
	 * requestInvitedFriends, which fetches the next id or delivers the list. With 3 recipients,
	 * lookups run at indexes 0, 1 and 2; at index 3 the index equals the size, so the list is
	 * delivered.
	 */
	private OnRequestUserInfoCallback onRequestUserInfoCallback = new OnRequestUserInfoCallback() {
		@Override
		public void onCompleted() {
			if (invitedUserInfoResponseCallback != null) {
				invitedFriendIndex++;
				requestInvitedFriends(invitedUserInfoResponseCallback);
			}
		}
	};

	private FacebookHelper() {

	}

	public interface FacebookShareCallback {
		void onCancel();

		void onError(int code, String message);

		void onSuccess();
	}

	public interface FacebookSignInCallback {
		void onCancel();

		void onError();

		void onSuccess(String token, String uid, String nickname);
	}

	public interface OnRequestUserInfoCallback {
		void onCompleted();
	}

	/**
	 * Returns true when the Facebook app package is installed; NameNotFoundException means it is
	 * not installed.
	 */
	private boolean checkInstallation(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Lazily created singleton; synchronized so that concurrent first calls create only one
	 * instance.
	 */
	public static synchronized FacebookHelper getInstance() {
		if (instance == null) {
			instance = new FacebookHelper();
		}

		return instance;
	}

	/**
	 * Fetches id, name and picture for one uid with the stored token. When the response has JSON,
	 * the friend is appended to fbIFList, and the given callback runs in every case.
	 */
	private void requestInvitedFriendInfo(String uid, OnRequestUserInfoCallback onRequestUserInfoCallback) {
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");

		new GraphRequest(mAccessToken, "/" + uid, params, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				String uid = "";
				String nickName = "";
				String picUrl = "";
				String strData = "";

				try {
					JSONObject data = response.getJSONObject();
					if (data != null) {
						uid = data.optString("id", "");
						nickName = data.optString("name", "");
						strData = data.optString("picture", "");
						// The picture field is a nested object of the form {data:{url}}, so its
						// text is parsed twice to reach the url. If picture is absent, parsing the
						// empty string throws, and the catch skips adding this friend.
						if (strData != null) {
							strData = (new JSONObject(strData)).optString("data", "");
							strData = (new JSONObject(strData)).optString("url", "");
							picUrl = strData;
						}

						FacebookInvitedFriend fbuf = new FacebookInvitedFriend();
						fbuf.setUid(uid);
						fbuf.setNickName(nickName);
						fbuf.setPicUrl(picUrl);
						fbIFList.add(fbuf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs after the catch so that one failed or malformed response does not stall the
				// chain.
				if (onRequestUserInfoCallback != null) {
					onRequestUserInfoCallback.onCompleted();
				}
			}
		}).executeAsync();
	}

	/**
	 * Does nothing when toList is null or empty, so the caller's callback is not invoked then.
	 * Once the index reaches the size, the collected list is delivered.
	 */
	private void requestInvitedFriends(OnResultActionCallback onRequestFriends) {
		if (toList != null && toList.size() > 0) {
			invitedFriendNum = toList.size();
			if (invitedFriendIndex < invitedFriendNum) {
				requestInvitedFriendInfo(toList.get(invitedFriendIndex), onRequestUserInfoCallback);
			} else {
				if (onRequestFriends != null) {
					onRequestFriends.onResult(fbIFList);
				}
			}
		}
	}

	/**
	 * Requests /{userId}/friends and builds one FacebookUserFriend per entry. Each picture URL is
	 * composed locally rather than fetched.
	 */
	private void requestUserFriends(final Activity activity, final OnResultActionCallback onRequestFriends) {
		AGSTester.printDebug("FacebookHelper -> requestUserFriends():userId = " + mAccessToken.getUserId());

		GraphRequest request = new GraphRequest(mAccessToken, "/" + mAccessToken.getUserId() + "/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				try {
					JSONObject data = response.getJSONObject();
					if (data != null) {
						JSONArray friends = data.getJSONArray("data");

						if (friends != null && friends.length() != 0) {
							fbUFList = new ArrayList<FacebookUserFriend>();
							for (int i = 0; i < friends.length(); i++) {
								FacebookUserFriend fbuf = new FacebookUserFriend();
								fbuf.setUid(friends.getJSONObject(i).optString("id"));
								fbuf.setNickName(friends.getJSONObject(i).optString("name"));
								fbuf.setPicUrl(getUserPictureUrl(fbuf.getUid()));

								AGSTester.printDebug("FacebookHelper -> requestUserFriends():fbuf.getUid = " + fbuf.getUid());
								AGSTester.printDebug("FacebookHelper -> requestUserFriends():fbuf.getNickName() = " + fbuf.getNickName());
								AGSTester.printDebug("FacebookHelper -> requestUserFriends():fbuf.getPicUrl() = " + fbuf.getPicUrl());

								fbUFList.add(fbuf);
							}
						} else {
							// An empty friends array yields null rather than an empty list.
							fbUFList = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block delivers whatever fbUFList holds, even after an exception.
					if (onRequestFriends != null) {
						onRequestFriends.onResult(fbUFList);
					}
				}
			}
		});
		request.executeAsync();
	}

	private String getUserPictureUrl(String uid) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://graph.facebook.com/");
		sb.append(uid);
		sb.append("/picture?type=large");
		return sb.toString();
	}

	/**
	 * Activates app event logging only when ready.
	 */
	public void activateApp(Activity activity) {
		if (isReady()) {
			AppEventsLogger.activateApp(activity);
		}
	}

	/**
	 * Must run before the other actions, because it alone sets the ready flag. A missing or empty
	 * com.facebook.sdk.ApplicationId metadata value leaves the helper not ready.
	 */
	public void checkState(Activity activity) {
		// 是否存在Application Id
		mApplicationId = AppUtil.getAppMeta(activity).getString("com.facebook.sdk.ApplicationId", null);
		checkState = true;
		int resultCode;
		if (FormatUtil.isEmpty(mApplicationId)) {
			checkState = false;
			resultCode = RESULT_INIT_FACEBOOK_WITHOUT_APPID;
		} else {
			resultCode = RESULT_INIT_FACEBOOK_SUCCESS;
		}

		AGSTester.printDebug("FacebookHelper -> checkState():resultCode = " + resultCode);
	}

	public void deactivateApp(Activity activity) {
		if (isReady()) {
			AppEventsLogger.deactivateApp(activity);
		}
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}

	public FacebookSignInCallback getFacebookSignInCallback() {
		return mFacebookSignInCallback;
	}

	/**
	 * Builds the current user from the stored token. The nickname comes from the current profile,
	 * or "" when no profile is loaded. Returns null when not ready or when there is no token.
	 */
	public FacebookUser getFacebookUser() {
		AGSTester.printDebug("FacebookHelper -> getFacebookUser()");
		if (isReady() && mAccessToken != null) {
			FacebookUser userOwn = new FacebookUser();
			userOwn.setUid(mAccessToken.getUserId());
			Profile profile = Profile.getCurrentProfile();
			userOwn.setNickName(profile == null ? "" : profile.getName());
			userOwn.setPicUrl(getUserPictureUrl(mAccessToken.getUserId()));
			return userOwn;
		} else {
			return null;
		}
	}

	/**
	 * When not ready or when there is no token, the callback is never invoked.
	 */
	public void getUserFriends(Activity activity, OnResultActionCallback onRequestFriends) {
		AGSTester.printDebug("FacebookHelper -> getUserFriends()");
		if (isReady()) {
			try {
				if (mAccessToken != null) {
					requestUserFriends(activity, onRequestFriends);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The SDK is initialized only once, keyed on the callback manager still being null. The sharer
	 * callback is rebuilt on every call and forwards to the share callback stored at the time of
	 * the event; SDK errors are passed on with code 2.
	 */
	public void initFacebook(Activity activity) {
		if (isReady()) {
			if (this.mCallbackManager == null) {
				FacebookSdk.sdkInitialize(activity.getApplicationContext());
				mCallbackManager = CallbackManager.Factory.create();
			}

			mSharerResultCallback = new FacebookCallback<Sharer.Result>() {
				public void onCancel() {
					AGSTester.printDebug("FacebookCallback<Sharer.Result> -> onCancel()");
					if (mFacebookShareCallback != null) {
						mFacebookShareCallback.onCancel();
					}
				}

				public void onError(FacebookException error) {
					AGSTester.printDebug("FacebookCallback<Sharer.Result> -> onError():error = " + error.getMessage());
					if (mFacebookShareCallback != null) {
						mFacebookShareCallback.onError(2, error.getMessage());
					}
				}

				public void onSuccess(Sharer.Result result) {
					AGSTester.printDebug("FacebookCallback<Sharer.Result> -> onSuccess()");
					if (mFacebookShareCallback != null) {
						mFacebookShareCallback.onSuccess();
					}
				}
			};
		}
	}

	/**
	 * Checks only the permissions granted recently in this login result, not earlier grants.
	 */
	public boolean isGrantedPermission(Activity activity, LoginResult loginResult, String permission) {
		if (isReady()) {
			Set<String> arrPermission = loginResult.getRecentlyGrantedPermissions();
			return arrPermission.contains(permission);
		} else {
			return false;
		}
	}

	public boolean isReady() {
		return checkState;
	}

	public boolean isSetEmailPermission() {
		return isSetEmail;
	}

	public boolean isSetUserFriendPermission() {
		return isSetUserFriend;
	}

	/**
	 * The hosting activity must forward its results here; otherwise the callbacks registered on
	 * the callback manager never fire.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isReady()) {
			AGSTester.printDebug("FacebookHelper -> onActivityResult():requestCode = " + requestCode);
			AGSTester.printDebug("FacebookHelper -> onActivityResult():resultCode = " + resultCode);
			if (mCallbackManager != null) {
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Requires the ready flag and a token. The response callback is kept in a field, so the dialog
	 * callbacks and the lookup chain use the one from the latest request.
	 */
	public void requestGameInvitation(Activity activity, String strTitle, String strMessage,
			OnResultActionCallback onInvitationResponse) {
		AGSTester.printDebug("FacebookHelper -> requestGameInvitation()");
		if (isReady() && mAccessToken != null) {
			invitedUserInfoResponseCallback = onInvitationResponse;

			// Initializes the SDK first so that the callback manager exists before the dialog
			// registers with it.
			initFacebook(activity);
			final GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
			gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				public void onCancel() {
					AGSTester.printDebug("GameRequestDialog.Result -> onCancel()");
					if (invitedUserInfoResponseCallback != null) {
						invitedUserInfoResponseCallback.onResult(null);
					}
				}

				public void onError(FacebookException error) {
					AGSTester.printDebug("GameRequestDialog.Result -> onError():message = " + error.getMessage());
					if (invitedUserInfoResponseCallback != null) {
						invitedUserInfoResponseCallback.onResult(null);
					}
				}

				public void onSuccess(GameRequestDialog.Result result) {
					// Resets the list and the cursors before the chain starts, so recipients from
					// an earlier request are not mixed in.
					fbIFList = new ArrayList<FacebookInvitedFriend>();
					invitedFriendIndex = 0;
					invitedFriendNum = 0;
					toList = result.getRequestRecipients();
					AGSTester.printDebug("GameRequestDialog.Result -> onSuccess()");

					// When the recipient list is null, the invitation callback is never invoked.
					if (toList != null) {
						requestInvitedFriends(invitedUserInfoResponseCallback);
					}
				}
			});

			// The title and message are applied only when they are non-null.
			GameRequestContent.Builder grcb = new GameRequestContent.Builder();
			if (strTitle != null) {
				grcb.setTitle(strTitle);
			}

			if (strMessage != null) {
				grcb.setMessage(strMessage);
			}

			gameRequestDialog.show(grcb.build());
		}
	}

	/**
	 * Login runs in FacebookSignInActivity, which is told through an extra whether to log out
	 * first. The result callback is kept so it can be fetched through getFacebookSignInCallback.
	 */
	public void requestLogin(Activity activity, boolean isNeedLogout, FacebookSignInCallback onSignInResult) {
		AGSTester.printDebug("FacebookHelper -> requestLogin()");
		if (isReady()) {
			mFacebookSignInCallback = onSignInResult;
			if (activity != null) {
				Intent intent = new Intent(activity, FacebookSignInActivity.class);
				intent.putExtra("isNeedLogout", isNeedLogout);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Requests a single read permission through the login manager.
	 */
	public void requestPermission(Activity activity, String permission) {
		if (isReady()) {
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permission));
		}
	}

	public void setAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void setEmailPermission(boolean isSetEmail) {
		this.isSetEmail = isSetEmail;
	}

	public void setUserFriendPermission(boolean isSetUserFriendPermission) {
		isSetUserFriend = isSetUserFriendPermission;
	}

	/**
	 * A null bitmap returns without any callback. When the Facebook app is absent, a toast is
	 * shown and onCancel is reported. The dialog is shown only if photo content can be shown.
	 */
	public void shareImage(Activity activity, Bitmap shareImage, FacebookShareCallback onShareCallback) {
		AGSTester.printDebug("FacebookHelper -> shareImage()");
		if (isReady()) {
			if (shareImage == null) {
				return;
			}

			// Must precede the dialog registration so that the callback manager and the sharer
			// callback exist.
			initFacebook(activity);

			mFacebookShareCallback = onShareCallback;
			if (checkInstallation(activity)) {
				SharePhoto photo = (new SharePhoto.Builder()).setBitmap(shareImage).build();
				SharePhotoContent content = (new SharePhotoContent.Builder()).addPhoto(photo).build();

				mShareDialog = new ShareDialog(activity);
				mShareDialog.registerCallback(mCallbackManager, mSharerResultCallback);
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					mShareDialog.show(content);
				}
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_fb_uninstalled));
				if (mFacebookShareCallback != null) {
					mFacebookShareCallback.onCancel();
				}
			}
		}
	}

	/**
	 * Same flow as the bitmap variant, but an empty path, or a path that is not an existing
	 * regular file, returns silently. The image is decoded from the file.
	 */
	public void shareImage(Activity activity, String strFileName, FacebookShareCallback onShareCallback) {
		AGSTester.printDebug("FacebookHelper -> shareImage()");
		if (isReady()) {
			if (FormatUtil.isEmpty(strFileName)) {
				return;
			}

			File file = new File(strFileName);
			if (!file.exists() || !file.isFile()) {
				return;
			}

			initFacebook(activity);

			mFacebookShareCallback = onShareCallback;
			if (checkInstallation(activity)) {
				Bitmap bitmap = BitmapFactory.decodeFile(strFileName);
				SharePhoto photo = (new SharePhoto.Builder()).setBitmap(bitmap).build();
				SharePhotoContent content = (new SharePhotoContent.Builder()).addPhoto(photo).build();

				mShareDialog = new ShareDialog(activity);
				mShareDialog.registerCallback(mCallbackManager, mSharerResultCallback);
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					mShareDialog.show(content);
				}
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_fb_uninstalled));
				if (mFacebookShareCallback != null) {
					mFacebookShareCallback.onCancel();
				}
			}
		}
	}

	/**
	 * Shares a link parsed from strUri. An empty string returns silently, and the install check
	 * and the cancel-on-absence behave as in the image shares.
	 */
	public void shareLink(Activity activity, String strUri, FacebookShareCallback onShareCallback) {
		AGSTester.printDebug("FacebookHelper -> shareLink()");
		if (isReady()) {
			if (FormatUtil.isEmpty(strUri)) {
				return;
			}

			initFacebook(activity);

			mFacebookShareCallback = onShareCallback;
			if (checkInstallation(activity)) {
				ShareLinkContent content = (new ShareLinkContent.Builder()).setContentUrl(Uri.parse(strUri)).build();

				mShareDialog = new ShareDialog(activity);
				mShareDialog.registerCallback(mCallbackManager, mSharerResultCallback);
				ShareDialog.canShow(ShareLinkContent.class);
				mShareDialog.show(content);
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_fb_uninstalled));
				if (mFacebookShareCallback != null) {
					mFacebookShareCallback.onCancel();
				}
			}
		}
	}
}
