/*
 * Runs a user center screen with four pages: a base header, account security with the mobile,
 * mail, identity or channel bindings, a recharge record list, and a password change form. The int
 * field action holds the current Action.Page ordinal, and each click or result sets it and then
 * calls changeUI, which hides the other pages and shows the current one. At creation a logged-in
 * user triggers an account query. handleResultFromPlatform receives that result, stores the
 * binding state and switches to the security page, and it also handles the payment query and
 * password change results. Binding and real-name steps run in child activities started for result,
 * with the whole frame hidden meanwhile. onActivityResult shows the frame again and, after a
 * success, queries the account again so the security page reflects the change.
 */
package com.norlavex.platform.usercenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norlavex.agp.R;
import com.norlavex.platform.adapter.RechargeRecordAdapter;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.components.DeviceInfo;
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

import java.util.ArrayList;
import java.util.HashMap;

public class AGPUserCenterActivity extends AGPBaseActivity implements View.OnClickListener {
    /**
     * Created anew on each successful payment query, so a later query fully replaces the list's
     * contents.
     */
    private RechargeRecordAdapter agpUserCenterRechargeRecordAdapter;
    private EglsAutoScaleMinSizeTextView asmstvSecurityIdentityContent;
    private EglsAutoScaleMinSizeTextView asmstvSecurityIdentityTip;
    private EglsAutoScaleMinSizeTextView asmstvSecurityInfoBindChannelTip;
    private EglsAutoScaleMinSizeTextView asmstvSecurityInfoBindMailContent;
    private EglsAutoScaleMinSizeTextView asmstvSecurityInfoBindMailTip;
    private EglsAutoScaleMinSizeTextView asmstvSecurityInfoBindMobileContent;
    private EglsAutoScaleMinSizeTextView asmstvSecurityInfoBindMobileTip;
    private EglsAutoScaleMinSizeTextView asmstvUserCenterRechargeRecord;
    private EglsAutoScaleMinSizeTextView asmstvUserCenterSecurity;
    /**
     * Raw mobile and mail strings from the last account query; they may be empty or the literal
     * text "null", and are passed unchanged to the bind activity.
     */
    private String bindEmail;
    private String bindMobile;
    private Button btnModifySubmit;
    private ConstraintLayout clUserCenterFrame;
    private EditText etModifyNewPassword;
    private EditText etModifyOldPassword;
    private EditText etModifyRecheckPassword;
    private ImageButton ibSecurityIdentity;
    private ImageButton ibSecurityInfoBindMail;
    private ImageButton ibSecurityInfoBindMobile;
    private ImageButton ibUserCenterBottomContact;
    private ImageButton ibUserCenterBottomModify;
    private ImageButton ibUserCenterClose;
    private ImageView ivModifyLock;
    private ImageView ivModifyTopLine;
    private ImageView ivSecurityIdentityFrame;
    private ImageView ivSecurityIdentityIcon;
    private ImageView ivSecurityInfoBindChannelFrame;
    private ImageView ivSecurityInfoBindChannelIcon;
    private ImageView ivSecurityInfoBindMailFrame;
    private ImageView ivSecurityInfoBindMailIcon;
    private ImageView ivSecurityInfoBindMobileFrame;
    private ImageView ivSecurityInfoBindMobileIcon;
    private ImageView ivUserCenterBottomLine;
    private ImageView ivUserCenterGuide;
    private ImageView ivUserCenterHead;
    private ImageView ivUserCenterTopLine;
    private ListView lvRechargeRecordList;
    private TextView tvModifyTip;
    private TextView tvModifyTitle;
    private TextView tvUserCenterNickname;
    private TextView tvUserCenterVersion;
    private TextView tvUserVenterBottomTip;
    /**
     * Derived from bindMobile and bindEmail in the QUERY_ACCOUNT success branch; they choose
     * between the bind and rebind flows and between the masked value and the unbound text.
     */
    private boolean isBindMobile = false;
    private boolean isBindMail = false;
    /**
     * Ordinal of an Action.Page value, not a view id; changeUI and onPressCross branch on it.
     */
    private int action = 0;

    private void closeSelf() {
        finish();
    }

    /**
     * Shows or hides the header shared by the record and security pages, and on each call refills
     * the version and nickname text.
     */
    private void setUserCenterUI4Base(int visibility) {
        this.ibUserCenterClose.setVisibility(visibility);
        this.ivUserCenterGuide.setVisibility(visibility);
        this.ivUserCenterHead.setVisibility(visibility);
        this.asmstvUserCenterSecurity.setVisibility(visibility);
        this.asmstvUserCenterRechargeRecord.setVisibility(visibility);
        this.ivUserCenterTopLine.setVisibility(visibility);
        this.tvUserCenterVersion.setVisibility(visibility);
        this.tvUserCenterVersion.setText("V4.6.21");
        this.tvUserCenterNickname.setVisibility(visibility);
        // Uses the display name when non-empty, otherwise the decoded account name; a name that
        // looks like a phone number or mail address is then masked before display.
        String nickname = FormatUtil.isEmpty(AgpManager.getInstance().getPlayer().getDisplayName()) ? AppUtil.deCode(AgpManager.getInstance().getPlayer().getAccountName()) : AgpManager.getInstance().getPlayer().getDisplayName();
        if (FormatUtil.isPhoneNumber(nickname)) {
            nickname = FormatUtil.hidePhoneNumber(nickname);
        } else if (FormatUtil.isEmail(nickname)) {
            nickname = FormatUtil.hideEmail(nickname);
        }
        this.tvUserCenterNickname.setText(nickname);
    }

    private void setUserCenterUI4Modify(int visibility) {
        this.ibUserCenterClose.setVisibility(visibility);
        this.ivModifyLock.setVisibility(visibility);
        this.tvModifyTitle.setVisibility(visibility);
        this.ivModifyTopLine.setVisibility(visibility);
        this.etModifyOldPassword.setVisibility(visibility);
        this.etModifyNewPassword.setVisibility(visibility);
        this.etModifyRecheckPassword.setVisibility(visibility);
        this.btnModifySubmit.setVisibility(visibility);
        this.tvModifyTip.setVisibility(visibility);
    }

    private void setUserCenterUI4Record(int visibility) {
        // The tab highlight is set whatever visibility is passed, so among the record and security
        // methods, whichever changeUI calls last decides which tab looks selected.
        this.asmstvUserCenterRechargeRecord.setBackgroundColor(Color.parseColor("#ff6600"));
        this.asmstvUserCenterSecurity.setBackgroundColor(Color.TRANSPARENT);
        this.lvRechargeRecordList.setVisibility(visibility);
        // The bottom bar appears here only for the CN publishment, and then it shows the contact
        // button and never the modify button.
        if (EglsBase.isCNPublishment()) {
            this.ivUserCenterBottomLine.setVisibility(visibility);
            this.tvUserVenterBottomTip.setVisibility(visibility);
            this.ibUserCenterBottomModify.setVisibility(View.GONE);
            this.ibUserCenterBottomContact.setVisibility(visibility);
        }
        // Hiding the page starts no query; only showing it starts one. The progress shown here is
        // hidden by the QUERY_PAY branch of handleResultFromPlatform.
        if (visibility == View.VISIBLE) {
            showProgress();
            // queryPay runs on a background thread, and its outcome comes back through
            // handleResultFromPlatform rather than as a return value.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AGPNativeHelper.queryPay();
                }
            }).start();
        }
    }

    private void setUserCenterUI4Security(int visibility) {
        this.asmstvUserCenterSecurity.setBackgroundColor(Color.parseColor("#ff6600"));
        this.asmstvUserCenterRechargeRecord.setBackgroundColor(Color.TRANSPARENT);
        // Own accounts get the bind rows and the password-change button; accounts from any other
        // login channel skip this whole block and get only the channel row below.
        if (AgpManager.getInstance().getPlayer().isEglsAccount()) {
            this.ivUserCenterBottomLine.setVisibility(visibility);
            this.tvUserVenterBottomTip.setVisibility(visibility);
            this.ibUserCenterBottomModify.setVisibility(visibility);
            this.ibUserCenterBottomContact.setVisibility(View.GONE);
            // The mobile row is shown only for the CN publishment, while the mail row further down
            // is shown for every own account.
            if (EglsBase.isCNPublishment()) {
                this.ivSecurityInfoBindMobileFrame.setVisibility(visibility);
                this.ivSecurityInfoBindMobileIcon.setVisibility(visibility);
                this.asmstvSecurityInfoBindMobileTip.setVisibility(visibility);
                this.asmstvSecurityInfoBindMobileContent.setVisibility(visibility);
                this.ibSecurityInfoBindMobile.setVisibility(visibility);
                // The identity row appears only while no identity number is stored, so after a
                // successful real-name step and the account query that follows, it disappears.
                if (GameConfig.isGovernment()) {
                    if (FormatUtil.isEmpty(AGPNativeHelper.getIdentityNumber())) {
                        this.ivSecurityIdentityFrame.setVisibility(visibility);
                        this.ivSecurityIdentityIcon.setVisibility(visibility);
                        this.asmstvSecurityIdentityTip.setVisibility(visibility);
                        this.asmstvSecurityIdentityContent.setVisibility(visibility);
                        this.ibSecurityIdentity.setVisibility(visibility);
                    } else {
                        this.ivSecurityIdentityFrame.setVisibility(View.GONE);
                        this.ivSecurityIdentityIcon.setVisibility(View.GONE);
                        this.asmstvSecurityIdentityTip.setVisibility(View.GONE);
                        this.asmstvSecurityIdentityContent.setVisibility(View.GONE);
                        this.ibSecurityIdentity.setVisibility(View.GONE);
                    }
                }
            }
            this.ivSecurityInfoBindMailFrame.setVisibility(visibility);
            this.ivSecurityInfoBindMailIcon.setVisibility(visibility);
            this.asmstvSecurityInfoBindMailTip.setVisibility(visibility);
            this.asmstvSecurityInfoBindMailContent.setVisibility(visibility);
            this.ibSecurityInfoBindMail.setVisibility(visibility);
            // Texts and icons are refreshed from the cached flags even when hiding, so they always
            // match the last account query.
            if (this.isBindMobile) {
                this.asmstvSecurityInfoBindMobileContent.setText(FormatUtil.hidePhoneNumber(this.bindMobile));
                this.ibSecurityInfoBindMobile.setImageResource(R.drawable.kr_132);
            } else {
                this.asmstvSecurityInfoBindMobileContent.setText(getString(R.string.egls_agp_text_unbind));
                this.ibSecurityInfoBindMobile.setImageResource(R.drawable.kr_131);
            }
            if (this.isBindMail) {
                this.asmstvSecurityInfoBindMailContent.setText(FormatUtil.hideEmail(this.bindEmail));
                this.ibSecurityInfoBindMail.setImageResource(R.drawable.kr_132);
                return;
            } else {
                this.asmstvSecurityInfoBindMailContent.setText(getString(R.string.egls_agp_text_unbind));
                this.ibSecurityInfoBindMail.setImageResource(R.drawable.kr_129);
                return;
            }
        }
        // Accounts logged in through another channel only show which channel they are bound to
        this.ivSecurityInfoBindChannelFrame.setVisibility(visibility);
        this.ivSecurityInfoBindChannelIcon.setVisibility(visibility);
        this.asmstvSecurityInfoBindChannelTip.setVisibility(visibility);
        // The checks run in a fixed order and the first match sets the tip; if no channel check
        // matches, the tip keeps whatever text it had.
        if (AgpManager.getInstance().getPlayer().isGoogleAccount()) {
            this.asmstvSecurityInfoBindChannelTip.setText(getString(R.string.egls_agp_sys_tip_68));
            return;
        }
        if (AgpManager.getInstance().getPlayer().isFacebookAccount()) {
            this.asmstvSecurityInfoBindChannelTip.setText(getString(R.string.egls_agp_sys_tip_69));
            return;
        }
        if (AgpManager.getInstance().getPlayer().isWeChatAccount()) {
            this.asmstvSecurityInfoBindChannelTip.setText(getString(R.string.egls_agp_sys_tip_70));
            return;
        }
        if (AgpManager.getInstance().getPlayer().isQQAccount()) {
            this.asmstvSecurityInfoBindChannelTip.setText(getString(R.string.egls_agp_sys_tip_71));
        } else {
            if (!AgpManager.getInstance().getPlayer().isCRAccount()) {
                return;
            }
            this.asmstvSecurityInfoBindChannelTip.setText(getString(R.string.egls_agp_sys_tip_76));
        }
    }

    @Override
    protected void changeUI(View view) {
        // The modify page hides the base header too, so it stands alone with only the close button
        // shared.
        if (this.action == Action.Page.USER_CENTER_MODIFY.ordinal()) {
            setUserCenterUI4Record(View.GONE);
            setUserCenterUI4Security(View.GONE);
            setUserCenterUI4Base(View.GONE);
            setUserCenterUI4Modify(View.VISIBLE);
            return;
        }
        if (this.action == Action.Page.USER_CENTER_RECORD.ordinal()) {
            setUserCenterUI4Modify(View.GONE);
            setUserCenterUI4Security(View.GONE);
            setUserCenterUI4Base(View.VISIBLE);
            setUserCenterUI4Record(View.VISIBLE);
            return;
        }
        if (this.action == Action.Page.USER_CENTER_SECURITY.ordinal()) {
            setUserCenterUI4Modify(View.GONE);
            setUserCenterUI4Record(View.GONE);
            setUserCenterUI4Base(View.VISIBLE);
            setUserCenterUI4Security(View.VISIBLE);
            return;
        }
        // The base page only shows the header; it hides nothing, since it is the starting page set
        // in initData.
        if (this.action == Action.Page.USER_CENTER_BASE.ordinal()) {
            setUserCenterUI4Base(View.VISIBLE);
        }
    }

    /**
     * requestAction is the Action.Request ordinal and responseAction the Action.Response ordinal.
     * msg is the message shown to the user on failure.
     */
    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {
        // The account query is sent from onCreate and again after a successful bind or real-name
        // step.
        if (requestAction == Action.Request.QUERY_ACCOUNT.ordinal()) {
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                // These three getters are called but their results are not stored here.
                AGPNativeHelper.getLoginPassportAccountId();
                AGPNativeHelper.getAccountRegisterTime();
                AGPNativeHelper.getAccountDeviceId();
                this.bindMobile = AGPNativeHelper.getAccountMobile();
                // An empty value or the literal string "null" both count as unbound; for example,
                // a mobile of "null" gives isBindMobile false, so the security page shows the
                // unbound text and the bind icon.
                if (TextUtils.isEmpty(this.bindMobile) || this.bindMobile.equals("null")) {
                    this.isBindMobile = false;
                } else {
                    this.isBindMobile = true;
                }
                this.bindEmail = AGPNativeHelper.getAccountMail();
                if (TextUtils.isEmpty(this.bindEmail) || this.bindEmail.equals("null")) {
                    this.isBindMail = false;
                } else {
                    this.isBindMail = true;
                }
                hideProgress();
                // A successful query always moves to the security page, including after a bind
                // step that returned to the record page.
                this.action = Action.Page.USER_CENTER_SECURITY.ordinal();
                changeUI(this.asmstvUserCenterSecurity);
                return;
            }
            // A login failure reports through the platform callback but leaves this screen open on
            // its current page.
            if (responseAction == Action.Response.LOGIN_FAIL.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_7));
                hideProgress();
                LogUtil.toast(this, msg);
                AgpManager.getInstance().getCallback().onTokenFailure();
                return;
            }
            // A token failure closes the screen; any other failure only toasts, so the screen
            // stays on the base page, as onPressCross expects.
            if (responseAction != Action.Response.TOKEN_FAIL.ordinal()) {
                hideProgress();
                LogUtil.toast(this, msg);
                return;
            } else {
                hideProgress();
                LogUtil.toast(this, msg);
                finish();
                return;
            }
        }
        // Results for requests other than the three handled here are ignored.
        if (requestAction != Action.Request.QUERY_PAY.ordinal()) {
            if (requestAction != Action.Request.CHANGE_PASSWORD.ordinal()) {
                return;
            }
            if (responseAction == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_57));
                // The saved password is cleared on the player before replacePlayer, so the stored
                // player record carries the empty password too.
                AgpManager.getInstance().getPlayer().setUserPassword("", false);
                // Each database helper is opened for these writes and closed right after them;
                // clearLast runs before replaceLast so only this account stays as the last one.
                DatabaseManager databaseManager = new DatabaseManager(this);
                databaseManager.clearLast();
                databaseManager.replaceLast(AgpManager.getInstance().getPlayer().getEglsAccount());
                databaseManager.replacePlayer(AgpManager.getInstance().getPlayer());
                databaseManager.close();
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_53));
                // After the change the player must log in again, which is signalled through
                // onTokenFailure before this screen closes.
                AgpManager.getInstance().getCallback().onTokenFailure();
                closeSelf();
                return;
            }
            // On failure the form stays open with the user's entries, so they can correct them and
            // submit again.
            LogUtil.toast(this, msg);
            return;
        }
        if (responseAction == Action.Response.SUCCESS.ordinal()) {
            AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_58));
            String queryPayResult = AGPNativeHelper.getQueryPayResult();
            AGPLogger.log("pay result content = " + queryPayResult);
            // An empty result counts as no records and leads to the same message as an empty list
            // below.
            if (TextUtils.isEmpty(queryPayResult)) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_59));
            } else {
                // One record per line, fields separated by commas: order, date, cost, status
                String[] lines = queryPayResult.split("\n");
                if (lines != null) {
                    AGPLogger.log("pay result sum  = " + lines.length);
                } else {
                    AGPLogger.log("pay result sum  = 0");
                }
                ArrayList records = new ArrayList();
                for (int i = 0; i < lines.length; i++) {
                    HashMap record = new HashMap();
                    String[] fields = lines[i].split(",");
                    // Extra fields past the fourth are ignored, and a line with fewer than four
                    // still adds a record with empty strings, so the list has exactly one record
                    // per split line.
                    if (fields.length >= 4) {
                        // channelType is set to 1 for every record.
                        record.put("channelType", 1);
                        record.put("purchaseOrder", fields[0]);
                        record.put("purchaseDate", fields[1]);
                        record.put("purchaseCost", fields[2]);
                        record.put("purchaseStatus", fields[3]);
                    } else {
                        record.put("channelType", 1);
                        record.put("purchaseOrder", "");
                        record.put("purchaseDate", "");
                        record.put("purchaseCost", "");
                        record.put("purchaseStatus", "");
                    }
                    records.add(record);
                }
                AGPLogger.log("pay result list  = " + records.size());
                if (records.size() != 0) {
                    this.agpUserCenterRechargeRecordAdapter = new RechargeRecordAdapter(this, records);
                    this.agpUserCenterRechargeRecordAdapter.notifyDataSetChanged();
                    this.lvRechargeRecordList.setAdapter(this.agpUserCenterRechargeRecordAdapter);
                } else {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_59));
                }
            }
            hideProgress();
            return;
        }
        // A failed payment query only toasts, and the record list keeps whatever adapter it had
        // before.
        hideProgress();
        LogUtil.toast(this, msg);
    }

    @Override
    protected void initData() {
        // Sets the base page as the starting page; the security page appears only after the
        // account query succeeds.
        this.action = Action.Page.USER_CENTER_BASE.ordinal();
    }

    @Override
    protected void initViews() {
        // Every view used by the page methods is looked up here, so initViews must run before
        // changeUI or any result is handled.
        setContentView(R.layout.egls_agp_usercenter_layout);
        this.clUserCenterFrame = (ConstraintLayout) findViewById(R.id.cl_usercenter_frame);
        this.ibUserCenterClose = (ImageButton) findViewById(R.id.ib_usercenter_close);
        // Only the close, tab, bind, identity, bottom and submit views get this listener; the
        // other views are display only.
        this.ibUserCenterClose.setOnClickListener(this);
        this.ivUserCenterGuide = (ImageView) findViewById(R.id.iv_usercenter_guide);
        this.ivUserCenterHead = (ImageView) findViewById(R.id.iv_usercenter_head);
        this.asmstvUserCenterSecurity = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_usercenter_security);
        this.asmstvUserCenterSecurity.setOnClickListener(this);
        this.asmstvUserCenterRechargeRecord = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_usercenter_rechargerecord);
        this.asmstvUserCenterRechargeRecord.setOnClickListener(this);
        this.ivUserCenterTopLine = (ImageView) findViewById(R.id.iv_usercenter_topline);
        this.tvUserCenterVersion = (TextView) findViewById(R.id.tv_usercenter_version);
        this.tvUserCenterNickname = (TextView) findViewById(R.id.tv_usercenter_nickname);
        this.ivUserCenterBottomLine = (ImageView) findViewById(R.id.iv_usercenter_bottomline);
        this.tvUserVenterBottomTip = (TextView) findViewById(R.id.tv_usercenter_bottomtip);
        this.ibUserCenterBottomModify = (ImageButton) findViewById(R.id.ib_usercenter_bottommodify);
        this.ibUserCenterBottomModify.setOnClickListener(this);
        this.ibUserCenterBottomContact = (ImageButton) findViewById(R.id.ib_usercenter_bottomcontact);
        this.ibUserCenterBottomContact.setOnClickListener(this);
        this.ivSecurityInfoBindMobileFrame = (ImageView) findViewById(R.id.iv_security_infobind_mobile_frame);
        this.ivSecurityInfoBindMobileIcon = (ImageView) findViewById(R.id.iv_security_infobind_mobile_icon);
        this.asmstvSecurityInfoBindMobileTip = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_infobind_mobile_tip);
        this.asmstvSecurityInfoBindMobileContent = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_infobind_mobile_content);
        this.ibSecurityInfoBindMobile = (ImageButton) findViewById(R.id.ib_security_infobind_mobile);
        this.ibSecurityInfoBindMobile.setOnClickListener(this);
        this.ivSecurityInfoBindMailFrame = (ImageView) findViewById(R.id.iv_security_infobind_mail_frame);
        this.ivSecurityInfoBindMailIcon = (ImageView) findViewById(R.id.iv_security_infobind_mail_icon);
        this.asmstvSecurityInfoBindMailTip = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_infobind_mail_tip);
        this.asmstvSecurityInfoBindMailContent = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_infobind_mail_content);
        this.ibSecurityInfoBindMail = (ImageButton) findViewById(R.id.ib_security_infobind_mail);
        this.ibSecurityInfoBindMail.setOnClickListener(this);
        this.ivSecurityInfoBindChannelFrame = (ImageView) findViewById(R.id.iv_security_infobind_channel_frame);
        this.ivSecurityInfoBindChannelIcon = (ImageView) findViewById(R.id.iv_security_infobind_channel_icon);
        this.asmstvSecurityInfoBindChannelTip = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_infobind_channel_tip);
        this.ivSecurityIdentityFrame = (ImageView) findViewById(R.id.iv_security_identity_frame);
        this.ivSecurityIdentityIcon = (ImageView) findViewById(R.id.iv_security_identity_icon);
        this.asmstvSecurityIdentityTip = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_identity_tip);
        this.asmstvSecurityIdentityContent = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_security_identity_content);
        this.ibSecurityIdentity = (ImageButton) findViewById(R.id.ib_security_identity);
        this.ibSecurityIdentity.setOnClickListener(this);
        this.lvRechargeRecordList = (ListView) findViewById(R.id.lv_rechargerecord_list);
        this.ivModifyLock = (ImageView) findViewById(R.id.iv_modify_lock);
        this.tvModifyTitle = (TextView) findViewById(R.id.tv_modify_title);
        this.ivModifyTopLine = (ImageView) findViewById(R.id.iv_modify_topline);
        this.etModifyOldPassword = (EditText) findViewById(R.id.et_modify_old_password);
        this.etModifyNewPassword = (EditText) findViewById(R.id.et_modify_new_password);
        this.etModifyRecheckPassword = (EditText) findViewById(R.id.et_modify_recheck_password);
        this.btnModifySubmit = (Button) findViewById(R.id.btn_modify_submit);
        this.btnModifySubmit.setOnClickListener(this);
        this.tvModifyTip = (TextView) findViewById(R.id.tv_modify_tip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are Action.Step ordinals, the same values passed to startActivityForResult
        // in onClick. Success results show the frame and the progress, then fall through to a new
        // account query below.
        if (requestCode == Action.Step.BIND_EMAIL.ordinal() || requestCode == Action.Step.REBIND_EMAIL.ordinal()) {
            if (resultCode == Action.Step.BIND_EMAIL_SUCCESS.ordinal() || resultCode == Action.Step.REBIND_EMAIL_SUCCESS.ordinal()) {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                showProgress();
            } else if (resultCode != Action.Step.BIND_CANCEL.ordinal()) {
                return;
            } else {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                return;
            }
        } else if (requestCode != Action.Step.BIND_MOBILE.ordinal() && requestCode != Action.Step.REBIND_MOBILE.ordinal()) {
            if (requestCode != Action.Step.REAL_NAME_AUTHENTICATION.ordinal()) {
                return;
            }
            if (resultCode == Action.Step.REAL_NAME_AUTHENTICATION_SUCCESS.ordinal()) {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                showProgress();
            } else if (resultCode != Action.Step.REAL_NAME_AUTHENTICATION_CANCEL.ordinal() && resultCode != Action.Step.REAL_NAME_AUTHENTICATION_FAILED.ordinal()) {
                return;
            } else {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            if (resultCode == Action.Step.BIND_MOBILE_SUCCESS.ordinal() || resultCode == Action.Step.REBIND_MOBILE_SUCCESS.ordinal()) {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                showProgress();
            } else if (resultCode != Action.Step.BIND_CANCEL.ordinal()) {
                return;
            } else {
                this.clUserCenterFrame.setVisibility(View.VISIBLE);
                return;
            }
        }
        // The progress shown above is hidden by the QUERY_ACCOUNT branch of
        // handleResultFromPlatform once this query returns.
        if (AGPNativeHelper.isLogin()) {
            AGPNativeHelper.requestEglsAccountQuery(AgpManager.getInstance().getPlayer().getEglsToken());
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity in order, and each branch returns, so at most one action
        // runs for each click.
        if (view.equals(this.ibUserCenterClose)) {
            onPressCross(false);
            return;
        }
        if (view.equals(this.asmstvUserCenterSecurity)) {
            this.action = Action.Page.USER_CENTER_SECURITY.ordinal();
            changeUI(this.asmstvUserCenterSecurity);
            return;
        }
        if (view.equals(this.asmstvUserCenterRechargeRecord)) {
            this.action = Action.Page.USER_CENTER_RECORD.ordinal();
            changeUI(this.asmstvUserCenterRechargeRecord);
            return;
        }
        if (view.equals(this.ibSecurityIdentity)) {
            // The identity step is a separate activity, and its outcome arrives in
            // onActivityResult under the REAL_NAME_AUTHENTICATION request code.
            Intent intent = new Intent(this, AGPAuthenticationActivity.class);
            intent.putExtra("isHideRootBG", true);
            startActivityForResult(intent, Action.Step.REAL_NAME_AUTHENTICATION.ordinal());
            this.clUserCenterFrame.setVisibility(View.GONE);
            return;
        }
        if (view.equals(this.ibSecurityInfoBindMobile)) {
            Intent intent = new Intent(this, AGPInfoBindActivity.class);
            // An existing binding starts the rebind flow in change mode; both modes pass the
            // current mobile and mail, and the request code equals the clientAction extra.
            if (this.isBindMobile) {
                intent.putExtra("clientAction", Action.Step.REBIND_MOBILE.ordinal());
                intent.putExtra("isChangeBindMode", true);
                intent.putExtra("bind_mobile", this.bindMobile);
                intent.putExtra("bind_email", this.bindEmail);
                startActivityForResult(intent, Action.Step.REBIND_MOBILE.ordinal());
            } else {
                intent.putExtra("clientAction", Action.Step.BIND_MOBILE.ordinal());
                intent.putExtra("isChangeBindMode", false);
                intent.putExtra("bind_mobile", this.bindMobile);
                intent.putExtra("bind_email", this.bindEmail);
                startActivityForResult(intent, Action.Step.BIND_MOBILE.ordinal());
            }
            // The frame is hidden only after the child activity is started; onActivityResult shows
            // it again.
            this.clUserCenterFrame.setVisibility(View.GONE);
            return;
        }
        if (view.equals(this.ibSecurityInfoBindMail)) {
            Intent intent = new Intent(this, AGPInfoBindActivity.class);
            if (this.isBindMail) {
                intent.putExtra("clientAction", Action.Step.REBIND_EMAIL.ordinal());
                intent.putExtra("isChangeBindMode", true);
                intent.putExtra("bind_mobile", this.bindMobile);
                intent.putExtra("bind_email", this.bindEmail);
                startActivityForResult(intent, Action.Step.REBIND_EMAIL.ordinal());
            } else {
                intent.putExtra("clientAction", Action.Step.BIND_EMAIL.ordinal());
                intent.putExtra("isChangeBindMode", false);
                intent.putExtra("bind_mobile", this.bindMobile);
                intent.putExtra("bind_email", this.bindEmail);
                startActivityForResult(intent, Action.Step.BIND_EMAIL.ordinal());
            }
            this.clUserCenterFrame.setVisibility(View.GONE);
            return;
        }
        if (view.equals(this.ibUserCenterBottomModify)) {
            this.action = Action.Page.USER_CENTER_MODIFY.ordinal();
            changeUI(this.ibUserCenterBottomModify);
            return;
        }
        if (view.equals(this.btnModifySubmit)) {
            // Checks run in this order and stop at the first failure: old empty, new empty,
            // recheck empty, recheck different from new, then old different from the decoded
            // stored password.
            String oldPassword = this.etModifyOldPassword.getText().toString();
            String newPassword = this.etModifyNewPassword.getText().toString();
            String recheckPassword = this.etModifyRecheckPassword.getText().toString();
            if (oldPassword == null || oldPassword.equals("")) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_49));
                return;
            }
            if (newPassword == null || newPassword.equals("")) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_50));
                return;
            }
            if (recheckPassword == null || recheckPassword.equals("")) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_52));
                return;
            } else if (!recheckPassword.equals(newPassword)) {
                LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_56));
                return;
            } else {
                if (!AppUtil.deCode(AgpManager.getInstance().getPlayer().getUserPassword()).equals(oldPassword)) {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_55));
                    return;
                }
                // Only after every check passes is the change request sent; its result arrives in
                // the CHANGE_PASSWORD branch of handleResultFromPlatform.
                AGPNativeHelper.requestEglsPasswordModify(oldPassword, newPassword);
                return;
            }
        }
        if (view.equals(this.ibUserCenterBottomContact)) {
            // The contact button is visible only on the CN record page, and it hands this fixed
            // number to DeviceInfo.callPhone.
            DeviceInfo.callPhone(this, "4000000000");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, no query is sent and no progress is shown, so the screen stays on
        // the base page.
        if (AGPNativeHelper.isLogin()) {
            showProgress();
            AGPNativeHelper.requestEglsAccountQuery(AgpManager.getInstance().getPlayer().getEglsToken());
        }
    }

    /**
     * Closing from the password page goes back to the security page instead of closing. The record,
     * security and base pages close the activity; it is still on the base page when the account
     * query failed.
     */
    @Override
    protected void onPressCross(boolean isKeyBack) {
        if (this.action == Action.Page.USER_CENTER_MODIFY.ordinal()) {
            this.action = Action.Page.USER_CENTER_SECURITY.ordinal();
            // Going back to the security page reuses the cached binding flags without a new
            // account query.
            changeUI(this.ibUserCenterClose);
        } else if (this.action == Action.Page.USER_CENTER_RECORD.ordinal() || this.action == Action.Page.USER_CENTER_SECURITY.ordinal()
                || this.action == Action.Page.USER_CENTER_BASE.ordinal()) {
            closeSelf();
        }
    }
}
