/*
 * A floating layout for dialogs that wraps its content, anchors its layout params to the top left
 * and turns off the dragging it inherits. Touches still run through the parent's tracking but are
 * always reported as handled.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class EglsFloateDialogView extends EglsFloateLayout
{

    private int disPlayHeight;
    private int displayWidth;


    public EglsFloateDialogView(Context context)
    {
        super(context);
        init (context);
    }

    public EglsFloateDialogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init (context);
    }

    public EglsFloateDialogView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init (context);
    }

    private FrameLayout.LayoutParams getParams ()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // With WRAP_CONTENT in both directions, the layout sizes to its content and is placed at
        // the parent's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;


        return params;
    }



    private void init (Context context)
    {
        setLayoutParams (getParams ());
        setEnableMove (false);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {

        // The parent still records coordinates and the moving flag even though dragging is off.
        super.onTouchEvent (event);

        if (event != null)
        {
            if (event.getAction () == MotionEvent.ACTION_MOVE)
            {
                isMoving ();
            }
        }

        // Returning true claims every touch, so nothing behind the dialog receives it.
        return true;
    }


}
