/*
 * Runs a password-retrieval screen with a choice pane and two verify panes, one for email and one
 * for mobile, which share a single pair of account and code fields. The `action` field holds the
 * current pane as an `Action.Page` ordinal. Clicks and the close button change it, then `changeUI`
 * switches view visibility to match. Asking for a code starts a countdown that locks the send
 * label, and confirming sends a reset request through `AGPNativeHelper`. Replies come back in
 * `handleResultFromPlatform`, which on a successful reset blanks the locally saved password for
 * the account and closes the screen.
 */
package com.norlavex.platform.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;

/**
 * Handles clicks for its own views itself, so `onClick` tells the sources apart by comparing the
 * clicked view with each field.
 */
public class AGPRetrieveActivity extends AGPBaseActivity implements View.OnClickListener {

    private ImageButton ibRetrieveClose;
    private TextView tvRetrieveTitle;
    private TextView tvRetrieveTip;
    private ImageView btnRetrieveMobile;
    private ImageView ivRetrieveMobile;
    private EglsAutoScaleMinSizeTextView asmstvRetrieveMobile;
    private ImageView btnRetrieveEmail;
    private ImageView ivRetrieveEmail;
    private EglsAutoScaleMinSizeTextView asmstvRetrieveEmail;
    private ImageView ivRetrieveAccount;
    private EditText etRetrieveAccount;
    private ImageView ivRetrieveVerify;
    private EditText etRetrieveVerify;
    private EglsAutoScaleMinSizeTextView asmstvRetrieveVerify;
    private Button btnRetrieveConfirm;

    /**
     * Always compared against `Action.Page` ordinals, never against the enum itself; `initData`
     * sets it to the base pane before any click can arrive.
     */
    private int action = 0;
    /**
     * Filled from the account field on each confirm or send click. The result handler reads it
     * later to find the local row, so it holds whatever was typed at the last of those clicks.
     */
    private String userAccount = "";

    /**
     * One timer instance is reused for every code request; `start` on a running CountDownTimer
     * restarts it from the full duration.
     */
    private VerifyViewCDT mVerifyViewCDT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        action = Action.Page.RETRIEVE_BASE.ordinal();
        // The duration is in milliseconds with one tick per second, e.g. a `timeoutSeconds` of 60
        // gives 60000 ms and about 60 label updates.
        mVerifyViewCDT = new VerifyViewCDT(GameConfig.timeoutSeconds * 1000, 1000);
    }

    @Override
    protected void initViews() {
        // The layout must be set before the `findViewById` lookups below, or they find nothing.
        this.setContentView(R.layout.egls_agp_retrieve_layout);
        ibRetrieveClose = (ImageButton) this.findViewById(R.id.ib_retrieve_close);
        ibRetrieveClose.setOnClickListener(this);
        tvRetrieveTitle = (TextView) this.findViewById(R.id.tv_retrieve_title);
        tvRetrieveTip = (TextView) this.findViewById(R.id.tv_retrieve_tip);
        btnRetrieveMobile = (ImageView) this.findViewById(R.id.btn_retrieve_mobile);
        btnRetrieveMobile.setOnClickListener(this);
        ivRetrieveMobile = (ImageView) this.findViewById(R.id.iv_retrieve_mobile);
        asmstvRetrieveMobile = (EglsAutoScaleMinSizeTextView) this.findViewById(R.id.asmstv_retrieve_mobile);
        btnRetrieveEmail = (ImageView) this.findViewById(R.id.btn_retrieve_email);
        btnRetrieveEmail.setOnClickListener(this);
        ivRetrieveEmail = (ImageView) this.findViewById(R.id.iv_retrieve_email);
        asmstvRetrieveEmail = (EglsAutoScaleMinSizeTextView) this.findViewById(R.id.asmstv_retrieve_email);
        ivRetrieveAccount = (ImageView) this.findViewById(R.id.iv_retrieve_account);
        etRetrieveAccount = (EditText) this.findViewById(R.id.et_retrieve_account);
        ivRetrieveVerify = (ImageView) this.findViewById(R.id.iv_retrieve_verify);
        etRetrieveVerify = (EditText) this.findViewById(R.id.et_retrieve_verify);
        asmstvRetrieveVerify = (EglsAutoScaleMinSizeTextView) this.findViewById(R.id.asmstv_retrieve_verify);
        // Only the close button, the two choice buttons, this send label and the confirm button
        // get the listener; every other view here only displays.
        asmstvRetrieveVerify.setOnClickListener(this);
        btnRetrieveConfirm = (Button) this.findViewById(R.id.btn_retrieve_confirm);
        btnRetrieveConfirm.setOnClickListener(this);
    }

    @Override
    protected void onPressCross(boolean isKeyBack) {
        // From the choice pane the close button finishes the activity, but from either verify pane
        // it only steps back to the choice pane. Any other `action` value does nothing.
        if (action == Action.Page.RETRIEVE_BASE.ordinal()) {
            closeSelf();
        } else if (action == Action.Page.RETRIEVE_VERIFY_MOBILE.ordinal() || action == Action.Page.RETRIEVE_VERIFY_EMAIL.ordinal()) {
            action = Action.Page.RETRIEVE_BASE.ordinal();
            // `changeUI` decides from `action` alone, so any view can be passed here.
            changeUI(ibRetrieveClose);
        }
    }

    private void closeSelf() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops `onTick` and `onFinish` from touching the views once the activity
        // is gone.
        mVerifyViewCDT.cancel();
        super.onDestroy();
    }

    private void setRetrieveUI4Base(int visibility) {
        tvRetrieveTitle.setVisibility(visibility);
        tvRetrieveTip.setVisibility(visibility);
        // Outside the CN publishment the mobile button stays GONE even when the pane is shown, so
        // there only the email path can be reached.
        if (EglsBase.isCNPublishment()) {
            btnRetrieveMobile.setVisibility(visibility);
        } else {
            btnRetrieveMobile.setVisibility(View.GONE);
        }
        ivRetrieveMobile.setVisibility(visibility);
        asmstvRetrieveMobile.setVisibility(visibility);
        btnRetrieveEmail.setVisibility(visibility);
        ivRetrieveEmail.setVisibility(visibility);
        asmstvRetrieveEmail.setVisibility(visibility);
    }

    private void setRetrieveUI4Email(int visibility) {
        tvRetrieveTitle.setVisibility(visibility);
        ivRetrieveAccount.setVisibility(visibility);
        // The email and mobile panes share these icon views, so each setter also sets its own
        // drawable. Whichever setter runs last decides the icons shown.
        ivRetrieveAccount.setImageResource(R.drawable.kr_114_1);
        etRetrieveAccount.setVisibility(visibility);
        ivRetrieveVerify.setVisibility(visibility);
        ivRetrieveVerify.setImageResource(R.drawable.kr_118_1);
        etRetrieveVerify.setVisibility(visibility);
        asmstvRetrieveVerify.setVisibility(visibility);
        asmstvRetrieveVerify.setVisibility(visibility);
        btnRetrieveConfirm.setVisibility(visibility);
        btnRetrieveConfirm.setVisibility(visibility);
    }

    private void setRetrieveUI4Mobile(int visibility) {
        tvRetrieveTitle.setVisibility(visibility);
        ivRetrieveAccount.setVisibility(visibility);
        ivRetrieveAccount.setImageResource(R.drawable.kr_117_1);
        etRetrieveAccount.setVisibility(visibility);
        ivRetrieveVerify.setVisibility(visibility);
        ivRetrieveVerify.setImageResource(R.drawable.kr_112_1);
        etRetrieveVerify.setVisibility(visibility);
        asmstvRetrieveVerify.setVisibility(visibility);
        asmstvRetrieveVerify.setVisibility(visibility);
        btnRetrieveConfirm.setVisibility(visibility);
        btnRetrieveConfirm.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Checks run in a fixed order: empty account, then empty code, then the account format for
        // the current pane. Only the first failure is toasted.
        if (v.equals(btnRetrieveConfirm)) {
            userAccount = etRetrieveAccount.getText().toString();
            String verifyCode = etRetrieveVerify.getText().toString();
            if (TextUtils.isEmpty(userAccount)) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_10));
            } else if (TextUtils.isEmpty(verifyCode)) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_11));
            } else {
                if (action == Action.Page.RETRIEVE_VERIFY_EMAIL.ordinal()) {
                    if (FormatUtil.isEmail(userAccount)) {
                        // The request is sent before the progress shows;
                        // `handleResultFromPlatform` hides it again when the reply arrives.
                        AGPNativeHelper.requestEglsPasswordReset(userAccount, verifyCode);
                        showProgress();
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                    }
                }
                // A separate `if` rather than `else if`, but `action` can equal only one of the
                // two ordinals, so at most one request goes out.
                if (action == Action.Page.RETRIEVE_VERIFY_MOBILE.ordinal()) {
                    if (FormatUtil.isPhoneNumber(userAccount)) {
                        AGPNativeHelper.requestEglsPasswordReset(userAccount, verifyCode);
                        showProgress();
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_21));
                    }
                }
            }
        } else if (v.equals(asmstvRetrieveVerify)) {
            userAccount = etRetrieveAccount.getText().toString();
            if (TextUtils.isEmpty(userAccount)) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_10));
            } else {
                if (action == Action.Page.RETRIEVE_VERIFY_EMAIL.ordinal()) {
                    if (FormatUtil.isEmail(userAccount)) {
                        // The countdown starts as soon as the format check passes, before the send
                        // result is known. This locks the label against repeat requests during the
                        // timeout.
                        mVerifyViewCDT.start();
                        // The request type goes across as the decimal string of the enum ordinal,
                        // and the reply reports it back as the int `requestAction`.
                        AGPNativeHelper.requestEglsCaptchaSend(userAccount, "MAIL", "" + Action.Request.CAPTCHA_SEND_FOR_PASSWORD_RESET.ordinal());
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                    }
                }
                if (action == Action.Page.RETRIEVE_VERIFY_MOBILE.ordinal()) {
                    if (FormatUtil.isPhoneNumber(userAccount)) {
                        mVerifyViewCDT.start();
                        // Same as the email branch except for the channel string and the
                        // phone-number check.
                        AGPNativeHelper.requestEglsCaptchaSend(userAccount, "MOBILE", "" + Action.Request.CAPTCHA_SEND_FOR_PASSWORD_RESET.ordinal());
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_21));
                    }
                }
            }
        } else if (v.equals(btnRetrieveEmail)) {
            action = Action.Page.RETRIEVE_VERIFY_EMAIL.ordinal();
            // Setting `action` first matters, because `changeUI` reads it to choose the pane.
            changeUI(v);
        } else if (v.equals(btnRetrieveMobile)) {
            action = Action.Page.RETRIEVE_VERIFY_MOBILE.ordinal();
            changeUI(v);
        } else if (v.equals(ibRetrieveClose)) {
            onPressCross(false);
        }
    }

    @Override
    protected void changeUI(View v) {
        if (action == Action.Page.RETRIEVE_BASE.ordinal()) {
            // The pane being shown is set up last, so its icon drawables win over the shared icon
            // views that the hidden panes' setters also wrote.
            setRetrieveUI4Email(View.GONE);
            setRetrieveUI4Mobile(View.GONE);
            setRetrieveUI4Base(View.VISIBLE);
        } else if (action == Action.Page.RETRIEVE_VERIFY_MOBILE.ordinal()) {
            setRetrieveUI4Email(View.GONE);
            setRetrieveUI4Base(View.GONE);
            setRetrieveUI4Mobile(View.VISIBLE);
        } else if (action == Action.Page.RETRIEVE_VERIFY_EMAIL.ordinal()) {
            setRetrieveUI4Mobile(View.GONE);
            setRetrieveUI4Base(View.GONE);
            setRetrieveUI4Email(View.VISIBLE);
        }
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int resultCode, String resultContent) {
        // A code-send reply only toasts the server's text, whatever its result code, and leaves
        // the countdown running.
        if (requestAction == Action.Request.CAPTCHA_SEND_FOR_PASSWORD_RESET.ordinal()) {
            LogUtil.toast(this, resultContent);
        } else if (requestAction == Action.Request.RESET_PASSWORD_MAIL.ordinal()) {
            // A failed reset takes the progress down and shows the server's message.
            if (resultCode == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_13));
                // Find which stored column holds this account, then clear its saved password
                String dbCol = null;
                DatabaseManager databaseManager = new DatabaseManager(this);
                // Lookups pass the account through `AppUtil.enCode`, so they match the stored
                // encoded form. The columns are tried in the order `user_account`, `extra_1`,
                // `extra_2`, and the first column with a row wins.
                Cursor cursor = databaseManager.queryPlayer("user_account", AppUtil.enCode(userAccount));
                if (cursor != null && cursor.moveToFirst()) {
                    dbCol = "user_account";
                }
                // Each cursor is closed whether or not it matched, before the next column is
                // queried.
                if (cursor != null) {cursor.close();}
                // Later columns are queried only while no match is found; e.g. a hit in `extra_1`
                // skips the `extra_2` query.
                if (dbCol == null) {
                    Cursor cursorExt1 = databaseManager.queryPlayer("extra_1", AppUtil.enCode(userAccount));
                    if (cursorExt1 != null && cursorExt1.moveToFirst()) {
                        dbCol = "extra_1";
                    }
                    if (cursorExt1 != null) {cursorExt1.close();}
                }
                if (dbCol == null) {
                    Cursor cursorExt2 = databaseManager.queryPlayer("extra_2", AppUtil.enCode(userAccount));
                    if (cursorExt2 != null && cursorExt2.moveToFirst()) {
                        dbCol = "extra_2";
                    }
                    if (cursorExt2 != null) {cursorExt2.close();}
                }
                // Only `user_password` is written, as an empty string, on rows whose `dbCol` value
                // equals the encoded account. Other saved fields are kept.
                ContentValues values = new ContentValues();
                values.put("user_password", "");
                databaseManager.updatePlayer(values, dbCol, new String[]{AppUtil.enCode(userAccount)});
                // The database is closed before the UI work that ends the screen.
                databaseManager.close();
                hideProgress();
                LogUtil.toast(this, resultContent);
                // Finishes only after the success toast is queued, so the message still shows once
                // the screen is gone.
                closeSelf();
            } else {
                hideProgress();
                LogUtil.toast(this, resultContent);
            }
        }
    }

    /**
     * An inner class, so it reaches the outer activity's send label and `getString` directly.
     */
    private class VerifyViewCDT extends CountDownTimer {

        /**
         * True between the first tick and `onFinish`; `isStarted()` exposes it.
         */
        private boolean isStarted = false;

        public VerifyViewCDT(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        public void onFinish() {
            // Undoes everything `onTick` changed, so a new code can be requested.
            asmstvRetrieveVerify.setClickable(true);
            asmstvRetrieveVerify.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
            asmstvRetrieveVerify.setText(getString(R.string.egls_agp_newaccount_text_3));
            isStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick locks the label and shows the remaining whole seconds. Integer division
            // truncates, e.g. 59500 ms shows 59.
            if (asmstvRetrieveVerify != null) {
                isStarted = true;
                asmstvRetrieveVerify.setClickable(false);
                asmstvRetrieveVerify.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
                asmstvRetrieveVerify.setText(getString(R.string.egls_agp_sys_tip_34) + (millisUntilFinished / 1000) + getString(R.string.egls_agp_sys_tip_35));
            }
        }
    }
}
