/*
 * Shrinks the text one pixel at a time until it fits the view's width inside its padding, never
 * going below a floor read from a dimen resource named by the content description. The starting
 * text size is the ceiling, and every refit restarts from it, so text can grow back when it gets
 * shorter. Width changes in onSizeChanged and each text change in onTextChanged both call
 * refitText, which measures with a private paint copy and then applies the chosen size in pixels.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.norlavex.support.utils.ResUtil;

public class EglsAutoScaleMinSizeTextView extends TextView {

    /**
     * Copy of the view's paint, so that trying sizes never changes what is drawn.
     */
    private Paint testPaint;

    private float maxTextSize;
    private float minTextSize;

    public EglsAutoScaleMinSizeTextView(Context context) {
        super(context);
        if (!isInEditMode())
        initialise(context);
    }

    public EglsAutoScaleMinSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
        initialise(context);
    }

    public EglsAutoScaleMinSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        initialise(context);
    }

    /**
     * Without a content description (a view made in code, for one) there is no floor: 0.
     */
    private void initialise(Context context) {
        testPaint = new Paint();
        testPaint.set(getPaint());
        //max size defaults to the initially specified text size
        maxTextSize = getTextSize();
        if (getContentDescription() == null) {
            return;
        }

        // the content description holds the name of the dimen resource used as minimum size
        minTextSize = context.getResources().getDimensionPixelSize(ResUtil.getDimenId(context, getContentDescription().toString()));
    }

    private void refitText(String text, int textWidth) {
        // Width is 0 before the first layout, so text changes before then do nothing until
        // onSizeChanged runs.
        if (textWidth > 0) {
            int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
            float trySize = maxTextSize;
            testPaint.setTextSize(trySize);

            // Stops at the first size whose measured width fits. Example: max 30, min 28, still
            // too wide at 29: the next step gives 28, which hits the floor, so 28 is used without
            // measuring it.
            while ((trySize > minTextSize) && (testPaint.measureText(text) > availableWidth) ) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                testPaint.setTextSize(trySize);
            }
            // Pixel unit, because both limits come from getTextSize and getDimensionPixelSize,
            // which are in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode()) {
            return;
        }
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        super.onTextChanged(text, start, before, after);
        if (isInEditMode()) {
            return;
        }
        refitText(text.toString(),getWidth());
    }
}
