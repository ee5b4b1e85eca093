/*
 * Runs one Facebook sign-in pass and reports the result through the sign-in callback held by
 * FacebookHelper. onCreate first calls initData, which reads the permission flags from app
 * metadata, sets up the helper and registers the LoginManager callback. Only after that does it
 * look at the current token and profile. With an existing session it either logs out and asks for
 * all permissions again, asks for one missing permission, or reports success at once; without one
 * it starts a fresh login. Login results come back through onActivityResult, which hands them to
 * the helper's callback manager so the registered callback fires.
 */
package com.norlavex.socialization.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookSignInActivity extends AppCompatActivity {
	private Activity mActivity = null;
	private Profile mProfile = null;
	private AccessToken mAccessToken = null;
	private List<String> permissionList = null;
	private ProfileTracker profileTracker;
	/**
	 * Static, so it outlives a single activity instance; initData reloads it from the intent each
	 * launch and onCreate clears it once it has been acted on.
	 */
	private static boolean isNeedLogout = false;
	private static final String PERMISSION_PUBLIC_PROFILE = "public_profile";
	private static final String PERMISSION_EMAIL = "email";
	private static final String PERMISSION_USER_FRIENDS = "user_friends";
	
	private void initData() {
		mActivity = this;
		permissionList = new ArrayList<>();
		permissionList.add(PERMISSION_PUBLIC_PROFILE);
		// A launch without this extra is treated as a plain sign-in with no logout.
		isNeedLogout = getIntent().getBooleanExtra("isNeedLogout", false);
		// Both permission flags default to false when their metadata keys are absent, so only
		// public_profile is requested by default.
		AGSHelper.getInstance().getFacebookHelper().setUserFriendPermission(AppUtil.getAppMeta(this).getBoolean("CNANNEL_PERMISSION_USER_FRIEND", false));
		AGSHelper.getInstance().getFacebookHelper().setEmailPermission(AppUtil.getAppMeta(this).getBoolean("CNANNEL_PERMISSION_EMAIL", false));
		AGSHelper.getInstance().getFacebookHelper().initFacebook(this);
		// This must be registered before any login call, which is why onCreate runs initData
		// before reaching the login branches.
		LoginManager.getInstance().registerCallback(AGSHelper.getInstance().getFacebookHelper().getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				AGSTester.printDebug("FacebookCallback<LoginResult> -> onCancel()");
				// Cancel and error finish the activity only when a sign-in callback is set;
				// without one the activity stays open.
				if (FacebookHelper.getInstance().getFacebookSignInCallback() != null) {
					FacebookHelper.getInstance().getFacebookSignInCallback().onCancel();
					finish();
				}
			}
			@Override
			public void onError(FacebookException e) {
				AGSTester.printDebug("FacebookCallback<LoginResult> -> onError()");
				if (FacebookHelper.getInstance().getFacebookSignInCallback() != null) {
					FacebookHelper.getInstance().getFacebookSignInCallback().onError();
					finish();
				}
			}
			@Override
			public void onSuccess(LoginResult result) {
				AGSTester.printDebug("FacebookCallback<LoginResult> -> onSuccess()");
				mProfile = Profile.getCurrentProfile();
				mAccessToken = AccessToken.getCurrentAccessToken();
				// The profile can lag behind the token right after login, so a missing profile or
				// token goes to the tracker branch instead of failing.
				if (result != null && mProfile != null && mAccessToken != null) {
					AGSHelper.getInstance().getFacebookHelper().setAccessToken(mAccessToken);
					String userName = mProfile.getName();
					String userId = mAccessToken.getUserId();
					String token = mAccessToken.getToken();
					if (FacebookHelper.getInstance().getFacebookSignInCallback() != null) {
						FacebookHelper.getInstance().getFacebookSignInCallback().onSuccess(token, userId, userName);
					}
					finish();
				} else {
					// Profile not loaded yet: wait for it before reporting success
					profileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
							AGSTester.printDebug("ProfileTracker -> onCurrentProfileChanged()");
							// Tracking stops on the first profile change, so this path can report
							// success at most once per tracker.
							profileTracker.stopTracking();
							mProfile = Profile.getCurrentProfile();
							mAccessToken = AccessToken.getCurrentAccessToken();
							if (mProfile != null && mAccessToken != null) {
								String userName = mProfile.getName();
								AGSHelper.getInstance().getFacebookHelper().setAccessToken(mAccessToken);
								String userId = mAccessToken.getUserId();
								String token = mAccessToken.getToken();
								if (FacebookHelper.getInstance().getFacebookSignInCallback() != null) {
									FacebookHelper.getInstance().getFacebookSignInCallback().onSuccess(token, userId, userName);
								}
								finish();
							}
						}
					};
					profileTracker.startTracking();
				}
			}
		});
	}
	
	private void login(Collection<String> permissions) {
		LoginManager.getInstance().logInWithReadPermissions(FacebookSignInActivity.this, permissions);
	}
	
	private void logout() {
		LoginManager.getInstance().logOut();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AGSHelper.getInstance().getFacebookHelper().onActivityResult(requestCode, resultCode, data);	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();

		// Read after initData so that the helper and the login callback are already in place.
		mProfile = Profile.getCurrentProfile();
		mAccessToken = AccessToken.getCurrentAccessToken();
		if (mAccessToken != null && mProfile != null) {
			// 已登入
			if (isNeedLogout) {
				// 登出
				isNeedLogout = false;
				logout();
				try{
					// The 500 ms pause runs on the UI thread between the logout and the new login.
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// permissionList already holds public_profile; with both flags set it becomes
				// [public_profile, user_friends, email].
				if (AGSHelper.getInstance().getFacebookHelper().isSetUserFriendPermission()) {
					permissionList.add(PERMISSION_USER_FRIENDS);
				}
				if (AGSHelper.getInstance().getFacebookHelper().isSetEmailPermission()) {
					permissionList.add(PERMISSION_EMAIL);
				}
			} else {
				AGSTester.printError(AccessToken.getCurrentAccessToken().getPermissions().toString());
				// Only one missing permission is requested per launch. user_friends takes
				// precedence; email is checked when user_friends is not requested. The result comes
				// back through the registered callback.
				if(!AccessToken.getCurrentAccessToken().getPermissions().contains(PERMISSION_USER_FRIENDS)) {
					if(AGSHelper.getInstance().getFacebookHelper().isSetUserFriendPermission()) {
						AGSTester.printError("request user_friends permission");
						List<String> permissions = Arrays.asList(PERMISSION_USER_FRIENDS);
						login(permissions);
						return;
					}
				}
				if(!AccessToken.getCurrentAccessToken().getPermissions().contains(PERMISSION_EMAIL)) {
					if(AGSHelper.getInstance().getFacebookHelper().isSetEmailPermission()) {
						AGSTester.printError("request email permission");
						List<String> permissions = Arrays.asList(PERMISSION_EMAIL);
						login(permissions);
						return;
					}
				}
				AGSHelper.getInstance().getFacebookHelper().setAccessToken(mAccessToken);
				// 权限直接返回
				String token = AccessToken.getCurrentAccessToken().getToken();
				// On this path the id comes from the profile, while the login callback paths take
				// it from the access token.
				String id = mProfile.getId();
				String name = mProfile.getName();
				if (FacebookHelper.getInstance().getFacebookSignInCallback() != null) {
					FacebookHelper.getInstance().getFacebookSignInCallback().onSuccess(token, id, name);
				}
				finish();
				return;
			}
		} else {
			// 未登入
			if (isNeedLogout) {
				// 不登出
				isNeedLogout = false;
			}
			// 登入
			if (AGSHelper.getInstance().getFacebookHelper().isSetUserFriendPermission()) {
				permissionList.add(PERMISSION_USER_FRIENDS);
			}
			if (AGSHelper.getInstance().getFacebookHelper().isSetEmailPermission()) {
				permissionList.add(PERMISSION_EMAIL);
			}
		}
		// Reached from the logout branch and the not-signed-in branch; the other existing-session
		// branches return before this.
		login(permissionList);
	}
	
	@Override
	protected void onDestroy() {
		// The tracker exists only when a login succeeded before the profile loaded; stopping it
		// keeps it from firing after the activity is gone.
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A single back press is consumed and ignored; key repeats and every other key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with activateApp in onResume so app-event logging follows the activity's
		// foreground time.
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
