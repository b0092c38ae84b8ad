/*
 * Full-screen, focusable popup that slides in from the bottom. It offers a reload action wired to
 * the caller's listener and a cancel button that dismisses it. showAtBottom opens the popup only
 * when it is not already showing, the anchor is non-null and the Activity context has window
 * focus. It logs a BadTokenException instead of throwing it.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;

public class ScanDialog {

    private Context context;
    private PopupWindow popupWindow;
    private View rootView;
    private LinearLayout reloadLayout;
    private final Button cancelButton;

    public ScanDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_scanf_bluetooth, null);
        reloadLayout = rootView.findViewById(R.id.ll_reload_blue_tooth);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        reloadLayout.setOnClickListener(listener);
        popupWindow = new PopupWindow(rootView, DensityUtils.getScreenWidth(context), DensityUtils.getScreenHeight(context), true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showAtBottom(View view, int x) {
        try {
            if (popupWindow != null && !popupWindow.isShowing() && view != null) {
                // The context is cast to Activity to check window focus. If the window has no
                // focus, the popup is not shown and no retry is made.
                Activity activity = (Activity) context;
                if (activity.hasWindowFocus()) {
                    this.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                }

            }
        } catch (WindowManager.BadTokenException exception) {
            L.e(context.getString(R.string.ipsmap_find_error), exception.toString());
        }
    }

    /**
     * Does nothing when the popup is not showing, so the cancel button and callers can both call
     * it without conflict.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

}
