/*
 * Manages a Google Play Games client for achievements, held in a singleton. checkState reads the
 * games app id from app metadata; when it is present and not "0" it stores the activity, marks the
 * helper ready and builds the client once through initAchievement. signInAchievement connects the
 * client only when AGSHelper reports a Google sign-in. The client reconnects after a suspended
 * connection or after a sign-in resolution returns RESULT_OK. Unlock, increment, display, sign-out
 * and disconnect act only when the helper is ready, the client is built and it is connected;
 * otherwise they return without effect.
 */
package com.norlavex.socialization.google.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class GoogleGamesHelper {
	private static GoogleGamesHelper instance;
	private Activity mActivity;
	/**
	 * Built at most once, because initAchievement checks it for null.
	 */
	private GoogleApiClient mGoogleApiClient;
	private String mGoogleGamesAppId = null;
	private static final int RESULT_INIT_GOOOGLE_GAMES_SUCCESS = 0;
	private static final int RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APPID = 1;
	private static final int RESULT_INIT_GOOOGLE_GAMES_WITHOUT_SECRET = 2;
	private static final int RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APP = 3;
	private boolean isInitAchievementOK = false;
	private boolean checkState = false;
	
	public static synchronized GoogleGamesHelper getInstance() {
		if(instance == null) {
			instance = new GoogleGamesHelper();
		}
		return instance;
	}
	
	private GoogleGamesHelper() {
		
	}
	
	public void checkState(Activity activity) {
		mGoogleGamesAppId = AppUtil.getAppMeta(activity).getString("com.google.android.gms.games.APP_ID", null);
		String resultCode = null;
		// A value of "0" counts as a missing app id, the same as an empty or absent one.
		if(FormatUtil.isEmpty(mGoogleGamesAppId) || mGoogleGamesAppId.equals("0")) {
			resultCode = RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APPID + "";
			checkState = false;
		} else {
			resultCode = RESULT_INIT_GOOOGLE_GAMES_SUCCESS+"";
			// mActivity must be set before initAchievement, because the client builder and the
			// failure handler use it.
			mActivity = activity;
			checkState = true;
			initAchievement();
		}
		AGSTester.printDebug("GoogleGamesHelper -> checkState():resultCode = " + resultCode);
	}
	
	public void disconnectAchievement() {
		if(isReady() && isInitAchievementOK && isSignInAchievement()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	public void incrementAchievement(String id, int count) {
		if(isReady() && isInitAchievementOK && isSignInAchievement()) {
			Games.Achievements.increment(mGoogleApiClient, id, count);
		}
	}
	
	public void initAchievement() {
		// A later checkState with another activity updates mActivity but keeps the client built
		// with the first one.
		if(isReady() && mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
					// A null player is logged as the text "null".
					String displayName = (player == null) ? "null" : player.getDisplayName();
					AGSTester.printDebug("ConnectionCallbacks -> onConnected():displayName = " + displayName);
				}
				@Override
				public void onConnectionSuspended(int cause) {
					AGSTester.printDebug("ConnectionCallbacks -> onConnectionSuspended()");
					// A suspended connection is retried at once with the same client.
					mGoogleApiClient.connect();
				}
			}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {					
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					int errCode = connectionResult.getErrorCode();
					AGSTester.printDebug("ConnectionCallbacks -> onConnectionFailed():errCode = " + errCode);
					AGSTester.printDebug("ConnectionCallbacks -> onConnectionFailed():errMessage = " + connectionResult.getErrorMessage());
					// Request code 9001 here is the one onActivityResult matches when it
					// reconnects.
					BaseGameUtils.resolveConnectionFailure(mActivity, mGoogleApiClient, connectionResult, 9001, 0);
				}
			}).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			isInitAchievementOK = true;
		}
	}
	
	public boolean isInitAchievement(){
		return isInitAchievementOK;
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	public boolean isSignInAchievement(){
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			return true;
		}else {
			return false;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!isReady() || !isInitAchievementOK) {
			return;
		}
		// 9001: sign-in resolution request code used in onConnectionFailed
		if(requestCode == 9001 && resultCode == Activity.RESULT_OK) {
			// Only RESULT_OK reconnects; a cancelled resolution leaves the client disconnected.
			mGoogleApiClient.connect();
		}
	}
	
	public void openAchievement(){
		if(isReady() && isInitAchievementOK && isSignInAchievement()) {
			if(mActivity != null) {
				// The achievements screen uses request code 5001, which onActivityResult here does
				// not act on.
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 5001);
			}
		}
	}
	
	public void signInAchievement(){
		// The connect call is skipped when the client is already connected or the user did not
		// sign in with Google.
		if(isReady() && isInitAchievementOK && mGoogleApiClient != null && !mGoogleApiClient.isConnected() && AGSHelper.getInstance().isSignInWithGoogle()) {
			mGoogleApiClient.connect();
		}
	}
	
	public void signOutAchievement() {
		if(isReady() && isInitAchievementOK && isSignInAchievement()){
			// Sign-out is issued while the client is still connected, and only then is the
			// connection closed.
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}
	
	public void unlockAchievement(String id) {
		if(isReady() && isInitAchievementOK && isSignInAchievement()) {
			Games.Achievements.unlock(mGoogleApiClient, id);
		}
	}

}
