/*
 * Draws a looping wait spinner centred in the view. Under theme 0 it also draws up to four
 * expanding, fading ripple circles behind the spinner, and it can lay a submit bitmap over it. The
 * methods are overrides of AnimView hooks. onPrepare reads the theme from app metadata, scales the
 * bitmaps, and builds the frame animation and the ripples. onPlay draws one frame per call, so it
 * needs onPrepare to have run first. onReset restarts the ripples. The public cancel, error and
 * finish calls only change state, which onPlay reads to stop the ripples from repeating.
 */
package com.norlavex.support.anim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;

import com.norlavex.support.R;
import com.norlavex.support.anim.bean.Circle;
import com.norlavex.support.anim.components.DurationAnimation;
import com.norlavex.support.anim.components.FrameAnimation;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class RippleProgressView extends AnimView {
    /**
     * Stored in onCreate and used by drawCrossMark and drawCheckMark to reach resources.
     */
    private Context mContext;
    /**
     * Ripple colour channels are read only when setRipple builds the circles, so a change made
     * through the setters shows after the next onPrepare or onReset.
     */
    private int rippleAlpha = 255;
    private int rippleRed = 255;
    private int rippleGreen = 255;
    private int rippleBlue = 255;
    /**
     * Holds four circles when theme is 0. Under theme 1 it is never filled, and onPlay's null and
     * size check skips ripple drawing.
     */
    private List<DurationAnimation> rippleAnims;

    private Bitmap[] waitProgressBitmaps;
    private int waitProgressDurations[];
    private FrameAnimation waitProgressFrameAnim;
    private Bitmap submitBmp;
    private Bitmap crossBitmap;
    private Bitmap checkBitmap;
    private Matrix mMatrix;
    /**
     * Stays at -1 while running. finish, cancel and error set it to 0, 1 and 2, and any value
     * other than -1 turns off ripple repeat in onPlay.
     */
    private int state = -1;
    /**
     * Number of ripples drawn per frame, from 1 up to 4. It grows in onPlay and goes back to 1 in
     * onReset.
     */
    private int rippleCount = 1;
    private int theme = 0;
    private boolean isSubmit = false;

    public RippleProgressView(Context context) {
        super(context);
    }

    public RippleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreate(Context context) {
        setBgAlpha(0);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onPrepare() {
        Bundle metaData = AppUtil.getAppMeta(EglsBase.gameActivity);
        // A missing key yields 0. Only 0 and 1 load frames, and the scaling below reads frame 0,
        // so the metadata value must be one of those.
        theme = metaData.getInt("EGLS_AGP_PROGRESS_THEME", 0);
        switch (theme) {
            case 0: {
                waitProgressBitmaps = new Bitmap[]{
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_00),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_01),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_02),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_03),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_04),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_05),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_06),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_07),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_08),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_09),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_10),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_11)
                };
                submitBmp = BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_submit_00);
                break;
            }

            case 1: {
                waitProgressBitmaps = new Bitmap[]{
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_12),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_13),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_14),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_15),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_16),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_17),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_18),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_19),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_20),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_21),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_22),
                        BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_wait_23)
                };
                submitBmp = BitmapFactory.decodeResource(getResources(), R.drawable.egls_support_progress_submit_01);
                break;
            }
        }

        // The scale factors come from frame 0 and the shorter view side, so each frame becomes an
        // eighth of that side. For example, a 400×300 view gives size 300 and a target of 37.5 px,
        // so a 75 px frame scales by 0.5.
        mMatrix = new Matrix();
        int size = getViewWidth() > getViewHeight() ? getViewHeight() : getViewWidth();
        mMatrix.postScale(size / 8f / waitProgressBitmaps[0].getWidth(), size / 8f / waitProgressBitmaps[0].getHeight());
        for (int i = 0; i < waitProgressBitmaps.length; i++) {
            waitProgressBitmaps[i] = Bitmap.createBitmap(waitProgressBitmaps[i], 0, 0, waitProgressBitmaps[i].getWidth(), waitProgressBitmaps[i].getHeight(), mMatrix, true);
        }
        // The submit bitmap uses the same matrix, so it shrinks by frame 0's factor rather than to
        // an eighth of the side by its own size.
        submitBmp = Bitmap.createBitmap(submitBmp, 0, 0, submitBmp.getWidth(), submitBmp.getHeight(), mMatrix, true);

        // Holds one duration per frame, so its length has to match the twelve frames.
        waitProgressDurations = new int[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        waitProgressFrameAnim = new FrameAnimation(waitProgressBitmaps, waitProgressDurations, true);
        // The ripples are built here, after the view size used for their centre and radius is
        // available.
        setRipple();
    }

    @Override
    protected void onPlay(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // Once state leaves -1, every active ripple is set not to repeat, so each one ends its
        // current cycle instead of starting again.
        if (null != rippleAnims && rippleAnims.size() > 0) {
            if (state != -1) {
                for (int i = 0; i < rippleCount; i++) {
                    rippleAnims.get(i).setRepeat(false);
                }
            }
            for (int i = 0; i < rippleCount; i++) {
                rippleAnims.get(i).play(canvas, getPaint());
                // Staggers the ripples: a new one joins when the newest active ripple reports
                // frame index 9 of its 32, until all four run.
                if (rippleCount < 4 && i == rippleCount - 1 && rippleAnims.get(i).getFrameIndex() == 9) {
                    rippleCount++;
                }
            }
        }

        // The ripples draw with the shared paint, so alpha is set back to 255 before the spinner
        // frame is drawn.
        getPaint().setAlpha(255);
        Bitmap bitmap = waitProgressFrameAnim.nextFrame();
        // Integer halves of the view and bitmap sizes place the bitmap's centre at the view's
        // centre.
        canvas.drawBitmap(bitmap, getViewWidth() / 2 - bitmap.getWidth() / 2, getViewHeight() / 2 - bitmap.getHeight() / 2, getPaint());

        // The submit bitmap is drawn over the spinner on every frame while setSubmit(true) holds.
        if(isSubmit) {
            canvas.drawBitmap(submitBmp, getViewWidth() / 2 - submitBmp.getWidth() / 2, getViewHeight() / 2 - submitBmp.getHeight() / 2, getPaint());
        }
    }

    @Override
    protected void onReset() {
        // Restores the running state and a single ripple, then rebuilds the circles with repeat on
        // so the stagger starts over.
        state = -1;
        rippleCount = 1;
        setRipple();
    }

    private void setRipple() {
        if (theme == 0) {
            // Each circle starts at the view centre with size/32 as its third argument and scales
            // to 16 times that while fading to alpha 0 over 32 frames. For size 300 that is 9, by
            // integer division, growing to 144.
            int size = getViewWidth() > getViewHeight() ? getViewHeight() : getViewWidth();
            rippleAnims = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                DurationAnimation circle = new DurationAnimation(new Circle(getViewWidth() / 2, getViewHeight() / 2, size / 32, rippleRed, rippleGreen, rippleBlue, rippleAlpha));
                circle.setFrame(32).setToScale(32f / 2).setToAlpha(0).setRepeat(true).prepare(DurationAnimation.TYPE_LINE);
                rippleAnims.add(circle);
            }
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * cancel, error and finish differ only in the stored value. In this class each of them just
     * stops ripple repetition.
     */
    public void cancel() {
        setState(1);
    }

    public void error() {
        setState(2);
    }

    public void finish() {
        setState(0);
    }

    public void setRippleAlpha(int rippleAlpha) {
        this.rippleAlpha = rippleAlpha;
    }

    public void setRippleRed(int rippleRed) {
        this.rippleRed = rippleRed;
    }

    public void setRippleGreen(int rippleGreen) {
        this.rippleGreen = rippleGreen;
    }

    public void setRippleBlue(int rippleBlue) {
        this.rippleBlue = rippleBlue;
    }

    /**
     * Decodes and scales the bitmap on every call. Width and height are scaled separately to an
     * eighth of the view's width and height, unlike the spinner's single factor taken from the
     * shorter side.
     */
    private void drawCrossMark(Canvas canvas) {
        getPaint().setAlpha(255);

        crossBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.egls_support_anim_cross_00);

        mMatrix = new Matrix();
        mMatrix.postScale(getViewWidth() / 8f / crossBitmap.getWidth(), getViewHeight() / 8f / crossBitmap.getHeight());
        crossBitmap = Bitmap.createBitmap(crossBitmap, 0, 0, crossBitmap.getWidth(), crossBitmap.getHeight(), mMatrix, true);
        canvas.drawBitmap(crossBitmap, getViewWidth() / 2 - crossBitmap.getWidth() / 2, getViewHeight() / 2 - crossBitmap.getHeight() / 2, getPaint());
    }

    private void drawCheckMark(Canvas canvas) {
        getPaint().setAlpha(255);

        checkBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.egls_support_anim_check_00);

        mMatrix = new Matrix();
        mMatrix.postScale(getViewWidth() / 8f / checkBitmap.getWidth(), getViewHeight() / 8f / checkBitmap.getHeight());
        checkBitmap = Bitmap.createBitmap(checkBitmap, 0, 0, checkBitmap.getWidth(), checkBitmap.getHeight(), mMatrix, true);
        canvas.drawBitmap(checkBitmap, getViewWidth() / 2 - checkBitmap.getWidth() / 2, getViewHeight() / 2 - checkBitmap.getHeight() / 2, getPaint());
    }

    /**
     * Read by onPlay on its next frame, so the change shows without a reset.
     */
    public void setSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
    }
}
