/*
 * Shows the current navigation instruction in a screen-wide popup pinned to the top of the window.
 * showNavStep writes the instruction text. For a flat step it picks a turn arrow. For an up or
 * down step it builds a floor label and remembers an elevator, escalator or stairs drawable in
 * imageResId. loadImage then switches to the picture layout, using either a remote image or that
 * drawable. setHighlight swaps between the picture layout and the plain layout and recolours the
 * status bar of the Activity context. updateSignal toggles the signal warning rows in both
 * layouts, and hide resets this state before dismissing the popup.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.alveno.map.service.NavigationData;
import com.alveno.map.ui.utils.StatusBarUtils;
import com.fenrovia.engine.SAILS;

public class NavTopPanel {

    private Context context;
    private PopupWindow popupWindow;
    private View rootView;
    private RelativeLayout noPicLayout;
    private TextView hintText;
    private ImageView hintIcon;
    private TextView signalText, signalPicText;
    private LinearLayout hasPicLayout;
    private TextView hintPicText;
    private ImageView elevatorIcon;
    private TextView elevatorPicText;
    /**
     * The last step passed to showNavStep. A later step with no subtype borrows this step's
     * subtype.
     */
    private NavigationData previousStep;
    /**
     * There is one signal warning row in each layout, and updateSignal and hide always change both
     * rows together, so the warning stays correct after a layout switch.
     */
    private final LinearLayout noPicSignalLayout;
    private final LinearLayout hasPicSignalLayout;

    /**
     * Drawable chosen by the most recent up or down step, or 0 when none has been chosen.
     * loadImage reads it when it gets no URL, and hide resets it.
     */
    private int imageResId=0;

    /**
     * Both layouts live in the same inflated view. Only their visibility decides which one the
     * user sees.
     */
    public NavTopPanel(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_top, null);
        noPicLayout = rootView.findViewById(R.id.rl_no_pic);
        hintText = rootView.findViewById(R.id.tv_hint);
        hintIcon = rootView.findViewById(R.id.iv_hint);
        signalText = rootView.findViewById(R.id.tv_signal_contain);
        ImageView blueToothIcon = rootView.findViewById(R.id.iv_blueth);


        hasPicLayout = rootView.findViewById(R.id.ll_has_pic);
        hintPicText = rootView.findViewById(R.id.tv_hint_pic);
        signalPicText = rootView.findViewById(R.id.tv_signal_contain_pic);
        ImageView blueToothIconPic = rootView.findViewById(R.id.iv_blueth_pic);
        elevatorIcon = rootView.findViewById(R.id.iv_elevator);
        elevatorPicText = rootView.findViewById(R.id.tv_elevator_pic);

        noPicSignalLayout = rootView.findViewById(R.id.ll_signal_no_pic);
        hasPicSignalLayout = rootView.findViewById(R.id.ll_signal_has_pic);
        hintIcon = rootView.findViewById(R.id.iv_hint);

        // Screen-wide and as tall as its content. The last argument makes the popup non-focusable,
        // so it does not take key focus from the Activity.
        popupWindow = new PopupWindow(rootView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogTop);

    }

    /**
     * A strong signal hides both warning rows. A weak signal and GPS inside the map both show the
     * weak text. GPS outside the map and an unavailable status show the no-signal text. Any other
     * status, including null, leaves the rows unchanged.
     */
    public void updateSignal(SAILS.SignalStatus signalStatus) {
        if (signalStatus == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {
            noPicSignalLayout.setVisibility(View.GONE);
            hasPicSignalLayout.setVisibility(View.GONE);
        } else if (signalStatus == SAILS.SignalStatus.WEAK_BEACON_SIGNAL) {
            noPicSignalLayout.setVisibility(View.VISIBLE);
            hasPicSignalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_weak_1);
            signalPicText.setText(R.string.ipsmap_signal_weak_1);
        } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_IN_MAP) {
            noPicSignalLayout.setVisibility(View.VISIBLE);
            hasPicSignalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_weak_1);
            signalPicText.setText(R.string.ipsmap_signal_weak_1);
        } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_OUT_MAP) {
            noPicSignalLayout.setVisibility(View.VISIBLE);
            hasPicSignalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_nosignal);
            signalPicText.setText(R.string.ipsmap_signal_nosignal);
        } else if (signalStatus == SAILS.SignalStatus.STATUS_UNAVAILABLE) {
            noPicSignalLayout.setVisibility(View.VISIBLE);
            hasPicSignalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_nosignal);
            signalPicText.setText(R.string.ipsmap_signal_nosignal);
        }
    }

    /**
     * Casts the context to Activity to set the status bar colour, so the panel must be built with
     * an Activity context. true shows the picture layout on a green status bar, and false returns
     * to the plain layout on the primary dark colour.
     */
    public void setHighlight(boolean elevator) {
        if (elevator) {
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_tvGreen5));
            elevatorIcon.setVisibility(View.VISIBLE);
            hasPicLayout.setVisibility(View.VISIBLE);
            noPicLayout.setVisibility(View.GONE);
        } else {
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
            elevatorIcon.setVisibility(View.GONE);
            hasPicLayout.setVisibility(View.GONE);
            noPicLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The picture layout is shown only once an image is actually available. For a remote URL this
     * happens asynchronously in the Glide callback, unless the panel was hidden by then. Without a URL, the drawable chosen by the last
     * showNavStep is used; if no drawable was chosen (imageResId is 0), nothing is shown.
     */
    public void loadImage(String url) {
        if (!TextUtils.isEmpty(url)) {

            // SOURCE caching keeps the original download on disk, so a later step with the same
            // URL can be served from the disk cache.
            Glide.with(context).load(url).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    if (!popupWindow.isShowing()) return;
                    elevatorIcon.setImageDrawable(resource);
                    setHighlight(true);
                }
            });
        }else {
            if(imageResId!=0){
                elevatorIcon.setImageResource(imageResId);
                setHighlight(true);
            }
        }
    }

    public void showNavStep(NavigationData navigationData,SAILS sails) {
        String navigationText = navigationData.getNavigationText();
        // An empty instruction keeps the text the panel already shows, so a step without text does
        // not blank the panel.
        if (TextUtils.isEmpty(navigationText)) {
            navigationText = hintText.getText().toString();
        }
        hintText.setText(navigationText);
        hintPicText.setText(navigationText);
        //加载电梯标识
        String subtype = navigationData.getSubtype();

        // Example: an up step with no subtype that follows an elevator step still gets the
        // elevator arrows and drawable.
        if(TextUtils.isEmpty(subtype)){
            if(previousStep!=null){
                if(!TextUtils.isEmpty(previousStep.getSubtype())){
                    subtype=previousStep.getSubtype();
                }
            }
        }


        // The arrow is visible by default. It is hidden only when a flat step matches none of the
        // direction phrases. An up or down step keeps whatever arrow image was set before.
        hintIcon.setVisibility(View.VISIBLE);
        if (navigationText.startsWith(context.getString(R.string.ipsmap_please_up)) || navigationText.startsWith(context.getString(R.string.ipsmap_please_down))) {
            // The floor name runs from the end of the up/down prefix to the floor word, or to the
            // end of the text when the floor word is missing.
            String prefix = context.getString(navigationText.startsWith(context.getString(R.string.ipsmap_please_up)) ? R.string.ipsmap_please_up : R.string.ipsmap_please_down);
            int floorEnd = navigationText.indexOf(context.getString(R.string.ipsmap_floor), prefix.length());
            // Example: for text made of the up prefix, then "3", then the floor word, floorEnd is
            // the index of the floor word and floor becomes "3".
            String floor = navigationText.substring(prefix.length(), floorEnd < 0 ? navigationText.length() : floorEnd);
            elevatorPicText.setText(floor + context.getString(R.string.ipsmap_floor2));

            // The elevator uses one drawable for both directions, while the escalator and stairs
            // pick an up or a down drawable. Direction is tested with contains on the up phrase. A
            // null or unknown subtype leaves the background and imageResId as they were.
            if(subtype!=null&&subtype.equals("elevator")){
                if (navigationText.contains(context.getString(R.string.ipsmap_please_up))){
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_arrows_up));
                }else {
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_arrows_down));
                }
               imageResId=R.drawable.ipsmap_updown_elevator;
            }else if(subtype!=null&&subtype.equals("escalator")){
                if (navigationText.contains(context.getString(R.string.ipsmap_please_up))){
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_ft_arrows_up));
                    imageResId=R.drawable.ipsmap_updown_escalator_up;
                }else {
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_ft_arrows_down));
                    imageResId=R.drawable.ipsmap_updown_escalator_down;
                }
            }else if(subtype!=null&&subtype.equals("stair")){
                if (navigationText.contains(context.getString(R.string.ipsmap_please_up))){
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_ft_arrows_up));
                    imageResId=R.drawable.ipsmap_updown_stairs_up;
                }else {
                    elevatorPicText.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_pt_ft_arrows_down));
                    imageResId=R.drawable.ipsmap_updown_stairs_down;
                }
            }

        } else {
            // The checks run in this order and the first phrase found in the text picks the arrow.
            // Straight is tested last, after every left and right variant.
            if (navigationText.contains(context.getString(R.string.ipsmap_go_left))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_left);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_left_header))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight_left);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_left_back))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_left_behind);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_right))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_right);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_right_back))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_right_behind);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_right_header))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight_right);
            } else if (navigationText.contains(context.getString(R.string.ipsmap_go_straight))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight);
            } else {
                hintIcon.setVisibility(View.GONE);
            }
        }

        // Stored after this step has been handled, so the next call can borrow its subtype.
        previousStep = navigationData;
    }

    /**
     * Opens the popup at the top of the anchor's window and resets the status bar to primary dark,
     * which matches the plain layout shown by default. A second call while the popup is showing
     * does nothing.
     */
    public void show(View anchor) {
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
    }

    /**
     * Resets the text, the chosen image, the layout and the signal rows, so the next navigation
     * starts from the default "go along" state. Calling this while the popup is hidden does nothing.
     */
    public void hide() {
        if (popupWindow != null && popupWindow.isShowing()) {
            imageResId=0;
            hintText.setText(R.string.ipsmap_go_along);
            hintPicText.setText(R.string.ipsmap_go_along);
            elevatorPicText.setText("");
            noPicSignalLayout.setVisibility(View.GONE);
            hasPicSignalLayout.setVisibility(View.GONE);
            // Also restores the primary dark status bar colour.
            setHighlight(false);
            popupWindow.dismiss();
        }
    }
}
