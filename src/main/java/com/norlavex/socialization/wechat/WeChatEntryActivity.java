/*
 * Handles intents that WeChat sends back to the app. Each intent goes to the IWXAPI held by the
 * WeChatHelper singleton, which calls back into onReq or onResp. onResp picks a handler by
 * response type. That handler turns the error code into a call on the matching WeChatHelper
 * callback, and only if that callback is set. The activity then closes. A callback registered on
 * WeChatHelper before WeChat responds is what receives the result.
 */
package com.norlavex.socialization.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSTester;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat sign-in, share and payment responses and forwards them to the callbacks held by WeChatHelper.
 */

public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent dispatches to onReq or onResp; if it returns false there is nothing to
		// deliver, so the activity closes at once.
		if (!WeChatHelper.getInstance().getIWXAPI().handleIntent(getIntent(), this)) finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent; without it the first intent received
		// would be handled again.
		setIntent(intent);
		if (!WeChatHelper.getInstance().getIWXAPI().handleIntent(getIntent(), this)) finish();
	}

	@Override
	public void onReq(BaseReq req) {

		// Requests that WeChat starts are only logged; every case just breaks.
		AGSTester.printDebug("WeChatEntryActivity -> onReq():type = " + req.getType());
		switch (req.getType()) {
		
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				break;
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            	break;
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {

		AGSTester.printDebug("WeChatEntryActivity -> onResp():type = " + resp.getType());
		// Only sign-in and payment types are matched by name; every other response type is treated
		// as a share result.
		switch (resp.getType()) {

			case ConstantsAPI.COMMAND_SENDAUTH:
				
				onSignInResponse(resp);
				break;
			
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				
				onPurchaseResponse(resp);
				break;
				
			default:
				
				onShareResponse(resp);
				break;
		}
		// Finishing after every response closes this screen once the result has been delivered.
		finish();
	}
	
	private void onSignInResponse(BaseResp resp) {
		
		// The cast relies on onResp sending only COMMAND_SENDAUTH responses here; the code field
		// carries the authorization code.
		SendAuth.Resp response = (SendAuth.Resp)resp;
		
		AGSTester.printDebug("WeChatEntryActivity -> onSignInResponse():errCode = " + resp.errCode);
		AGSTester.printDebug("WeChatEntryActivity -> onSignInResponse():authCode = " + response.code);
		
		// Error codes not listed here, including any new ones, reach no callback at all.
		switch (resp.errCode) {

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				
				if (WeChatHelper.getInstance().getWeChatSignInCallback() != null) {
					WeChatHelper.getInstance().getWeChatSignInCallback().onCancel();
				}
				break;
				
			case BaseResp.ErrCode.ERR_OK:
				
				if (WeChatHelper.getInstance().getWeChatSignInCallback() != null) {
					WeChatHelper.getInstance().getWeChatSignInCallback().onSuccess(response.code);
				}
				break;
				
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
			case BaseResp.ErrCode.ERR_COMM:
			case BaseResp.ErrCode.ERR_SENT_FAILED:
			case BaseResp.ErrCode.ERR_UNSUPPORT:
			case BaseResp.ErrCode.ERR_BAN:
				
				if (WeChatHelper.getInstance().getWeChatSignInCallback() != null) {
					WeChatHelper.getInstance().getWeChatSignInCallback().onError(resp.errCode, resp.errStr);
				}
				break;
		}
	}
	
	private void onShareResponse(BaseResp resp) {
		
		AGSTester.printDebug("WeChatEntryActivity -> onShareResponse():errCode = " + resp.errCode);
		
		// Same mapping as sign-in, except that onSuccess carries no data.
		switch (resp.errCode) {

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				
				if (WeChatHelper.getInstance().getWeChatShareCallback() != null) {
					WeChatHelper.getInstance().getWeChatShareCallback().onCancel();
				}
				break;
				
			case BaseResp.ErrCode.ERR_OK:
				
				if (WeChatHelper.getInstance().getWeChatShareCallback() != null) {
					WeChatHelper.getInstance().getWeChatShareCallback().onSuccess();
				}
				break;
				
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
			case BaseResp.ErrCode.ERR_COMM:
			case BaseResp.ErrCode.ERR_SENT_FAILED:
			case BaseResp.ErrCode.ERR_UNSUPPORT:
			case BaseResp.ErrCode.ERR_BAN:
				
				if (WeChatHelper.getInstance().getWeChatShareCallback() != null) {
					WeChatHelper.getInstance().getWeChatShareCallback().onError(resp.errCode, resp.errStr);
				}
				break;
		}
	}
	
	private void onPurchaseResponse(BaseResp resp) {
		
		AGSTester.printDebug("WeChatEntryActivity -> onPurchaseResponse():errCode = " + resp.errCode);
		
		// Unlike the sign-in and share handlers, the default branch sends every other code to
		// onError, so a set purchase callback hears exactly one outcome per response.
		switch (resp.errCode) {

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				
				if (WeChatHelper.getInstance().getWeChatPurchaseCallback() != null) {
					WeChatHelper.getInstance().getWeChatPurchaseCallback().onCancel();
				}				
				break;
				
			case BaseResp.ErrCode.ERR_OK:
				
				if (WeChatHelper.getInstance().getWeChatPurchaseCallback() != null) {
					WeChatHelper.getInstance().getWeChatPurchaseCallback().onSuccess();
				}
				break;
				
			default:
				
				if (WeChatHelper.getInstance().getWeChatPurchaseCallback() != null) {
					WeChatHelper.getInstance().getWeChatPurchaseCallback().onError(resp.errCode, resp.errStr);
				}
				break;
		}
	}
}
