/*
 * Signs in with a Google account through a single shared instance. checkState must run first,
 * building sign-in options from the web client id resource; requestLogin then stores the callback
 * and starts the sign-in screen. onActivityResult takes that callback once, clears it, and reports
 * success, cancellation or error from the returned account or ApiException status code. On success
 * it also records the sign-in on AGSHelper before calling onSuccess.
 */
package com.norlavex.socialization.google.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.norlavex.ags.R;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.FormatUtil;

/**
 * Google sign-in through Play services: requestLogin starts Google's sign-in screen for
 * REQUEST_CODE_SIGN_IN, and the result, which AGSManager.onActivityResult hands on, reports
 * onSuccess(idToken, account id, display name) and lets the Games client connect.
 * The ID token is issued for the web client id in the string default_web_client_id.
 */
public class GoogleSignInHelper {
	private static final int REQUEST_CODE_SIGN_IN = 9002;
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one callback and one
	 * set of options.
	 */
	private static GoogleSignInHelper instance;
	private GoogleSignInOptions mOptions;
	private GoogleSignInCallback mGoogleSignInCallback;

	private GoogleSignInHelper() {
	}

	public static synchronized GoogleSignInHelper getInstance() {
		if (instance == null) {
			instance = new GoogleSignInHelper();
		}
		return instance;
	}

	public interface GoogleSignInCallback {
		void onCancel();

		void onError();

		void onSuccess(String token, String uid, String name);
	}

	public void checkState(Activity activity) {
		String clientId = activity.getString(R.string.default_web_client_id);
		// An empty client id leaves mOptions null, and requestLogin then reports onError without
		// opening any screen.
		mOptions = FormatUtil.isEmpty(clientId) ? null : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(clientId).requestProfile().build();
		AGSTester.printDebug("GoogleSignInHelper -> checkState():ready = " + (mOptions != null));
	}

	/** With isNeedLogout the last account is signed out first, so the user picks one again. */
	public void requestLogin(Activity activity, boolean isNeedLogout, GoogleSignInCallback callback) {
		// A new request replaces any callback still waiting from an earlier one.
		mGoogleSignInCallback = callback;
		if (mOptions == null) {
			callback.onError();
			return;
		}
		GoogleSignInClient client = GoogleSignIn.getClient(activity.getApplicationContext(), mOptions);
		if (isNeedLogout) {
			// Sign-out is not awaited; the sign-in screen starts right after it.
			client.signOut();
		}
		activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored so this can sit in a shared onActivityResult chain; a
		// null callback means the result was already handled.
		if (requestCode != REQUEST_CODE_SIGN_IN || mGoogleSignInCallback == null) {
			return;
		}
		GoogleSignInCallback callback = mGoogleSignInCallback;
		// Cleared before the callback runs, so a callback that starts another login keeps its new
		// callback.
		mGoogleSignInCallback = null;
		try {
			GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
			AGSTester.printDebug("GoogleSignInHelper -> onActivityResult():id = " + account.getId());
			AGSHelper.getInstance().setSignInWithGoogle(true);
			callback.onSuccess(account.getIdToken(), account.getId(), account.getDisplayName());
		} catch (ApiException e) {
			AGSTester.printDebug("GoogleSignInHelper -> onActivityResult():statusCode = " + e.getStatusCode());
			// Only the cancelled status becomes onCancel; every other status code becomes onError.
			if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
				callback.onCancel();
			} else {
				callback.onError();
			}
		}
	}
}
