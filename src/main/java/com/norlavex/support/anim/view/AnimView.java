package com.norlavex.support.anim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that runs its own frame loop: once it has a size it calls onPrepare(), then onPlay()
 * on every frame while it is attached and shown, and onReset() when it is shown again. Subclasses draw with the shared getPaint().
 */
public abstract class AnimView extends View {
    /**
     * Time between frames in ms (about 60 frames a second).
     */
    private static final long FRAME_DELAY = 16;

    private final Paint mPaint = new Paint();
    /**
     * At 255 an opaque black background is drawn under every frame.
     */
    private int bgAlpha = 255;
    private int viewWidth;
    private int viewHeight;
    private boolean isPrepared;

    public AnimView(Context context) {
        super(context);
        // This runs before a subclass's own field initializers, so a field given an initial value
        // there overwrites whatever onCreate set.
        onCreate(context);
    }

    public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    public AnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreate(context);
    }

    protected abstract void onCreate(Context context);

    protected abstract void onPrepare();

    protected abstract void onPlay(Canvas canvas);

    protected abstract void onReset();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // A zero size keeps the earlier state. onPrepare runs again on each later resize, after
        // the new size is stored.
        if (w > 0 && h > 0) {
            onPrepare();
            isPrepared = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isPrepared) {
            return;
        }
        // Black at bgAlpha behind the frame; 0 leaves the background as it is.
        canvas.drawColor(Color.argb(bgAlpha, 0, 0, 0));
        onPlay(canvas);
        // The next frame; a hidden or detached view is not drawn, which ends the loop.
        postInvalidateDelayed(FRAME_DELAY);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // This is also called when an ancestor's visibility changes, and changedView is then that
        // ancestor.
        super.onVisibilityChanged(changedView, visibility);
        // Shown again: the animation starts afresh and drawing resumes.
        if (visibility == VISIBLE && isPrepared) {
            onReset();
            // Restarts the frame loop that stopped while the view was hidden.
            invalidate();
        }
    }

    public void setBgAlpha(int bgAlpha) {
        // Takes effect on the next frame; Color.argb expects 0 to 255.
        this.bgAlpha = bgAlpha;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public Paint getPaint() {
        return mPaint;
    }
}
