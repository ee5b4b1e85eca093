/*
 * Reads Twitter credentials from the app's manifest metadata and posts text, image or link shares
 * through the Twitter SDK from one shared instance. checkState must run first, because it loads
 * the key, secret and callback URL into fields and sets the readiness flag. Each share method
 * returns quietly unless that flag is set. The first share call initializes the SDK with the
 * stored values, and every later call reuses that setup. Empty titles and contents are turned into
 * "" before posting.
 */
package com.norlavex.socialization.twitter;

import android.app.Activity;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.twitter.OnTwitterPostListener;
import com.twitter.TwitterSDK;

public class TwitterHelper {

	/**
	 * These result codes are only written to the debug log by checkState, to show which metadata
	 * check decided readiness; 0 means both required values were found.
	 */
	private static final int RESULT_INIT_TWITTER_SUCCESS = 0;
	
	private static final int RESULT_INIT_TWITTER_WITHOUT_APPKEY = 1;
	
	private static final int RESULT_INIT_TWITTER_WITHOUT_SECRET = 2;
	
	private static final int RESULT_INIT_TWITTER_WITHOUT_APP = 3;
	
	private static TwitterHelper instance;
	
	/**
	 * Non-null once the SDK has been initialized, which makes initTwitter a one-time step.
	 */
	private OnTwitterPostListener mOnTwitterPostListener = null;
	
	private String mTwitterAppKey = null;
	
	private String mTwitterAppSecret = null;
	
	private String mTwitterCallbackUrl = null;

	/**
	 * Set only by checkState; while it is false, every share method returns without doing
	 * anything.
	 */
	private boolean checkState = false;
	
	private TwitterHelper() {
	}

	public static synchronized TwitterHelper getInstance() {
		
		if (instance == null) instance = new TwitterHelper();
		
		return instance;
	}
	
	private void initTwitter(Activity activity, String consumerKey, String consumerSecret, String callbackUrl) {
		
		// The listener is the guard, so sdkInitialize runs at most once per instance; credentials
		// that a later checkState reloads never reach the SDK.
		if (mOnTwitterPostListener == null) {
			
			mOnTwitterPostListener = new OnTwitterPostListener() {
				@Override
				public void onPost(int resultCode, String resultMessage) {
				}
			};
			
			TwitterSDK.sdkInitialize(activity, consumerKey, consumerSecret, callbackUrl, mOnTwitterPostListener);
		}
	}
	
	public void checkState(Activity activity) {
		
		int resultCode = RESULT_INIT_TWITTER_SUCCESS;
		
		// A missing or empty key stops the check with readiness false, and the secret and callback
		// URL are not read.
		mTwitterAppKey = AppUtil.getAppMeta(activity).getString("twitter_app_key", null);
		
		if (TextUtils.isEmpty(mTwitterAppKey)) {
			resultCode = RESULT_INIT_TWITTER_WITHOUT_APPKEY;
			AGSTester.printDebug("TwitterHelper -> checkState():resultCode = " + resultCode);
			checkState = false;
			return;
		}
		
		mTwitterAppSecret = AppUtil.getAppMeta(activity).getString("twitter_app_secret", null);
		
		if (TextUtils.isEmpty(mTwitterAppSecret)) {
			resultCode = RESULT_INIT_TWITTER_WITHOUT_SECRET;
			AGSTester.printDebug("TwitterHelper -> checkState():resultCode = " + resultCode);
			checkState = false;
			return;
		}
		
		// The callback URL defaults to "", so its absence does not block readiness.
		mTwitterCallbackUrl = AppUtil.getAppMeta(activity).getString("twitter_callback_url", "");
		
		AGSTester.printDebug("TwitterHelper -> checkState():resultCode = " + resultCode);
		
		checkState = true;
	}
	
	public boolean isReady() {
		
		return checkState;
	}
	
	public void shareImage(Activity activity, String title, String content, String imagePath) {
		
		if (isReady()) {

			try {
				
				// Initialization happens before the arguments are checked, so the SDK gets set up
				// even when an empty image path then returns without posting.
				initTwitter(activity, mTwitterAppKey, mTwitterAppSecret, mTwitterCallbackUrl);
				
				title = (FormatUtil.isEmpty(title)) ? "" : title;
				
				content = (FormatUtil.isEmpty(content)) ? "" : content;
				
				// The image is required here; an empty path ends the call silently, with no post
				// and no error.
				if (FormatUtil.isEmpty(imagePath)) return;
				
				TwitterSDK.post(title, content, imagePath, null);
				
			} catch (Exception e) {
				// Exceptions are only printed, so the caller gets no sign that the share failed.
				e.printStackTrace();
			}
		}
	}
	
	public void shareLink(Activity activity, String title, String content, String imagePath, String linkUrl) {
		
		if (isReady()) {

			try {
				
				initTwitter(activity, mTwitterAppKey, mTwitterAppSecret, mTwitterCallbackUrl);
				
				title = (FormatUtil.isEmpty(title)) ? "" : title;
				
				content = (FormatUtil.isEmpty(content)) ? "" : content;
				
				// The image is optional for a link share and becomes ""; the link URL is what
				// makes the post required.
				imagePath = (FormatUtil.isEmpty(imagePath)) ? "" : imagePath;
				
				if (FormatUtil.isEmpty(linkUrl)) return;
				
				TwitterSDK.post(title, content, imagePath, linkUrl);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void shareText(Activity activity, String title, String content) {
		
		if (isReady()) {

			try {
				
				initTwitter(activity, mTwitterAppKey, mTwitterAppSecret, mTwitterCallbackUrl);
				
				title = (FormatUtil.isEmpty(title)) ? "" : title;
				
				content = (FormatUtil.isEmpty(content)) ? "" : content;
				
				// Passing null for both image and link posts text only.
				TwitterSDK.post(title, content, null, null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
