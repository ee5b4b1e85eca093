/*
 * Holds process-wide state for the socialization layer: two key-value prop files on external
 * storage, a Google sign-in flag and a static data-submit callback. It also has accessors that
 * return each platform helper's own singleton. initSystemProp and initGameProp create their
 * folders and files when missing and load them into maps. The getters create those maps lazily, so
 * they are never null, though they stay empty until loaded. A flag in the system prop can switch
 * on debug printing in AGSTester.
 */
package com.norlavex.socialization.components;

import android.app.Activity;
import android.os.Environment;

import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.crunchyroll.CrunchyRollHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.gash.GashHelper;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.line.LINEHelper;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.onestore.OneStoreHelperV5;
import com.norlavex.socialization.sina.WeiBoHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.twitter.TwitterHelper;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class AGSHelper {
    private static AGSHelper instance;
    private boolean isSignInWithGoogle = false;
    /**
     * Static, so one callback is shared by all callers; setOnAGSDataSubmitCallback replaces it.
     */
    public static OnAGSDataSubmitCallback onAGSDataSubmitCallback;
    
    /**
     * Filled from gamePropFile by initGameProp; callers reach it through getGamePropData.
     */
    private HashMap<String, String> gamePropData;
    private File gamePropFile;
    
    private HashMap<String, String> sysPropData;
    private File sysPropFile;

    private AGSHelper() {
    }

    public static synchronized AGSHelper getInstance() {
        if (instance == null) {
            instance = new AGSHelper();
        }
        return instance;
    }

    public void initGameProp() {
		String PATH;
		File propFileDir;

		// Builds <external storage>/EGLS/<encoded package name>/player.prop, one file per app
		// under a common folder.
		PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "EGLS";
		propFileDir = new File(PATH);
		// mkdirs also creates missing parents. If a folder cannot be made, createNewFile below
		// throws IOException, which is only printed, and loading is skipped because the file does
		// not exist.
		if (!propFileDir.exists()) {
			propFileDir.mkdirs();
		}
		
		// Package Name
		PATH = propFileDir.getAbsolutePath() + File.separator + AppUtil.enCode(EglsBase.packageName);
		propFileDir = new File(PATH);
		if (!propFileDir.exists()) {
			propFileDir.mkdirs();
		}

		PATH = propFileDir.getAbsolutePath() + File.separator
				+ "player.prop";
		gamePropFile = new File(PATH);
		
		if (gamePropFile != null
				&& !gamePropFile.exists()) { // 檔案不存在，創建新檔
			try {
				gamePropFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Loading runs only for an existing regular file, so a failed create leaves the map empty.
		if (gamePropFile.exists() && gamePropFile.isFile()) {
			FileUtil.loadPropFile(gamePropFile, getGamePropData());
		}
		
		if (getGamePropData() != null) {
			getGamePropData().size();
		}
    }
    
    public void initSystemProp() {
		String PATH;
		File propFile;

		// The system file is <external storage>/EGLS/egls.prop; the path has no package part, so
		// every app that calls this on the device shares it.
		PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "EGLS";
		propFile = new File(PATH);
		if (!propFile.exists()) {
			propFile.mkdirs();
		}

		PATH = propFile.getAbsolutePath() + File.separator
				+ "egls.prop";
		sysPropFile = new File(PATH);
		if (sysPropFile != null
				&& !sysPropFile.exists()) { // 檔案不存在，創建新檔
			try {
				sysPropFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (sysPropFile.exists() && sysPropFile.isFile()) {
			FileUtil.loadPropFile(sysPropFile, getSysPropData());
		}
		
		// Boolean.parseBoolean returns true only for "true" in any letter case. A missing key or
		// other text leaves printing as it was, since false is never passed to setPrint.
		if (getSysPropData() != null && getSysPropData().size() > 0) {
			String strOpenGodModeForWarrior = getSysPropData().get("OpenGodModeForWarrior");
			try {
				boolean openGodModeForWarrior = Boolean.parseBoolean(strOpenGodModeForWarrior);
				if (openGodModeForWarrior) { // true 時開啟除錯輸出
	        		AGSTester.setPrint(openGodModeForWarrior);
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Each accessor returns that helper's own singleton; AGSHelper keeps no reference to them.
     */
    public AliPayHelper getAliPayHelper() {
        return AliPayHelper.getInstance();
    }

    public CrunchyRollHelper getCRHelper() {
        return CrunchyRollHelper.getInstance();
    }

    public FacebookHelper getFacebookHelper() {
        return FacebookHelper.getInstance();
    }

    public GashHelper getGashHelper() {
        return GashHelper.getInstance();
    }

    public GoogleGamesHelper getGoogleGamesHelper() {
        return GoogleGamesHelper.getInstance();
    }
    
    public GooglePlayHelper getGooglePlayHelper() {
        return GooglePlayHelper.getInstance();
    }
    
    public GoogleSignInHelper getGoogleSignInHelper() {
    	return GoogleSignInHelper.getInstance();
    }

    public LINEHelper getLINEHelper() {
        return LINEHelper.getInstance();
    }

    public MyCardHelper getMyCardHelper() {
        return MyCardHelper.getInstance();
    }

    public NaverHelper getNaverHelper() {
        return NaverHelper.getInstance();
    }
    
    public OneStoreHelperV5 getOneStoreHelper() {
        return OneStoreHelperV5.getInstance();
    }
    
    // 取得儲存在遊戲上的本地值的檔案(內容)，型態為 文字
    public HashMap<String, String> getGamePropData() {
		// Created on first access, so callers and FileUtil.loadPropFile always get a map to fill.
		if (gamePropData == null) {
			gamePropData = new HashMap<String, String>();
		}
		
		return gamePropData;
	}
    
    // 取得儲存在遊戲上的本地值的檔案
	public File getGamePropFile() {
		// Null until initGameProp has run.
		return gamePropFile;
	}
	
	// 取得系統儲存在遊戲上的本地值的檔案(內容)，型態為 文字
	public HashMap<String, String> getSysPropData() {
		if (sysPropData == null) {
			sysPropData = new HashMap<String, String>();
		}
		
		return sysPropData;
	}
	
	// 取得系統儲存在遊戲上的本地值的檔案
	public File getSysPropFile() {
		// Null until initSystemProp has run.
		return sysPropFile;
	}

    public TencentHelper getTencentHelper() {
        return TencentHelper.getInstance();
    }

    public TwitterHelper getTwitterHelper() {
        return TwitterHelper.getInstance();
    }

    public WeChatHelper getWeChatHelper() {
        return WeChatHelper.getInstance();
    }

    public WeiBoHelper getWeiBoHelper() {
        return WeiBoHelper.getInstance();
    }

    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. When the user can fix it, an error dialog
        // is shown first with request code 9000, and its outcome comes back through the activity's
        // onActivityResult.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        9000).show();
            }
            return false;
        }
        return true;
    }
    
    public boolean isSignInWithGoogle(){
    	return isSignInWithGoogle;
    }

    public void setOnAGSDataSubmitCallback(OnAGSDataSubmitCallback onAGSDataSubmitCallback) {
        // Assigns the static field, so the instance used for the call does not matter.
        AGSHelper.onAGSDataSubmitCallback = onAGSDataSubmitCallback;
    }
    
    // 代表是否使用 Google+登入
    public void setSignInWithGoogle(boolean isSignInWithGoogle) {
		this.isSignInWithGoogle = isSignInWithGoogle;
	}
}
