/*
 * Runs a real-name check screen where the user enters a name and an ID number, and submit passes
 * both to AGPNativeHelper. The platform's reply arrives in handleResultFromPlatform, which hides
 * the progress, sets an Action.Step ordinal as the activity result and finishes. initData reads
 * the isHideRootBG extra that changeUI uses to clear the root background, and initViews binds the
 * views and click listeners. Closing reports success or cancel from the isComplete flag without
 * waiting for any reply.
 */
package com.norlavex.platform.usercenter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

/**
 * 实名认证界面
 */
public class AGPAuthenticationActivity extends AGPBaseActivity implements View.OnClickListener {
    private LinearLayout llAuthenticationRoot;
    private EditText etAuthenticationRealName;
    private EditText etAuthenticationNumber;
    private Button btnAuthenticationSubmit;
    private ImageButton ibAuthenticationClose;
    /**
     * When true, closing reports success instead of cancel and submit sends no request; it starts
     * false.
     */
    private boolean isComplete = false;
    /**
     * Filled from the isHideRootBG intent extra; a missing extra keeps false, so the layout's
     * background stays.
     */
    private boolean isHideRootBg = false;

    /**
     * 关闭自身
     */
    private void closeSelf() {
        this.finish();
    }

    /**
     * 修改cp的界面
     *
     * @param view
     */
    protected void changeUI(View view) {
        if (isHideRootBg) {
            llAuthenticationRoot.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * 实现返回接口
     *
     * @param state
     * @param requestAction
     * @param responseCode
     * @param responseMsg
     */
    @Override
    protected void handleResultFromPlatform(final int state, int requestAction, int responseCode, String responseMsg) {
        // A state of 0 or 2 ends the screen as a failure before requestAction is looked at, so
        // any request answered with that state closes it.
        if (state == 0 || state == 2) {
            hideProgress();
            setResult(Action.Step.REAL_NAME_AUTHENTICATION_FAILED.ordinal());
            closeSelf();
            return;
        }
        // 实名认证
        if (requestAction == Action.Request.REAL_NAME_AUTHENTICATION.ordinal()) {
            Action.Step step = null;
            if (responseCode == Action.Response.SUCCESS.ordinal()) {
                hideProgress();
                step = Action.Step.REAL_NAME_AUTHENTICATION_SUCCESS;
            } else {
                hideProgress();
                step = Action.Step.REAL_NAME_AUTHENTICATION_FAILED;
            }
            // The result is the enum ordinal, so callers compare it against Action.Step ordinals;
            // responseMsg is toasted on both success and failure.
            setResult(step.ordinal());
            LogUtil.toast(AGPAuthenticationActivity.this, responseMsg);
            closeSelf();
        }
    }

    /**
     * 自定义onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initData() {
        isHideRootBg = getIntent().getBooleanExtra("isHideRootBG", false);
    }

    protected void initViews() {
        setContentView(R.layout.egls_agp_authentication_layout);

        // 根布局
        llAuthenticationRoot = (LinearLayout) findViewById(R.id.ll_authentication_root);

        // 关闭
        ibAuthenticationClose = (ImageButton) findViewById(R.id.ib_authentication_close);
        ibAuthenticationClose.setOnClickListener(this);

        // 真实姓名
        etAuthenticationRealName = (EditText) findViewById(R.id.et_authentication_realname);
        // 身份证号
        etAuthenticationNumber = (EditText) findViewById(R.id.et_authentication_number);
        // 认证
        btnAuthenticationSubmit = (Button) findViewById(R.id.btn_authentication_submit);
        btnAuthenticationSubmit.setOnClickListener(this);
    }
    /* 页面监听事件   */

    public void onClick(View v) {
        if (v.equals(ibAuthenticationClose)) {
            onPressCross(false);
        } else if (v.equals(btnAuthenticationSubmit)) {
            final String realName = etAuthenticationRealName.getText().toString();
            final String number = etAuthenticationNumber.getText().toString();

            // Holds the resource id of the tip to toast. The name is checked first, so with both
            // fields empty only the name tip shows.
            int tempId = -1;
            if (FormatUtil.isEmpty(realName)) {
                tempId = R.string.egls_agp_sys_tip_62;
            } else if (FormatUtil.isEmpty(number)) {
                tempId = R.string.egls_agp_sys_tip_63;
            } else {
                if (isComplete) {
                } else {
                    showProgress();
                    // A REAL_NAME_AUTHENTICATION reply is handled in handleResultFromPlatform,
                    // which hides the progress shown here.
                    AGPNativeHelper.requestEglsIdentityCardVerify(realName, number);
                }
                // Returning here skips the toast below, since no tip was chosen on this path.
                return;
            }
            // 提示
            LogUtil.toast(AGPAuthenticationActivity.this, getString(tempId));
        }
    }

    /**
     * 关闭
     *
     * @param isSystemkey
     */
    @Override
    protected void onPressCross(boolean isSystemkey) {
        Action.Step step = null;
        // The close button and any other caller get the same result, as isSystemkey is not read.
        if (isComplete) {
            step = Action.Step.REAL_NAME_AUTHENTICATION_SUCCESS;
        } else {
            step = Action.Step.REAL_NAME_AUTHENTICATION_CANCEL;
        }
        setResult(step.ordinal());
        closeSelf();
    }
}
