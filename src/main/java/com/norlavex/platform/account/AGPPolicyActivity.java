/*
 * A close-only page. initViews inflates the layout and wires the close button, and changeUI fills
 * the text view and makes it scrollable. Both the close click and onPressCross end the activity
 * with finish, while platform results and initData do nothing.
 */
package com.norlavex.platform.account;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.GameConfig;

/**
 * Shows the policy text taken from GameConfig.policyText in a scrollable view.
 */
public class AGPPolicyActivity extends AGPBaseActivity implements View.OnClickListener {

    private ImageButton ibPolicyClose;// 关闭
    private TextView tvPolicyContent;// 协议内容

    @Override
    protected void changeUI(View view) {
        // 展示内容
        tvPolicyContent.setText(GameConfig.policyText);
        // 响应滑动事件
        tvPolicyContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int resultCode, String resultDesc) {
        // nothing...
    }

    @Override
    protected void initData() {
        // nothing...
    }

    @Override
    protected void initViews() {
        // 渲染页面布局
        setContentView(R.layout.egls_agp_policy_layout);
        // 关闭
        ibPolicyClose = (ImageButton) findViewById(R.id.ib_policy_close);
        ibPolicyClose.setOnClickListener(this);
        // 协议内容
        tvPolicyContent = (TextView) findViewById(R.id.tv_policy_content);
    }

    @Override
    public void onClick(View view) {
        // The click goes through onPressCross, so the button and any other caller of onPressCross
        // end the page the same way.
        if (view.equals(ibPolicyClose)) {
            onPressCross(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPressCross(boolean isPressPhoneKey) {
        finish();
    }
}
