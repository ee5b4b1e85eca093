/*
 * Runs the payment screen for a logged-in user. It reads order and role data from the launching
 * Intent, forwards the role details to AGPNativeHelper, and registers one AGSHelper callback that
 * turns each payment step into progress, toasts, client listener calls and closing the screen. For
 * Google Play, MyCard, OneStore and Gash the purchase starts at once in onCreate. Under EglsPay
 * the user instead picks Alipay, WeChat or a prepaid card from a two-page layout driven by
 * pageAction and stepACtion. handleResultFromPlatform hands each platform order to the matching
 * channel helper, and onActivityResult matches channel screens back by request code, reporting
 * CANCEL on an unexpected result.
 */
package com.norlavex.platform.payment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.net.AGPBrowserAcitivity;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.interfaces.OnDialogCallback;
import com.norlavex.support.utils.DialogUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AGPPayActivity
        extends AGPBaseActivity
        implements View.OnClickListener {

    /**
     * Root of the choice layout. setPayUI4Base hides it completely when EglsPay is not active,
     * whatever visibility it is passed.
     */
    private ConstraintLayout clPayFrame;

    // ******************************** Core - Payment ********************************

    private ImageButton ibPayClose;

    private TextView tvPayTitle;

    private TextView tvPayMessage;

    private TextView tvPayTip;

    private TextView tvPayAmount;

    private ImageButton ibPayAlipay;

    private ImageButton ibPayWeChat;

    private ImageButton ibPayMobile;

    private ImageButton ibPayUnicom;

    private ImageButton ibPayTelecom;

    private ImageButton ibPayJcard;

    private EditText etPayNumber;

    private EditText etPayPassword;

    private Button btnPaySubmit;

    /**
     * Part of the card page only; setPayUI4Card shows and hides it together with the card number
     * and password fields.
     */
    private TextView tvPayWarning;

    // 中国移动支持的金额(10,20,30,50,100,300)
    private static final int[] AGPMobileCard = {10, 20, 30, 50, 100, 300};

    // 中国联通支持的金额(20,30,50,100,300,500)
    private static final int[] AGPUnicomCard = {20, 30, 50, 100, 300, 500};

    // 中国电信支持的金额(20,30,50,100)
    private static final int[] AGPTelecomCard = {20, 30, 50, 100};

    // J-Card支持的金额(1,10,30,50,100,300,500)
    private static final int[] AGPJCard = {1, 10, 30, 50, 100, 300, 500};

    // ******************************** Outer - Activity ********************************

    private static Activity me = null;

    // ******************************** Outer - Data ********************************

    private String serverId;

    private String roleId;

    private int roleLevel;

    private int vipLevel;

    private String eglsUid;

    private String amount;

    private String productId;

    private String productName;

    private String cpOrderInfo;

    private String payUnit;

    private boolean isSandboxMode = false;

    private boolean isProductMode = false;

    private String otherParam;

    private String flag;

    // ******************************** Inner - Data ********************************

    private int pageAction;

    /**
     * Holds the ordinal of the Action.Step card type picked on the base page. setPayUI4Card uses
     * it for the title and onClick passes it to cardPay, so it is set before the card page is
     * shown.
     */
    private int stepACtion;

    // 随机数,用于接收支付结果的匹配
    private int googlePlayRequestCode = -1;

    /**
     * Uses the same scheme as googlePlayRequestCode, but for OneStore. handleResultFromPlatform
     * replaces it with a fresh code each time a OneStore order is started, and onActivityResult
     * compares against it.
     */
    private int onestoreRequestCode = -1;


    /***************************** Core Method *****************************/

    /**
     * 获取随机数,用于接收支付结果的匹配
     * */
    private static int getRequestCode() {

        int requestCode = -1;
        // Math.random() * 999 lies in [0, 999), so after the cast and the +1 each draw is 1 to
        // 999. Draws of 100 or less are thrown away, leaving 101 to 999. For example, 0.05 gives
        // 49 + 1 = 50 and the loop runs again, while 0.5 gives 499 + 1 = 500 and ends it. This
        // range keeps these codes apart from the fixed codes 1 and 9999 tested in
        // onActivityResult.
        while (requestCode <= 100) {

            requestCode = (int) (Math.random() * 999) + 1;
        }
        return requestCode;
    }

    /** 判断支持的支付包含指定金额 */
    private boolean isHaveProduct(String amount, final int[] supportedProducts) {

        // Each int entry is widened to float for the comparison, so "30" and "30.0" match 30 while
        // "30.5" matches nothing. amount is parsed again on every pass. A null or non-numeric
        // amount makes Float.parseFloat throw, and an empty array returns false.
        for (int supportedProduct : supportedProducts) {

            if (supportedProduct == Float.parseFloat(amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 页面改变
     * */
    @Override
    protected void changeUI(View view) {

        // The view argument is never read; only pageAction decides. The page being left is hidden
        // before the new one is shown because tvPayMessage and tvPayAmount belong to both pages.
        // With PAY_CARD, setPayUI4Base(GONE) hides them and setPayUI4Card(VISIBLE) brings them
        // back, and the card title written last replaces the base title. Any other pageAction
        // value changes nothing.
        if (pageAction == Action.Page.PAY_CARD.ordinal()) {

            setPayUI4Base(View.GONE);
            setPayUI4Card(View.VISIBLE);
        }
        else if (pageAction == Action.Page.PAY_BASE.ordinal()) {

            setPayUI4Card(View.GONE);
            setPayUI4Base(View.VISIBLE);
        }
    }

    /**
     * 关闭支付页
     */
    private void closeSelf() {

        finish();
    }

    /**
     * 解锁按钮
     * */
    private void unlockButton() {

        // Re-enables only the four card icons, and only under EglsPay. The Alipay and WeChat
        // buttons are not touched here.
        if (EglsBase.isEglsPay()) {

            ibPayMobile.setClickable(true);
            ibPayUnicom.setClickable(true);
            ibPayTelecom.setClickable(true);
            ibPayJcard.setClickable(true);
        }
    }

    /**
     * 锁定按钮
     * */
    private void lockButton() {

        // Mirrors unlockButton, with the same four card icons and the same EglsPay condition.
        if (EglsBase.isEglsPay()) {

            ibPayMobile.setClickable(false);
            ibPayUnicom.setClickable(false);
            ibPayTelecom.setClickable(false);
            ibPayJcard.setClickable(false);
        }
    }

    /**
     * 显示提醒
     * */
    public void showWarningToast() {

        // Called when the platform returns an order that cannot be used. Under EglsPay the screen
        // stays open with the card icons clickable, so another method can be picked; in every
        // other mode it closes.
        hideProgress();

        LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_45));

        unlockButton();

        if (!EglsBase.isEglsPay()) {

            closeSelf();
        }
    }

    /**
     * 初始化数据
     * */
    @Override
    protected void initData() {

        // me is static and is replaced by every instance that runs initData. The callbacks
        // registered below and in handleResultFromPlatform reach the screen through it, so it must
        // be set before setOnAGSDataSubmitCallback runs.
        me = this;

        // Keys read without a default (amount, productId, productName, payUnit, otherParam) are
        // null when absent. amount is later parsed as a number by isHaveProduct and on a
        // successful payment.
        final Bundle extras = getIntent().getExtras();
        this.amount = extras.getString("amount");
        this.productId = extras.getString("productId");
        this.productName = extras.getString("productName");
        this.cpOrderInfo = extras.getString("cpOrderInfo", "");
        this.payUnit = extras.getString("payUnit");
        this.isSandboxMode = extras.getBoolean("isSandboxMode", false);
        this.isProductMode = extras.getBoolean("isProductMode", false);
        this.otherParam = extras.getString("otherParam");
        this.flag = extras.getString("flag", "");
        this.serverId = extras.getString("serverId", null);
        this.roleId = extras.getString("roleId", null);
        this.roleLevel = extras.getInt("roleLevel", 0);
        // A missing VIP level becomes -1, so a real level 0 can still be told apart and sent;
        // roleLevel instead uses 0 to mean missing.
        this.vipLevel = extras.getInt("vipLevel", -1);

        // Role data is forwarded only when present. A null or "" serverId or roleId is skipped, a
        // roleLevel of 0 is not sent, and a vipLevel of 0 is sent as "0".
        if (!TextUtils.isEmpty(this.serverId)) {

            AGPNativeHelper.setSubgame(this.serverId);
        }

        if (!TextUtils.isEmpty(this.roleId)) {

            AGPNativeHelper.setRoleId(this.roleId);
        }

        if (this.roleLevel > 0) {

            AGPNativeHelper.setLevel("" + this.roleLevel);
        }

        if (this.vipLevel >= 0) {

            AGPNativeHelper.setVipLevel("" + this.vipLevel);
        }

        // Registered inside initData, so the callback is in place before onCreate can start a
        // purchase.
        this.setOnAGSDataSubmitCallback();

        // The screen always starts on the base page. The card icons and onPressCross then move
        // between the two pages.
        this.pageAction = Action.Page.PAY_BASE.ordinal();
    }

    /**
     * 初始化控件
     * */
    @Override
    protected void initViews() {

        // Every clickable view below uses this activity as its listener, so all taps go through
        // onClick, which tells the views apart by identity.
        setContentView(R.layout.egls_agp_pay_layout);

        this.clPayFrame = findViewById(R.id.cl_pay_frame);

        this.ibPayClose = findViewById(R.id.ib_pay_close);
        this.ibPayClose.setOnClickListener(AGPPayActivity.this);

        this.tvPayTitle = findViewById(R.id.tv_pay_title);
        this.tvPayMessage = findViewById(R.id.tv_pay_message);
        this.tvPayTip = findViewById(R.id.tv_pay_tip);
        this.tvPayAmount = findViewById(R.id.tv_pay_amount);

        this.ibPayAlipay = findViewById(R.id.ib_pay_alipay);
        this.ibPayAlipay.setOnClickListener(AGPPayActivity.this);

        this.ibPayWeChat = findViewById(R.id.ib_pay_wechat);
        this.ibPayWeChat.setOnClickListener(AGPPayActivity.this);

        this.ibPayMobile = findViewById(R.id.ib_pay_mobile);
        this.ibPayMobile.setOnClickListener(AGPPayActivity.this);

        this.ibPayUnicom = findViewById(R.id.ib_pay_unicom);
        this.ibPayUnicom.setOnClickListener(AGPPayActivity.this);

        this.ibPayTelecom = findViewById(R.id.ib_pay_telecom);
        this.ibPayTelecom.setOnClickListener(AGPPayActivity.this);

        this.ibPayJcard = findViewById(R.id.ib_pay_jcard);
        this.ibPayJcard.setOnClickListener(AGPPayActivity.this);

        this.etPayNumber = findViewById(R.id.et_pay_number);
        this.etPayPassword = findViewById(R.id.et_pay_password);
        this.btnPaySubmit = findViewById(R.id.btn_pay_submit);
        this.btnPaySubmit.setOnClickListener(AGPPayActivity.this);
        this.tvPayWarning = findViewById(R.id.tv_pay_warning);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a login, no Intent data is read, no callback is registered, and the activity
        // finishes at once.
        if (AGPNativeHelper.isLogin()) {

            // 初始化数据
            this.initData();

            // These four channels skip the choice buttons and start the purchase immediately with
            // the flag passed in the Intent. In every other mode the screen waits for a tap in
            // onClick.
            if (EglsBase.isGooglePay() ||
                    EglsBase.isMycardPay() ||
                    EglsBase.isOneStorePay() ||
                    EglsBase.isGashPay()) {

                AgpManager.getInstance().pay(
                        this,
                        this.productId,
                        this.productName,
                        this.amount,
                        this.cpOrderInfo,
                        this.flag
                );
            }

        }
        else {

            finish();
        }
    }

    /**
     * 设置数据提交回调
     * */
    private void setOnAGSDataSubmitCallback() {

        // Step codes are compared with Action.Step ordinals. START and AGAIN keep the screen open
        // with the submit progress shown. SUCCESS, CANCEL and every other step end the screen
        // after telling the client listener, when one is set.
        AGSHelper.getInstance()
                .setOnAGSDataSubmitCallback(new OnAGSDataSubmitCallback() {

                    @Override
                    public void onDataSubmit(int step, ContentValues contentValues) {

                        AGPLogger.info("OnAGSDataSubmitCallback -> onDataSubmit():resultCode = " + step);

                        if (step == Action.Step.START.ordinal()) {

                            // runOnUiThread lets the view change happen on the UI thread whichever
                            // thread invokes onDataSubmit.
                            me.runOnUiThread(new Runnable() {
                                public void run() {

                                    setSubmitProgress(true);
                                }
                            });
                        }
                        else if (step == Action.Step.SUCCESS.ordinal()) {

                            // AppsFlyer支付事件
                            AgpManager.getInstance().getAppsFlyerHelper().trackEventPurchase(me);

                            // IGAW支付事件
                            AgpManager.getInstance()
                                    .getIgawHelper()
                                    .eventIgawPurchase(
                                            me,
                                            cpOrderInfo,
                                            productId, productId,
                                            Double.parseDouble(amount),
                                            1,
                                            "GAME_COIN"
                                    );

                            // The AppsFlyer and IGAW tracking above runs first.
                            // Double.parseDouble(amount) throws for a null or non-numeric amount,
                            // and that would end this branch before the toast, the listener call
                            // and closeSelf.
                            me.runOnUiThread(new Runnable() {

                                public void run() {

                                    hideProgress();
                                    LogUtil.toast(me, me.getString(R.string.egls_agp_text_operation_finish));
                                }
                            });

                            // The order id comes from contentValues under "eglsOrderId". A null
                            // contentValues, a missing key or any exception while reading it
                            // leaves the id as "", so the listener never receives null.
                            if (AgpManager.getInstance().getClientPayListener() != null) {

                                String eglsOrderId = "";
                                if (null != contentValues) {

                                    try {

                                        String orderId = contentValues.getAsString("eglsOrderId");
                                        AGPLogger.info(
                                                "OnAGSDataSubmitCallback -> onDataSubmit():" + "eglsOrderId = " + orderId
                                        );
                                        eglsOrderId = orderId == null ? "" : orderId;
                                    }
                                    catch (Exception exception) {

                                    }
                                }
                                AgpManager.getInstance()
                                        .getClientPayListener()
                                        .onClientPayFinish(eglsOrderId);
                            }

                            // closeSelf runs whether or not a client listener is set.
                            closeSelf();
                        }
                        else if (step == Action.Step.AGAIN.ordinal()) {

                            me.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    setSubmitProgress(true);
                                }
                            });
                        }
                        else if (step == Action.Step.CANCEL.ordinal()) {

                            // Besides the channel helpers, CANCEL is also sent by onActivityResult
                            // and by the WeChat cancel callback in handleResultFromPlatform.
                            hideProgress();

                            if (AgpManager.getInstance().getClientPayListener() != null) {

                                AgpManager.getInstance().getClientPayListener().onClientPayCancel();
                            }

                            closeSelf();
                        }
                        else {

                            // Any step not matched above, including ERROR from the Alipay and
                            // WeChat callbacks, reaches the client listener as an error.
                            hideProgress();

                            if (AgpManager.getInstance().getClientPayListener() != null) {

                                AgpManager.getInstance().getClientPayListener().onClientPayError();
                            }

                            closeSelf();
                        }
                    }
                });
    }

    /**
     * 根据支付类型的显示
     * */
    private void setPayUI4Base(int visibility) {

        // Only EglsPay uses this page. In any other mode the whole frame is hidden and the
        // visibility argument is not used.
        if (EglsBase.isEglsPay()) {

            // The title and the amount text are written even when visibility is GONE. That is why
            // changeUI calls setPayUI4Card after this, so the card title overwrites this one.
            tvPayTitle.setText(getString(R.string.egls_agp_payment_text_1));
            tvPayMessage.setVisibility(visibility);
            tvPayTip.setVisibility(visibility);

            // The text is payUnit, a space, then amount; for example payUnit "CNY" and amount "30"
            // give "CNY 30".
            tvPayAmount.setText(payUnit + " " + amount);
            tvPayAmount.setVisibility(visibility);

            ibPayAlipay.setVisibility(visibility);
            ibPayWeChat.setVisibility(visibility);
            ibPayMobile.setVisibility(visibility);
            ibPayUnicom.setVisibility(visibility);
            ibPayTelecom.setVisibility(visibility);
            ibPayJcard.setVisibility(visibility);

            // 中国移动(10,20,30,50,100,300)
            if (isHaveProduct(amount, AGPMobileCard)) {

                // Each card icon gets one of two drawables, depending on whether its carrier list
                // contains the amount. For amount "500", the Unicom and J-Card icons get their
                // in-list image and Mobile and Telecom get the other one. onClick runs the same
                // isHaveProduct tests against the same arrays, so the image matches what a tap
                // does.
                ibPayMobile.setImageResource(R.drawable.ts_09);
            }
            else {

                ibPayMobile.setImageResource(R.drawable.ts_14);
            }

            // 中国联通(20,30,50,100,300,500)
            if (isHaveProduct(amount, AGPUnicomCard)) {

                ibPayUnicom.setImageResource(R.drawable.ts_10);
            }
            else {

                ibPayUnicom.setImageResource(R.drawable.ts_15);
            }

            // 中国电信(20,30,50,100)
            if (isHaveProduct(amount, AGPTelecomCard)) {

                ibPayTelecom.setImageResource(R.drawable.ts_07);
            }
            else {

                ibPayTelecom.setImageResource(R.drawable.ts_12);
            }

            // J-Card(1,10,30,50,100,300,500)
            if (isHaveProduct(amount, AGPJCard)) {

                ibPayJcard.setImageResource(R.drawable.ts_06);
            }
            else {

                ibPayJcard.setImageResource(R.drawable.ts_11);
            }
        }
        else {

            // Only the frame is hidden here; the child views keep whatever visibility they already
            // had.
            clPayFrame.setVisibility(View.GONE);
        }
    }

    /**
     * 设置支付卡显示
     * */
    private void setPayUI4Card(int visibility) {

        // tvPayMessage and tvPayAmount are shared with the base page. The number and password
        // fields, the submit button and the warning appear only here.
        tvPayMessage.setVisibility(visibility);
        tvPayAmount.setVisibility(visibility);
        etPayNumber.setVisibility(visibility);
        etPayPassword.setVisibility(visibility);
        btnPaySubmit.setVisibility(visibility);

        tvPayWarning.setVisibility(visibility);

        // The title follows stepACtion, which onClick sets just before changeUI. If no step
        // matches, the title keeps what setPayUI4Base last wrote.
        if (stepACtion == Action.Step.MOBILE_PAY.ordinal()) {

            tvPayTitle.setText(getString(R.string.egls_agp_text_chinamobile));
        }
        else if (stepACtion == Action.Step.UNICOM_PAY.ordinal()) {

            tvPayTitle.setText(getString(R.string.egls_agp_text_chinaunicom));
        }
        else if (stepACtion == Action.Step.TELECOM_PAY.ordinal()) {

            tvPayTitle.setText(getString(R.string.egls_agp_text_chinatelecom));
        }
        else if (stepACtion == Action.Step.J_CARD_PAY.ordinal()) {

            tvPayTitle.setText(getString(R.string.egls_agp_text_jcard));
        }
    }

    @Override
    public void onClick(final View view) {

        // Views are compared by identity with the fields set in initViews. The close button goes
        // through the same path as the back key, but passes false.
        if (view.equals(ibPayClose)) {

            onPressCross(false);
        }
        else if (view.equals(ibPayAlipay)) {

            // The Alipay and WeChat branches differ only in the fixed flag string. The progress
            // shown here stays up until a platform result or the data-submit callback hides it.
            showProgress();

            AgpManager.getInstance().pay(
                    this,
                    productId,
                    productName,
                    amount,
                    cpOrderInfo,
                    "TYPE_FLAG_ALI"
            );
        }
        else if (view.equals(ibPayWeChat)) {

            showProgress();

            AgpManager.getInstance().pay(
                    this,
                    productId,
                    productName,
                    amount,
                    cpOrderInfo,
                    "TYPE_FLAG_WECHAT"
            );
        }
        else if (view.equals(btnPaySubmit)) {

            // Only the first empty field is reported: an empty card number shows its toast and the
            // password is not checked at all.
            final String cardNo = etPayNumber.getText().toString();
            final String cardPassword = etPayPassword.getText().toString();

            if (FormatUtil.isEmpty(cardNo)) {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_46));
            }
            else if (FormatUtil.isEmpty(cardPassword)) {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_47));
            }
            else {

                // stepACtion tells cardPay which card type the page was opened for.
                AgpManager.getInstance()
                        .cardPay(
                                this,
                                stepACtion,
                                productId,
                                amount,
                                cpOrderInfo,
                                cardNo,
                                cardPassword
                        );
            }
        }
        else if (view.equals(ibPayMobile)) {

            // A carrier opens the card page only when its list contains the amount. Otherwise a
            // toast is shown and the base page stays.
            if (isHaveProduct(amount, AGPMobileCard)) {

                pageAction = Action.Page.PAY_CARD.ordinal();

                stepACtion = Action.Step.MOBILE_PAY.ordinal();

                // changeUI does not read its argument, so passing ibPayMobile from every card
                // branch has no effect; only pageAction and stepACtion decide what is shown.
                changeUI(ibPayMobile);
            }
            else {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_44));
            }
        }
        else if (view.equals(ibPayUnicom)) {

            if (isHaveProduct(amount, AGPUnicomCard)) {

                pageAction = Action.Page.PAY_CARD.ordinal();

                stepACtion = Action.Step.UNICOM_PAY.ordinal();

                changeUI(ibPayMobile);
            }
            else {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_44));
            }
        }
        else if (view.equals(ibPayTelecom)) {

            if (isHaveProduct(amount, AGPTelecomCard)) {

                pageAction = Action.Page.PAY_CARD.ordinal();

                stepACtion = Action.Step.TELECOM_PAY.ordinal();

                changeUI(ibPayMobile);
            }
            else {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_44));
            }
        }
        else if (view.equals(ibPayJcard)) {

            if (isHaveProduct(amount, AGPJCard)) {

                pageAction = Action.Page.PAY_CARD.ordinal();

                stepACtion = Action.Step.J_CARD_PAY.ordinal();

                changeUI(ibPayMobile);
            }
            else {

                LogUtil.toast(me, me.getString(R.string.egls_agp_sys_tip_44));
            }
        }
    }

    /**
     * 第三方页处理完的回调处理
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        AGPLogger.info("AGPPayActivity -> onActivityResult():requestCode = " + requestCode);
        AGPLogger.info("AGPPayActivity -> onActivityResult():resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Google Play and OneStore are matched against the random codes stored when their orders
        // started, MyCard against 9999 and Gash against 1. Issued random codes lie in 101..999, so
        // they never equal 1 or 9999, and the initial -1 matches no code this class issued. If the
        // two random codes happen to be equal, the Google branch is tested first.
        if (requestCode == googlePlayRequestCode) {

            if (EglsBase.isGooglePay()) {

                // Each branch forwards to its helper only when its channel is active and the
                // result code is the expected value: 0 here, RESULT_OK for MyCard and OneStore,
                // and 1 for Gash. Any other result falls through to the cancel handling after the
                // chain.
                if (resultCode == 0) {

                    setSubmitProgress(true);
                    AGSManager.getGooglePlayHelper()
                            .onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
            else {

                // A matching code for an inactive channel is ignored and the screen stays open.
                return;
            }
        }
        else if (requestCode == 9999) {

            if (EglsBase.isMycardPay()) {

                if (resultCode == Activity.RESULT_OK) {

                    setSubmitProgress(true);
                    AGSManager.getMyCardHelper()
                            .onActivityResult(AGPPayActivity.me, requestCode, resultCode, data);
                    return;
                }
            }
            else {

                return;
            }
        }
        else if (requestCode == 1) {

            if (EglsBase.isGashPay()) {

                if (resultCode == 1) {

                    setSubmitProgress(true);
                    AGSManager.getGashHelper()
                            .onActivityResult(this, requestCode, resultCode, data);
                    return;
                }
            }
            else {

                return;
            }
        }
        else if (requestCode == onestoreRequestCode) {

            if (EglsBase.isOneStorePay()) {

                if (resultCode == Activity.RESULT_OK) {

                    setSubmitProgress(true);
                    AGSManager.getOneStoreHelper()
                            .onActivityResult(this, requestCode, resultCode, data);
                    return;
                }
            }
            else {

                return;
            }
        }
        else {

            // Request codes this class did not issue are ignored.
            return;
        }

        // Reached only when a known, active channel returned an unexpected result code. CANCEL is
        // reported through AGSHelper.onAGSDataSubmitCallback, and then the screen closes.
        hideProgress();
        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.CANCEL.ordinal(), null);

        closeSelf();
    }

    /**
     * 接回调后的处理
     * */
    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {

        // State values 0 and 2 skip all request handling and go straight to the generic tip and
        // close at the end.
        if (state != 2 && state != 0) {

            // 处理返回的数据
            final int requestCode = AGPNativeHelper.getPassportRequestAction();

            // The request and response codes come from AGPNativeHelper, not from the requestAction
            // and responseAction arguments. They are compared with Action.Request and
            // Action.Response ordinals.
            AGPLogger.info("PayReceiver -> onReceive():requestCode = " + requestCode);
            AGPDebugUtil.printInfo("requestCode = " + requestCode);

            final int resultCodeFromPlatform = AGPNativeHelper.getPassportResponse();

            AGPLogger.info("PayReceiver -> onReceive():resultCode = " + resultCodeFromPlatform);
            AGPDebugUtil.printInfo("resultCode = " + resultCodeFromPlatform);

            // Every Alipay outcome returns from this branch. The screen therefore closes only
            // through the data-submit callback or showWarningToast, never through the closeSelf at
            // the end.
            if (requestCode == Action.Request.ALI.ordinal()) {

                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    final String orderInfo = AGPNativeHelper.getPayResult();

                    AGPLogger.info("PayReceiver -> onReceive():alipay orderInfo = " + orderInfo);

                    if (TextUtils.isEmpty(orderInfo)) {

                        showWarningToast();
                    }
                    else {

                        AGSManager.getAliPayHelper().requestPurchase(
                                me,
                                orderInfo,
                                new AliPayHelper.OnAliPayResultCallback() {

                                    @Override
                                    public void onPayResult(String resultCode) {

                                        // An Alipay result of "9000" is reported as SUCCESS; any
                                        // other result, including null, is reported as ERROR.
                                        // Nothing is reported when no callback is registered.
                                        if (TextUtils.equals(resultCode, "9000")) {

                                            if (AGSHelper.onAGSDataSubmitCallback == null) {

                                                return;
                                            }
                                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                    Action.Step.SUCCESS.ordinal(),
                                                    null
                                            );
                                        }
                                        else {

                                            if (AGSHelper.onAGSDataSubmitCallback == null) {

                                                return;
                                            }
                                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                    Action.Step.ERROR.ordinal(),
                                                    null
                                            );
                                        }
                                    }
                                }
                        );
                    }
                }
                else {

                    // A failed order request hides the progress and keeps the screen open, showing
                    // the platform's message.
                    hideProgress();

                    LogUtil.toast(AGPPayActivity.me, AGPNativeHelper.getPassportMessage());
                }
                return;
            }
            else if (requestCode == Action.Request.ALI_WEB.ordinal()) {

                // For web Alipay, the order string is opened as a URL in AGPBrowserAcitivity.
                // After unlockButton there is no return, so this path reaches the closeSelf at the
                // end of the method.
                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    final String orderInfo = AGPNativeHelper.getPayResult();

                    AGPLogger.info("PayReceiver -> onReceive():alipay orderInfo = " + orderInfo);

                    if (TextUtils.isEmpty(orderInfo)) {

                        showWarningToast();
                        return;
                    }
                    else {

                        final Intent intent = new Intent(me, AGPBrowserAcitivity.class);
                        intent.putExtra("url", orderInfo);
                        startActivity(intent);

                        unlockButton();
                    }
                }
                else {

                    LogUtil.toast(AGPPayActivity.me, AGPNativeHelper.getPassportMessage());
                    return;
                }
            }
            else if (requestCode == Action.Request.WX.ordinal()) {

                // A non-success response hides the progress, shows the message and keeps the screen
                // open.
                if (resultCodeFromPlatform != Action.Response.SUCCESS.ordinal()) {

                    hideProgress();
                    LogUtil.toast(AGPPayActivity.me, AGPNativeHelper.getPassportMessage());
                    return;
                }
                // The pay result must be a JSON object holding all five WeChat fields. Each is
                // read with "" as its default, so a missing or empty field logs its name and ends
                // in showWarningToast before the next field is checked.
                final String wxPay = AGPNativeHelper.getPayResult();
                AGPLogger.info("PayReceiver -> onReceive():wxpay orderInfo = " + wxPay);

                if (FormatUtil.isEmpty(wxPay)) {

                    showWarningToast();
                    return;
                }
                try {

                    final JSONObject json = new JSONObject(wxPay);
                    String partnerId = json.optString("partnerid", "");
                    if (FormatUtil.isEmpty(partnerId)) {

                        AGPLogger.error("PayReceiver -> onReceive():wxpay partnerId is null");
                        showWarningToast();
                        return;
                    }
                    String prepayId = json.optString("prepayid", "");
                    if (FormatUtil.isEmpty(prepayId)) {

                        AGPLogger.error("PayReceiver -> onReceive():wxpay prepayId is null");
                        showWarningToast();
                        return;
                    }
                    String nonceStr = json.optString("noncestr", "");
                    if (FormatUtil.isEmpty(nonceStr)) {

                        AGPLogger.error("PayReceiver -> onReceive():wxpay nonceStr is null");
                        showWarningToast();
                        return;
                    }
                    String timeStamp = json.optString("timestamp", "");
                    if (FormatUtil.isEmpty(timeStamp)) {

                        AGPLogger.error("PayReceiver -> onReceive():wxpay timeStamp is null");
                        showWarningToast();
                        return;
                    }
                    String signs = json.optString("sign", "");
                    if (FormatUtil.isEmpty(signs)) {

                        AGPLogger.error("PayReceiver -> onReceive():wxpay sign is null");
                        showWarningToast();
                        return;
                    }
                    // WeChat success, error and cancel map to the SUCCESS, ERROR and CANCEL steps
                    // of the data-submit callback; each is skipped when no callback is registered.
                    AGSManager.getWeChatHelper().requestPurchase(
                            me,
                            partnerId,
                            prepayId,
                            nonceStr,
                            timeStamp,
                            signs,
                            new WeChatHelper.WeChatPurchaseCallback() {

                                @Override
                                public void onSuccess() {

                                    if (AGSHelper.onAGSDataSubmitCallback != null) {

                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                Action.Step.SUCCESS.ordinal(),
                                                null
                                        );
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errStr) {

                                    if (AGSHelper.onAGSDataSubmitCallback != null) {

                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                Action.Step.ERROR.ordinal(),
                                                null
                                        );
                                    }
                                }

                                @Override
                                public void onCancel() {

                                    if (AGSHelper.onAGSDataSubmitCallback != null) {

                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                Action.Step.CANCEL.ordinal(),
                                                null
                                        );
                                    }
                                }
                            });

                    // Returning here keeps the screen open until the data-submit callback closes
                    // it.
                    return;
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }

                // Only a pay result that is not valid JSON reaches this line. The progress is
                // hidden and, with no return, the screen closes at the end of the method.
                hideProgress();
            }
            else if (requestCode == Action.Request.GOOGLE.ordinal()) {

                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    final String orderInfo = AGPNativeHelper.getPayResult();

                    AGPLogger.info("PayReceiver -> onReceive():googleplay orderInfo = " + orderInfo);

                    // The new request code is stored before the checks below, so even a rejected
                    // order replaces the code that onActivityResult will accept.
                    googlePlayRequestCode = getRequestCode();

                    // The purchase starts only with a non-empty productId and an order string
                    // accepted by FormatUtil.isEGLSOrderId. AppsFlyer receives the purchase
                    // parameters before the purchase request is made.
                    if (productId != null && productId.length() != 0) {

                        if (!FormatUtil.isEGLSOrderId(orderInfo)) {

                            showWarningToast();
                        }
                        else if (googlePlayRequestCode <= 0) {

                            showWarningToast();
                        }
                        else {

                            AgpManager.getInstance().getAppsFlyerHelper().setPurchaseParams(
                                    amount, cpOrderInfo, productId, productName, orderInfo
                            );

                            AGSManager.getGooglePlayHelper().requestPurchase(
                                    me, productId, orderInfo, googlePlayRequestCode
                            );
                        }
                    }
                    else {

                        showWarningToast();
                    }
                    return;
                }

                // For Google Play, a non-success response hides the progress and falls through to
                // the closeSelf at the end; the MyCard, OneStore and Gash branches do the same.
                hideProgress();
            }
            else if (requestCode == Action.Request.MYCARD.ordinal()) {

                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    final String orderInfo = AGPNativeHelper.getPayResult();
                    AGPLogger.info("PayReceiver -> onReceive():mycard orderInfo = " + orderInfo);

                    if (orderInfo != null && orderInfo.length() != 0) {

                        // With flag "TYPE_FLAG_MYCARD_WEB", the order string opens as a URL and
                        // the screen closes right away. Any other flag, including "" from a
                        // missing extra, uses the in-app MyCard helper.
                        if (this.flag != null && this.flag.equals("TYPE_FLAG_MYCARD_WEB")) {

                            final Intent intent = new Intent(me, AGPBrowserAcitivity.class);
                            AGPLogger.info("url = " + orderInfo);
                            intent.putExtra("url", orderInfo);
                            startActivity(intent);

                            unlockButton();
                            closeSelf();
                        }
                        else {

                            AgpManager.getInstance().getAppsFlyerHelper().setPurchaseParams(
                                    amount, cpOrderInfo, productId, productName, orderInfo
                            );

                            AGSManager.getMyCardHelper().requestPurchase(me, orderInfo);
                        }
                    }
                    else {

                        showWarningToast();
                    }
                    return;
                }

                hideProgress();
            }
            else if (requestCode == Action.Request.ONE_STORE.ordinal()){

                // OneStore compares the response with the literal 0 rather than
                // Action.Response.SUCCESS. Like the Google branch, it stores a fresh request code
                // before checking the order.
                if (resultCodeFromPlatform == 0) {

                    final String orderInfo = AGPNativeHelper.getPayResult();
                    onestoreRequestCode = getRequestCode();

                    AGPLogger.info("PayReceiver -> onReceive():onestore orderInfo = " + orderInfo);

                    if (orderInfo != null && orderInfo.length() != 0) {

                        if (productId != null && productId.length() != 0) {
                            // A null or empty productName becomes "" and is stored back in the
                            // field, so any later use sees "" as well.
                            if (FormatUtil.isEmpty(productName)) {
                                productName = "";
                            }

                            AgpManager.getInstance().getAppsFlyerHelper().setPurchaseParams(
                                    amount, cpOrderInfo, productId, productName, orderInfo
                            );

                            AGSManager.getOneStoreHelper().requestPurchase(
                                me,
                                orderInfo,
                                productName,
                                productId,
                                onestoreRequestCode
                            );

                        } else {

                            showWarningToast();
                        }
                    }
                    else {

                        showWarningToast();
                    }
                    return;
                }

                hideProgress();
            }
            else if (requestCode == Action.Request.GASH.ordinal()) {

                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    final String orderInfo = AGPNativeHelper.getPayResult();

                    AGPLogger.info("PayReceiver -> onReceive():gash orderInfo = " + orderInfo);

                    if (!TextUtils.isEmpty(orderInfo)) {

                        // The pay result is read again and split on a literal "|". The backslashes
                        // are needed because split takes a regular expression, in which a bare |
                        // would split between every character. For "a|b|c", cmd is "a", result is
                        // "b" and "c" is ignored. "abc|" gives a single part, since split drops
                        // trailing empty strings, and ends in showWarningToast.
                        final String[] order = AGPNativeHelper.getPayResult().split("\\|");
                        if (order.length > 1) {

                            String cmd = order[0];
                            String result = order[1];

                            // AppsFlyer receives the whole unsplit order string, not the two
                            // parts.
                            AgpManager.getInstance().getAppsFlyerHelper().setPurchaseParams(
                                    amount, cpOrderInfo, productId, productName, orderInfo
                            );

                            AGSManager.getGashHelper().requestPurchase(AGPPayActivity.me, cmd, result);
                        }
                        else {

                            showWarningToast();
                        }
                    }
                    else {

                        showWarningToast();
                    }
                    return;
                }

                hideProgress();
            }
            else if (requestCode == Action.Request.CARD.ordinal()) {

                // Both card outcomes show a one-button dialog with the platform's message. After
                // success, the button closes the screen; after failure, it only dismisses the
                // dialog, so the card details can be entered again.
                if (resultCodeFromPlatform == Action.Response.SUCCESS.ordinal()) {

                    hideProgress();

                    DialogUtil.showDialog(
                            AGPPayActivity.me,
                            getString(com.norlavex.support.R.string.egls_support_dialog_text_1),
                            AGPNativeHelper.getPassportMessage(),
                            false, getString(com.norlavex.support.R.string.egls_support_dialog_text_2),
                            new OnDialogCallback() {
                                @Override
                                public void dialogCallBack(DialogInterface dialog, int state) {

                                    dialog.dismiss();

                                    closeSelf();
                                }
                            }
                    );
                }
                else {

                    hideProgress();

                    DialogUtil.showDialog(
                            AGPPayActivity.me,
                            getString(com.norlavex.support.R.string.egls_support_dialog_text_1),
                            AGPNativeHelper.getPassportMessage(),
                            false, getString(com.norlavex.support.R.string.egls_support_dialog_text_2),
                            new OnDialogCallback() {

                                @Override
                                public void dialogCallBack(DialogInterface dialog, int state) {

                                    dialog.dismiss();
                                }
                            }
                    );
                }
                return;
            }
            else {

                // Unknown request codes are ignored and the screen stays open.
                return;
            }
        }
        else {

            // The generic tip is shown for state 0 or 2 before closing.
            hideProgress();
            LogUtil.toast(AGPPayActivity.me, AGPPayActivity.me.getString(R.string.egls_agp_sys_tip_5));
        }
        // Reached by a web Alipay success, a WeChat JSON error, a non-success Google Play, MyCard,
        // OneStore or Gash response, and state 0 or 2.
        closeSelf();
    }

    /**
     * 按下返回键
     * */
    @Override
    protected void onPressCross(boolean isKeyBack) {

        // The back key and the close button share this path: the card page returns to the base
        // page and the base page closes. isKeyBack is not read, and any other pageAction value
        // does nothing.
        if (pageAction == Action.Page.PAY_CARD.ordinal()) {

            pageAction = Action.Page.PAY_BASE.ordinal();

            changeUI(this.ibPayClose);
        }
        else if (pageAction == Action.Page.PAY_BASE.ordinal()) {

            closeSelf();
        }
    }
}
