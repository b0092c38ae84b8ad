/*
 * Wraps a bottom sheet view that sits inside a CoordinatorLayout. The constructor binds the
 * location text and two action buttons, sizes the sheet and attaches a BottomSheetBehavior, which
 * expand, toggle and hide then drive. A click on the handle row calls toggle, which flips only
 * between expanded and collapsed. currentHeight is the height figure callers read. hide sets it to
 * 0, and once setStateListener is installed, each expanded, collapsed or hidden transition updates
 * it before the caller's listener runs.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;

public class BottomSheetPanel {

    private View rootView;
    private LinearLayout handleLayout;
    private TextView locationText;
    private BottomSheetBehavior behavior;

    private Context context;
    /**
     * Starts at the 90dp collapsed figure. Nothing here measures the view, so this only holds the
     * values assigned in hide and in the state callback.
     */
    private int currentHeight;
    private int collapsedHeight;

    public interface OnSheetStateListener {
        void onStateChanged(int newState);
    }

    public BottomSheetPanel(Context context, View sheetView, String initialLocation,
                            View.OnClickListener sendMyLocClickListener,
                            View.OnClickListener locShareClickListener) {
        this.context = context;
        rootView = sheetView;
        handleLayout = rootView.findViewById(R.id.ll_line);
        handleLayout.setOnClickListener(this::onHandleClick);
        locationText = rootView.findViewById(R.id.tv_loc);
        locationText.setText(initialLocation);
        rootView.findViewById(R.id.tv_send_my_loc).setOnClickListener(sendMyLocClickListener);
        rootView.findViewById(R.id.tv_loc_share).setOnClickListener(locShareClickListener);

        collapsedHeight = DensityUtils.dp2px(context, 90);
        currentHeight = collapsedHeight;
        // from requires rootView to already sit in a CoordinatorLayout with a BottomSheetBehavior,
        // and throws IllegalArgumentException otherwise.
        behavior = BottomSheetBehavior.from(rootView);
        int padding = DensityUtils.dp2px(context, 16);
        // The sheet width is the screen width minus 16dp on each side, so a 360dp-wide screen
        // gives 328dp. The same behavior is set on the new params so that replacing the layout
        // params keeps it attached.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(DensityUtils.getScreenWidth(context) - padding * 2, collapsedHeight);
        params.setMargins(padding, 0, padding, 0);
        params.setBehavior(behavior);
        rootView.setLayoutParams(params);
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public void expand() {
        if (behavior != null) {
            // Turned off so the expanded sheet cannot be swiped into the hidden state; hide turns
            // it back on.
            behavior.setHideable(false);
            rootView.setVisibility(View.VISIBLE);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void toggle() {
        // Any other state, such as dragging, settling or hidden, leaves the sheet unchanged.
        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onHandleClick(View view) {
        toggle();
    }

    public void setLocationText(String text) {
        locationText.setText(text);
    }

    public void setStateListener(OnSheetStateListener onSheetStateListener) {
        // Replaces any callback set earlier, so only the most recent listener is notified.
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                try {
                    // Expanded records the 90dp figure, collapsed records 25dp and hidden records
                    // 0. Other states, such as dragging or settling, keep the previous value.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            currentHeight = collapsedHeight;
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            currentHeight = DensityUtils.dp2px(context, 25);
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            currentHeight = 0;
                            break;
                    }
                    onSheetStateListener.onStateChanged(newState);
                } catch (Exception e) {
                    L.e("bottomSheet", e.toString());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    public void hide() {
        if (behavior != null && behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // Hideable is enabled first so that the behavior accepts the hidden state.
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        // Zeroed even when the sheet was already hidden, so callers read 0 without waiting for the
        // state callback.
        currentHeight = 0;
    }

}
