/*
 * An EditText that tells a registered listener about the Back key before the input method handles
 * it, then runs the normal pre-IME handling.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EglsKeyBackListenerEditText extends EditText
{
    public EglsKeyBackListenerEditText(Context context)
    {
        super(context);
    }

    public EglsKeyBackListenerEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EglsKeyBackListenerEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public EglsKeyBackListenerEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // With no listener set, the key passes through unchanged; the action isn't checked, so
            // both down and up events reach the listener.
            if (mOnKeyBackListener != null)
            {
                mOnKeyBackListener.onKeyBack(event);
            }
        }
        // The super result is returned whatever the listener did, so the listener cannot consume
        // the key.
        return super.onKeyPreIme(keyCode, event);
    }

    private OnKeyBackListener mOnKeyBackListener;

    public void setOnKeyBackListener(OnKeyBackListener mOnKeyBackListener)
    {
        this.mOnKeyBackListener = mOnKeyBackListener;
    }

    public interface OnKeyBackListener
    {
        void onKeyBack(KeyEvent event);
    }

}
