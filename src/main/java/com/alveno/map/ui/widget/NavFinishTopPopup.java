/*
 * Shows a full-width popup at the top of the screen summarising a finished route: start, target
 * and a distance/time line. The setters fill the text views, prefixing start and target with
 * localized labels while keeping the bare names for the getters. show and dismiss also recolour
 * the status bar, which casts the context to Activity, so the popup must be built with an Activity
 * context.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.alveno.map.ui.utils.StatusBarUtils;

public class NavFinishTopPopup {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private TextView startRegionView;
    private TextView targetRegionView;
    private TextView distanceTimeView;
    private String startRegion;
    private String targetRegion;

    public NavFinishTopPopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_finish_top, null);
        startRegionView = contentView.findViewById(R.id.tv_start_region);
        targetRegionView = contentView.findViewById(R.id.tv_target_region);
        distanceTimeView = contentView.findViewById(R.id.tv_distance_time);

        // Sized to the full screen width. The false flag keeps the popup from taking focus, so key
        // input stays with the underlying window.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogTop);
    }

    public void setDistanceTime(String distanceTime) {
        distanceTimeView.setText(distanceTime);
    }

    public void setStartRegion(String name) {
        // Only the view gets the label prefix; the field keeps the plain name that getStartRegion
        // returns.
        startRegion = name;
        startRegionView.setText(context.getString( R.string.ipsmap_start_postion ) + name);
    }

    public void setTargetRegion(String name) {
        targetRegion = name;
        targetRegionView.setText(context.getString( R.string.ipsmap_target ) + name);
    }

    public void show(View v) {
        if (popupWindow.isShowing()) {
            return;
        }
        popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
        // Recolours the status bar to match the popup. The cast throws ClassCastException if the
        // context is not an Activity.
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_tvGreen7));
    }

    public String getStartRegion() {
        return startRegion;
    }

    public String getTargetRegion() {
        return targetRegion;
    }

    public void dismiss() {
        if (popupWindow == null) {
            return;
        }
        // Only when visible: clears all three texts and restores the primary-dark status bar
        // colour. The startRegion and targetRegion fields keep their last values.
        if (popupWindow.isShowing()) {
            startRegionView.setText("");
            targetRegionView.setText("");
            distanceTimeView.setText("");
            popupWindow.dismiss();
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
        }
    }

}
