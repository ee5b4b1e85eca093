package com.norlavex.socialization.google.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Resolves a failed Games connection: starts the resolution for requestCode when there is one
 * (its result should reconnect the client), else shows Play services' error dialog, or the
 * fallback message when there is no dialog and fallbackErrorMessage is a string id.
 */
public class BaseGameUtils {

	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, int fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				// True only when a resolution screen started; its result arrives with requestCode.
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was cancelled before it was sent: try again.
				client.connect();
				// Returns false after retrying, with no dialog shown.
				return false;
			}
		}
		// requestCode is also used if the dialog starts its own fix.
		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), requestCode);
		if (dialog == null && fallbackErrorMessage != 0) {
			dialog = new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
					.setNeutralButton(android.R.string.ok, null).create();
		}
		if (dialog != null) {
			dialog.show();
		}
		// False whenever no resolution screen started, even when a dialog was shown.
		return false;
	}
}
