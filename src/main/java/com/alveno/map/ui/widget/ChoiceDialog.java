/*
 * Builds an AlertDialog whose buttons carry the caller's labels, falling back to the app's confirm
 * and cancel strings when a label is null. The listeners only take effect through show().
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alveno.map.R;

/**
 * A question with yes and no buttons of the caller's words (or confirm and cancel), whose
 * listeners decide when it closes.
 */
public class ChoiceDialog {
    private final AlertDialog dialog;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ChoiceDialog(Context context, String yes, String no, String content) {
        dialog = new AlertDialog.Builder(context).setMessage(content)
                .setPositiveButton(yes == null ? context.getString(R.string.ipsmap_confirm) : yes, null)
                .setNegativeButton(no == null ? context.getString(R.string.ipsmap_cancel) : no, null).create();
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void show() {
        dialog.show();
        // Buttons exist only once the dialog is shown, so listeners are attached here; listeners
        // set after this call are stored but not applied. These listeners replace the dialog's own
        // click handling, which would otherwise close it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
