/*
 * Wraps a Gash payment SDK purchase in a lazily created singleton. checkState must run first: it
 * sets the ready flag from EglsBase.isGashPay, and while that flag is false requestPurchase and
 * onActivityResult do nothing. requestPurchase stores the order id and opens SdkActivity for a
 * result. onActivityResult parses the returned JSON and reports either SUCCESS with the stored
 * order id or ERROR through AGSHelper's data submit callback.
 */
package com.norlavex.socialization.gash;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.gashpoint.gpclientsdk.SdkActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description  GA点付费
 *
 */

public class GashHelper {

	private static GashHelper instance;

	private static final int RESULT_INIT_GASH_SUCCESS = 0;
	private static final int RESULT_INIT_GASH_WITHOUT_PARAM = 1;
	private static final int RESULT_INIT_GASH_WITHOUT_ABLE = 2;
	private static final int RESULT_INIT_GASHWITHOUT_APP = 3;
	private static final int RESULT_INIT_GASH_WITHOUT_NOTIFY_URL = 4;
	public static final int REQUEST_CODE = 1;
	public static final int RESULT_CODE = 1;
	/**
	 * Kept from requestPurchase so the success report can carry it; a second purchase made before
	 * a result arrives overwrites it.
	 */
	private String eglsOrderId = null;
	private boolean checkState = false;
	
	public static synchronized GashHelper getInstance() {
		if (instance == null) {
			instance = new GashHelper();
		}
		return instance;
	}
	
	private GashHelper() {
		
	}
	
	public void checkState(Activity activity) {
		// The result code is only logged; the ready flag is what the other methods read.
		int resultCode = RESULT_INIT_GASH_SUCCESS;
		if (!EglsBase.isGashPay()) {
			resultCode = RESULT_INIT_GASH_WITHOUT_ABLE;
			checkState = false;
		} else {
			checkState = true;
		}
		AGSTester.printDebug("GashHelper -> checkState():resultCode = " + resultCode);
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (!isReady()) {
			return;
		}
		// Success needs request code 1, result code 1, PAY_STATUS "S" and PAY_RCODE "0000";
		// anything else, including missing keys (read as "") or unparsable JSON, falls through to
		// the ERROR report.
		if (requestCode == REQUEST_CODE && RESULT_CODE == resultCode) {
			String sdkResultString = data.getStringExtra("SDKRESULT");
			AGSTester.printDebug("GashHelper -> onActivityResult():sdkResult = " + sdkResultString);
			try {
				JSONObject sdkResult = new JSONObject(sdkResultString);
				String payStatus = sdkResult.optString("PAY_STATUS", "");
				String payRCode = sdkResult.optString("PAY_RCODE", "");
				if ("S".equals(payStatus) && "0000".equals(payRCode)) {
					if (AGSHelper.onAGSDataSubmitCallback != null) {
						ContentValues values = new ContentValues();
						values.put("eglsOrderId", eglsOrderId);
						AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), values);
					}
					return;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (AGSHelper.onAGSDataSubmitCallback != null) {
			AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
		}
	}
	
	// GA帖付费
	public void requestPurchase(Activity activity, String eglsOrderId, String token) {
		if (!isReady()) {
			return;
		}
		this.eglsOrderId = eglsOrderId;
		Intent intent = new Intent(activity, SdkActivity.class); 
		intent.putExtra("COID", eglsOrderId);
		intent.putExtra("TOKEN", token);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

}
