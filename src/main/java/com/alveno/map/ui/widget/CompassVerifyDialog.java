/*
 * Shows a full-screen compass calibration popup over an Activity and darkens the status bar while
 * it is open. The constructor inflates the layout, wires the exit button to dismiss() and
 * registers restoreStatusBar as the dismiss listener. showWithMode records the color mode that
 * restoreStatusBar later reads to pick the status bar color. updateCompass pushes new headings
 * into the compass view only while the popup is visible, so calls made before showing or after
 * closing have no effect.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;
import com.alveno.map.ui.utils.StatusBarUtils;

import java.util.List;

public class CompassVerifyDialog {
    private CompassView compassView;
    private Button exitButton;
    private PopupWindow popupWindow;
    private View contentView;
    private Context context;
    /**
     * Color mode last passed to showWithMode; restoreStatusBar maps 0 and 1 to the dark primary
     * color and any other value to the translucent one.
     */
    private int colorMode;

    public CompassVerifyDialog(final Context context) {
        this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_vertify_compass, null);
        LinearLayout linearLayout = this.contentView.findViewById(R.id.ll_verifyCompass);
        this.compassView = this.contentView.findViewById(R.id.compas_view);
        this.exitButton = this.contentView.findViewById(R.id.bt_exit);
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                CompassVerifyDialog.this.dismiss();
            }
        });
        // The popup is sized to the full screen width and height and made focusable (last argument
        // true), so it covers the activity and receives key events such as back.
        this.popupWindow = new PopupWindow(this.contentView, DensityUtils.getScreenWidth(context), DensityUtils.getScreenHeight(context), true);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
        // Back closes the popup without dismiss(), so the status bar color is restored on every close.
        this.popupWindow.setOnDismissListener(this::restoreStatusBar);
    }

    public void showWithMode(View view, int colorMode) {
        try {
            // colorMode is stored before the guards, so even a call that shows nothing changes
            // which color a later dismissal restores.
            this.colorMode = colorMode;
            if (this.popupWindow == null || this.popupWindow.isShowing() || view == null) {
                return;
            }
            // The context is cast to Activity here and when tinting, so the dialog must be built
            // with an Activity. Showing is skipped while the activity lacks window focus, and an
            // invalid window token raises BadTokenException, which is logged below instead of
            // crashing.
            if (((Activity) this.context).hasWindowFocus()) {
                this.popupWindow.showAtLocation(view, 80, 0, 0);
                // The status bar is darkened only after the popup is actually shown, matching the
                // restore done by the dismiss listener.
                StatusBarUtils.setStatusBarColor((Activity) this.context, this.context.getResources().getColor(R.color.ipsmap_tvBlack2));
            }
        } catch (WindowManager.BadTokenException e) {
            L.e(this.context.getString(R.string.ipsmap_find_error), e.toString());
        }
    }

    /**
     * Closing through here also fires the dismiss listener, so the status bar is restored the same
     * way as on back.
     */
    public void dismiss() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    private void restoreStatusBar() {
        if (this.colorMode == 1 || this.colorMode == 0) {
            StatusBarUtils.setStatusBarColor((Activity) this.context, this.context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
        } else {
            StatusBarUtils.setStatusBarColor((Activity) this.context, this.context.getResources().getColor(R.color.ipsmap_colorPrimaryTranslucent));
        }
    }

    /**
     * Forwards both radians and the list to the compass view and invalidates it, so the next frame
     * redraws with the new values.
     */
    public void updateCompass(float currentNorthRadian, float correctNorthRadian, List<Integer> compassList) {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.compassView.setSouth(currentNorthRadian, correctNorthRadian, compassList);
            this.compassView.invalidate();
        }
    }
}
