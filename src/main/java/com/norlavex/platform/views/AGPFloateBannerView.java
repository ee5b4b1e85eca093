/*
 * A fixed-size floating banner, pinned top-centre in its parent frame, showing an account-type
 * icon, a greeting message, a bracketed countdown and an optional switch button. Each constructor
 * inflates the layout, sizes the banner from two dimension resources and turns moving off. The
 * caller drives it from there: updateChannelIcon picks the icon from the cached account, fadeIn
 * and slideOut animate the banner in and up out of view, and setCountDownTime and setMessage
 * change its text. The switch button's listener can be set either by setSwitchEnabled or by the
 * overridden setOnClickListener, and the later call wins.
 */
package com.norlavex.platform.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.support.views.EglsFloateLayout;

/**
 * 悬浮横幅view，显示在游戏画面顶部居中
 */
public class AGPFloateBannerView extends EglsFloateLayout {
    // 图标
    private ImageView channelIcon;
    // 用户名称
    private TextView helloText;
    // 倒计时
    private TextView timeText;
    // 切换按钮
    private ImageButton switchButton;

    // 宽
    private int bannerWidth;
    // 高
    private int bannerHeight;

    /**
     * 按钮的点击事件
     */
    private View.OnClickListener clickListener;


    /**
     * Instantiates a new Agp floate banner view.
     *
     * @param context the context
     */
    public AGPFloateBannerView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Instantiates a new Agp floate banner view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public AGPFloateBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Instantiates a new Agp floate banner view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public AGPFloateBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Init views.
     *
     * @param context the context
     */
    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout's views as children, which the
        // findViewById calls below depend on.
        inflate(context, R.layout.egls_agp_floatebanner_layout, this);
        // 图标
        channelIcon = findViewById(R.id.iv_floatebanner_channel);
        // 用户名称
        helloText = findViewById(R.id.tv_floatebanner_hello);
        // 倒计时
        timeText = findViewById(R.id.tv_floatebanner_time);
        // 切换按钮
        switchButton = findViewById(R.id.ib_floatebanner_switch);

        // 宽
        bannerWidth = getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_180);
        // 高
        bannerHeight = getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_40);

        // 设置悬浮窗初始位置
        setLayoutParams(getParams());
        setEnableMove(false);
    }

    /**
     * Gets eglsParams.
     * 布局参数
     *
     * @return eglsParams
     */
    private FrameLayout.LayoutParams getParams() {
        // Uses bannerWidth and bannerHeight, so initViews must read both dimensions before calling
        // this, or both are 0.
        FrameLayout.LayoutParams eglsParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
        // 居上
        eglsParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return eglsParams;
    }

    /**
     * Update channel icon.
     * 更新图标
     */
    public void updateChannelIcon() {
        // The first true check wins, so an account that reports both guest and another type gets
        // the guest icon; if none match, the previous icon stays.
        if (AgpManager.getInstance().getCachedAccount().isGuest()) {
            channelIcon.setImageResource(R.drawable.kr_76);
        } else if (AgpManager.getInstance().getCachedAccount().isEglsAccount()) {
            channelIcon.setImageResource(R.drawable.kr_75);
        } else if (AgpManager.getInstance().getCachedAccount().isWeChatAccount()) {
            channelIcon.setImageResource(R.drawable.kr_111);
        } else if (AgpManager.getInstance().getCachedAccount().isQQAccount()) {
            channelIcon.setImageResource(R.drawable.kr_102);
        } else if (AgpManager.getInstance().getCachedAccount().isGoogleAccount()) {
            channelIcon.setImageResource(R.drawable.kr_77);
        } else if (AgpManager.getInstance().getCachedAccount().isFacebookAccount()) {
            channelIcon.setImageResource(R.drawable.kr_69);
        } else if (AgpManager.getInstance().getCachedAccount().isCRAccount()) {
            channelIcon.setImageResource(R.drawable.kr_136);
        }
    }

    /**
     * Slide out.
     * 滑出屏幕外
     *
     * @param listener the listener
     */
    public void slideOut(Animation.AnimationListener listener) {
        clearAnimation();
        final AnimationSet animationSet = new AnimationSet(true);

        // Y moves from 0 to -1 times the view's own height while X stays put, so a banner at the
        // top of its parent ends fully above it.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
        );
        translateAnimation.setDuration(500);

        if (listener != null) {
            // The listener goes on the translate rather than the set, so its end callback fires
            // when the 500 ms slide finishes.
            translateAnimation.setAnimationListener(listener);
        }

        // With fill-after off, the view snaps back to its laid-out position once the animation
        // ends, so it shows again unless the listener hides it.
        animationSet.setFillAfter(false);
        animationSet.addAnimation(translateAnimation);

        startAnimation(animationSet);
    }

    /**
     * Sets enable switch.
     * 设置是否可以切换
     *
     * @param isEnable the is enable
     */
    public void setSwitchEnabled(boolean isEnable, View.OnClickListener listener) {
        AGPLogger.log("setEnableSwitch():isEnable = " + isEnable);
        if (switchButton != null) {
            if (isEnable) {
                switchButton.setVisibility(View.VISIBLE);
                // Passing true with a null listener shows the button with no click handler.
                // Passing false hides the button but leaves any earlier listener attached.
                switchButton.setOnClickListener(listener);
            } else {
                switchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fade in.
     * 显示
     */
    public void fadeIn() {
        clearAnimation();
        final AnimationSet animationSet = new AnimationSet(true);

        // 透明度
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        // Alpha runs from 0 to 1 over 500 ms; because fill-after is off, the view then returns to
        // its own alpha.
        alphaAnimation.setDuration(500);

        animationSet.setFillAfter(false);
        animationSet.addAnimation(alphaAnimation);

        startAnimation(animationSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the banner consumes every touch.
        super.onTouchEvent(event);

        if (event != null) {
            // Only DOWN and MOVE are matched: DOWN does nothing, and MOVE calls the base
            // isMoving().
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    break;
                case MotionEvent.ACTION_MOVE:
                    isMoving();
                    break;
            }
        }
        return true;
    }

    /**
     * Sets count down time.
     * 设置倒计时的时间
     *
     * @param seconds the seconds
     */
    public void setCountDownTime(int seconds) {
        // Shows the number in brackets with no unit, so 5 gives '(5)'.
        timeText.setText("(" + seconds + ")");
    }

    /**
     * Sets message.
     * 设置要显示的信息
     *
     * @param message the message
     */
    public void setMessage(String message) {
        if (helloText != null) {
            helloText.setText(message);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is passed only to the switch button and the base View never gets one, so
        // taps elsewhere on the banner still go to onTouchEvent. clickListener keeps this listener
        // even after setSwitchEnabled replaces it on the button.
        clickListener = l;
        switchButton.setOnClickListener(clickListener);
    }
}
