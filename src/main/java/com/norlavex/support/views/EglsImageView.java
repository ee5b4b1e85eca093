/*
 * Plays an animated GIF from the view's source resource, decoded once by EglsGifDecoder in init,
 * in place of normal ImageView drawing. A background thread started by beginGif sleeps for the
 * current frame's delay, then posts an invalidate. onDraw, on the UI thread, then advances the
 * decoder one frame and draws it scaled to the measured size. The volatile isPlaying flag, shared
 * by both threads, is set by beginGif and cleared by stopGif; clicks, attach and detach all go
 * through these two. If decoding fails or no resource id is found, the view draws like a plain
 * ImageView.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.norlavex.support.R;
import com.norlavex.support.components.EglsGifDecoder;

import java.io.InputStream;
import java.lang.reflect.Field;

public class EglsImageView extends ImageView implements View.OnClickListener, Runnable
{
    /**
     * Both default to true when the layout leaves out the gif_autoPlay or gif_loopPlay attribute.
     */
    private boolean isAutoPlay, isLoopPlay;
    private EglsGifDecoder mEglsGifDecoder;
    /**
     * Stays -1 until init runs a decode; play, stop, click and draw all check it against STATUS_OK
     * first, so the Context-only constructor, which skips init, leaves the GIF features off.
     */
    private int gifDecodeStatus = -1;
    /**
     * The frame being shown; its delay sets how long the play thread sleeps before the next
     * redraw.
     */
    private EglsGifDecoder.GifFrame mGifFrame;
    private volatile boolean isPlaying;
    private Thread playThread;
    /**
     * Size from the last onMeasure, used as the target size when each frame is scaled in onDraw.
     */
    private int displayWidth, displayHeight;

    public EglsImageView(Context context)
    {
        super(context);
    }

    public EglsImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public EglsImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // Reads the resource id held in the TypedArray's internal "mValue" field, then recycles the array
    private int getSrcImageResId(TypedArray a, Context context, AttributeSet attrs)
    {
        try
        {
            Field field = TypedArray.class.getDeclaredField("mValue");
            field.setAccessible(true);
            TypedValue tv = (TypedValue) field.get(a);
            return tv.resourceId;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (a != null)
            {
                a.recycle();
            }
        }
        return 0;
    }

    private void init(Context context, AttributeSet attrs)
    {
        // The array is recycled inside getSrcImageResId, so both attribute reads must come before
        // that call.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EglsImageViewAttrs);
        isAutoPlay = a.getBoolean(R.styleable.EglsImageViewAttrs_gif_autoPlay, true);
        isLoopPlay = a.getBoolean(R.styleable.EglsImageViewAttrs_gif_loopPlay, true);
        int resId = getSrcImageResId(a, context, attrs);
        if (resId == 0)
            return;
        InputStream gifStream = getResources().openRawResource(resId);
        mEglsGifDecoder = new EglsGifDecoder();
        gifDecodeStatus = mEglsGifDecoder.read(gifStream);
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            mEglsGifDecoder.setLoop(isLoopPlay);
            // Frame 0 is kept so that a view that does not auto-play still draws the first frame.
            mGifFrame = mEglsGifDecoder.getFrame(0);
            if (isAutoPlay)
            {
                // Starting here, before attach, sets isPlaying, so the beginGif call from
                // onAttachedToWindow then does nothing instead of starting a second thread.
                playGif();
            }
            // The listener is set only for a decoded GIF; each tap toggles play and stop through
            // playGif.
            setOnClickListener(this);
        }
    }

    public void beginGif()
    {
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            if (!isPlaying)
            {
                isPlaying = true;
                playThread = new Thread(this);
                playThread.start();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == getId() && gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            playGif();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            if (isPlaying)
            {
                // Each redraw while playing pulls the next frame, so the play thread's invalidates
                // set the pace; a redraw from any other cause also advances one frame.
                mGifFrame = mEglsGifDecoder.nextFrame();
            }
            // A new scaled bitmap is made on every draw from the frame's full-size image.
            Bitmap bitmap = Bitmap.createScaledBitmap(mGifFrame.image, displayWidth, displayHeight, true);
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else
        {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken as-is, so a wrap_content spec gives whatever size the parent
        // passed; an unspecified one (a scrolling container) keeps the image's own size.
        displayWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        displayHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMeasuredHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(displayWidth, displayHeight);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Shown again after a detach: an auto-play GIF plays again.
        if (isAutoPlay)
        {
            beginGif();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopGif();
    }

    public void playGif()
    {
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            if (isPlaying)
            {
                stopGif();
            } else
            {
                beginGif();
            }
        }
    }

    @Override
    public void run()
    {
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            // stopGif clears isPlaying and interrupts this thread, which ends the loop at once.
            while (isPlaying)
            {
                if (Thread.currentThread().isInterrupted())
                {
                    break;
                }
                try
                {
                    if (mGifFrame != null)
                    {
                        Thread.sleep(mGifFrame.delay);
                    }
                } catch (InterruptedException e)
                {
                    // Restores the interrupt flag that the exception cleared, so the check at the
                    // top of the loop sees it; one more postInvalidate runs first.
                    Thread.currentThread().interrupt();
                }
                postInvalidate();
            }
        }
    }

    public void stopGif()
    {
        if (gifDecodeStatus == EglsGifDecoder.STATUS_OK)
        {
            if (isPlaying)
            {
                isPlaying = false;
                playThread.interrupt();
                // Rewinding to frame 0 and resetting the decoder makes the stopped view show the
                // first frame and the next play start from the beginning.
                mGifFrame = mEglsGifDecoder.getFrame(0);
                mEglsGifDecoder.reset();
            }
        }
    }
}
