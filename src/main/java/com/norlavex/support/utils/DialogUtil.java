/*
 * Builds and shows platform alert dialogs in a single call. builder() applies the shared title,
 * message, cancelable flag and positive button, and the two-button overload adds a negative button
 * before show(). Callbacks are adapted to platform click listeners by toListener().
 */
package com.norlavex.support.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norlavex.support.interfaces.OnDialogCallback;

/**
 * Alert dialogs with one or two buttons. A back press or an outside touch on a cancelable dialog
 * calls neither callback.
 */
public class DialogUtil {

    private static DialogInterface.OnClickListener toListener(final OnDialogCallback callback) {
        // A null callback gives a button with no listener of its own.
        if (callback == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the platform button constant, positive or negative, so one callback can
                // serve both buttons.
                callback.dialogCallBack(dialog, which);
            }
        };
    }

    private static AlertDialog.Builder builder(Context context, String title, String content, boolean cancelable,
                                               String confirmText, OnDialogCallback onConfirm) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setPositiveButton(confirmText, toListener(onConfirm));
    }

    public static void showDialog(Context context, String title, String content, boolean cancelable,
                                  String confirmText, OnDialogCallback onConfirm) {
        // show() needs a Context that can host a window, such as a running Activity.
        builder(context, title, content, cancelable, confirmText, onConfirm).show();
    }

    public static void showDialog(Context context, String title, String content, boolean cancelable,
                                  String confirmText, OnDialogCallback onConfirm,
                                  String cancelText, OnDialogCallback onCancel) {
        builder(context, title, content, cancelable, confirmText, onConfirm)
                .setNegativeButton(cancelText, toListener(onCancel)).show();
    }
}
