/*
 * Displays the agreement text read-only and closes on either the close button or the back key,
 * both of which reach onPressCross and finish. initData reads the intent flag, initViews inflates
 * the layout and wires the close button, and changeUI applies the flag and the text. changeUI
 * dereferences the views and reads the flag, so it needs both of the others to have run first.
 */
package com.norlavex.platform.account;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.GameConfig;

/**
 * Shows the user agreement text taken from GameConfig.agreementText in a scrollable view. With the
 * extra "isHideRootBG" the root background is transparent.
 */
public class AGPAgreementActivity extends AGPBaseActivity implements View.OnClickListener {

    private LinearLayout llAgreementRoot;
    private ImageButton ibAgreementClose;
    private TextView tvAgreementContent;
    /**
     * Stays false unless the launching intent carries the extra set to true; while false the root
     * keeps the layout's own background.
     */
    private boolean isHideRootBg = false;

    @Override
    protected void changeUI(View view) {
        if (isHideRootBg) {
            llAgreementRoot.setBackgroundColor(Color.TRANSPARENT);
        }
        tvAgreementContent.setText(GameConfig.agreementText);
        // The scrolling movement method lets the text view scroll its own long content by touch
        // without a surrounding scroll view.
        tvAgreementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {
        // nothing...
    }

    @Override
    protected void initData() {
        isHideRootBg = getIntent().getBooleanExtra("isHideRootBG", false);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.egls_agp_agreement_layout);
        llAgreementRoot = (LinearLayout) findViewById(R.id.ll_agreement_root);
        ibAgreementClose = (ImageButton) findViewById(R.id.ib_agreement_close);
        ibAgreementClose.setOnClickListener(this);
        tvAgreementContent = (TextView) findViewById(R.id.tv_agreement_content);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(ibAgreementClose)) {
            onPressCross(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPressCross(boolean isKeyBack) {
        // Called with false from the close button and with true from the base class's back-key
        // handling; both simply finish, with no result sent anywhere.
        finish();
    }
}
