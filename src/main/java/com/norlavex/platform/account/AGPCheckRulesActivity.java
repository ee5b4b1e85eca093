/*
 * Presents the agreement and the policy in two scrollable text views and collects the player's
 * decision. changeUI fills both texts from GameConfig, and the two refresh methods are public so
 * they can be called again once the texts change; they need initViews to have found the views.
 * Confirm and close both report to AgpManager's login listener, if one is set, and then finish.
 * Only confirm sets the acceptance flags and starts AGPSignInActivity.
 */
package com.norlavex.platform.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;

/**
 * Shown before the first sign-in: the user agreement (GameConfig.agreementText) and the policy
 * (GameConfig.policyText), refreshed when their texts arrive. Accepting marks both as accepted,
 * tells the login listener and opens the sign-in screen again; closing tells it the player
 * declined.
 */
public class AGPCheckRulesActivity extends AGPBaseActivity implements View.OnClickListener {

    private ImageButton ibCheckRulesClose;
    private TextView tvCheckRulesAgreement;
    private TextView tvCheckRulesPolicy;
    private Button btnCheckRulesConfirm;

    /**
     * Copies the current value at call time, so a later change to GameConfig.agreementText shows
     * only after another call.
     */
    public void refreshAgreement() {
        tvCheckRulesAgreement.setText(GameConfig.agreementText);
    }

    public void refreshOperationPolicy() {
        tvCheckRulesPolicy.setText(GameConfig.policyText);
    }

    @Override
    protected void changeUI(View view) {
        refreshAgreement();
        refreshOperationPolicy();
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {
        // nothing...
    }

    @Override
    protected void initData() {
        // nothing...
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.egls_agp_checkrules_layout);
        ibCheckRulesClose = (ImageButton) findViewById(R.id.ib_checkrules_close);
        ibCheckRulesClose.setOnClickListener(this);
        tvCheckRulesAgreement = (TextView) findViewById(R.id.tv_checkrules_agreement);
        // Each text view scrolls inside itself, so a long agreement and a long policy each stay in
        // their own box.
        tvCheckRulesAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvCheckRulesPolicy = (TextView) findViewById(R.id.tv_checkrules_policy);
        tvCheckRulesPolicy.setMovementMethod(ScrollingMovementMethod.getInstance());
        btnCheckRulesConfirm = (Button) findViewById(R.id.btn_checkrules_confirm);
        btnCheckRulesConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(ibCheckRulesClose)) {
            onPressCross(false);
        } else if (view.equals(btnCheckRulesConfirm)) {
            // Both flags are set before the listener hears true, so a listener that reads
            // GameConfig already sees the acceptance.
            GameConfig.isRulesAccepted = true;
            GameConfig.isPrivacyAccepted = true;
            if (AgpManager.getInstance().getLoginListener() != null) {
                AgpManager.getInstance().getLoginListener().onAgreement(true);
            }
            // The new sign-in screen is started before this one finishes, so this screen is
            // replaced rather than left in the back stack.
            startActivity(new Intent(this, AGPSignInActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPressCross(boolean isKeyBack) {
        // Closing leaves the acceptance flags as they were; the listener hears false whether the
        // close came from the button or the back key.
        if (AgpManager.getInstance().getLoginListener() != null) {
            AgpManager.getInstance().getLoginListener().onAgreement(false);
        }
        finish();
    }
}
