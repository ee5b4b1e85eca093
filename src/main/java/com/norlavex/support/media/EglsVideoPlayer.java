/*
 * Composes a video surface, a centered play-state icon and a top-right skip button into one view
 * group, placing each child by hand with the width and height scale factors. Status codes from the
 * inner video view are forwarded to the owner's listener and also pick the icon's drawable.
 * Tapping the icon starts or toggles playback, and tapping skip reports status -2 without touching
 * playback. onMeasure records the raw available size that onLayout later scales, and the public
 * playback methods delegate to the inner view until release() drops it.
 */
package com.norlavex.support.media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norlavex.support.R;
import com.norlavex.support.interfaces.OnVideoPlayListener;
import com.norlavex.support.utils.LogUtil;

public class EglsVideoPlayer extends ViewGroup implements View.OnClickListener {

    private Context mContext;

    private EglsVideoView mEglsVideoView;

    private Button btnSkip;
    private ImageView ivCenterController;

    private OnVideoPlayListener mOnVideoPlayListener;

    /**
     * Factors that multiply the measured size of this group and the bounds given to each child;
     * both default to 1.
     */
    private float scaleW = 1.0f;
    private float scaleH = 1.0f;
    /**
     * Unscaled size taken from the measure specs in onMeasure and read by onLayout, so these are
     * zero until the first measure pass.
     */
    private int viewWitdh;
    private int viewHeight;
    /**
     * Pixel size of the skip button, set once in init from a 48 dp dimension times scaleW.
     */
    private int btnSkipWidth;
    private int btnSkipHeight;
    /**
     * Pixel size of the center icon before scaling; onLayout multiplies it by the smaller of the
     * two scale factors.
     */
    private int ccWidth;
    private int ccHeight;
    /**
     * Passed once to the inner video view in init; when true that view fills its space instead of
     * keeping the video's aspect ratio.
     */
    private boolean isEnableStretch = false;

    public EglsVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public EglsVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EglsVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EglsVideoPlayer(Context context, float scaleW, float scaleH, boolean isEnableStretch) {
        super(context);
        // The fields are assigned before init() because init reads scaleW and isEnableStretch
        // while building the children.
        this.scaleW = scaleW;
        this.scaleH = scaleH;
        this.isEnableStretch = isEnableStretch;
        init(context);
    }

    private void init(final Context context) {
        this.mContext = context;

        mEglsVideoView = new EglsVideoView(mContext);
        mEglsVideoView.setOnVideoPlayListener(new OnVideoPlayListener() {
            @Override
            public void onStatus(int status) {
                // Every status reaches the owner's listener first, unchanged, before the icon is
                // updated.
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(status);
                }
                // -1 released, 0 none, 1 started, 2 paused, 3 resumed, 4 stopped, 5 completed
                switch (status) {

                    // Released, none, started and resumed show the play drawable, paused shows the
                    // pause drawable, and stopped or completed show the stop drawable; other codes
                    // leave the icon as it is.
                    case -1:
                    case 0:
                    case 1:
                    case 3:
                        ivCenterController.setImageResource(R.drawable.egls_support_media_play);
                        break;

                    case 2:
                        ivCenterController.setImageResource(R.drawable.egls_support_media_pause);
                        break;

                    case 4:
                    case 5:
                        ivCenterController.setImageResource(R.drawable.egls_support_media_stop);
                        break;

                    default:
                        break;
                }
            }
        });
        mEglsVideoView.setEnableStretch(isEnableStretch);
        addView(mEglsVideoView);

        ivCenterController = new ImageView(mContext);
        ivCenterController.setBackgroundColor(Color.TRANSPARENT);
        ivCenterController.setScaleType(ImageView.ScaleType.FIT_XY);
        ivCenterController.setOnClickListener(this);
        ccWidth = getResources().getDimensionPixelSize(R.dimen.egls_support_dp_60);
        ccHeight = getResources().getDimensionPixelSize(R.dimen.egls_support_dp_60);
        addView(ivCenterController);

        btnSkip = new Button(mContext);
        // Both dimensions use scaleW, so the button stays square whatever scaleH is.
        btnSkipWidth = (int) (getResources().getDimensionPixelSize(R.dimen.egls_support_dp_48) * scaleW);
        btnSkipHeight = (int) (getResources().getDimensionPixelSize(R.dimen.egls_support_dp_48) * scaleW);
        LayoutParams lp = new LayoutParams(btnSkipWidth, btnSkipHeight);
        btnSkip.setLayoutParams(lp);
        btnSkip.setBackgroundColor(Color.TRANSPARENT);
        // Button.setTextSize with one argument takes scaled pixels, so the label is 12 sp times
        // scaleW.
        btnSkip.setTextSize(12 * scaleW);
        btnSkip.setGravity(Gravity.CENTER);
        btnSkip.setTextColor(Color.WHITE);
        btnSkip.setText(mContext.getString(R.string.egls_support_dialog_text_5));
        btnSkip.setOnClickListener(this);
        addView(btnSkip);

    }

    @Override
    public void onClick(View view) {
        if (view.equals(ivCenterController)) {
            if (mEglsVideoView != null) {
                // Before the inner view is prepared the tap goes to start(), whose inner call acts
                // only once prepared; after that, a tap pauses a playing video and resumes any
                // other.
                if (!mEglsVideoView.isVideoPrepared()) {
                    start();
                } else {
                    if (mEglsVideoView.isPlaying()) {
                        pause();
                    } else {
                        resume();
                    }
                }
            }
        } else if (view.equals(btnSkip)) {
            // Skip only informs the listener; playback keeps running until the owner stops or
            // releases it.
            if (mOnVideoPlayListener != null) {
                // -2 signals that the video was skipped
                mOnVideoPlayListener.onStatus(-2);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        int childTop = 0;
        int childCount = getChildCount();

        for (int index = 0; index < childCount; index++) {
            View v = getChildAt(index);

            if (v.equals(mEglsVideoView)) {
                // The free space around the measured child is scaled and halved to center it: with
                // viewWitdh 1080, a measured width of 960 and scaleW 1.0, vdLeft is 60 and the
                // video spans 60 to 1020.
                int vdLeft = (int) ((viewWitdh - v.getMeasuredWidth()) * scaleW) / 2;
                int vdTop = (int) ((viewHeight - v.getMeasuredHeight()) * scaleH) / 2;
                int left = childLeft + vdLeft;
                int top = childTop + vdTop;
                int right = childLeft + vdLeft + (int) (v.getMeasuredWidth() * scaleW);
                int bottom = childTop + vdTop + (int) (v.getMeasuredHeight() * scaleH);
                LogUtil.error("mEglsVideoView left = " + left);
                LogUtil.error("mEglsVideoView top = " + top);
                LogUtil.error("mEglsVideoView right = " + right);
                LogUtil.error("mEglsVideoView bottom = " + bottom);
                v.layout(left, top, right, bottom);
            } else if (v.equals(ivCenterController)) {
                // The icon scales by the smaller factor so it keeps its square shape.
                float gameScale = 0;
                if (scaleW > scaleH) {
                    gameScale = scaleH;
                } else if (scaleW <= scaleH) {
                    gameScale = scaleW;
                }
                // Centers the icon in the scaled area: with viewWitdh 1000, scaleW 0.8, scaleH 0.5
                // and a 180 px icon, gameScale is 0.5, the icon is 90 px wide, and cvdLeft is 400
                // - 45 = 355.
                int cvdLeft = (int) (viewWitdh * scaleW) / 2 - (int) (ccWidth * gameScale) / 2;
                int cvdTop = (int) (viewHeight * scaleH) / 2 - (int) (ccHeight * gameScale) / 2;
                int left = childLeft + cvdLeft;
                int top = childTop + cvdTop;
                int right = childLeft + cvdLeft + (int) (ccWidth * gameScale);
                int bottom = childTop + cvdTop + (int) (ccHeight * gameScale);
                v.layout(left, top, right, bottom);
            } else if (v.equals(btnSkip)) {
                // Right-aligns the button with the scaled width and pins it to the top edge; its
                // size comes from init, not from measurement.
                int left = childLeft + (int) (viewWitdh * scaleW - btnSkipWidth);
                int top = childTop;
                int right = childLeft + (int) (viewWitdh * scaleW);
                int bottom = childTop + btnSkipHeight;
                LogUtil.error("btnSkip left = " + left);
                LogUtil.error("btnSkip top = " + top);
                LogUtil.error("btnSkip right = " + right);
                LogUtil.error("btnSkip bottom = " + bottom);
                v.layout(left, top, right, bottom);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The unscaled spec sizes are kept for onLayout while this group reports them times the
        // scale factors, so 1000 by 600 with both factors 0.5 measures as 500 by 300.
        viewWitdh = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        LogUtil.error("viewWitdh = " + viewWitdh);
        LogUtil.error("viewHeight = " + viewHeight);
        setMeasuredDimension((int) (viewWitdh * scaleW), (int) (viewHeight * scaleH));
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            // Children are measured against the original unscaled specs, so the video view fits
            // its aspect ratio to the full size and onLayout scales the result.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void pause() {
        if (mEglsVideoView != null) {
            if (mEglsVideoView.isPlaying()) {
                // Does nothing unless the video is playing; the inner view also records the
                // current position for a later resume.
                mEglsVideoView.pause();
            }
        }
    }

    public void release() {
        if (mEglsVideoView != null) {
            mEglsVideoView.release();
            // Dropping the reference turns the null-guarded playback methods into no-ops from here
            // on.
            mEglsVideoView = null;
        }
    }

    public void resume() {
        if (mEglsVideoView != null) {
            mEglsVideoView.resume();
        }
    }

    public void setCenterControllerVisibility(int visibility) {
        ivCenterController.setVisibility(visibility);
    }

    public void setOnVideoPlayListener(OnVideoPlayListener mOnVideoPlayListener) {
        this.mOnVideoPlayListener = mOnVideoPlayListener;
    }

    public void setSkipVisibility(int visibility) {
        btnSkip.setVisibility(visibility);
    }

    /**
     * Hands the path to the inner view, which starts preparing if its surface already exists.
     */
    public void setVideoPath(String videoPath) {
        mEglsVideoView.setVideoPath(videoPath);
    }

    public void setVideoUri(Uri videoUri) {
        mEglsVideoView.setVideoUri(videoUri);
    }

    public void start() {
        if (mEglsVideoView != null) {
            mEglsVideoView.start();
            // Shows the play drawable right away, even though the inner start acts only once the
            // video is prepared.
            ivCenterController.setImageResource(R.drawable.egls_support_media_play);
        }
    }

    public void stop() {
        if (mEglsVideoView != null) {
            mEglsVideoView.stop();
        }
    }

}
