package com.norlavex.platform.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The type Agp auto play view pager.
 * 自动播放
 */
public class AGPAutoPlayViewPager extends ViewPager {
    /**
     * 数量
     */
    private int pageCount = 0;
    /**
     * 当前页
     */
    private int currentPage = 0;
    /**
     * 是否可支持自动播放
     */
    private boolean autoPlayEnabled = true;
    /**
     * 是否允许左右滑动
     */
    private boolean slideEnabled = false;

    /**
     * Instantiates a new Agp auto play view pager.
     *
     * @param context the context
     */
    public AGPAutoPlayViewPager(@NonNull Context context) {
        super(context);

        initAutoPlay();
    }

    /**
     * Instantiates a new Agp auto play view pager.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public AGPAutoPlayViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initAutoPlay();
    }

    /**
     * Init auto play.
     * 初始化任务
     */
    private void initAutoPlay() {
        handler = new Handler();
        autoPlayTask = new Runnable() {
            @Override
            public void run() {
                // 自动播放
                if (currentPage == getAdapter().getCount() - 1) {
                    currentPage = 0;
                } else {
                    currentPage++;
                }

                // 每3秒再次播放
                handler.postDelayed(this, 3000);

                // 设置 ViewPager 的当前项
                setCurrentItem(currentPage);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (slideEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // With sliding disabled, touch events are neither intercepted nor consumed, so the
            // user cannot swipe pages.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (slideEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * 自动播放的任务
     */
    private Runnable autoPlayTask;
    /**
     * 任务
     */
    private Handler handler;

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);

        // 删除执行过的任务
        if (autoPlayTask != null && handler != null) {
            // Cancels any pending tick from an earlier adapter so two loops never run at once.
            handler.removeCallbacks(autoPlayTask);
        }

        // 数量
        pageCount = adapter == null ? 0 : adapter.getCount();
        // ViewPager shows the new adapter's first page
        currentPage = 0;
        // Auto play starts only with at least two pages; setAutoPlay takes effect on the next
        // setAdapter call.
        if (pageCount > 1 && autoPlayEnabled) {
            handler.postDelayed(autoPlayTask, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // the pager left the screen: auto play stops
        handler.removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    /**
     * Sets auto play.
     * 设置是否可自动播放
     *
     * @param autoPlayEnabled the auto play enabled
     */
    public void setAutoPlay(boolean autoPlayEnabled) {
        this.autoPlayEnabled = autoPlayEnabled;
    }

    /**
     * Sets enable slide.
     * 设置是否允许左右滑动
     *
     * @param enable slideEnabled
     */
    public void setEnableSlide(boolean enable) {
        this.slideEnabled = enable;
    }
}
