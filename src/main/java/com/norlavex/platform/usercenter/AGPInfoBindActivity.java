/*
 * Runs the screen where a player binds or rebinds a mobile number or email, in up to two stages
 * that share the isPassCaptcha flag. initData reads the intent extras and decides whether a first
 * stage is needed: it is only when the version check passes and a mobile or email is already
 * bound. In that first stage, a code is sent to the existing contact and checked through
 * AGPNativeHelper. The CAPTCHA_VALIDATE success response flips the flag and redraws the form for
 * the second stage, where the new contact and its code are entered and the bind or rebind request
 * is sent. Success responses update the cached account and its database row, set the activity
 * result and finish.
 */
package com.norlavex.platform.usercenter;

import android.content.ContentValues;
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
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;

/**
 * 绑定手机号/邮箱
 */
public class AGPInfoBindActivity extends AGPBaseActivity implements View.OnClickListener
{
    private ImageButton ibInfoBindClose;
    private TextView tvInfoBindTitle;                  //标题
    private EditText etInfoBindInputFirst;
    private ImageView ivInfoBindInputFirst;
    private EditText etInfoBindInputSecond;
    private ImageView ivInfoBindInputSecond;
    private EglsAutoScaleMinSizeTextView asmstvInfoBindGetVerifyCode;
    private Button btnInfoBindSubmit;
    private TextView tvInfoBindChange;                   //切换绑定

    /**
     * Ordinal of an Action.Step read from the intent, 0 when the extra is absent. Only
     * BIND_MOBILE/REBIND_MOBILE and BIND_EMAIL/REBIND_EMAIL lead anywhere; any other value makes
     * changeUI and the submit and get-code branches return without acting.
     */
    private int clientAction = 0;                    //传递过来的绑定动作
    /**
     * Picks the rebind request over the bind request on submit, and picks the REBIND request
     * ordinal over the BIND one when asking for the first-stage code.
     */
    private boolean isChangeBindMode = false;        //是否是"更换绑定"

    /**
     * Stage flag. While false, the first input shows an existing contact and the second input
     * takes the code sent there. Once true, the first input takes the new contact.
     */
    private boolean isPassCaptcha = false;              //是否已经验证通过了
    private boolean isBindFinished = false;             //绑定过程是否已经完成了
    /**
     * In the first stage this holds the raw existing mobile or email, while the field shows it
     * masked. In the second stage it is re-read from the first input on each get-code or submit,
     * and the success handlers store exactly this value.
     */
    private String bindInfo;                     //当前正在进行绑定的绑定信息
    private String authCode = "";
    /**
     * First-stage code, kept after validation and passed again with every bind or rebind request.
     * It starts as the intent extra or "".
     */
    private String captcha = "";
    private String bindMobile = "";
    private String bindEmail = "";

    //倒计时统一管理
    private BindInfoCDT mBindInfoCDT;

    /**
     * Redraws the form. With a null view it lays out the current stage for clientAction. With the
     * switch link it only refreshes icons and the masked text after onClick has already swapped
     * bindInfo.
     */
    @Override
    protected void changeUI(View v)
    {
        if (v == null)
        {//首次初始化UI
            // The switch link is offered only when both contacts are bound, since switching needs
            // a second target. The second-stage branches hide it again.
            if (!FormatUtil.isEmpty(bindMobile) && !FormatUtil.isEmpty(bindEmail))
            {//手机号和邮箱都绑定了
                tvInfoBindChange.setVisibility(View.VISIBLE);
                tvInfoBindChange.setText(getString(R.string.egls_agp_bindinfo_text_3));
            } else
            {//至多只有一个绑定了
                tvInfoBindChange.setVisibility(View.GONE);  //隐藏"切换绑定方式"按钮
            }
            if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
            {//绑定手机号
                if (!isPassCaptcha)
                {//还没有验证过
                    tvInfoBindTitle.setText(getString(R.string.egls_agp_bindinfo_text_1));   //初始化时要显示的标题内容
                    // When binding a mobile, the first-stage code goes to the bound email if there
                    // is one, otherwise to the bound mobile. For example, with both bound,
                    // bindInfo becomes the email.
                    if (!FormatUtil.isEmpty(bindEmail))
                    {//已绑定过邮箱
                        bindInfo = bindEmail;   //取出邮箱进行展示
                        ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_114_1);  //绑定邮箱对应的输入框左边图标样式
                        ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_118_1);  //绑定邮箱对应的验证码输入框左边图标样式
                        // Only the masked form reaches the screen. bindInfo keeps the raw value
                        // because the get-code click sends it unchanged to requestEglsCaptchaSend.
                        etInfoBindInputFirst.setText(FormatUtil.hideEmail(bindInfo));     //打码后显示
                        etInfoBindInputFirst.setEnabled(false); //输入框不可编辑
                        etInfoBindInputSecond.setText("");      //清空验证码输入框
                    } else
                    {
                        bindInfo = bindMobile;   //设置当前正在绑定的绑定信息
                        ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_117_1);  //绑定手机号对应的输入框左边图标样式
                        ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_112_1);  //绑定手机号对应的验证码输入框左边图标样式
                        etInfoBindInputFirst.setText(FormatUtil.hidePhoneNumber(bindInfo)); //打码后显示
                        etInfoBindInputFirst.setEnabled(false); //输入框不可编辑
                        etInfoBindInputSecond.setText("");      //清空验证码输入框
                    }
                } else
                {//已经验证过了，需要绑定手机号/邮箱
                    tvInfoBindChange.setVisibility(View.GONE);  //隐藏"切换绑定方式"按钮
                    tvInfoBindTitle.setText(getString(R.string.egls_agp_bindinfo_text_4));
                    ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_117_1);            //绑定手机号对应的输入框左边图标样式
                    ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_112_1);           //绑定手机号对应的验证码输入框左边图标样式
                    // The input that was locked and showed a masked contact in the first stage is
                    // unlocked and cleared, so the hint shows and the user types the new mobile.
                    etInfoBindInputFirst.setEnabled(true);      //输入框可编辑
                    etInfoBindInputFirst.setText("");           //清空绑定信息输入框
                    etInfoBindInputFirst.setHint(getString(R.string.egls_agp_bindemobile_hint_1));   //初始化时输入框的提示内容
                    etInfoBindInputFirst.setFocusable(true);
                    etInfoBindInputFirst.requestFocus();    //获取焦点
                    etInfoBindInputFirst.setSelection(0);   //光标移到开头
                    etInfoBindInputSecond.setText("");      //清空验证码输入框
                }
            } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
            {//绑定邮箱
                if (!isPassCaptcha)
                {//还没有验证过
                    tvInfoBindTitle.setText(getString(R.string.egls_agp_bindinfo_text_1));   //初始化时要显示的标题内容
                    // Mirror of the mobile case: when binding an email, a bound mobile is
                    // preferred as the target for the first-stage code.
                    if (!FormatUtil.isEmpty(bindMobile))
                    {//已绑定过手机号
                        bindInfo = bindMobile;   //取出手机号进行展示
                        ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_117_1);  //绑定手机号对应的输入框左边图标样式
                        ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_112_1);  //绑定手机号对应的验证码输入框左边图标样式
                        etInfoBindInputFirst.setText(FormatUtil.hidePhoneNumber(bindInfo)); //打码后显示
                        etInfoBindInputFirst.setEnabled(false); //输入框不可编辑
                        etInfoBindInputSecond.setText("");      //清空验证码输入框
                    } else
                    {
                        bindInfo = bindEmail;   //取出邮箱进行展示
                        ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_114_1);  //绑定邮箱对应的输入框左边图标样式
                        ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_118_1);  //绑定邮箱对应的验证码输入框左边图标样式
                        etInfoBindInputFirst.setText(FormatUtil.hideEmail(bindInfo));     //打码后显示
                        etInfoBindInputFirst.setEnabled(false); //输入框不可编辑
                        etInfoBindInputSecond.setText("");      //清空验证码输入框
                    }
                } else
                {//已经验证过了，需要绑定手机号/邮箱
                    tvInfoBindChange.setVisibility(View.GONE);  //隐藏"切换绑定方式"按钮
                    tvInfoBindTitle.setText(getString(R.string.egls_agp_bindinfo_text_5));
                    ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_114_1);            //绑定邮箱对应的输入框左边图标样式
                    ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_118_1);           //绑定邮箱对应的验证码输入框左边图标样式
                    etInfoBindInputFirst.setEnabled(true);      //输入框可编辑
                    // Clearing drops the masked contact left from the first stage; otherwise it
                    // would be read back as the new email on submit.
                    etInfoBindInputFirst.setText("");           //清空绑定信息输入框
                    etInfoBindInputFirst.setHint(getString(R.string.egls_agp_bindemail_hint_1));   //初始化时输入框的提示内容
                    etInfoBindInputFirst.setFocusable(true);
                    etInfoBindInputFirst.requestFocus();    //获取焦点
                    etInfoBindInputFirst.setSelection(0);   //光标移到开头
                    etInfoBindInputSecond.setText("");      //清空验证码输入框
                }
            } else
            {
                // Unknown clientAction: the form is left exactly as laid out.
                return;
            }
        } else
        {//点击切换绑定方式后，按当前绑定信息刷新图标等展示
            if (v.equals(tvInfoBindChange))
            {//两者切换
                // onClick has already toggled bindInfo, so the icons are chosen from the format of
                // the new value rather than from clientAction.
                if (FormatUtil.isEmail(bindInfo))
                {//切换后为邮箱
                    ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_114_1);                //绑定邮箱对应的输入框左边图标样式
                    ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_118_1);               //绑定邮箱对应的验证码输入框左边图标样式
                    etInfoBindInputFirst.setText(FormatUtil.hideEmail(bindInfo));
                } else if (FormatUtil.isPhoneNumber(bindInfo))
                {//切换后为手机号
                    ivInfoBindInputFirst.setBackgroundResource(R.drawable.kr_117_1);                //绑定手机号对应的输入框左边图标样式
                    ivInfoBindInputSecond.setBackgroundResource(R.drawable.kr_112_1);               //绑定手机号对应的验证码输入框左边图标样式
                    etInfoBindInputFirst.setText(FormatUtil.hidePhoneNumber(bindInfo));
                } else
                {
                    // If the value matches neither format, nothing is redrawn and the typed code
                    // is kept.
                    return;
                }
                // A code typed for the previous contact would not match the new one, so it is
                // cleared.
                etInfoBindInputSecond.setText("");
            }
        }
    }

    /**
     * Routes each platform response by request ordinal. Send-code responses only log on success
     * and then toast msg. Validate, bind and rebind responses move the flow on. Ordinals not
     * listed are ignored with no toast.
     */
    @Override
    protected void handleResultFromPlatform(int state, int request, int responseAction, String msg)
    {
        String toastMsg;
        if (request == Action.Request.CAPTCHA_VALIDATE.ordinal())
        {//验证图形验证码
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//验证成功
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
                // Order matters: the flag must be true before changeUI(null) so the second-stage
                // layout is drawn.
                isPassCaptcha = true;
                //取消倒计时并恢复"获取验证码"按钮
                mBindInfoCDT.cancel();
                // CountDownTimer.cancel does not invoke onFinish, so it is called directly to
                // re-enable the get-code button for the new contact at once.
                mBindInfoCDT.onFinish();
                changeUI(null);//变成检测手机号/邮箱状态
                return;
            } else
            {//验证不通过，则还是维持等待验证码的状态
                // On failure the form stays in the first stage and the server message is toasted,
                // so the user can retype the code.
                isPassCaptcha = false;
            }
            toastMsg = msg;
        } else if (request == Action.Request.CAPTCHA_SEND_FOR_MOBILE_BIND.ordinal())
        {//发送图形验证码给手机号绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_16));
            }
            toastMsg = msg;
        } else if (request == Action.Request.CAPTCHA_SEND_FOR_MOBILE_REBIND.ordinal())
        {//发送图形验证码给手机号重绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_16));
            }
            toastMsg = msg;
        } else if (request == Action.Request.CAPTCHA_SEND_FOR_MAIL_BIND.ordinal())
        {//发送图形验证码给邮箱绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
            }
            toastMsg = msg;
        } else if (request == Action.Request.CAPTCHA_SEND_FOR_MAIL_REBIND.ordinal())
        {//发送图形验证码给邮箱重绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
            }
            toastMsg = msg;
        } else if (request == Action.Request.SEND_MOBILE_AUTH_CODE.ordinal())
        {//发送短信验证码给手机号绑定/重绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_16));
            }
            toastMsg = msg;
        } else if (request == Action.Request.SEND_MAIL_AUTH_CODE.ordinal())
        {//发送邮件验证码给邮箱绑定/重绑定请求
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//已发送
                AGPDebugUtil.printInfo(getString(R.string.egls_agp_sys_tip_12));
            }
            toastMsg = msg;
        } else if (request == Action.Request.BIND_MOBILE.ordinal())
        {//绑定手机号
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//绑定成功
                // Read before any setter runs; it is the key that finds the player's database row.
                String oldAccountName = AgpManager.getInstance().getCachedAccount().getEglsAccount();

                //更新内存中的值
                AgpManager.getInstance().getCachedAccount().setMobile(bindInfo, true);
                //更新数据库中的值
                ContentValues mContentValues = new ContentValues();
                // The stored value is read back from the cached account instead of bindInfo, so
                // the row gets the same form the setter keeps in memory.
                mContentValues.put("extra_1", AgpManager.getInstance().getCachedAccount().getMobile());
                DatabaseManager dm = new DatabaseManager(this);
                // Updates the player row whose egls_account matches oldAccountName, then closes
                // this private DatabaseManager.
                dm.updatePlayer(mContentValues, "egls_account", new String[]{oldAccountName});
                dm.close();
                // The result is set before finish so the caller receives BIND_MOBILE_SUCCESS. The
                // toast is shown here because the shared toast at the end is skipped by the
                // return.
                setResult(Action.Step.BIND_MOBILE_SUCCESS.ordinal());
                hideProgress();
                toastMsg = msg;
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                finish();
                return;
            }
            // Failure only hides the progress view; the form stays filled in for a retry, and msg
            // is toasted below.
            hideProgress();
            toastMsg = msg;
        } else if (request == Action.Request.MOBILE_REBIND.ordinal())
        {//更换绑定手机号
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//更换成功
                // One ContentValues collects every column changed below, so a single updatePlayer
                // call writes them together.
                ContentValues mContentValues = new ContentValues();
                String oldAccountName = AgpManager.getInstance().getCachedAccount().getEglsAccount();

                //如果原来是使用的手机号进行的登录，那么需要在内存中&数据库中更新这个登录手机号为新的手机号
                String loginAccount = AppUtil.deCode(AgpManager.getInstance().getCachedAccount().getAccountName());
                // Only when the login name is itself a phone number and differs from the new
                // mobile are the login name and the extra_3 value replaced as well. Otherwise just
                // the bound mobile changes. If it already equals the new mobile, it is left as is.
                if (FormatUtil.isPhoneNumber(loginAccount) && !loginAccount.equals(bindInfo))
                {//这个用户是使用手机号进行登录的：则更新登录手机号
                    //更新内存中的值：更新绑定手机号也要更新登录手机号
                    AgpManager.getInstance().getCachedAccount().setAccountName(bindInfo, true);
                    //更新数据库中的值
                    mContentValues.put("user_account", AgpManager.getInstance().getCachedAccount().getAccountName());   //更新数据库字段为加密后的值

                    //更新内存中的值：同步更新"玩家账号"
                    AgpManager.getInstance().getCachedAccount().setDisplayName(bindInfo);

                    //更新数据库中的值：同步更新"玩家账号"
                    mContentValues.put("extra_3", AgpManager.getInstance().getCachedAccount().getDisplayName());
                }

                //更新内存中的值
                AgpManager.getInstance().getCachedAccount().setMobile(bindInfo, true);
                //更新数据库中的值
                mContentValues.put("extra_1", AgpManager.getInstance().getCachedAccount().getMobile());
                DatabaseManager dm = new DatabaseManager(this);
                dm.updatePlayer(mContentValues, "egls_account", new String[]{oldAccountName});
                dm.close();
                // Reports REBIND_MOBILE_SUCCESS, a different Step from the plain bind, so the
                // caller can tell the two apart.
                setResult(Action.Step.REBIND_MOBILE_SUCCESS.ordinal());
                hideProgress();
                toastMsg = msg;
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                finish();
                return;
            }
            hideProgress();
            toastMsg = msg;
        } else if (request == Action.Request.BIND_MAIL.ordinal())
        {//绑定邮箱
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//绑定成功
                String oldAccountName = AgpManager.getInstance().getCachedAccount().getEglsAccount();

                //更新内存中的值
                AgpManager.getInstance().getCachedAccount().setMail(bindInfo, true);
                //更新数据库中的值
                ContentValues mContentValues = new ContentValues();
                // Same read-back pattern as the mobile case, written to extra_2.
                mContentValues.put("extra_2", AgpManager.getInstance().getCachedAccount().getMail());
                DatabaseManager dm = new DatabaseManager(this);
                dm.updatePlayer(mContentValues, "egls_account", new String[]{oldAccountName});
                dm.close();

                setResult(Action.Step.BIND_EMAIL_SUCCESS.ordinal());
                hideProgress();
                toastMsg = msg;
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                finish();
                return;
            }
            hideProgress();
            toastMsg = msg;
        } else if (request == Action.Request.MAIL_REBIND.ordinal())
        {//更换邮箱
            if (responseAction == Action.Response.SUCCESS.ordinal())
            {//重绑定邮箱成功
                ContentValues mContentValues = new ContentValues();
                String oldAccountName = AgpManager.getInstance().getCachedAccount().getEglsAccount();

                //如果原来是使用的邮箱进行的登录，那么需要在内存中&数据库中更新这个登录邮箱为新的邮箱
                String loginAccount = AppUtil.deCode(AgpManager.getInstance().getCachedAccount().getAccountName());
                // Email counterpart of the login-name check: the login name and extra_3 follow the
                // new email only when the user logs in with a different email address.
                if (FormatUtil.isEmail(loginAccount) && !loginAccount.equals(bindInfo))
                {
                    //更新内存中的值：更新绑定邮箱也要更新登录邮箱
                    AgpManager.getInstance().getCachedAccount().setAccountName(bindInfo, true);
                    //更新数据库中的值
                    mContentValues.put("user_account", AgpManager.getInstance().getCachedAccount().getAccountName());   //更新数据库字段为加密后的值

                    //更新内存中的值：同步更新"玩家账号"
                    AgpManager.getInstance().getCachedAccount().setDisplayName(bindInfo);
                    //更新数据库中的值：同步更新"玩家账号"
                    mContentValues.put("extra_3", AgpManager.getInstance().getCachedAccount().getDisplayName());
                }

                //更新内存中的值
                AgpManager.getInstance().getCachedAccount().setMail(bindInfo, true);
                //更新数据库中的值
                mContentValues.put("extra_2", AgpManager.getInstance().getCachedAccount().getMail());

                DatabaseManager dm = new DatabaseManager(this);
                dm.updatePlayer(mContentValues, "egls_account", new String[]{oldAccountName});
                dm.close();

                // Set before finish so the caller receives REBIND_EMAIL_SUCCESS.
                setResult(Action.Step.REBIND_EMAIL_SUCCESS.ordinal());
                hideProgress();
                toastMsg = msg;
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                finish();
                return;
            }
            hideProgress();
            toastMsg = msg;
        } else
        {
            // Requests not handled here end without any toast.
            return;
        }
        // Shared exit for every handled response that did not finish the activity.
        LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the countdown so onTick and onFinish do not touch the views of a destroyed
        // activity.
        mBindInfoCDT.cancel();
        super.onDestroy();
    }

    @Override
    protected void initData()
    {
        //接收来自其他Activity的参数
        clientAction = getIntent().getIntExtra("clientAction", 0);
        // The flag selects the rebind requests; the two bound contacts decide which first-stage
        // target is shown.
        isChangeBindMode = getIntent().getBooleanExtra("isChangeBindMode", false);
        bindMobile = getIntent().getStringExtra("bind_mobile");
        bindEmail = getIntent().getStringExtra("bind_email");
        captcha = getIntent().getStringExtra("captcha");
        // A missing or empty captcha extra becomes "", so the bind requests never receive null
        // from this field.
        if (FormatUtil.isEmpty(captcha))
        {
            captcha = "";
        }

        // The countdown runs for GameConfig.timeoutSeconds seconds with one-second ticks. For
        // example, 60 becomes 60000 ms.
        mBindInfoCDT = new BindInfoCDT(GameConfig.timeoutSeconds * 1000, 1000);

        // Only when isOverVersion("4.3") holds and a contact is already bound does the flow start
        // in the first stage. In every other case the code falls through and starts in the second
        // stage.
        if (AgpManager.getInstance().isOverVersion("4.3"))
        {//4.3及以后版本：需要先验证图形验证码
            //已绑定了手机号或者邮箱才需要进行验证（如果都没绑定的话，就不需要验证）
            if (!FormatUtil.isEmpty(bindEmail) || !FormatUtil.isEmpty(bindMobile))
            {
                isPassCaptcha = false;
                return;
            }
        }
        isPassCaptcha = true;//不需要验证，直接过
    }

    /**
     * Binds the layout and the widget fields. changeUI, onClick and the countdown callbacks all
     * dereference these fields.
     */
    @Override
    protected void initViews()
    {
        setContentView(R.layout.egls_agp_infobind_layout);
        ibInfoBindClose = (ImageButton) findViewById(R.id.ib_infobind_close);
        ibInfoBindClose.setOnClickListener(this);
        tvInfoBindTitle = (TextView) findViewById(R.id.tv_infobind_title);
        etInfoBindInputFirst = (EditText) findViewById(R.id.et_infobind_input_first);
        ivInfoBindInputFirst = (ImageView) findViewById(R.id.iv_infobind_input_first);
        etInfoBindInputSecond = (EditText) findViewById(R.id.et_infobind_input_second);
        ivInfoBindInputSecond = (ImageView) findViewById(R.id.iv_infobind_input_second);
        asmstvInfoBindGetVerifyCode = (EglsAutoScaleMinSizeTextView) findViewById(R.id.asmstv_infobind_get_verifycode);
        asmstvInfoBindGetVerifyCode.setOnClickListener(this);
        btnInfoBindSubmit = (Button) findViewById(R.id.btn_infobind_submit);
        btnInfoBindSubmit.setOnClickListener(this);
        tvInfoBindChange = (TextView) findViewById(R.id.tv_infobind_change);
        tvInfoBindChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        String toastMsg = "";
        // Toggles bindInfo between the two bound contacts by its current format. A value that is
        // neither leaves bindInfo unchanged.
        if (v.equals(tvInfoBindChange))
        {//手机号/邮箱绑定切换
            if (FormatUtil.isPhoneNumber(bindInfo))
            {//当前输入框内的手机号,那么需要切换到邮箱
                bindInfo = bindEmail;
            } else if (FormatUtil.isEmail(bindInfo))
            {//当前输入框是邮箱，那么需要切换到手机号
                bindInfo = bindMobile;
            }
            changeUI(tvInfoBindChange);//只改变样式
        } else if (v.equals(btnInfoBindSubmit))
        {//提交绑定/重绑定
            // First-stage submit: the second input holds the code sent to the existing contact. It
            // is validated natively, and the outcome arrives as CAPTCHA_VALIDATE in
            // handleResultFromPlatform.
            if (!isPassCaptcha)
            {//需要先验证图形验证码
                captcha = etInfoBindInputSecond.getText().toString();
                if (TextUtils.isEmpty(captcha))
                {
                    toastMsg = getString(R.string.egls_agp_sys_tip_11);
                    LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                    return;
                }
                AGPNativeHelper.requestEglsCaptchaValidate(captcha);
                return;
            }
            //不需要先验证，则直接进行相应的操作
            bindInfo = etInfoBindInputFirst.getText().toString();
            if (TextUtils.isEmpty(bindInfo))
            {
                if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
                {//绑定手机号=》输入手机号为空
                    toastMsg = getString(R.string.egls_agp_sys_tip_19);
                } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
                {//绑定邮箱=》输入邮箱号为空
                    toastMsg = getString(R.string.egls_agp_sys_tip_20);
                }
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                return;
            }

            // Format checks by clientAction: for example, an email typed while binding a mobile
            // fails isPhoneNumber and stops here.
            if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
            {//绑定手机号=》
                if (!FormatUtil.isPhoneNumber(bindInfo))
                {//绑定的手机号非法
                    toastMsg = getString(R.string.egls_agp_sys_tip_21);
                    LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                    return;
                }
            } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
            {//绑定邮箱=》
                if (!FormatUtil.isEmail(bindInfo))
                {//绑定的邮箱非法
                    toastMsg = getString(R.string.egls_agp_sys_tip_22);
                    LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                    return;
                }
            }

            //发起"绑定手机号/绑定邮箱/重绑手机号/重绑邮箱"请求
            authCode = etInfoBindInputSecond.getText().toString();
            if (TextUtils.isEmpty(authCode))
            {
                toastMsg = getString(R.string.egls_agp_sys_tip_11);
                LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                return;
            }

            if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
            {//绑定手机号
                //显示等待界面
                showProgress();
                //发起绑定/更改绑定=》请求服务端
                if (isChangeBindMode)
                {
                    // The rebind requests take only the two codes, not bindInfo, while the bind
                    // requests also pass the new contact.
                    AGPNativeHelper.requestEglsMobileRebind(authCode, captcha);
                } else
                {
                    AGPNativeHelper.requestEglsMobileBind(bindInfo, "", authCode, captcha);
                }
            } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
            {//绑定邮箱
                //显示等待界面
                showProgress();
                if (isChangeBindMode)
                {
                    AGPNativeHelper.requestEglsMailRebind(authCode, captcha);
                } else
                {
                    AGPNativeHelper.requestEglsMailBind(bindInfo, "", authCode, captcha);
                }
            } else
            {
                return;
            }
        } else if (v.equals(asmstvInfoBindGetVerifyCode))
        {//获取验证码（图形验证码或者手机验证码或者邮箱验证码）
            // First-stage get-code: sends a code to the existing contact. The request ordinal is
            // passed as a string so the response returns with the matching CAPTCHA_SEND request.
            if (!isPassCaptcha)
            {//需要先验证图形验证码：发送到已绑定的手机号/邮箱
                AGPLogger.debug("isChangeBindMode = " + isChangeBindMode);
                if (FormatUtil.isPhoneNumber(bindInfo))
                {//已绑定的手机号
                    // The countdown starts before the send, so the button stays locked for the
                    // full timeout even if the send fails.
                    mBindInfoCDT.start();
                    if (isChangeBindMode)
                    {
                        AGPNativeHelper.requestEglsCaptchaSend(bindInfo, "MOBILE", "" + Action.Request.CAPTCHA_SEND_FOR_MOBILE_REBIND.ordinal());
                    } else
                    {
                        AGPNativeHelper.requestEglsCaptchaSend(bindInfo, "MOBILE", "" + Action.Request.CAPTCHA_SEND_FOR_MOBILE_BIND.ordinal());
                    }
                } else if (FormatUtil.isEmail(bindInfo))
                {//已绑定的邮箱
                    mBindInfoCDT.start();
                    if (isChangeBindMode)
                    {
                        AGPNativeHelper.requestEglsCaptchaSend(bindInfo, "MAIL", "" + Action.Request.CAPTCHA_SEND_FOR_MAIL_REBIND.ordinal());
                    } else
                    {
                        AGPNativeHelper.requestEglsCaptchaSend(bindInfo, "MAIL", "" + Action.Request.CAPTCHA_SEND_FOR_MAIL_BIND.ordinal());
                    }
                } else
                {
                    // If bindInfo matches neither format, no code is requested and the timer stays
                    // idle.
                    return;
                }
            } else
            {//不需要先进行图形验证码的验证，直接获取验证码即可
                // Second-stage get-code: the typed contact must be non-empty and match
                // clientAction's format before a code is requested for it.
                bindInfo = etInfoBindInputFirst.getText().toString();
                if (TextUtils.isEmpty(bindInfo))
                {
                    if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
                    {//绑定手机号=》输入手机号为空
                        toastMsg = getString(R.string.egls_agp_sys_tip_19);
                    } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
                    {//绑定邮箱=》输入邮箱号为空
                        toastMsg = getString(R.string.egls_agp_sys_tip_20);
                    }
                    LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                    return;
                }

                if (clientAction == Action.Step.BIND_MOBILE.ordinal() || clientAction == Action.Step.REBIND_MOBILE.ordinal())
                {//获取手机号验证码
                    if (FormatUtil.isPhoneNumber(bindInfo))
                    {
                        mBindInfoCDT.start();

                        AGPNativeHelper.requestEglsMobileVerifyForBind(bindInfo);
                    } else
                    {//绑定的手机号非法
                        toastMsg = getString(R.string.egls_agp_sys_tip_21);
                        LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                        return;
                    }
                } else if (clientAction == Action.Step.BIND_EMAIL.ordinal() || clientAction == Action.Step.REBIND_EMAIL.ordinal())
                {//获取邮箱验证码
                    if (FormatUtil.isEmail(bindInfo))
                    {
                        mBindInfoCDT.start();

                        AGPNativeHelper.requestEglsMailVerifyForBind(bindInfo);
                    } else
                    {//绑定的邮箱非法
                        toastMsg = getString(R.string.egls_agp_sys_tip_22);
                        LogUtil.toast(AGPInfoBindActivity.this, toastMsg);
                        return;
                    }
                } else
                {
                    return;
                }
            }
        } else if (v.equals(ibInfoBindClose))
        {//关闭按钮
            // The result set here is then set again by onPressCross.
            setResult(Action.Step.BIND_CANCEL.ordinal());
            onPressCross(false);
        } else
        {
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shared exit for the close button and, with isKeyBack, presumably the back key. Success is
     * reported only for the plain bind steps and only when isBindFinished is true.
     */
    @Override
    protected void onPressCross(boolean isKeyBack)
    {
        if (isBindFinished)
        {//已经绑定成功则返回对应的成功结果
            if (clientAction == Action.Step.BIND_MOBILE.ordinal())
            {
                setResult(Action.Step.BIND_MOBILE_SUCCESS.ordinal());
            } else if (clientAction == Action.Step.BIND_EMAIL.ordinal())
            {
                setResult(Action.Step.BIND_EMAIL_SUCCESS.ordinal());
            }
        } else
        {//没有绑定成功直接点叉返回取消
            // Any other exit through here reports BIND_CANCEL.
            setResult(Action.Step.BIND_CANCEL.ordinal());
        }
        finish();
    }

    //--------------------------------------------
    //
    //            内部类部分
    //
    //--------------------------------------------
    private class BindInfoCDT extends CountDownTimer
    {
        /**
         * Counts down the lockout of the get-code button. The caller starts it on each code
         * request and cancels it on validation or destroy.
         */
        public BindInfoCDT(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Re-enables the button and restores its label; it is also called directly after a
            // successful validation.
            asmstvInfoBindGetVerifyCode.setClickable(true);
            asmstvInfoBindGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
            asmstvInfoBindGetVerifyCode.setText(getString(R.string.egls_agp_bindinfo_text_2));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            asmstvInfoBindGetVerifyCode.setClickable(false);
            asmstvInfoBindGetVerifyCode.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
            // Shows the whole seconds left by integer division: for example, 59400 ms left shows
            // 59.
            asmstvInfoBindGetVerifyCode.setText(getString(R.string.egls_agp_sys_tip_34) + millisUntilFinished / 1000 + getString(R.string.egls_agp_sys_tip_35));
        }
    }
}
