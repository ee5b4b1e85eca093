/*
 * Runs the guest-account binding page, which has two states kept in action: a base state with
 * third-party bind buttons chosen by region and GameConfig flags, and an Egls form where the user
 * enters a phone number or email, requests a verification code and sets a password. onClick either
 * switches state through changeUI, starts a third-party bind through AgpManager, or sends native
 * requests through AGPNativeHelper. Replies come back in handleResultFromPlatform. A VerifyViewCDT
 * countdown created in initData greys the code button between requests. A successful phone or mail
 * bind rewrites the stored player record, updates the cached account, notifies the guest-bind
 * listener and closes the page.
 */
package com.norlavex.platform.account;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.model.AccountInfo;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.FloatBannerManager;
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

public class AGPGuestBindActivity extends AGPBaseActivity implements View.OnClickListener {

    private TextView tvGuestBindTitle;// 绑定标题
    private TextView tvGuestBindTip;// 绑定提示
    private ImageButton ibGuestBindClose;// 关闭
    private ImageButton ibGuestBindEgls;// egls游客绑定
    private ImageButton ibGuestBindWeChat;// 微信游客绑定
    private ImageButton ibGuestBindQQ;// QQ游客绑定
    private ImageButton ibGuestBindGoogle;// Google游客绑定
    private ImageButton ibGuestBindFacebook;// Facebook游客绑定
    private ImageView ivGuestBindInput1;// Egls游客绑定输入框1提示图标
    private EditText etGuestBindInput1;// Egls游客绑定输入框1
    private ImageView ivGuestBindInput2;// Egls游客绑定输入框2提示图标
    private EditText etGuestBindInput2;// Egls游客绑定输入框2
    private EglsAutoScaleMinSizeTextView asmstvGuestBindGetVerifyCode;// Egls游客绑定获取验证码按钮
    private ImageView ivGuestBindInput3;// Egls游客绑定输入框3提示图标
    private EditText etGuestBindInput3;// Egls游客绑定输入框3
    private Button btnGuestBindConfirm;// Egls游客绑定确认按钮
    private LinearLayout llGuestBindAgreement;// 协议容器
    private ImageButton ibGuestBindCheck;// 勾选框
    private TextView tvGuestBindAgreement2;// 用户协议

    /**
     * Holds an Action.Page ordinal. It stays -1 until initData sets it to GUEST_BIND_BASE, and
     * while it is -1 neither changeUI nor onPressCross takes any branch.
     */
    private int action = -1;// 游客绑定页面的动作类型
    /**
     * Starts true and is set back to true each time setGuestBindUI4Egls runs. The confirm button
     * sends a bind request only while it is true.
     */
    private boolean isAgreementChecked = true;// 是否勾选用户协议
    /**
     * Created in initData, so onDestroy and the code-button handler depend on initData having run
     * first.
     */
    private VerifyViewCDT mVerifyViewCDT;
    /**
     * Replaced with a new AccountInfo on each provider click and on each accepted confirm. The
     * phone/mail success path in handleResultFromPlatform fills and saves the instance made by the
     * last confirm.
     */
    private AccountInfo mAgpPlayer;

    /**
     * Counts down the wait before another verification code may be requested, driving the code
     * button's look and clickability. isStarted lets onClick ignore clicks while it runs.
     */
    private class VerifyViewCDT extends CountDownTimer {

        /**
         * Set on each tick and cleared in onFinish, so it is true from the first tick until the
         * countdown ends or onFinish is called directly.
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
            asmstvGuestBindGetVerifyCode.setClickable(true);
            asmstvGuestBindGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
            asmstvGuestBindGetVerifyCode.setText(getString(R.string.egls_agp_newaccount_text_3));
            isStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (asmstvGuestBindGetVerifyCode != null) {
                isStarted = true;
                asmstvGuestBindGetVerifyCode.setClickable(false);
                asmstvGuestBindGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
                asmstvGuestBindGetVerifyCode.setText(getString(R.string.egls_agp_sys_tip_34) + millisUntilFinished / 1000 + getString(R.string.egls_agp_sys_tip_35));
            }
        }
    }

    /**
     * 关闭页面
     */
    private void closeSelf() {
        // 关闭页面
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so the timer does not keep updating the button after the activity is
        // destroyed.
        mVerifyViewCDT.cancel();
        super.onDestroy();
    }

    /**
     * Google / QQ / Facebook / WeChat 游客绑定EGLS UI界面处理
     *
     * @param visibility 可见性
     */
    private void setGuestBindUI4Base(int visibility) {
        // Only buttons allowed for the region and flags change visibility; the rest keep whatever
        // visibility the layout gave them. In mainland China the Egls button is always handled,
        // WeChat only with isCnPublish and QQ only with isQQEnabled. Korean publishing handles no
        // Egls button, only Google and Facebook by their flags. Other regions handle Egls plus
        // Google and Facebook by their flags.
        tvGuestBindTitle.setVisibility(visibility);
        tvGuestBindTip.setVisibility(visibility);
        if (EglsBase.isCNPublishment()) {// 中国大陆
            ibGuestBindEgls.setVisibility(visibility);
            if (GameConfig.isCnPublish) {
                ibGuestBindWeChat.setVisibility(visibility);
            }
            if (GameConfig.isQQEnabled) {
                ibGuestBindQQ.setVisibility(visibility);
            }
        } else {
            if (EglsBase.isKRPublishment()) {// 韩语环境
                if (GameConfig.isGoogleEnabled) {
                    ibGuestBindGoogle.setVisibility(visibility);
                }
                if (GameConfig.isFacebookEnabled) {
                    ibGuestBindFacebook.setVisibility(visibility);
                }
            } else {// 其他语言
                ibGuestBindEgls.setVisibility(visibility);
                if (GameConfig.isGoogleEnabled) {
                    ibGuestBindGoogle.setVisibility(visibility);
                }
                if (GameConfig.isFacebookEnabled) {
                    ibGuestBindFacebook.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Egls 游客绑定-界面处理
     *
     * @param visibility 可见性
     */
    private void setGuestBindUI4Egls(int visibility) {
        ivGuestBindInput1.setVisibility(visibility);
        etGuestBindInput1.setVisibility(visibility);
        ivGuestBindInput2.setVisibility(visibility);
        etGuestBindInput2.setVisibility(visibility);
        asmstvGuestBindGetVerifyCode.setVisibility(visibility);
        ivGuestBindInput3.setVisibility(visibility);
        etGuestBindInput3.setVisibility(visibility);
        btnGuestBindConfirm.setVisibility(visibility);
        llGuestBindAgreement.setVisibility(visibility);
        // If neither mode applies, the agreement text keeps its previous value.
        if (GameConfig.isModeZero()) {
            tvGuestBindAgreement2.setText(getString(R.string.egls_agp_newaccount_text_5));
        } else if (GameConfig.isModeOne()) {
            tvGuestBindAgreement2.setText(getString(R.string.egls_agp_newaccount_text_11));
        }
        // Showing or hiding the form always resets the agreement to checked with its checked
        // image, so an unchecked box does not survive a switch between states.
        isAgreementChecked = true;
        ibGuestBindCheck.setImageResource(R.drawable.kr_40);
    }

    @Override
    protected void changeUI(View view) {
        // Shows one group and hides the other. Any other action value leaves the screen unchanged.
        if (action == Action.Page.GUEST_BIND_BASE.ordinal()) {// WeChat / QQ / Google
            setGuestBindUI4Egls(View.GONE);
            setGuestBindUI4Base(View.VISIBLE);
        } else if (action == Action.Page.GUEST_BIND_EGLS.ordinal()) {// Egls
            setGuestBindUI4Base(View.GONE);
            setGuestBindUI4Egls(View.VISIBLE);
        }
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int resultCode, String resultDesc) {
        // Every platform result first dismisses the progress dialog, whatever request it answers.
        hideProgress();
        if (requestAction == Action.Request.SEND_MOBILE_AUTH_CODE.ordinal()) {// 获取手机验证码
            if (resultCode == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_16));
            } else {
                // On a failed code request, onFinish restores the button and clears isStarted at
                // once. cancel then stops the remaining ticks, which would otherwise grey the
                // button again.
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
            }
            LogUtil.toast(this, resultDesc);
        } else if (requestAction == Action.Request.SEND_MAIL_AUTH_CODE.ordinal()) {// 获取邮箱验证码
            if (resultCode == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
            } else {
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
            }
            LogUtil.toast(this, resultDesc);
        } else if (requestAction == Action.Request.BIND_MOBILE.ordinal() || requestAction == Action.Request.BIND_MAIL.ordinal()) {
            if (resultCode == Action.Response.SUCCESS.ordinal()) {// 游客绑定成功
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_29));
                DatabaseManager db = new DatabaseManager(this);
                // Reads the most recent joined player row. The login type, Egls account, uid and
                // token come from that row, while the phone or mail and the display name come from
                // the account name set on confirm. If the cursor has no row, mAgpPlayer is cached
                // and reported without these fields.
                Cursor cur = db.queryPlayerJoinLast();
                if (cur.moveToFirst()) {
                    // Phone and mail binds both store account type "1".
                    mAgpPlayer.setAccountType("1");
                    mAgpPlayer.setLoginType(cur.getString(cur.getColumnIndex("login_type")));
                    String eglsAccount = cur.getString(cur.getColumnIndex("egls_account"));
                    mAgpPlayer.setEglsAccount(eglsAccount, false);
                    mAgpPlayer.setEglsUid(cur.getString(cur.getColumnIndex("egls_uid")));
                    mAgpPlayer.setEglsToken(cur.getString(cur.getColumnIndex("egls_token")));
                    if (requestAction == Action.Request.BIND_MOBILE.ordinal()) {
                        mAgpPlayer.setMobile(mAgpPlayer.getAccountName(), false);// 手机号码
                    } else if (requestAction == Action.Request.BIND_MAIL.ordinal()) {
                        mAgpPlayer.setMail(mAgpPlayer.getAccountName(), false);// 邮箱
                    }
                    mAgpPlayer.setDisplayName(AppUtil.deCode(mAgpPlayer.getAccountName()));
                    // Resets the last-selected entry to the bound account. It then deletes rows
                    // with this Egls account before writing the updated record, so the old row for
                    // it is gone before the new one is stored.
                    db.clearLast();// 清理最后一条数据(最后一次选择)
                    db.replaceLast(eglsAccount);
                    db.deletePlayer("egls_account", mAgpPlayer.getEglsAccount());
                    db.replacePlayer(mAgpPlayer);// 存入游客数据
                }
                if (cur != null) {
                    cur.close();
                }
                db.close();
                // Makes the bound account the cached account held by AgpManager.
                AgpManager.getInstance().setCachedAccount(mAgpPlayer);
                // 取消DialogProgress
                hideProgress();
                LogUtil.toast(this, resultDesc);
                // 游客绑定界面绑定成功方法回调
                if (AgpManager.getInstance().getGuestBindListener() != null) {
                    // The listener gets the account type and the display name derived from the account
                    // name. On failure paths it gets null for both.
                    AgpManager.getInstance().getGuestBindListener().onGuestBindProcess(resultCode, mAgpPlayer.getAccountType(), mAgpPlayer.getDisplayName());
                }
                // The result code tells the caller which bind succeeded. It is set before
                // closeSelf, so the finishing activity carries it back.
                if (requestAction == Action.Request.BIND_MOBILE.ordinal()) {
                    setResult(Action.Step.BIND_MOBILE_SUCCESS.ordinal());
                } else if (requestAction == Action.Request.BIND_MAIL.ordinal()) {
                    setResult(Action.Step.BIND_EMAIL_SUCCESS.ordinal());
                }
                // 关闭页面
                closeSelf();
            } else {
                // A wrong code clears and focuses the code field so the user can retype it. The
                // account and password fields keep their text.
                if (resultCode == Action.Response.AUTH_CODE_WRONG.ordinal()) {
                    // 关闭DialogProgress提示
                    hideProgress();
                    etGuestBindInput2.setFocusable(true);
                    etGuestBindInput2.requestFocus();
                    etGuestBindInput2.setText("");
                    etGuestBindInput2.setSelection(0);
                    LogUtil.toast(this, resultDesc);
                    // 游客绑定界面回调
                    if (AgpManager.getInstance().getGuestBindListener() != null) {
                        AgpManager.getInstance().getGuestBindListener().onGuestBindProcess(resultCode, null, null);
                    }
                } else if (resultCode == Action.Response.ACCOUNT_REPEAT.ordinal()) {
                    // 关闭DialogProgress提示
                    hideProgress();
                    LogUtil.toast(this, resultDesc);
                    // 游客绑定界面回调
                    if (AgpManager.getInstance().getGuestBindListener() != null) {
                        AgpManager.getInstance().getGuestBindListener().onGuestBindProcess(resultCode, null, null);
                    }
                } else {
                    // 关闭DialogProgress提示
                    hideProgress();
                    LogUtil.toast(this, resultDesc);
                    // 游客绑定界面回调
                    if (AgpManager.getInstance().getGuestBindListener() != null) {
                        AgpManager.getInstance().getGuestBindListener().onGuestBindProcess(resultCode, null, null);
                    }
                }
            }
        } else {// 其他游客绑定
            // Results for third-party binds act only on success. Any other result leaves the page
            // open with no message from this method.
            if (resultCode == Action.Response.SUCCESS.ordinal()) {
                LogUtil.toast(this, resultDesc);
                closeSelf();
            }
        }
    }

    @Override
    protected void initData() {
        // FloatBanner
        FloatBannerManager.getInstance().close();
        // 游客绑定页面切换标识
        action = Action.Page.GUEST_BIND_BASE.ordinal();
        // The countdown length is GameConfig.timeoutSeconds converted to milliseconds, with one
        // tick per second. For example, 60 gives 60000 ms and about sixty label updates.
        mVerifyViewCDT = new VerifyViewCDT(GameConfig.timeoutSeconds * 1000, 1000);
    }

    @Override
    protected void initViews() {
        // 渲染页面布局
        setContentView(EglsBase.isCNPublishment() ? R.layout.egls_agp_guestbind_cn_layout : R.layout.egls_agp_guestbind_layout);
        // 游客绑定界面标题
        tvGuestBindTitle = (TextView) findViewById(R.id.tv_guestbind_title);
        // 游客绑定界面提示语
        tvGuestBindTip = (TextView) findViewById(R.id.tv_guestbind_tip);
        // 游客绑定界面关闭
        ibGuestBindClose = (ImageButton) findViewById(R.id.ib_guestbind_close);
        ibGuestBindClose.setOnClickListener(this);
        // 游客绑定界面EGLS
        ibGuestBindEgls = (ImageButton) findViewById(R.id.ib_guestbind_egls);
        ibGuestBindEgls.setOnClickListener(this);
        // 游客绑定界面微信
        ibGuestBindWeChat = (ImageButton) findViewById(R.id.ib_guestbind_wechat);
        ibGuestBindWeChat.setOnClickListener(this);
        // 游客绑定界面QQ
        ibGuestBindQQ = (ImageButton) findViewById(R.id.ib_guestbind_qq);
        ibGuestBindQQ.setOnClickListener(this);
        // 游客绑定界面Google
        ibGuestBindGoogle = (ImageButton) findViewById(R.id.ib_guestbind_google);
        ibGuestBindGoogle.setOnClickListener(this);
        // 游客绑定界面Facebook
        ibGuestBindFacebook = (ImageButton) findViewById(R.id.ib_guestbind_facebook);
        ibGuestBindFacebook.setOnClickListener(this);
        // Egls游客绑定输入框1提示图标
        ivGuestBindInput1 = (ImageView) findViewById(R.id.iv_guestbind_input1);
        // Egls游客绑定输入框1
        etGuestBindInput1 = (EditText) findViewById(R.id.et_guestbind_input1);
        if (EglsBase.isCNPublishment()) {
            // Only in mainland China, where both phone and email are accepted, the icons follow
            // the typed account: phone icons, email icons, or for other text only the first icon
            // changes and the second keeps its last image. The watcher is added before
            // ivGuestBindInput2 is looked up, which is why the null check is needed.
            etGuestBindInput1.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null) {
                        if (ivGuestBindInput2 == null) {
                            return;
                        }
                        if (FormatUtil.isPhoneNumber(s.toString())) {// 手机号码
                            ivGuestBindInput1.setImageResource(R.drawable.kr_117_1);
                            ivGuestBindInput2.setImageResource(R.drawable.kr_112_1);
                        } else if (FormatUtil.isEmail(s.toString())) {// 邮箱地址
                            ivGuestBindInput1.setImageResource(R.drawable.kr_114_1);
                            ivGuestBindInput2.setImageResource(R.drawable.kr_118_1);
                        } else {// 其他登录账号
                            ivGuestBindInput1.setImageResource(R.drawable.kr_115_1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing...
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // nothing...
                }
            });
        }
        // Egls游客绑定输入框2提示图标
        ivGuestBindInput2 = (ImageView) findViewById(R.id.iv_guestbind_input2);
        // Egls游客绑定输入框2
        etGuestBindInput2 = (EditText) findViewById(R.id.et_guestbind_input2);
        // Egls游客绑定获取验证码按钮
        asmstvGuestBindGetVerifyCode = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_guestbind_getverifycode);
        asmstvGuestBindGetVerifyCode.setOnClickListener(this);
        // Egls游客绑定输入框3提示图标
        ivGuestBindInput3 = (ImageView) findViewById(R.id.iv_guestbind_input3);
        // Egls游客绑定输入框3
        etGuestBindInput3 = (EditText) findViewById(R.id.et_guestbind_input3);
        // Egls游客绑定确认按钮
        btnGuestBindConfirm = (Button) findViewById(R.id.btn_guestbind_confirm);
        btnGuestBindConfirm.setOnClickListener(this);
        // 协议容器
        llGuestBindAgreement = (LinearLayout) findViewById(R.id.ll_guestbind_agreement);
        // 勾选框
        ibGuestBindCheck = (ImageButton) findViewById(R.id.ib_guestbind_check);
        ibGuestBindCheck.setOnClickListener(this);
        // 用户协议
        tvGuestBindAgreement2 = (TextView) findViewById(R.id.tv_guestbind_agreement2);
        tvGuestBindAgreement2.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds nothing beyond the base class handling.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base class setup.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPressCross(boolean isPressPhoneKey) {
        // Back from the Egls form returns to the provider list instead of closing. Back from the
        // list tells the listener the bind was cancelled and then closes. While action is still
        // -1, nothing happens.
        if (action == Action.Page.GUEST_BIND_EGLS.ordinal()) {// Egls游客绑定页面按返回键，返回到Google/QQ/FB/WX
            action = Action.Page.GUEST_BIND_BASE.ordinal();
            changeUI(ibGuestBindClose);
        } else if (action == Action.Page.GUEST_BIND_BASE.ordinal()) {// Google/QQ/FB/WX游客绑定页面按返回键
            // 返回回调
            if (AgpManager.getInstance().getGuestBindListener() != null) {
                AgpManager.getInstance().getGuestBindListener().onGuestBindCancel();
            }
            // 关闭页面
            closeSelf();
        }
    }

    @Override
    public void onClick(View view) {
        // Closing goes through onPressCross, so the close button behaves like back: from the Egls
        // form it returns to the list rather than closing.
        if (view.equals(ibGuestBindClose)) {
            onPressCross(false);// 关闭页面
        } else if (view.equals(ibGuestBindEgls)) {// Egls 游客绑定
            // 跳转到Egls游客绑定
            action = Action.Page.GUEST_BIND_EGLS.ordinal();
            changeUI(view);
        } else if (view.equals(ibGuestBindWeChat)) {// 游客绑定-微信
            // Each provider click sets an account type on a new AccountInfo before starting the
            // bind. The codes are "4" WeChat, "5" QQ, "2" Google and "3" Facebook.
            mAgpPlayer = new AccountInfo();
            mAgpPlayer.setAccountType("4");
            AgpManager.getInstance().startGuestBind(this, true, true, mAgpPlayer);
        } else if (view.equals(ibGuestBindQQ)) {// 游客绑定-QQ
            mAgpPlayer = new AccountInfo();
            mAgpPlayer.setAccountType("5");
            AgpManager.getInstance().startGuestBind(this, true, true, mAgpPlayer);
        } else if (view.equals(ibGuestBindGoogle)) {// 游客绑定-Google
            mAgpPlayer = new AccountInfo();
            mAgpPlayer.setAccountType("2");
            AgpManager.getInstance().startGuestBind(this, true, true, mAgpPlayer);
        } else if (view.equals(ibGuestBindFacebook)) {// 游客绑定-Facebook
            mAgpPlayer = new AccountInfo();
            mAgpPlayer.setAccountType("3");
            AgpManager.getInstance().startGuestBind(this, true, true, mAgpPlayer);
        } else if (view.equals(ibGuestBindCheck)) {// 协议勾选
            // Toggles the flag and its image: kr_40 when checked, kr_39 when unchecked.
            if (isAgreementChecked) {// 已勾选
                isAgreementChecked = false;
                ibGuestBindCheck.setImageResource(R.drawable.kr_39);
            } else {// 未勾选
                isAgreementChecked = true;
                ibGuestBindCheck.setImageResource(R.drawable.kr_40);
            }
        } else if (view.equals(tvGuestBindAgreement2)) {// 用户协议
            // 展示协议界面
            Intent intent = new Intent(this, AGPAgreementActivity.class);
            intent.putExtra("isHideRootBG", true);
            startActivity(intent);
        } else if (view.equals(asmstvGuestBindGetVerifyCode)) {// Egls游客绑定获取验证码
            String account = etGuestBindInput1.getText().toString();
            // Ignores clicks while the countdown runs, so at most one code request is sent per
            // countdown.
            if (mVerifyViewCDT.isStarted()) {
                return;
            }
            if (!TextUtils.isEmpty(account)) {
                boolean isPhone = FormatUtil.isPhoneNumber(account);
                boolean isEmail = FormatUtil.isEmail(account);
                // Mainland China accepts a phone number or an email and sends the matching code
                // request; elsewhere only an email is accepted. The timer starts before the
                // request, so a failure reply in handleResultFromPlatform finds a running
                // countdown to stop.
                if (EglsBase.isCNPublishment()) {// 中国大陆
                    if (isPhone || isEmail) {// 手机号码/邮箱账号
                        // VerifyViewPassive变灰
                        mVerifyViewCDT.start();
                        if (isPhone) {// 手机号码
                            // 请求手机验证码
                            AGPNativeHelper.requestEglsMobileVerifyForBind(account);
                        } else if (isEmail) {// 邮箱账号
                            // 请求邮箱验证码
                            AGPNativeHelper.requestEglsMailVerifyForBind(account);
                        }
                    } else {// 其他类型的非法账号
                        // 账号格式错误提示
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_74));
                    }
                } else {// 非中国大陆
                    if (isEmail) {// 归纳是邮箱账号
                        // VerifyViewPassive变灰
                        mVerifyViewCDT.start();
                        // 请求邮箱验证码
                        AGPNativeHelper.requestEglsMailVerifyForBind(account);
                    } else {// 其他类型的非法账号
                        // 账号格式错误提示
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                    }
                }
            } else {// 获取验证码输入框被清空提示
                // An empty account field gets a region-specific hint.
                if (!EglsBase.isCNPublishment()) {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_20));
                } else {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_75));
                }
            }
        } else if (view.equals(btnGuestBindConfirm)) {// Egls游客绑定确认按钮-绑定
            String account = etGuestBindInput1.getText().toString();
            String verifyCode = etGuestBindInput2.getText().toString();
            String password = etGuestBindInput3.getText().toString();
            // Checks run in this order: account present, account format by region, code present,
            // password present, agreement checked. The first failure shows its toast and nothing
            // is sent.
            if (!TextUtils.isEmpty(account)) {
                boolean isPhone = FormatUtil.isPhoneNumber(account);
                boolean isEmail = FormatUtil.isEmail(account);
                if (EglsBase.isCNPublishment()) {// 中国大陆
                    if (!isPhone && !isEmail) {// 异常账号类型
                        // 账号格式错误提示
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_74));
                        return;
                    }
                } else {// 非中国大陆
                    if (!isEmail) {// 非邮箱账号
                        // 账号格式错误提示
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                        return;
                    }
                }
                if (TextUtils.isEmpty(verifyCode)) {// 游客绑定界面验证码输入框为空提示
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_11));
                } else if (TextUtils.isEmpty(password)) {// 游客绑定界面密码输入框为空提示
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_2));
                } else {
                    if (isAgreementChecked) {// 已勾选
                        // The progress dialog stays until handleResultFromPlatform dismisses it.
                        showProgress();
                        mAgpPlayer = new AccountInfo();
                        mAgpPlayer.setAccountName(account, true);
                        // The password is stored through setUserPassword. handleResultFromPlatform reads
                        // back only the account name, as the bound phone or email.
                        mAgpPlayer.setUserPassword(password, true);
                        // A phone match is tried before email, so an account that passes both
                        // checks is bound as a phone number.
                        if (isPhone) {
                            // 游客绑定-手机号码
                            AGPNativeHelper.requestEglsMobileBind(account, password, verifyCode, "");
                        } else if (isEmail) {
                            // 游客绑定-邮箱账号
                            AGPNativeHelper.requestEglsMailBind(account, password, verifyCode, "");
                        }
                    } else {// 未勾选协议
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_27));
                    }
                }
            } else {// 游客绑定界面登录输入框为空提示
                if (!EglsBase.isCNPublishment()) {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_20));
                } else {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_75));
                }
            }
        }
    }

}
