/*
 * Fits the text the same way as the min-size variant, but with a floor of 0: the size drops a
 * pixel at a time from the initial text size until the text fits the width inside the padding.
 * Width changes and text changes both call refitText, which measures with a paint copy and sets
 * the result in pixels.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class EglsAutoScaleSingleTextView extends TextView {


    private Paint testPaint;

    private float maxTextSize;
    private float minTextSize;

    public EglsAutoScaleSingleTextView(Context context) {
        super(context);
        if (!isInEditMode())
        initialise(context);
    }

    public EglsAutoScaleSingleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
        initialise(context);
    }

    public EglsAutoScaleSingleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        initialise(context);
    }

    private void initialise(Context context) {
        testPaint = new Paint();
        testPaint.set(this.getPaint());
        //max size defaults to the initially specified text size
        maxTextSize = this.getTextSize();
        // With no floor, refitting may shrink text all the way down: if it is still too wide at
        // 1px, the next step reaches 0 or below, and the size becomes 0.
        minTextSize = 0;
    }

    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            // If the padding exceeds the width, this is negative, so no size fits and the loop
            // runs down to the floor.
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            float trySize = maxTextSize;
            testPaint.setTextSize(trySize);
            while ((trySize > minTextSize) && (testPaint.measureText(text) > availableWidth)) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                testPaint.setTextSize(trySize);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode()) {
            return;
        }
        // Height changes are ignored because the fit depends only on width.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        super.onTextChanged(text, start, before, after);
        if (isInEditMode()) {
            return;
        }
        refitText(text.toString(), this.getWidth());
    }
}
