/*
 * Drives the pre-navigation popup at the bottom of the screen, where the user reviews the start
 * and target, picks a floor-change transport, and starts real or simulated navigation. The
 * constructor wires row and button clicks through small forwarding methods to three
 * caller-supplied listener interfaces. Transport clicks first re-highlight the option through
 * selectTransport and then notify the listener. Setters write names, floors and buildings straight
 * into the views, and setMultiFloor toggles the multi-floor layout and feeds getPopupHeight. reset
 * restores the placeholder start, disabled navigation and no transport before dismissing.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.fenrovia.engine.LocationRegion;

public class NavPreBottomPopup {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private LinearLayout multiFloorLayout;
    private LinearLayout elevatorLayout;
    private LinearLayout escalatorLayout;
    private LinearLayout stairLayout;
    private TextView navigationButton;
    private TextView startNameView;
    private TextView startFloorView;
    private TextView startBuildingView;
    private TextView targetNameView;
    private TextView targetFloorView;
    private TextView targetBuildingView;
    /**
     * Mirrors multiFloorLayout's visibility; it is changed only through setMultiFloor, so
     * getPopupHeight agrees with what is shown.
     */
    private boolean multiFloor = false;
    private TextView elevatorText;
    private TextView escalatorText;
    private TextView stairText;
    private ImageView elevatorIcon;
    private ImageView escalatorIcon;
    private ImageView stairIcon;

    /**
     * The three listeners are not stored in fields; each is captured by the click lambdas below
     * and invoked directly on a click, so a null listener throws only when its view is tapped.
     */
    public NavPreBottomPopup(Context context, NavActionListener navActionListener,
                             TransportSelectListener transportListener,
                             RegionClickListener clickListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_pre_bottom, null);
        // Both measure specs are 0, which is MeasureSpec UNSPECIFIED with size 0, letting the view
        // take its natural size before it is attached to any window.
        contentView.measure(0, 0);
        multiFloorLayout = contentView.findViewById(R.id.ll_multi_floor);
        elevatorLayout = contentView.findViewById(R.id.ll_elevator);
        escalatorLayout = contentView.findViewById(R.id.ll_escalator);
        stairLayout = contentView.findViewById(R.id.ll_stair);
        startNameView = contentView.findViewById(R.id.tv_start_name);
        startFloorView = contentView.findViewById(R.id.tv_start_floor);
        startBuildingView = contentView.findViewById(R.id.tv_start_building);
        targetNameView = contentView.findViewById(R.id.tv_target_name);
        targetFloorView = contentView.findViewById(R.id.tv_target_floor);
        targetBuildingView = contentView.findViewById(R.id.tv_target_building);
        navigationButton = contentView.findViewById(R.id.tv_navigation);
        elevatorText = contentView.findViewById(R.id.tv_elevator);
        escalatorText = contentView.findViewById(R.id.tv_escalator);
        stairText = contentView.findViewById(R.id.tv_stair);
        elevatorIcon = contentView.findViewById(R.id.iv_elevator);
        escalatorIcon = contentView.findViewById(R.id.iv_escalator);
        stairIcon    = contentView.findViewById(R.id.iv_stair);

        // The popup does not take focus, and its width is the screen width minus dp2px(32), so it
        // is narrower than the screen.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context,32), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Each lambda forwards the captured listener to a helper method; the start and target rows
        // reach RegionClickListener, and the two buttons reach NavActionListener.
        contentView.findViewById(R.id.rl_start).setOnClickListener( v -> onStartRegionClick(clickListener, v) );
        contentView.findViewById(R.id.rl_target).setOnClickListener( v -> onTargetRegionClick(clickListener, v) );
        contentView.findViewById(R.id.tv_navigation).setOnClickListener( v -> onNavigationClick(navActionListener, v) );
        contentView.findViewById(R.id.tv_simulation).setOnClickListener( v -> onSimulationClick(navActionListener, v) );
        // Transport clicks go to instance methods rather than static ones, because they must
        // update the highlight views before notifying the listener.
        elevatorLayout.setOnClickListener( v -> onTransportSelected(transportListener, v) );
        escalatorLayout.setOnClickListener( v -> onEscalatorSelected(transportListener, v) );
        stairLayout.setOnClickListener( v -> onStairSelected(transportListener, v) );

        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    /**
     * Hides the popup without touching any text, transport highlight or navigation state, unlike
     * reset.
     */
    public void dismiss() {
        if (popupWindow == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    private static void onNavigationClick(NavActionListener navActionListener, View v) {
        navActionListener.onNavigation();
    }

    private static void onSimulationClick(NavActionListener navActionListener, View v) {
        navActionListener.onSimulation();
    }

    private static void onStartRegionClick(RegionClickListener clickListener, View v) {
        clickListener.onStartClick();
    }

    private static void onTargetRegionClick(RegionClickListener clickListener, View v) {
        clickListener.onTargetClick();
    }

    /**
     * Code 6 selects the elevator branch of selectTransport; the highlight has already changed by
     * the time onElevator runs.
     */
    private void onTransportSelected(TransportSelectListener transportListener, View v) {
        selectTransport(6);
        transportListener.onElevator();
    }

    /**
     * Code 7 highlights the escalator before onEscalator is called.
     */
    private void onEscalatorSelected(TransportSelectListener transportListener, View v) {
        selectTransport(7);
        transportListener.onEscalator();
    }

    /**
     * Code 9 highlights the stair before onStair is called.
     */
    private void onStairSelected(TransportSelectListener transportListener, View v) {
        selectTransport(9);
        transportListener.onStair();
    }

    /**
     * Shares startNameView with setStartRegion and reset, so whichever runs last decides the text.
     */
    public void setStartName(String name) {
        startNameView.setText(name);
    }

    public void setTargetBuilding(String name) {
        targetBuildingView.setText(name);
    }

    /**
     * Returns the displayed text, not a stored name. After reset this is the placeholder string,
     * and after setStartRegion it is the floor and name joined together.
     */
    public String getStartName(){
       String str = startNameView.getText().toString();
       return str;
    }
    /**
     * reset turns this off again, so navigation has to be re-enabled for every new route.
     */
    public void setNavigationEnabled(boolean enabled) {
        navigationButton.setEnabled(enabled);
    }

    /**
     * A fixed estimate rather than a measurement of contentView: dp2px(190), plus dp2px(60) while
     * multiFloor is true. setMultiFloor therefore has to be called before reading it.
     */
    public int getPopupHeight() {
        int height = DensityUtils.dp2px(context,190);
        if (multiFloor) {
            height += DensityUtils.dp2px(context,60);
        }
        return height;
    }

    /**
     * The isShowing guard makes a second call while the popup is visible do nothing.
     */
    public void show(View v) {
        if (popupWindow.isShowing()) {
            return;
        }
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden layout also gives up its space.
     */
    public void setMultiFloor(boolean isMultiFloor) {
        multiFloor = isMultiFloor;
        if (multiFloor) {
            multiFloorLayout.setVisibility(View.VISIBLE);
        }
        else {
            multiFloorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while showing. It restores the start placeholder, hides the multi-floor layout and
     * disables navigation. It then passes 10, which falls to selectTransport's default branch and
     * greys all three options. Target name, floor and building texts are left as they were.
     */
    public void reset() {
        if (popupWindow == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            startNameView.setText( R.string.ipsmap_choice_begine );
            setMultiFloor(false);
            setNavigationEnabled(false);
            selectTransport(10);
            popupWindow.dismiss();
        }
    }

    /**
     * Writes only the floor view; the combined floor-and-name text from setStartRegion lives in
     * startNameView instead.
     */
    public void setStartFloor(String floorDescription) {
        startFloorView.setText(floorDescription);
    }

    /**
     * A null region is ignored, so the previous target name and floor stay on screen.
     */
    public void setTargetRegion(LocationRegion locationRegion) {
        if (locationRegion != null) {
            targetNameView.setText(locationRegion.getName());
            targetFloorView.setText(locationRegion.getFloorDescription());
        }
    }

    /**
     * Floor description and name are joined with no separator; for example, floor "F2" and name
     * "Gate" give "F2Gate". A null region clears the view to an empty string.
     */
    public void setStartRegion(LocationRegion locationRegion) {
        String startRegion = "";
        if (locationRegion != null) {
            startRegion += locationRegion.getFloorDescription();
            startRegion += locationRegion.getName();
        }
        startNameView.setText(startRegion);
    }

    public void setStartBuilding(String s) {
        startBuildingView.setText(s);
    }

    // 6: elevator, 7: escalator, 9: stair, anything else: none selected
    public void selectTransport(int transport) {
        // Every branch sets all three options, so at most one is highlighted. The chosen option
        // gets the org4 border, its enable icon and white text, and the others get the black4
        // border, their disable icon and grey3 text. The choice is not stored in any field; the
        // views are the only record of it.
        switch (transport)
        {
            case 7: {
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_enable);
                escalatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                break;
            }
            case 6: {
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_enable);
                elevatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                break;
            }
            case 9: {
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_enable);
                stairText.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                break;
            }
            default: {
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairText.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                break;
            }
        }
    }

    /**
     * Notified by the navigation and simulation buttons respectively.
     */
    public interface NavActionListener {
        void onNavigation();
        void onSimulation();
    }

    /**
     * Each method runs after selectTransport has already re-highlighted the matching option.
     */
    public interface TransportSelectListener {
        void onElevator();
        void onStair();
        void onEscalator();
    }

    /**
     * Notified by taps on the start and target rows.
     */
    public interface RegionClickListener {
        void onTargetClick();
        void onStartClick();
    }

}
