/*
 * Wraps an AlertDialog using the app's confirm and cancel strings. The two dialog-listener
 * constructors build and show the dialog at once; a null cancel listener there means cancel simply
 * closes it. The view-listener constructor only stores its listeners for show(). isDialogShowing,
 * dismiss and dismissDialog pass straight through to the wrapped dialog.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alveno.map.R;

/**
 * A question with a confirm and a cancel button. Given dialog listeners, it shows at once and
 * closes on either button; given view listeners, it shows on show() and stays open until they
 * dismiss it.
 */
public class ConfirmDialog {
    private final AlertDialog dialog;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirm) {
        this(context, message, confirm, null);
    }

    public ConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel) {
        dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.ipsmap_confirm, confirm)
                .setNegativeButton(R.string.ipsmap_cancel, cancel).create();
        // Shown at once, so the caller must not call show() as well; that would replace both
        // buttons' click listeners with the unset, null view listeners.
        dialog.show();
    }

    public ConfirmDialog(Context context, String message, View.OnClickListener confirm, View.OnClickListener cancel) {
        dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.ipsmap_confirm, null)
                .setNegativeButton(R.string.ipsmap_cancel, null).create();
        confirmListener = confirm;
        cancelListener = cancel;
    }

    public void show() {
        dialog.show();
        // getButton only returns the buttons once the dialog is shown, so the listeners are
        // attached after show. Replacing the button listeners skips the automatic close, so a
        // listener must call dismiss itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
    }

    public boolean isDialogShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
