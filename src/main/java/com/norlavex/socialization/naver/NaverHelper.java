package com.norlavex.socialization.naver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;

import java.io.File;

/**
 * Naver with plain intents, as LINEHelper does for LINE: the game's cafe (meta-data
 * naver_cafe_url, KR builds only) opens with ACTION_VIEW in the Naver Cafe app or a browser, and
 * shares go with ACTION_SEND to the NAVER app. As with LINE, onSuccess means the app was started.
 */
public class NaverHelper {
	private static final String NAVER_PACKAGE = "com.nhn.android.search";
	private static final int RESULT_SHARE_WITHOUT_APP = 1;
	private static final int RESULT_SHARE_FAILED = 2;
	private static NaverHelper instance;
	private String mCafeUrl;
	private boolean checkState = false;

	private NaverHelper() {
	}

	public static synchronized NaverHelper getInstance() {
		if (instance == null) {
			instance = new NaverHelper();
		}
		return instance;
	}

	public interface NaverShareCallback {
		void onSuccess();

		void onError(int code, String message);

		void onCancel();
	}

	public void checkState(Activity activity) {
		mCafeUrl = AppUtil.getAppMeta(activity).getString("naver_cafe_url", "");
		// Missing meta-data reads as "", which keeps the helper not ready. Outside KR builds it is
		// never ready.
		checkState = EglsBase.isKRPublishment() && !FormatUtil.isEmpty(mCafeUrl);
		AGSTester.printDebug("NaverHelper -> checkState():checkState = " + checkState);
	}

	public boolean isReady() {
		return checkState;
	}

	/**
	 * Opens the game's cafe. The menu and the two flags are options of Naver's in-game cafe
	 * widget; the cafe page takes none of them, nor the account id, which is only logged.
	 */
	public void requestNaverCafe(Activity activity, int menu, String accountId, boolean flag1, boolean flag2) {
		AGSTester.printDebug("NaverHelper -> requestNaverCafe():accountId = " + accountId);
		// When the helper is not ready this does nothing and reports nothing.
		if (isReady() && activity != null) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mCafeUrl)));
		}
	}

	public void shareText(Activity activity, String subject, String text, NaverShareCallback callback) {
		// Shares do not depend on checkState and work in any build.
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		share(activity, intent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text), callback);
	}

	public void shareImage(Activity activity, String subject, String content, String picPath, NaverShareCallback callback) {
		File picFile = new File(picPath);
		// A missing path or a directory fails before any intent is built.
		if (!picFile.isFile()) {
			callback.onError(RESULT_SHARE_FAILED, "no image at " + picPath);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picFile));
		share(activity, intent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, content), callback);
	}

	private void share(Activity activity, Intent intent, NaverShareCallback callback) {
		try {
			// Checked first so that a missing app is reported as RESULT_SHARE_WITHOUT_APP and not
			// as a failed start.
			activity.getPackageManager().getPackageInfo(NAVER_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			callback.onError(RESULT_SHARE_WITHOUT_APP, "NAVER is not installed");
			return;
		}
		try {
			// setPackage skips the chooser. A RuntimeException such as ActivityNotFoundException
			// becomes RESULT_SHARE_FAILED, and onCancel is never called from this class.
			activity.startActivity(intent.setPackage(NAVER_PACKAGE));
			callback.onSuccess();
		} catch (RuntimeException e) {
			callback.onError(RESULT_SHARE_FAILED, e.getMessage());
		}
	}
}
