/*
 * Shows a bottom-anchored dialog with a prefilled name field, a close icon and a finish button.
 * Finish passes non-blank text to onConfirm and then dismisses; close dismisses and then calls
 * onCancel. show opens the keyboard for the field. dismiss clears the field and closes the
 * keyboard, so a dialog shown again starts empty rather than with the constructor's name.
 */
package com.alveno.map.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.KeyboardUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;

/**
 * 编辑名称对话框，显示时弹出键盘。
 */
public class EditNameDialog {

    public interface OnNameEditListener {
        void onConfirm(String content);

        void onCancel();
    }

    private Context context;
    private View rootView;
    private Dialog dialog;
    private EditText nameEdit;

    public EditNameDialog(Context activity, String name, OnNameEditListener onNameEditListener) {
        this.context = activity;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_loc_share_name, null);
        nameEdit = rootView.findViewById(R.id.et_name);
        nameEdit.setText(name);
        // Puts the cursor after the last character. This is skipped for a null name, which has no
        // length.
        if (name != null) {
            nameEdit.setSelection(name.length());
        }
        (rootView.findViewById(R.id.iv_close)).setOnClickListener(view -> onCloseClick(onNameEditListener, view));
        (rootView.findViewById(R.id.tv_finish)).setOnClickListener(view -> onFinishClick(onNameEditListener, view));
        dialog = new Dialog(context, R.style.IpsmapDialogBottom);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Together with setCancelable(false) below, neither an outside tap nor back closes the
        // dialog, so it can only close through the two buttons or a direct dismiss call.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attrs);
        int padding = DensityUtils.dp2px(context, 16);
        window.getDecorView().setPadding(padding, 0, padding, padding);
        window.setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);
    }

    private void onCloseClick(OnNameEditListener onNameEditListener, View view) {
        dismiss();
        onNameEditListener.onCancel();
    }

    private void onFinishClick(OnNameEditListener onNameEditListener, View view) {
        String content = nameEdit.getText().toString();
        // Empty and whitespace-only input is refused by passing ipsmap_empty_content to
        // T.showShort and returning. Otherwise the untrimmed text goes out, so " Tom " stays " Tom
        // ".
        if (TextUtils.isEmpty(content.trim())) {
            T.showShort(R.string.ipsmap_empty_content);
            return;
        }
        // onConfirm runs before dismiss because dismiss empties the field.
        onNameEditListener.onConfirm(content);
        dismiss();
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing, so a second call leaves the field and
        // keyboard untouched.
        if (dialog != null && dialog.isShowing()) {
            nameEdit.setText("");
            KeyboardUtils.closeKeybord(context, nameEdit);
            dialog.dismiss();
        }
    }

    public void show() {
        // Returns early when the dialog is already showing, so the keyboard is not requested
        // again.
        if (dialog.isShowing()) {
            return;
        }
        KeyboardUtils.openKeybord(context, nameEdit);
        dialog.show();
    }

}
