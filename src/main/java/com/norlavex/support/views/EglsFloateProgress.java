/*
 * A floating overlay that shows a ripple progress view inflated from a layout resource and
 * swallows input while present. Its touch listener claims every touch, and key dispatch stops
 * here, so neither reaches the views it covers or contains. Callers can recolor the root container
 * and pass the submit state on to the ripple view.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norlavex.support.R;
import com.norlavex.support.anim.view.RippleProgressView;
import com.norlavex.support.utils.LogUtil;

public class EglsFloateProgress extends EglsFloateLayout {

    private RippleProgressView rpvFloateProgress;

    private ConstraintLayout clFloateProgressRoot;

    public EglsFloateProgress(Context context) {
        super(context);
        init (context);
    }

    public EglsFloateProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context);
    }

    public EglsFloateProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init (context);
    }

    private void init (Context context){
        inflate (context, R.layout.egls_support_floateprogress_layout, this);

        clFloateProgressRoot = findViewById (R.id.cl_floateprogress_root);

        rpvFloateProgress = findViewById (R.id.rpv_floateprogress);

        // A listener that returns true means onTouchEvent, and with it the inherited drag
        // handling, is not run for touches on this view.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        LogUtil.error ("dispatchKeyEvent");

        // Returns true without calling super, so child views never get key events.
        return true;
    }

    public void setRootBgColor (int color)
    {
        clFloateProgressRoot.setBackgroundColor (color);
    }

    public void setSubmit(boolean isSubmit) {
        if (rpvFloateProgress != null)
        {
            rpvFloateProgress.setSubmit(isSubmit);
        }
    }
}
