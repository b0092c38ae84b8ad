package com.calvazo.mhbsdk.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/** The SDK's dialogs: a message, a message with a choice, and a message that calls back. */
public class DialogHelper {
    /** Called when the dialog's button is pressed. */
    public interface DialogCallback {
        default void callback() {
        }
    }

    /** A message with one button, to be shown by the caller. */
    public static AlertDialog showMessage(Activity activity, String message, String ok) {
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(ok, null).create();
    }

    public static AlertDialog showMessage(Activity activity, String message, String ok, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(ok, listener).create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showTwoChoice(Activity activity, String message, String positive, String negative,
                                            DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative).create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showDialog(Activity activity, String message, String ok, final DialogCallback callback) {
        return showMessage(activity, message, ok, (dialog, which) -> callback.callback());
    }
}
