/*
 * Runs a sign-in screen that draws several pages (base, account/password form, register verify,
 * register info, player info, channel select, saved-player list) inside one layout by showing and
 * hiding view groups. The ordinal on top of pageActionStack picks the page, and changeUI redraws
 * it. initData first decides whether the user must accept rules (redirecting and finishing if so),
 * then pushes the starting page and, for a cached account, loads saved accounts from the database.
 * initViews binds the views, and onCreate may log in at once on platform types one and two. Clicks
 * either push a page or fill mAGPPlayer with an account type and call AgpManager.login. Outcomes
 * come back through handleResultFromPlatform, which sets the isTokenFailed or isPasswordChanged
 * flags and redraws or closes. onCreate reads isSwitchAccount and isNeedCheckRules, which only
 * initData assigns; before initData runs they hold false and true.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norlavex.agp.R;
import com.norlavex.platform.model.AccountInfo;
import com.norlavex.platform.adapter.PlayerListAdapter;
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

import java.util.ArrayList;
import java.util.Stack;

/**
 * Pages form a stack: forward clicks push a page ordinal, onPressCross pops one, and the bottom
 * entry pushed by initData is never popped, because a stack of size one closes the screen instead.
 */
public class AGPSignInActivity extends AGPBaseActivity implements View.OnClickListener {

    /**
     * Throttles verification-code requests. It is built in initData, started when a code is
     * requested, and stopped early in handleResultFromPlatform when sending fails.
     */
    private VerifyViewCDT     mVerifyViewCDT         = null;
    /**
     * Account handed to AgpManager.login. initData starts it blank and click handlers set its
     * account type. The register-verify confirm replaces it with a new instance holding name and
     * password, and a tap in the saved-player list replaces it with the tapped entry.
     */
    private AccountInfo        mAGPPlayer             = null;
    /**
     * Stays null unless initData found a cached account outside KR and the database cursor
     * returned at least one row. Whether it is null decides if ibSignInEgls opens the saved-player
     * list or the account/password form.
     */
    private ArrayList<AccountInfo> eglsAgpPlayerList = null;
    // 未通过检测时，跳转到检测页面的Intent
    private Intent                checkRulesIntent = null;
    private LinearLayout  llSignInAgreement;
    /**
     * Flipped by ibSignInCheck and reset to true whenever the register-verify page is drawn.
     * Registration is refused with a toast while it is false.
     */
    private boolean       isAgreementChecked     = true;
    /* 未通过检测，用于控制跳转到检测页面 */
    private boolean       isNeedCheckRules       = true;
    /**
     * Holds Action.Page ordinals, not enum values, so every comparison goes through ordinal().
     * getAction, onClick and the AUTHENTICATION_FAIL branch call peek, which needs at least one
     * element. When initData redirects to the rules screen it returns before pushing anything.
     */
    private Stack<Integer> pageActionStack        = new Stack<>();
    /* 切换账号，密码改变，token失效，需要绘制界面，否则隐藏界面 */
    private boolean       isSwitchAccount        = false;
    /**
     * Set by an AUTHENTICATION_FAIL result or by setPasswordChanged. While true, the
     * account/password form is pre-filled with the login account name, and changeUI keeps the root
     * visible on platform types one and two.
     */
    private boolean       isPasswordChanged      = false;
    /**
     * Set when any login request reports LOGIN_FAIL. It also makes the player-info confirm log in
     * with the SDK-ready flag set to true instead of false.
     */
    private boolean       isTokenFailed          = false;
    private ConstraintLayout clSignInFrame;
    private ImageButton   ibSignInClose;
    private ImageView     ivSignInConfirm;
    private ImageView     ivSignInGuest;
    private TextView      tvSignInConfirm;
    private Button        btnSignInChannel;
    private TextView      tvSignInHyphen1;
    private Button        btnSignInRegister;
    private TextView      tvSignInHyphen2;
    private Button        btnSignInForget;
    private Button        btnSignInGoogle;
    private Button        btnSignInFacebook;
    private TextView      tvSignInTip;
    private ImageButton   ibSignInGuest;
    private ImageButton   ibSignInEgls;
    private ImageButton   ibSignInGoogle;
    private ImageButton   ibSignInFacebook;
    private ListView      lvSignInList;
    private Button        btnSignInAdd;
    private ImageView     ivSignInAdd;
    private ImageView     ivSignInInput1;
    private EditText      etSignInInput1;
    private ImageView     ivSignInInput2;
    private EditText      etSignInInput2;
    private EglsAutoScaleMinSizeTextView asmstvSignInGetVerifyCode;
    private ImageView     ivSignInInput3;
    private EditText      etSignInInput3;
    private ImageButton   ibSignInCheck;
    private TextView      tvSignInAgreement2;
    private ImageView     ivSignInHead;
    private TextView      tvSignInNickName;
    private ImageButton   ibSignInWeChat;
    private ImageButton   ibSignInQQ;
    private ImageView     ivSignInLineLeft;
    private ImageView     ivSignInLineRight;
    private TextView      tvSignInOR;
    private Button        btnSignInGuestKR;
    private ImageView     ivSignInLineKR;
    private TextView      tvSignInWarningKR;
    private ImageButton   ibSignInCR;
    /**
     * Outermost container. changeUI hides it on platform type two, and on type one when a cached
     * account exists, unless one of the three flags forces the screen to show.
     */
    private LinearLayout llSigninRoot;

    public AGPSignInActivity() {
    }

    /**
     * The three flags are cleared before finish so that a later read of this instance sees no
     * pending switch, password change or token failure.
     */
    private void closeSelf() {
        isPasswordChanged = false;
        isTokenFailed = false;
        isSwitchAccount = false;
        finish();
    }

    /**
     * Chooses the avatar by the cached account's type. An unrecognized type leaves the
     * previous image in place.
     */
    private void setHeadImage() {
        if(AgpManager.getInstance().getCachedAccount() != null){
            String type = AgpManager.getInstance().getCachedAccount().getAccountType();
            if ("0".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_76);
            } else if ("1".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_75);
            } else if ("4".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_111);
            } else if ("5".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_102);
            } else if ("2".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_70_1);
            } else if ("3".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_69);
            } else if ("6".equals(type)) {
                ivSignInHead.setImageResource(R.drawable.kr_136);
            }
        }
    }

    /**
     * Shows the value from getDisplayName, or the decoded account name when that is empty. Emails and
     * phone numbers are masked before display.
     */
    private void setNickName() {
        if(AgpManager.getInstance().getCachedAccount() != null){
            String account = AgpManager.getInstance().getCachedAccount().getDisplayName();
            if (FormatUtil.isEmpty(account)) {
                account = AppUtil.deCode(AgpManager.getInstance().getCachedAccount().getAccountName());
            }

            if (FormatUtil.isEmail(account)) {
                account = FormatUtil.hideEmail(account);
            } else if (FormatUtil.isPhoneNumber(account)) {
                account = FormatUtil.hidePhoneNumber(account);
            }
            tvSignInNickName.setText(account);
        }
    }

    /**
     * The argument only reaches views whose feature is enabled, and views of disabled features
     * keep their current state. The KR guest button is the exception: when guest login is disabled
     * it is set INVISIBLE, so it keeps its layout space.
     */
    private void setSignInUI4Base(int visibility) {
        if (EglsBase.isKRPublishment()) {
            if (GameConfig.isGoogleEnabled) {
                btnSignInGoogle.setVisibility(visibility);
            }
            if (GameConfig.isFacebookEnabled) {
                btnSignInFacebook.setVisibility(visibility);
            }
            if (GameConfig.isGuestEnabled) {
                btnSignInGuestKR.setVisibility(visibility);
            } else {
                btnSignInGuestKR.setVisibility(View.INVISIBLE);
            }
            ivSignInLineKR.setVisibility(visibility);
            tvSignInWarningKR.setVisibility(visibility);
            // In KR the channel button, the first hyphen and the register button are hidden even
            // when the page is being shown, so the base page offers only Google, Facebook and
            // guest there.
            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(View.GONE);
        } else if (EglsBase.isCNPublishment()) {
            tvSignInTip.setVisibility(visibility);
            ibSignInEgls.setVisibility(visibility);
            if (GameConfig.isCnPublish) {
                ibSignInWeChat.setVisibility(visibility);
            }
            if (GameConfig.isQQEnabled) {
                ibSignInQQ.setVisibility(visibility);
            }
            ivSignInLineLeft.setVisibility(visibility);
            ivSignInLineRight.setVisibility(visibility);
            tvSignInOR.setVisibility(visibility);
            ivSignInConfirm.setVisibility(visibility);
            // In CN the confirm label is set and the label view forced VISIBLE whatever the
            // argument, so hiding this group hides only the confirm image and leaves its text
            // visible until another page changes it.
            tvSignInConfirm.setText(R.string.egls_agp_index_text_1);
            ivSignInGuest.setVisibility(visibility);
            tvSignInConfirm.setVisibility(View.VISIBLE);
            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(View.GONE);
        } else {
            if (GameConfig.isGoogleEnabled) {
                btnSignInGoogle.setVisibility(visibility);
            }
            if (GameConfig.isFacebookEnabled) {
                btnSignInFacebook.setVisibility(visibility);
            }
            ivSignInConfirm.setVisibility(visibility);
            tvSignInConfirm.setText(R.string.egls_agp_index_text_1);
            ivSignInGuest.setVisibility(visibility);
            tvSignInConfirm.setVisibility(View.VISIBLE);
            // Outside KR and CN, the channel button leads to the account/password form from the
            // base page (see onClick). The register button appears only with CR enabled, and on
            // the base page it logs in with account type "6".
            btnSignInChannel.setVisibility(visibility);
            btnSignInChannel.setText(getString(R.string.egls_agp_index_text_2));
            if (GameConfig.isCREnabled) {
                tvSignInHyphen1.setVisibility(visibility);
                btnSignInRegister.setVisibility(visibility);
                btnSignInRegister.setText(getString(R.string.egls_agp_index_text_6));
            } else {
                btnSignInRegister.setVisibility(View.GONE);
            }
        }
        // The second hyphen and the forget button are hidden in every branch, so password
        // retrieval is offered only by the account/password form, which turns them back on.
        tvSignInHyphen2.setVisibility(View.GONE);
        btnSignInForget.setVisibility(View.GONE);
    }

    /**
     * Draws nothing when there is no cached account. The guest icon is offered only when the
     * cached account is not already a guest.
     */
    private void setSignInUI4ChannelSelect(int visibility) {
        if (AgpManager.getInstance().getCachedAccount() != null) {
            tvSignInTip.setVisibility(visibility);
            if (!AgpManager.getInstance().getCachedAccount().isGuest()) {
                ibSignInGuest.setVisibility(visibility);
            }
            // The account/password icon is shown whenever a cached account exists, while the other
            // icons depend on the publishment and on each feature flag.
            ibSignInEgls.setVisibility(visibility);
            // CN offers WeChat and QQ. KR and the remaining publishments offer Google and
            // Facebook, and only the remaining publishments add the CR icon.
            if (EglsBase.isCNPublishment()) {
                if (GameConfig.isCnPublish) {
                    ibSignInWeChat.setVisibility(visibility);
                }
                if (GameConfig.isQQEnabled) {
                    ibSignInQQ.setVisibility(visibility);
                }
            } else if (EglsBase.isKRPublishment()) {
                if (GameConfig.isGoogleEnabled) {
                    ibSignInGoogle.setVisibility(visibility);
                }
                if (GameConfig.isFacebookEnabled) {
                    ibSignInFacebook.setVisibility(visibility);
                }
            } else {
                if (GameConfig.isGoogleEnabled) {
                    ibSignInGoogle.setVisibility(visibility);
                }
                if (GameConfig.isFacebookEnabled) {
                    ibSignInFacebook.setVisibility(visibility);
                }
                if (GameConfig.isCREnabled) {
                    ibSignInCR.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Draws the account/password form. The verification-code row is always hidden here because a
     * plain login sends no code.
     */
    private void setSignInUI4Egls(int visibility) {
        ivSignInInput1.setVisibility(visibility);
        etSignInInput1.setVisibility(visibility);
        // After a password failure the decoded login account name is put back and the cursor
        // placed at its end, so the user only has to type the password again.
        if (isPasswordChanged) {
            etSignInInput1.setText(AppUtil.deCode(AgpManager.getInstance().getLoginAccount().getAccountName()));
            etSignInInput1.setFocusable(true);
            etSignInInput1.requestFocus();
            etSignInInput1.setSelection(etSignInInput1.getText().toString().length());
        } else {
            etSignInInput1.setText("");
        }
        ivSignInInput2.setVisibility(View.GONE);
        etSignInInput2.setVisibility(View.GONE);
        asmstvSignInGetVerifyCode.setVisibility(View.GONE);

        ivSignInInput3.setVisibility(visibility);
        etSignInInput3.setVisibility(visibility);
        // The password field is emptied every time this group is drawn or hidden, so no typed
        // password survives a page switch.
        etSignInInput3.setText("");

        ivSignInConfirm.setVisibility(visibility);
        tvSignInConfirm.setText(getString(R.string.egls_agp_accountLogin_text_1));

        // Both branches apply the same visibilities: channel button and first hyphen hidden,
        // register, second hyphen and forget following the argument.
        if (AgpManager.getInstance().getCachedAccount() == null) {
            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(visibility);
            tvSignInHyphen2.setVisibility(visibility);
            btnSignInForget.setVisibility(visibility);
        } else {
            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(visibility);
            tvSignInHyphen2.setVisibility(visibility);
            btnSignInForget.setVisibility(visibility);
        }
    }

    /**
     * Avatar and nickname are computed from the cached account even when the group is being
     * hidden. On this page confirm logs in the cached account, the channel button pushes channel
     * select, and the register button pushes register verify (see onClick).
     */
    private void setSignInUI4PlayerInfo(int visibility) {
        setHeadImage();
        ivSignInHead.setVisibility(visibility);
        setNickName();
        tvSignInNickName.setVisibility(visibility);

        ivSignInConfirm.setVisibility(visibility);
        tvSignInConfirm.setText(getString(R.string.egls_agp_newaccount_text_7));

        btnSignInChannel.setVisibility(visibility);
        btnSignInChannel.setText(R.string.egls_agp_loggedin_text_2);

        tvSignInHyphen1.setVisibility(visibility);
        btnSignInRegister.setVisibility(visibility);
        btnSignInRegister.setText(R.string.egls_agp_loggedin_text_3);
    }

    /**
     * Does nothing while the saved list is null. Otherwise a new adapter and click listener are
     * installed on every call, including calls that hide the list.
     */
    private void setSignInUI4PlayerList(int visibility) {
        if (eglsAgpPlayerList != null) {
            lvSignInList.setVisibility(visibility);
            lvSignInList.setAdapter(new PlayerListAdapter(this, eglsAgpPlayerList));
            lvSignInList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (eglsAgpPlayerList != null) {
                        // Replacing mAGPPlayer makes getLoginRequestAction reflect the tapped
                        // account. The login goes through the root activity with the current
                        // SDK-ready flag.
                        mAGPPlayer = eglsAgpPlayerList.get(position);
                        if (mAGPPlayer != null) {
                            AgpManager.getInstance().login(AgpManager.getInstance().getRootActivity(), GameConfig.isSdkReady(), false, mAGPPlayer);
                        }
                    }
                }
            });

            btnSignInAdd.setVisibility(visibility);
            ivSignInAdd.setVisibility(visibility);
        }
    }

    /**
     * Leaves only the password field and the confirm button. The account and code inputs are
     * hidden, and the password text is cleared.
     */
    private void setSignInUI4RegisterInfo(int visibility) {
        ivSignInInput1.setVisibility(View.GONE);
        etSignInInput1.setVisibility(View.GONE);
        ivSignInInput2.setVisibility(View.GONE);
        etSignInInput2.setVisibility(View.GONE);
        asmstvSignInGetVerifyCode.setVisibility(View.GONE);
        ivSignInInput3.setVisibility(visibility);
        etSignInInput3.setVisibility(visibility);
        etSignInInput3.setText("");
        ivSignInConfirm.setVisibility(visibility);
        tvSignInConfirm.setText(getString(R.string.egls_agp_newaccount_text_7));
    }

    /**
     * Clears the account and code fields but leaves the password field's text as it is. The
     * agreement label is chosen by mode, and when neither mode applies it keeps its previous text.
     */
    private void setSignInUI4RegisterVerify(int visibility) {
        ivSignInInput1.setVisibility(visibility);
        etSignInInput1.setVisibility(visibility);
        etSignInInput1.setText("");
        ivSignInInput2.setVisibility(visibility);
        etSignInInput2.setVisibility(visibility);
        etSignInInput2.setText("");
        asmstvSignInGetVerifyCode.setVisibility(visibility);
        ivSignInInput3.setVisibility(visibility);
        etSignInInput3.setVisibility(visibility);
        ivSignInConfirm.setVisibility(visibility);
        tvSignInConfirm.setText(getString(R.string.egls_agp_register_text_4));
        llSignInAgreement.setVisibility(visibility);
        if (GameConfig.isModeZero()) {
            tvSignInAgreement2.setText(getString(R.string.egls_agp_newaccount_text_5));
        } else if (GameConfig.isModeOne()) {
            tvSignInAgreement2.setText(getString(R.string.egls_agp_newaccount_text_11));
        }
        isAgreementChecked = true;
        // kr_40 is the checked image. onClick maps checked to kr_40 and unchecked to kr_39, so the
        // image stays in step with isAgreementChecked.
        ibSignInCheck.setImageResource(R.drawable.kr_40);
    }

    @Override
    protected void changeUI(View v) {
        // While a rules redirect is pending, initViews returns before setContentView, so every
        // view field is null and nothing here may touch them.
        if (this.isNeedCheckRules) {
            return;
        }
        /* 根据不同的Action状态，有序的堆叠或取消堆叠，来切换界面 */
        if (this.isSwitchAccount || this.isPasswordChanged || this.isTokenFailed) {
            llSigninRoot.setVisibility(View.VISIBLE);
        } else{
            // With no flag set, platform type two always hides the root and stops. Type one hides
            // it only when an account is cached. Other platform types continue to draw the top
            // page.
            if(GameConfig.isPlatformTypeTwo()){
                llSigninRoot.setVisibility(View.GONE);
                return;
            }else if(GameConfig.isPlatformTypeOne()){
                if(AgpManager.getInstance().getCachedAccount() != null){
                    llSigninRoot.setVisibility(View.GONE);
                    return;
                }
            }
        }
        // An empty stack draws nothing. An ordinal that matches none of the seven pages leaves all
        // visibilities as they were.
        if (this.pageActionStack.size() > 0) {
            // In each branch the six other groups are hidden first and the chosen group is shown
            // last. Groups share views such as ivSignInConfirm and tvSignInConfirm, so for
            // SIGN_IN_EGLS setSignInUI4Base(GONE) hides the confirm image and
            // setSignInUI4Egls(VISIBLE) must come after it to show it again.
            if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_BASE.ordinal()) {
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4Base(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                setSignInUI4Base(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4Egls(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal()) {
                setSignInUI4Base(View.GONE);
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4RegisterVerify(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_REGISTER_INFO.ordinal()) {
                setSignInUI4Base(View.GONE);
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4RegisterInfo(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4PlayerInfo(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_CHANNEL_SELECT.ordinal()) {
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4ChannelSelect(View.VISIBLE);
            } else if (this.pageActionStack.peek().intValue() == Action.Page.SIGN_IN_PLAYER_LIST.ordinal()) {
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the current page ordinal. Stack.peek throws EmptyStackException when nothing has
     * been pushed.
     */
    public int getAction() {
        return this.pageActionStack.peek().intValue();
    }

    /**
     * Maps the account type of mAGPPlayer to a request ordinal, for example "3" gives
     * LOGIN_THIRD_FACEBOOK. Any other number, including "6", returns 0. A non-numeric account type makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getLoginRequestAction() {
        int authenticationType = Integer.parseInt(this.mAGPPlayer.getAccountType());
        Action.Request request;
        if (authenticationType == 0) {
            request = Action.Request.LOGIN_QUICK;
        } else if (authenticationType == 1) {
            request = Action.Request.LOGIN;
        } else if (authenticationType == 2) {
            request = Action.Request.LOGIN_THIRD_GOOGLE;
        } else if (authenticationType == 3) {
            request = Action.Request.LOGIN_THIRD_FACEBOOK;
        } else if (authenticationType == 4) {
            request = Action.Request.LOGIN_THIRD_WE_CHAT;
        } else if (authenticationType == 5) {
            request = Action.Request.LOGIN_THIRD_QQ;
        } else {
            return 0;
        }
        return request.ordinal();
    }

    /**
     * State 0 or 2 ends here. If the passport host is still empty, the SDK profile is requested
     * again with the server id as a string. Platform types one and two then close this screen.
     */
    @Override
    protected void handleResultFromPlatform(int state, int request, int result, String resultMsg) {
        if (state == 0 || state == 2) {
            // 未获取到通行证地址时，重新请求SDK配置
            if (FormatUtil.isEmpty(AGPNativeHelper.getPassportHost())) {
                String siteId = "" + EglsBase.eglsPlatformServer;
                AGPNativeHelper.requestEglsSdkProfile(siteId);
            }
            if (GameConfig.isPlatformTypeOne() || GameConfig.isPlatformTypeTwo()) {
                closeSelf();
            }
            return;
        }
        // Token-based LOGIN failure marks the token failed, and changeUI then shows the root even
        // on platform types one and two.
        if (request == Action.Request.LOGIN.ordinal()) {
            /* 当通过Token实现自动登陆时，失败处理 */
            if(result == Action.Response.LOGIN_FAIL.ordinal()){
                isTokenFailed = true;
                changeUI(null);
            }
            /* 当通过账号密码实现自动登陆时，失败处理 */
            else if (result == Action.Response.AUTHENTICATION_FAIL.ordinal()) {
                // When the form is already on screen the server message is shown as is. Otherwise
                // the form is pushed with a generic tip. isPasswordChanged is set before changeUI
                // so that setSignInUI4Egls pre-fills the account name.
                if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                    LogUtil.toast(this, resultMsg);
                } else {
                    // 切换到egls登录界面并提示
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_9));
                    pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
                }
                isPasswordChanged = true;
                changeUI(null);
            }
        } else if (request == Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()) {
            // Each third-party login request reacts only to LOGIN_FAIL, and any other result for
            // these requests is ignored here.
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (request == Action.Request.LOGIN_THIRD_QQ.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (request == Action.Request.LOGIN_THIRD_GOOGLE.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (request == Action.Request.LOGIN_THIRD_FACEBOOK.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (request == Action.Request.LOGIN_THIRD_CR.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (request == Action.Request.QUERY_ACCOUNT.ordinal()) {
            // The progress indicator is hidden for every QUERY_ACCOUNT result. The screen closes
            // on success, or on TOKEN_FAIL for platform types one and two, and otherwise stays
            // open.
            hideProgress();
            if (result == Action.Response.SUCCESS.ordinal() || (result == Action.Response.TOKEN_FAIL.ordinal() && (GameConfig.isPlatformTypeOne() || GameConfig.isPlatformTypeTwo()))) {
                closeSelf();
            }
        } else if (request == Action.Request.SEND_MOBILE_REGISTER_AUTH_CODE.ordinal()) {
            if (result != Action.Response.SUCCESS.ordinal()) {
                // CountDownTimer.cancel does not call onFinish, so onFinish is called directly
                // first to make the code button clickable again with its original label.
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
            } else {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_16));
            }
            // The server message is shown for both outcomes. Success only logs a debug line in
            // addition.
            LogUtil.toast(this, resultMsg);
        } else if (request == Action.Request.SEND_MAIL_REGISTER_AUTH_CODE.ordinal()) {
            if (result != Action.Response.SUCCESS.ordinal()) {
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
            } else {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
            }
            LogUtil.toast(this, resultMsg);
        } else if (request == Action.Request.REGISTER_MOBILE.ordinal()) {
            if (result == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_28));
                // After registration succeeds, the new account is logged in with account type "1", the
                // account/password type. mAGPPlayer here is the instance built in the
                // register-verify confirm branch.
                mAGPPlayer.setMobile(mAGPPlayer.getAccountName(), true);
                mAGPPlayer.setAccountType("1");
                // Logs in with the SDK-ready flag false, as for a fresh login, and leaves the
                // progress indicator for the login result to handle.
                AgpManager.getInstance().login(this, false, false, mAGPPlayer);
            } else {
                // A wrong code empties and focuses the code field with the cursor at 0, while
                // account and password stay filled so only the code needs retyping.
                if (result == Action.Response.AUTH_CODE_WRONG.ordinal()) {
                    hideProgress();
                    etSignInInput2.setFocusable(true);
                    etSignInInput2.requestFocus();
                    etSignInInput2.setText("");
                    etSignInInput2.setSelection(0);
                } else {
                    hideProgress();
                }
                LogUtil.toast(this, resultMsg);
            }
            // The register listener hears both success and failure, with the passport message from
            // the native helper.
            if (AgpManager.getInstance().getRegisterListener() == null) {
                return;
            }
            AgpManager.getInstance().getRegisterListener().onRegisterProcess(result, AGPNativeHelper.getPassportMessage());
        } else if (request == Action.Request.REGISTER_MAIL.ordinal()) {
            // Mirrors the mobile branch, except that the name is recorded through setMail instead
            // of setMobile.
            if (result == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_28));
                mAGPPlayer.setMail(mAGPPlayer.getAccountName(), true);
                mAGPPlayer.setAccountType("1");
                AgpManager.getInstance().login(this, false, false, mAGPPlayer);
            } else {
                if (result == Action.Response.AUTH_CODE_WRONG.ordinal()) {
                    hideProgress();
                    etSignInInput2.setFocusable(true);
                    etSignInInput2.requestFocus();
                    etSignInInput2.setText("");
                    etSignInInput2.setSelection(0);
                } else {
                    hideProgress();
                }
                LogUtil.toast(this, resultMsg);
            }

            if (AgpManager.getInstance().getRegisterListener() == null) {
                return;
            }
            AgpManager.getInstance().getRegisterListener().onRegisterProcess(result, AGPNativeHelper.getPassportMessage());
        }
    }

    @Override
    protected void initData() {
        // The timer runs GameConfig.timeoutSeconds seconds with one tick per second. It is built
        // before any redirect.
        mVerifyViewCDT = new VerifyViewCDT(GameConfig.timeoutSeconds * 1000, 1000L);

        // Missing extra defaults to false, meaning not an account switch.
        isSwitchAccount = getIntent().getBooleanExtra("isSwitchAccount", false);
        // Starts blank. Only the account type is set before most logins from the base and channel
        // pages.
        mAGPPlayer = new AccountInfo();
        // A cached account skips the rules check. Otherwise KR needs both rules and privacy
        // accepted and the others need only rules. On failure the rules activity is started and
        // this one finishes, with no page pushed and isNeedCheckRules left true so initViews,
        // changeUI and onCreate stop early.
        if (AgpManager.getInstance().getCachedAccount() != null) {
            this.isNeedCheckRules = false;
        } else {
            if (EglsBase.isKRPublishment()) {
                if (GameConfig.isRulesAccepted && GameConfig.isPrivacyAccepted) {
                    this.isNeedCheckRules = false;
                } else {
                    this.isNeedCheckRules = true;
                    checkRulesIntent = new Intent(this, AGPCheckRulesActivity.class);
                    startActivity(checkRulesIntent);
                    finish();
                    return;
                }
            } else {
                if (GameConfig.isRulesAccepted) {
                    this.isNeedCheckRules = false;
                } else {
                    this.isNeedCheckRules = true;
                    checkRulesIntent = new Intent(this, AGPCheckRulesActivity.class);
                    startActivity(checkRulesIntent);
                    finish();
                    return;
                }
            }
        }

        // Outside KR, a cached account starts on player info and loads the saved accounts. KR with
        // a cached account, and any case without one, starts on the base page.
        if(AgpManager.getInstance().getCachedAccount() != null && !EglsBase.isKRPublishment()){
            this.pageActionStack.push(Action.Page.SIGN_IN_PLAYER_INFO.ordinal());
            DatabaseManager dbMgr = new DatabaseManager(EglsBase.gameActivity);
            Cursor cursor = dbMgr.queryPlayersByType();
            // The list is created only when the cursor has a first row, so an empty or null cursor
            // leaves it null and the account/password icon opens the form instead of the list.
            if(cursor != null && cursor.moveToFirst()){
                eglsAgpPlayerList = new ArrayList<AccountInfo>();
                do{
                    AccountInfo temp = new AccountInfo();
                    // Each row fills one AccountInfo column by column. extra_3 becomes the display
                    // name read by setNickName, and extra_4 the channel extra. Name, account and
                    // password setters receive false as it stands.
                    temp.setAccountType(cursor.getString(cursor.getColumnIndex("account_type")));
                    temp.setLoginType(cursor.getString(cursor.getColumnIndex("login_type")));
                    temp.setAccountName(cursor.getString(cursor.getColumnIndex("user_account")), false);
                    temp.setEglsAccount(cursor.getString(cursor.getColumnIndex("egls_account")), false);
                    temp.setUserPassword(cursor.getString(cursor.getColumnIndex("user_password")), false);
                    temp.setEglsUid(cursor.getString(cursor.getColumnIndex("egls_uid")));
                    temp.setChannelUid(cursor.getString(cursor.getColumnIndex("channel_uid")));
                    temp.setEglsToken(cursor.getString(cursor.getColumnIndex("egls_token")));
                    temp.setChannelToken(cursor.getString(cursor.getColumnIndex("channel_token")));
                    temp.setDisplayName(cursor.getString(cursor.getColumnIndex("extra_3")));
                    temp.setChannelExtra(cursor.getString(cursor.getColumnIndex("extra_4")));
                    this.eglsAgpPlayerList.add(temp);
                }while(cursor.moveToNext());
            }
            // The cursor is closed whether or not any rows were read.
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
        } else {
            this.pageActionStack.push(Action.Page.SIGN_IN_BASE.ordinal());
        }
    }

    @Override
    protected void initViews() {
        // Skipped during a rules redirect, so no layout is inflated and the view fields stay null.
        if (this.isNeedCheckRules) return;

        FloatBannerManager.getInstance().close();

        // CN uses its own layout. Both layouts must contain every id looked up below, since each
        // found view is used without a null check.
        setContentView(EglsBase.isCNPublishment() ? R.layout.egls_agp_signin_cn_layout : R.layout.egls_agp_signin_layout);

        llSigninRoot = (LinearLayout) findViewById(R.id.ll_signin_root);
        clSignInFrame = (ConstraintLayout) findViewById(R.id.cl_signin_frame);
        ibSignInClose = (ImageButton) findViewById(R.id.ib_signin_close);
        ibSignInClose.setOnClickListener(this);
        ivSignInConfirm = (ImageView) findViewById(R.id.iv_signin_confirm);
        ivSignInConfirm.setOnClickListener(this);
        ivSignInGuest = (ImageView) findViewById(R.id.iv_signin_guest);
        tvSignInConfirm = (TextView) findViewById(R.id.tv_signin_confirm);
        btnSignInChannel = (Button) findViewById(R.id.btn_signin_channel);
        btnSignInChannel.setOnClickListener(this);
        tvSignInHyphen1 = (TextView) findViewById(R.id.tv_signin_hyphen1);
        btnSignInRegister = (Button) findViewById(R.id.btn_signin_register);
        btnSignInRegister.setOnClickListener(this);
        tvSignInHyphen2 = (TextView) findViewById(R.id.tv_signin_hyphen2);
        btnSignInForget = (Button) findViewById(R.id.btn_signin_forget);
        btnSignInForget.setOnClickListener(this);
        btnSignInGoogle = (Button) findViewById(R.id.btn_signin_google);
        btnSignInGoogle.setOnClickListener(this);
        btnSignInFacebook = (Button) findViewById(R.id.btn_signin_facebook);
        btnSignInFacebook.setOnClickListener(this);
        tvSignInTip = (TextView) findViewById(R.id.tv_signin_tip);
        ibSignInGuest = (ImageButton) findViewById(R.id.ib_signin_guest);
        ibSignInGuest.setOnClickListener(this);
        ibSignInEgls = (ImageButton) findViewById(R.id.ib_signin_egls);
        ibSignInEgls.setOnClickListener(this);
        ibSignInGoogle = (ImageButton) findViewById(R.id.ib_signin_google);
        ibSignInGoogle.setOnClickListener(this);
        ibSignInFacebook = (ImageButton) findViewById(R.id.ib_signin_facebook);
        ibSignInFacebook.setOnClickListener(this);
        ibSignInCR = (ImageButton) findViewById(R.id.ib_signin_cr);
        ibSignInCR.setOnClickListener(this);
        lvSignInList = (ListView) findViewById(R.id.lv_signin_list);
        btnSignInAdd = (Button) findViewById(R.id.btn_signin_add);
        btnSignInAdd.setOnClickListener(this);
        ivSignInAdd = (ImageView) findViewById(R.id.iv_signin_add);
        ivSignInInput1 = (ImageView) findViewById(R.id.iv_signin_input1);
        etSignInInput1 = (EditText) findViewById(R.id.et_signin_input1);

        // CN only: while the account is typed, the icons switch between phone, email and plain
        // account styles.
        if (EglsBase.isCNPublishment()) {
            etSignInInput1.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 判断此时输入内容的类型
                    if (s == null || ivSignInInput2 == null) return;
                    if (FormatUtil.isPhoneNumber(s.toString())) {
                        ivSignInInput1.setImageResource(R.drawable.kr_117_1);
                        ivSignInInput2.setImageResource(R.drawable.kr_112_1);
                    } else {
                        if (FormatUtil.isEmail(s.toString())) {
                            ivSignInInput1.setImageResource(R.drawable.kr_114_1);
                            ivSignInInput2.setImageResource(R.drawable.kr_118_1);
                        } else {
                            // When the text is neither a phone number nor an email, only the first
                            // icon changes and the second keeps its previous image.
                            ivSignInInput1.setImageResource(R.drawable.kr_115_1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        ivSignInInput2 = (ImageView) findViewById(R.id.iv_signin_input2);
        etSignInInput2 = (EditText) findViewById(R.id.et_signin_input2);
        asmstvSignInGetVerifyCode = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_signin_getverifycode);
        asmstvSignInGetVerifyCode.setOnClickListener(this);
        ivSignInInput3 = (ImageView) findViewById(R.id.iv_signin_input3);
        etSignInInput3 = (EditText) findViewById(R.id.et_signin_input3);
        llSignInAgreement = (LinearLayout) findViewById(R.id.ll_signin_agreement);
        ibSignInCheck = (ImageButton) findViewById(R.id.ib_signin_check);
        ibSignInCheck.setOnClickListener(this);
        tvSignInAgreement2 = (TextView) findViewById(R.id.tv_signin_agreement2);
        tvSignInAgreement2.setOnClickListener(this);
        ivSignInHead = (ImageView) findViewById(R.id.iv_signin_head);
        tvSignInNickName = (TextView) findViewById(R.id.tv_signin_nickname);
        ibSignInWeChat = (ImageButton) findViewById(R.id.ib_signin_wechat);
        ibSignInWeChat.setOnClickListener(this);
        ibSignInQQ = (ImageButton) findViewById(R.id.ib_signin_qq);
        ibSignInQQ.setOnClickListener(this);
        ivSignInLineLeft = (ImageView) findViewById(R.id.iv_signin_line_left);
        ivSignInLineRight = (ImageView) findViewById(R.id.iv_signin_line_right);
        tvSignInOR = (TextView) findViewById(R.id.tv_signin_or);
        btnSignInGuestKR = (Button) findViewById(R.id.btn_signin_guest_kr);
        btnSignInGuestKR.setOnClickListener(this);
        ivSignInLineKR = (ImageView) findViewById(R.id.iv_signin_line_kr);
        tvSignInWarningKR = (TextView) findViewById(R.id.tv_signin_warning_kr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Branches that set an account type without returning fall through to the shared login call at the
     * end, which uses the current SDK-ready flag.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(ibSignInClose)) {
            onPressCross(false);
            return;
        } else if (v.equals(ibSignInEgls)) {
            // With saved accounts the icon opens the list, otherwise the account/password form.
            if (eglsAgpPlayerList != null) {
                pageActionStack.push(Action.Page.SIGN_IN_PLAYER_LIST.ordinal());
            } else {
                pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            }
            changeUI(v);
            return;
        } else if (v.equals(btnSignInChannel)) {
            // From base the channel button opens the form, and from player info the channel
            // select. On any other page the stack is unchanged and changeUI only redraws.
            if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_BASE.ordinal()) {
                pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            } else if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                pageActionStack.push(Action.Page.SIGN_IN_CHANNEL_SELECT.ordinal());
            }
            changeUI(v);
            return;
        } else if (v.equals(btnSignInRegister)) {
            if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_BASE.ordinal()) {
                // With CR enabled and a cached account, this logs in with account type "6" directly.
                // Without a cached account it falls through to the shared login at the end. With
                // CR disabled the click does nothing.
                if (GameConfig.isCREnabled) {
                    mAGPPlayer.setAccountType("6");
                    if (AgpManager.getInstance().getCachedAccount() != null) {
                        AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // On every page other than base, register opens the register-verify page.
                pageActionStack.push(Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal());
                changeUI(v);
                return;
            }
        } else if (v.equals(btnSignInForget)) {
            // Opens the retrieve screen on top without changing the page stack.
            Intent intent = new Intent(this, AGPRetrieveActivity.class);
            startActivity(intent);
            return;
        } else if (v.equals(ibSignInCheck)) {
            isAgreementChecked = !isAgreementChecked;
            ibSignInCheck.setImageResource(isAgreementChecked ? R.drawable.kr_40 : R.drawable.kr_39);
            return;
        } else if (v.equals(tvSignInAgreement2)) {
            Intent intent = new Intent(this, AGPAgreementActivity.class);
            // The agreement screen is told through this extra to hide its root background.
            intent.putExtra("isHideRootBG", true);
            startActivity(intent);
            return;
        } else if (v.equals(asmstvSignInGetVerifyCode)) {
            /* 控制用户频繁点击 */
            if (mVerifyViewCDT.isStarted()) {
                return;
            }

            // A code request needs a non-empty account. CN accepts a phone number or an email, the
            // others only an email. The timer starts before the request, and isStarted, set by
            // onTick and cleared by onFinish, makes further clicks return early.
            String account = etSignInInput1.getText().toString();
            if (!TextUtils.isEmpty(account)) {

                boolean isMobile = FormatUtil.isPhoneNumber(account);
                boolean isMail = FormatUtil.isEmail(account);

                if (EglsBase.isCNPublishment()) {
                    if (isMobile || isMail) {
                        mVerifyViewCDT.start();
                        if (isMobile) {
                            AGPNativeHelper.requestEglsMobileVerifyForRegister(account);
                        } else {
                            if (isMail) {
                                AGPNativeHelper.requestEglsMailVerifyForRegister(account);
                            } else {
                                return;
                            }
                        }
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_74));
                        return;
                    }
                } else {
                    if (isMail) {
                        mVerifyViewCDT.start();
                        AGPNativeHelper.requestEglsMailVerifyForRegister(account);
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                        return;
                    }
                }
            } else {
                if (EglsBase.isCNPublishment()) {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_73));
                } else {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_18));
                }
                return;
            }
            return;
        } else if (v.equals(btnSignInAdd)) {
            // Adds another account from the saved list by opening an empty account/password form.
            pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            changeUI(v);
            return;
        } else if (v.equals(ivSignInConfirm)) {
            // On base, confirm means guest login with type "0" through the shared login at the
            // end.
            if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_BASE.ordinal()) {
                mAGPPlayer.setAccountType("0");
            } else if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                // The player-info confirm logs in the cached account, with SDK-ready false
                // normally and true after a token failure, and returns before the shared login.
                if (!isTokenFailed) {
                    GameConfig.setSdkReady(false);
                } else {
                    GameConfig.setSdkReady(true);
                }
                AgpManager.getInstance().login(this, GameConfig.isSdkReady(), false, AgpManager.getInstance().getCachedAccount());
                return;
            } else if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                String account = etSignInInput1.getText().toString();
                String password = etSignInInput3.getText().toString();
                if (FormatUtil.isEmpty(account)) {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_1));
                    return;
                } else {
                    // When spliteWithSpace yields more than one piece, the pieces are joined with
                    // nothing between them, trimmed and written back into the field; pieces "ab"
                    // and "cd" become "abcd".
                    String[] compositeAccount = FormatUtil.spliteWithSpace(account);
                    if (compositeAccount.length > 1) {
                        String temp = "";
                        for (int i = 0; i < compositeAccount.length; i++) {
                            temp += compositeAccount[i];
                        }
                        account = temp.trim();
                        etSignInInput1.setText(account);
                    }
                }
                // A non-empty password is required. The name and password are then stored with
                // type "1" and passed to the shared login.
                if (password != null && !password.equals("")) {
                    mAGPPlayer.setAccountName(account, true);
                    // The password is stored through setUserPassword. The same setter is used for
                    // passwords in initData and in registration.
                    mAGPPlayer.setUserPassword(password, true);
                    mAGPPlayer.setAccountType("1");
                } else {
                    LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_2));
                    return;
                }
            } else if (pageActionStack.peek().intValue() == Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal()) {
                // Checks run in order: account present and of an allowed kind, code present,
                // password present, agreement checked. The first failure shows a toast and
                // returns.
                String account = etSignInInput1.getText().toString();
                String verifyCode = etSignInInput2.getText().toString();
                String password = etSignInInput3.getText().toString();

                if (!TextUtils.isEmpty(account)) {
                    boolean isMobile = FormatUtil.isPhoneNumber(account);
                    boolean isMail = FormatUtil.isEmail(account);

                    if (EglsBase.isCNPublishment()) {
                        if (!isMobile && !isMail) {
                            LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_74));
                            return;
                        }
                    } else {
                        if (!isMail) {
                            LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_22));
                            return;
                        }
                    }

                    if (TextUtils.isEmpty(verifyCode)) {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_11));
                        return;
                    }

                    if (TextUtils.isEmpty(password)) {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_2));
                        return;
                    }

                    if (isAgreementChecked) {
                        showProgress();
                        // A new AccountInfo holds the credentials until the REGISTER_MOBILE or
                        // REGISTER_MAIL result, where the login happens, so this branch returns
                        // without the shared login.
                        mAGPPlayer = new AccountInfo();
                        mAGPPlayer.setAccountName(account, true);
                        mAGPPlayer.setUserPassword(password, true);
                        if (isMobile) {
                            AGPNativeHelper.requestEglsMobileRegister(account, password, verifyCode);
                        } else if (isMail) {
                            AGPNativeHelper.requestEglsMailRegister(account, password, verifyCode);
                        }
                        return;
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_27));
                        return;
                    }
                } else {
                    if (EglsBase.isCNPublishment()) {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_73));
                    } else {
                        LogUtil.toast(this, getString(R.string.egls_agp_sys_tip_18));
                    }
                    return;
                }
            } else {
                // Confirm does nothing on register info, channel select and saved-player list
                // pages.
                return;
            }
        } else if (v.equals(ibSignInGuest) || v.equals(btnSignInGuestKR)) {
            // Either guest button sets type "0" and reaches the shared login.
            mAGPPlayer.setAccountType("0");
        } else if (v.equals(ibSignInWeChat)) {
            // WeChat, QQ, Google, Facebook and CR work alike: with a cached account they log in at
            // once with SDK-ready true, otherwise they fall through to the shared login with the
            // current flag.
            mAGPPlayer.setAccountType("4");
            if (AgpManager.getInstance().getCachedAccount() != null) {
                AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                return;
            }
        } else if (v.equals(ibSignInQQ)) {
            mAGPPlayer.setAccountType("5");
            if (AgpManager.getInstance().getCachedAccount() != null) {
                AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                return;
            }
        } else if (v.equals(btnSignInGoogle) || v.equals(ibSignInGoogle)) {
            mAGPPlayer.setAccountType("2");
            if (AgpManager.getInstance().getCachedAccount() != null) {
                AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                return;
            }
        } else if (v.equals(btnSignInFacebook) || v.equals(ibSignInFacebook)) {
            mAGPPlayer.setAccountType("3");
            if (AgpManager.getInstance().getCachedAccount() != null) {
                AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                return;
            }
        } else if (v.equals(ibSignInCR)) {
            mAGPPlayer.setAccountType("6");
            if (AgpManager.getInstance().getCachedAccount() != null) {
                AgpManager.getInstance().login(this, true, false, mAGPPlayer);
                return;
            }
        } else {
            // Views not handled above are ignored.
            return;
        }
        // Shared login for branches that only set an account type. It uses the SDK-ready flag as
        // it currently stands.
        AgpManager.getInstance().login(this, GameConfig.isSdkReady(), false, mAGPPlayer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AgpManager.getInstance().getCachedAccount() != null) {
            // A cached account on platform type one or two, when not switching accounts, is logged
            // in immediately. changeUI hides the root in this case, so no page is seen.
            if (GameConfig.isPlatformTypeTwo() && !isSwitchAccount || GameConfig.isPlatformTypeOne() && !isSwitchAccount) {
                AgpManager.getInstance().login(this, GameConfig.isSdkReady(), false, AgpManager.getInstance().getCachedAccount());
                return;
            }
        } else {
            // A rules redirect has already finished this activity, so nothing more runs.
            if (isNeedCheckRules) {
                return;
            }
            // Without a cached account a login event is recorded first. Platform type two then
            // logs in as a guest right away.
            AgpManager.getInstance().getAppsFlyerHelper().trackEventOneCallLogin();
            // Platform type two with no cached account goes straight to a guest login with account type
            // "0".
            if (GameConfig.isPlatformTypeTwo() && !isSwitchAccount) {
                mAGPPlayer.setAccountType("0");
                AgpManager.getInstance().login(this, GameConfig.isSdkReady(), false, mAGPPlayer);
                return;
            }
        }
    }

    @Override
    protected void onPressCross(boolean keydown) {
        // On the bottom page the login listener, if any, hears a cancel and the screen closes. KR
        // and the other publishments do the same. Otherwise the top page is popped and the one
        // below is redrawn.
        if (pageActionStack.size() == 1) {
            if (EglsBase.isKRPublishment()) {
                if (AgpManager.getInstance().getLoginListener() != null) {
                    AgpManager.getInstance().getLoginListener().onLoginCancel();
                }
            } else {
                if (AgpManager.getInstance().getLoginListener() != null) {
                    AgpManager.getInstance().getLoginListener().onLoginCancel();
                }
            }

            closeSelf();
        } else {
            pageActionStack.pop();
            changeUI(ibSignInClose);
        }
    }

    /**
     * Pushes any integer as a page and redraws. A value matching no page leaves the display
     * unchanged.
     */
    public void setAction(int action) {
        pageActionStack.push(action);
        changeUI(null);
    }

    /**
     * Only sets the flag. It takes effect the next time changeUI draws the account/password form.
     */
    public void setPasswordChanged(boolean isPasswordChanged) {
        this.isPasswordChanged = isPasswordChanged;
    }

    /**
     * Drives the verification-code button: disabled with a seconds countdown while running, and
     * restored when finished.
     */
    private class VerifyViewCDT extends CountDownTimer {

        /**
         * Read by onClick to ignore code requests while a countdown is running.
         */
        private boolean isStarted;

        /**
         * millisInFuture comes from GameConfig.timeoutSeconds in seconds times 1000, for
         * example 60 gives 60000 ms with one tick per 1000 ms.
         */
        public VerifyViewCDT(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isStarted = false;
        }

        public boolean isStarted() {
            return isStarted;
        }

        /**
         * Restores the button to clickable with its normal background and label.
         * handleResultFromPlatform also calls it directly when sending a code fails.
         */
        @Override
        public void onFinish() {

            asmstvSignInGetVerifyCode.setClickable(true);
            asmstvSignInGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
            asmstvSignInGetVerifyCode.setText(getString(R.string.egls_agp_newaccount_text_3));
            isStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

            if (asmstvSignInGetVerifyCode != null) {
                isStarted = true;
                asmstvSignInGetVerifyCode.setClickable(false);
                asmstvSignInGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
                // Seconds are found by integer division, so millisUntilFinished of 59400 shows 59
                // between the two tip strings.
                asmstvSignInGetVerifyCode.setText(getString(R.string.egls_agp_sys_tip_34) + millisUntilFinished / 1000L
                        + getString(R.string.egls_agp_sys_tip_35));
            }
        }

    }
}
