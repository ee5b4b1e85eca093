package com.norlavex.support.interfaces;

import android.content.DialogInterface;

/**
 * Click callback of a DialogUtil button; the callback dismisses the dialog itself.
 */
public interface OnDialogCallback {
    /**
     * Unless the callback dismisses it, the dialog stays on screen after the click.
     */
    void dialogCallBack(DialogInterface dialog, int which);
}
