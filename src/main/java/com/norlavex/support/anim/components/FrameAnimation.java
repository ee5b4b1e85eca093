package com.norlavex.support.anim.components;

import android.graphics.Bitmap;

/**
 * 帧动画，由图片数组及每帧对应的时长组成。
 * Frame Animation
 *
 */
public class FrameAnimation {

    /**
     * bitmaps and durations must be the same length; durations are milliseconds per frame, indexed
     * by step.
     */
    private Bitmap[] bitmaps; // 图片资源列表
    private int[] durations; // 图片列表对应动画等时长
    protected boolean isRepeat; // 是否重复播放
    protected int step; // 当前步骤
    private boolean isFinished; // 是否播放完毕
    private boolean isPaused; // 是否暂停
    protected Long lastBitmapTime; // 上次切换bitmap的时间
    private long lastDuration; // 距上次切换bitmap的时间差

    /**
     * Frame Constructor
     *
     * @param bitmaps   bitmap array
     * @param durations durations array
     * @param isRepeat  is repeat
     */
    public FrameAnimation(Bitmap[] bitmaps, int[] durations, boolean isRepeat) {
        this.bitmaps = bitmaps;
        this.durations = durations;
        this.isRepeat = isRepeat;
        this.isFinished = false;
        this.isPaused = false;
        lastBitmapTime = null;
        step = 0;
    }

    /**
     * 暂停一个动画（空实现）
     */
    public void pauseAnimation(int frame, long time) {
    }

    /**
     * 继续播放暂停动画（空实现）
     */
    public void resumeAnimation(int frame, float rate) {
    }

    /**
     * get stop frame
     */
    public Bitmap getStopFrame() {
        step = 0;
        // Resets playback to the first frame, so the next nextFrame() continues from frame 1 on
        // the existing timer.
        return bitmaps[0];
    }


    /**
     * is finished
     *
     * @return boolean is finished
     */
    public boolean isFinished() {
        return isFinished;
    }

    /**
     * is paused
     *
     * @return 是否暂停
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * next frame
     *
     * @return 下一帧图片，播放完毕且不重复时为null
     */
    public Bitmap nextFrame() {
        // After the last frame a repeating animation restarts from frame 0, while a one-shot one
        // reports finished and returns null from then on.
        if (step >= bitmaps.length) {
            if (isRepeat) {
                isFinished = false;
                lastBitmapTime = null;
            } else {
                isFinished = true;
                return null;
            }
        }
        if (lastBitmapTime == null) {
            // The first call, or the first after a restart, starts the timer and shows frame 0.
            lastBitmapTime = System.currentTimeMillis();
            step = 0;
            return bitmaps[step];
        }
        long now = System.currentTimeMillis();
        if (!isPaused) {
            // While paused the elapsed time is frozen, so the frame never advances.
            lastDuration = now - lastBitmapTime;
        }
        if (lastDuration > durations[step]) {
            if (!isPaused) {
                lastBitmapTime = now;
                // Returns the current frame and moves to the next one on the following call; e.g.
                // with durations {100, 100}, frame 1 appears after 100 ms.
                return bitmaps[step++];
            } else {
                return bitmaps[step];
            }
        } else {
            return bitmaps[step];
        }
    }

    /**
     * Paused
     *
     * @param isPaused is paused
     */
    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }
}
