/*
 * Keeps a 120dp-high popup at the bottom of the screen during navigation. It shows the current
 * floor, the target name and one line that is either a hint or a continue/pause prompt. showHint
 * shows the hint and hides the prompt, while showContinue and showPause do the reverse, so only
 * one of the two is visible at a time. The close area, the nav info area and the volume checkbox
 * forward to the caller's listeners. dismiss resets the hint, the prompt and the volume box before
 * closing.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;

/**
 * 底部导航栏
 */
public class NavBottomPopup {

    public interface OnVolumeChangeListener {
        void onVolumeChanged(boolean on);
    }

    private Context context;
    private View rootView;
    private PopupWindow popupWindow;
    private final TextView floorView;
    private final TextView targetView;
    private TextView hintView;
    private TextView continueView;
    private CheckBox volumeCheckBox;

    public NavBottomPopup(Context context, OnVolumeChangeListener onVolumeChangeListener, View.OnClickListener stopNavClickListener, View.OnClickListener restartClickListener) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_bottom, null);
        RelativeLayout hintLayout = rootView.findViewById(R.id.rl_nav_info);
        hintView = rootView.findViewById(R.id.tv_hint);
        floorView = rootView.findViewById(R.id.tv_my_location_floor);
        targetView = rootView.findViewById(R.id.tv_target);
        continueView = rootView.findViewById(R.id.tv_continue);
        volumeCheckBox = rootView.findViewById(R.id.cb_volume);
        popupWindow = new PopupWindow(rootView, DensityUtils.getScreenWidth(context), DensityUtils.dp2px(context, 120));
        rootView.findViewById(R.id.ll_close).setOnClickListener(stopNavClickListener);
        rootView.findViewById(R.id.ll_nav_info).setOnClickListener(restartClickListener);
        // Forwards every checked change, including the one that dismiss can trigger.
        volumeCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> onVolumeChanged(onVolumeChangeListener, compoundButton, checked));
        // Not outside-touchable, so taps elsewhere on screen leave the popup open.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    private static void onVolumeChanged(OnVolumeChangeListener onVolumeChangeListener, CompoundButton compoundButton, boolean checked) {
        onVolumeChangeListener.onVolumeChanged(checked);
    }

    public void showHint(String hint) {
        // An empty hint blanks the text, but the hint line still becomes visible and the prompt is
        // hidden.
        if (!hint.isEmpty()) {
            hintView.setText(hint);
        } else {
            hintView.setText("");
        }
        continueView.setVisibility(View.GONE);
        hintView.setVisibility(View.VISIBLE);
    }

    public void setCurrentFloor(String floor) {
        // Appends the current-floor suffix to the floor, so "B2" is followed by the ipsmap_current
        // text.
        floorView.setText(floor + context.getString(R.string.ipsmap_current));
    }

    public void setTargetName(String targetName) {
        targetView.setText(targetName);
    }

    public void showContinue(String time) {
        continueView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
        // The countdown text is the start-prompt string, then the given time, then a closing "s)",
        // so a time of "5" ends in "5s)".
        continueView.setText(context.getString(R.string.ipsmap_nav_click_start) + time + "s)");
    }

    public void showPause() {
        continueView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
        continueView.setText(R.string.ipsmap_nav_pause);
    }

    public void showAtView(View view) {
        if (popupWindow.isShowing()) {
            return;
        }
        // Shown at full screen width along the bottom; view only supplies the window the popup
        // attaches to.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public int getPopupHeight() {
        // Recomputes the same 120dp height used to build the popup, so callers can offset content
        // by it without measuring.
        return DensityUtils.dp2px(context, 120);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            hintView.setText("");
            hintView.setVisibility(View.VISIBLE);
            continueView.setVisibility(View.GONE);
            // If the box was unchecked, re-checking it fires the change listener, so the caller's
            // onVolumeChanged receives true.
            volumeCheckBox.setChecked(true);
            popupWindow.dismiss();
        }
    }

}
