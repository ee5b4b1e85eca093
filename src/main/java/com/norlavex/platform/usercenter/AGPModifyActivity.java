/*
 * Runs a change-password screen where submit checks the three fields in turn and compares the old
 * password with the decoded cached account password. Only when every check passes does it ask
 * AGPNativeHelper for the change. The reply arrives in handleResultFromPlatform: success empties
 * the cached password, rewrites the stored last account and player record through DatabaseManager,
 * and finishes with MODIFY_PASSWORD_SUCCESS. A failure only toasts the message and leaves the
 * screen open, and closing always reports MODIFY_PASSWORD_CANCEL.
 */
package com.norlavex.platform.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.LogUtil;

/**
 * 修改密码界面
 */
public class AGPModifyActivity extends AGPBaseActivity implements View.OnClickListener {
	private EditText etModifyOldPassword;
	private EditText etModifyNewPassword;
	private EditText etModifyConfirmPassword;
	private Button btnModifySubmit;
	private ImageButton ibModifyClose;
	/**
	 * Overwritten on every submit press, even when validation then fails; null until the first
	 * press.
	 */
	private String newPassword = null;
	
	/**
	 * 关闭自身
	 */
	private void closeSelf() {
		this.finish();
	}
	
	/**
	 * 修改cp的界面
	 * @param view
	 */
	protected void changeUI(View view) {
	}
    
	/**
	 * 实现返回接口
	 * @param state
	 * @param requestAction
	 * @param responseCode
	 * @param responseMsg
	 */
	@Override
	protected void handleResultFromPlatform(final int state, int requestAction, int responseCode, String responseMsg) {
		// 修改密码
		if (requestAction == Action.Request.CHANGE_PASSWORD.ordinal()) {
			// Only CHANGE_PASSWORD replies get here, and state is not checked, so the response
			// code alone decides success or failure.
			if (responseCode == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_57));
                // The cached password is emptied before the account is saved below, so the saved
                // player record gets the emptied value rather than the old one.
                AgpManager.getInstance().getCachedAccount().setUserPassword("", false);
                // 保存账号信息
                DatabaseManager databaseManager = new DatabaseManager(AGPModifyActivity.this);
                // Clearing first leaves the current account as the only last-account entry; the
                // database is closed before the screen finishes.
                databaseManager.clearLast();
                databaseManager.replaceLast(AgpManager.getInstance().getCachedAccount().getEglsAccount());
                databaseManager.replacePlayer(AgpManager.getInstance().getCachedAccount());
                databaseManager.close();
                LogUtil.toast(AGPModifyActivity.this, getString(R.string.egls_agp_sys_tip_53));
                // The result is the enum ordinal, so callers compare it against Action.Step
                // ordinals.
                setResult(Action.Step.MODIFY_PASSWORD_SUCCESS.ordinal());
                closeSelf();
			} else {
				// 修改失败
				LogUtil.toast(AGPModifyActivity.this, responseMsg);
			}
		}
	}
	
	/**
	 * 自定义onCreate
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initData() {
	}

	protected void initViews() {
		setContentView(R.layout.egls_agp_modify_layout);
		
		// 关闭
		ibModifyClose = (ImageButton) findViewById(R.id.ib_modify_close);
		ibModifyClose.setOnClickListener(this);
		
		// 旧的密码
		etModifyOldPassword = (EditText) findViewById(R.id.et_modify_old_password);
		// 新的密码
		etModifyNewPassword = (EditText) findViewById(R.id.et_modify_new_password);
		// 确认输入的密码
		etModifyConfirmPassword = (EditText) findViewById(R.id.et_modify_recheck_password);
		// 提交修改后的密码
		btnModifySubmit = (Button) findViewById(R.id.btn_modify_submit);
		btnModifySubmit.setOnClickListener(this);
	}
	/* 页面监听事件   */
	public void onClick(View v) {
		if (v.equals(ibModifyClose)) {
			onPressCross(false);
		} else if (v.equals(btnModifySubmit)) {
			final String oldPassword = etModifyOldPassword.getText().toString();	// 取得用户输入的密码
	        newPassword = etModifyNewPassword.getText().toString();	// 取得用户输入的密码（新）
	        final String confirmPassword = etModifyConfirmPassword.getText().toString();	// 取得用户确认的密码
			
	        int tempId = -1;
			// The first failing check picks the tip, in this order: empty old, empty new, empty
			// confirm, mismatch, then wrong old password. For example, old 'a', new 'b', confirm
			// 'c' gives the mismatch tip.
			if (oldPassword == null || oldPassword.equals("")) {
				tempId = R.string.egls_agp_sys_tip_49;
	        } else if (newPassword == null || newPassword.equals("")) {
	        	tempId = R.string.egls_agp_sys_tip_50;
	        } else if (confirmPassword == null || confirmPassword.equals("")) {
	            tempId = R.string.egls_agp_sys_tip_52;
	        } else if(!confirmPassword.equals(newPassword)) {
	            tempId = R.string.egls_agp_sys_tip_56;
	        } else if(AppUtil.deCode(AgpManager.getInstance().getCachedAccount().getUserPassword()).equals(oldPassword)) {
	            // No progress is shown while waiting; the reply is handled in
	            // handleResultFromPlatform.
	            AGPNativeHelper.requestEglsPasswordModify(oldPassword, newPassword);
	            return;
	        } else {
	            tempId = R.string.egls_agp_sys_tip_55;
	        }
			// 提示
	        LogUtil.toast(AGPModifyActivity.this, getString(tempId));
		}
	}
	
	/**
	 * 关闭
	 * @param isSystemkey
	 */
	@Override
	protected void onPressCross(boolean isSystemkey) {
		// Gives the same cancel result whether isSystemkey is true or false.
		setResult(Action.Step.MODIFY_PASSWORD_CANCEL.ordinal());
		closeSelf();
	}
}
