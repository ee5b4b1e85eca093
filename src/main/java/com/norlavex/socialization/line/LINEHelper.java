package com.norlavex.socialization.line;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norlavex.ags.R;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.File;
import java.net.URLEncoder;

public class LINEHelper {

	private static final int RESULT_INIT_LINE_SUCCESS = 0;
	private static final int RESULT_INIT_LINE_WITHOUT_APPID = 1;
	private static final int RESULT_INIT_LINE_WITHOUT_SECRET = 2;
	private static final int RESULT_INIT_LINE_WITHOUT_APP = 3;

	private static LINEHelper instance = null;

	private LINEHelper() {
	}

	/**
	 * Creates the instance on first use; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized LINEHelper getInstance() {
		if (instance == null) {
			instance = new LINEHelper();
		}

		return instance;
	}

	/**
	 * Ready flag read by isReady; it stays false until checkState runs.
	 */
	private boolean checkState = false;

	/**
	 * The result code is fixed at success, so every call sets the ready flag to true.
	 */
	public void checkState(Activity activity) {
		// 检测状态
		int resultCode = RESULT_INIT_LINE_SUCCESS;
		
		AGSTester.printDebug("LINEHelper -> checkState():resultCode = " + resultCode);
		
		// 检测结果
		checkState = resultCode == RESULT_INIT_LINE_SUCCESS;
	}

	public boolean isReady() {
		return checkState;
	}

	/** 检测是否安装LINE */
	private boolean checkInstallation(Activity activity) {
		try {
			PackageInfo pInfo = activity.getPackageManager()
					.getPackageInfo("jp.naver.line.android", 0);
			if (pInfo != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	/**
	 * Overwritten by each share that finds LINE installed.
	 */
	private LINEShareCallback mLINEShareCallback = null;

	/** 分享纯文本信息到LINE */
	public void shareText(Activity activity, String text, LINEShareCallback callback) {
		if (!isReady()) {
			return;
		}

		if (FormatUtil.isEmpty(text)) {
			return;
		}

		try {
			// line://msg/text/LINEに表示させたいテキスト
			if (checkInstallation(activity)) {
				mLINEShareCallback = callback;
				// Text is URL-encoded as UTF-8 so reserved characters survive in the URI, e.g. "a
				// b" becomes "a+b".
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8")));
				activity.startActivity(intent);
				// onSuccess fires as soon as startActivity returns, which means LINE was opened,
				// not that a message was sent.
				if (null != mLINEShareCallback) {
					mLINEShareCallback.onSuccess();
				}
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
			}
		} catch (Exception ex) {
			// Errors such as no app handling the URI are only printed; no callback is invoked.
			ex.printStackTrace();
		}
	}

	/** 分享纯文本URL到LINE */
	public void shareLink(Activity activity, String linkUrl, LINEShareCallback callback) {
		if (!isReady()) {
			return;
		}

		if (FormatUtil.isEmpty(linkUrl)) {
			return;
		}

		try {
			// line://msg/text/LINEに表示させたいテキスト
			if (checkInstallation(activity)) {
				mLINEShareCallback = callback;
				// Same flow as shareText: the link is sent through the text scheme, so LINE
				// receives it as message text.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("line://msg/text/" + URLEncoder.encode(linkUrl, "utf-8")));
				activity.startActivity(intent);
				if (null != mLINEShareCallback) {
					mLINEShareCallback.onSuccess();
				}
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 分享图片到LINE */
	public void shareImage(Activity activity, String imgPath, LINEShareCallback callback) {
		if (!isReady()) {
			return;
		}

		if (FormatUtil.isEmpty(imgPath)) {
			return;
		}

		File imgFile = new File(imgPath);
		// A missing path or a directory returns with no toast and no callback.
		if(!imgFile.exists() || !imgFile.isFile()){
			return;
		}
		
		try {
			// line://msg/image/LINEに表示させたい画像へのパス
			if (checkInstallation(activity)) {
				mLINEShareCallback = callback;
				// Unlike text and links, the file path is appended to the URI without encoding.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("line://msg/image/" + imgPath));
				activity.startActivity(intent);
				if (null != mLINEShareCallback) {
					mLINEShareCallback.onSuccess();
				}
			} else {
				LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 分享消息回调 */
	public interface LINEShareCallback { // 回调
		/**
		 * The share methods in this class invoke only onSuccess; onError and onCancel are not
		 * called here.
		 */
		public void onError(int code, String info);

		public void onSuccess();

		public void onCancel();
	}

}
