/*
 * Keeps one banner view and one countdown timer in a lazily created singleton, and every path that
 * ends a banner goes through close, which cancels the timer and detaches the view. refresh builds
 * a fresh view for the current game activity. show runs on that activity's UI thread and attaches
 * the view to the root frame. A CountDownTimer then ticks the remaining seconds and starts a
 * slide-out whose end removes the banner. The switch button closes the banner before calling
 * AGPManager.eglsSwitch.
 */
package com.norlavex.platform.components;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.norlavex.platform.views.AGPFloateBannerView;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.ViewUtil;

/**
 * Shows the welcome banner over the game after a login: the channel icon, the greeting and, when
 * the game enabled it, a switch-account button. It counts down and slides out.
 */
public class FloatBannerManager {
    /**
     * Display time in seconds, counted down by the timer in steps of 1000 ms.
     */
    private static final int SHOW_SECONDS = 3;

    private static FloatBannerManager instance = null;

    private AGPFloateBannerView bannerView = null;

    private CountDownTimer timer = null;

    private FloatBannerManager() {}

    public static FloatBannerManager getInstance() {
        if (instance == null) {
            instance = new FloatBannerManager();
        }
        return instance;
    }

    /**
     * Builds the banner for the current game activity, dropping one that is still shown.
     */
    public void refresh() {
        close();
        bannerView = new AGPFloateBannerView(EglsBase.gameActivity);
    }

    public void show(final String hello, final boolean isSwitchEnabled) {
        EglsBase.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing first cancels any running timer and detaches an earlier banner, so two
                // calls in a row show one banner with a restarted count.
                close();
                FrameLayout root = ViewUtil.getRoot(EglsBase.gameActivity);
                // Without a root frame nothing is shown and no timer starts.
                if (root == null) {return;}
                if (bannerView == null) {bannerView = new AGPFloateBannerView(EglsBase.gameActivity);}
                bannerView.setMessage(hello);
                bannerView.updateChannelIcon();
                bannerView.setSwitchEnabled(isSwitchEnabled, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        close();
                        AGPManager.eglsSwitch();
                    }
                });
                // The label is set to the full count before the view appears, so it never shows an
                // empty or stale number.
                bannerView.setCountDownTime(SHOW_SECONDS);
                root.addView(bannerView);
                bannerView.fadeIn();
                timer = new CountDownTimer(SHOW_SECONDS * 1000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up: 2400 ms left gives (2400 + 999) / 1000 = 3, so the label
                        // never shows 0 while time remains.
                        bannerView.setCountDownTime((int) ((millisUntilFinished + 999) / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Cleared before the slide-out, so the close that runs after the animation
                        // has no timer left to cancel.
                        timer = null;
                        bannerView.slideOut(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // removed after the drawing pass that ended the animation
                                bannerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        close();
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Removes the banner at once.
     */
    public void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The parent check lets close leave the view alone when no banner is shown, as at the
        // start of show.
        if (bannerView != null && bannerView.getParent() != null) {
            bannerView.clearAnimation();
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }
}
