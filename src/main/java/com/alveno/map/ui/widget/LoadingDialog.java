/*
 * Wraps a ProgressDialog in one of two modes: a horizontal bar with a fixed maximum that callers
 * advance through setProgress, or an indeterminate spinner whose cancelability the caller chooses.
 * show does nothing when the Activity context is finishing or destroyed, and otherwise dismisses
 * any open instance before showing it again.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private ProgressDialog dialog;
    private Context context;

    public LoadingDialog(Context context, String message, int maxProgress) {
        this.context = context;
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(maxProgress);
    }

    public LoadingDialog(Context context, String message, boolean cancelable) {
        this.context = context;
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
    }

    public void setProgress(int progress) {
        this.dialog.setProgress(progress);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        // Only an Activity context can be checked. Showing a dialog on a destroyed or finishing
        // Activity would fail, so the call returns without showing anything.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        dismiss();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
