/*
 * Shows a bottom-anchored dialog in which the user types a four-character group code into a
 * Pinview. Next passes a value of exactly four characters to onPinSubmit and then dismisses; close
 * and cancel only dismiss. Back and outside taps are disabled, so the buttons close it only
 * through dismiss. dismiss clears the entry, closes the keyboard and ends the dialog, which then
 * notifies the caller's dismiss listener.
 */
package com.alveno.map.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.KeyboardUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;

/**
 * 输入四位分组号加入已存在的分组。
 */
public class JoinGroupDialog {

    private Context context;
    private View rootView;
    private Dialog dialog;

    private ImageView closeView;
    private Pinview pinView;
    private Button cancelButton;
    private Button nextButton;

    public interface OnPinSubmitListener {
        void onPinSubmit(String groupId);
    }

    public JoinGroupDialog(Context context, OnPinSubmitListener onPinSubmitListener, DialogInterface.OnDismissListener dismissListener) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_loc_share_join, null);
        closeView = rootView.findViewById(R.id.iv_close);
        pinView = rootView.findViewById(R.id.pinview);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        nextButton = rootView.findViewById(R.id.btn_next);
        closeView.setOnClickListener(v -> onCloseClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        nextButton.setOnClickListener(v -> onNextClick(onPinSubmitListener, v));
        dialog = new Dialog(context, R.style.IpsmapDialogCommon);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        int padding = DensityUtils.dp2px(context, 16);
        window.getDecorView().setPadding(padding, 0, padding, padding);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attrs);
        window.setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);
        // Runs whenever the dialog ends, including after a successful submit, so the caller is
        // notified on every exit path.
        dialog.setOnDismissListener(dismissListener);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onNextClick(OnPinSubmitListener onPinSubmitListener, View view) {
        String text = pinView.getValue();
        // Only the length is checked. "123" or a null value is refused by passing
        // ipsmap_invalid_groupId to T.showShort, and the dialog stays open.
        if (text != null && text.length() == 4) {
            // Submitting before dismiss means the listener receives the value before pinView.clear
            // wipes the entry.
            onPinSubmitListener.onPinSubmit(text);
            dismiss();
        } else {
            T.showShort(R.string.ipsmap_invalid_groupId);
        }
    }

    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // The keyboard is requested for the entry before the dialog appears.
        KeyboardUtils.openKeybord(context, pinView);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            // Clearing here means a reopened dialog starts with an empty code.
            pinView.clear();
            KeyboardUtils.closeKeybord(context, pinView);
            dialog.dismiss();
        }
    }

}
