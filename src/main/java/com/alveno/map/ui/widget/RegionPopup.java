/*
 * Bottom popup describing a selected map region: its name, its floor, and a bottom row holding a
 * navigate button and a send-location view whose click handlers the caller supplies. Each show
 * displays the bottom row only when XJMapSDK has a callback set, and setBottomVisible can override
 * that afterwards. The getters read back the displayed text, and getFloorName strips a leading
 * ipsmap_key_at prefix.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.ui.utils.TextColorUtils;

public class RegionPopup {

    private Context context;
    private PopupWindow popupWindow;
    private View rootView;

    private TextView regionNameText;
    private TextView floorNameText;
    private LinearLayout bottomLayout;


    public RegionPopup(Context context, View.OnClickListener goListener,View.OnClickListener locListener) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_region, null);
        regionNameText = rootView.findViewById(R.id.tv_region_name);
        floorNameText = rootView.findViewById(R.id.tv_floor_name);
        bottomLayout=rootView.findViewById(R.id.ll_bottom);
        View navButton=rootView.findViewById(R.id.iv_nav);
        navButton.setOnClickListener(goListener);
        View sendLocationView=rootView.findViewById(R.id.tv_send_loc);
        sendLocationView.setOnClickListener(locListener);
        popupWindow = new PopupWindow(rootView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    public void setFloorName(String floorName) {
        floorNameText.setText(floorName);
    }

    public void setRegionName(String regionName) {
        // When both parentheses are present, the text from the last "(" to the end is greyed. For
        // example, "Hall (B)" greys "(B)". The code checks only that both are present, not their
        // order.
        if (regionName.contains("(") && regionName.contains(")")) {
            CharSequence charSequence = TextColorUtils.getColoredText(context, regionName, regionName.lastIndexOf("("), regionName.length(), R.color.ipsmap_tvGrey3);
            regionNameText.setText(charSequence);
        } else {
            regionNameText.setText(regionName);
        }

    }

    /**
     * Returns the plain displayed text, so the grey colouring is dropped but the parenthesized
     * part is kept.
     */
    public String getRegionName() {
        return regionNameText.getText().toString();
    }

    public void show(View anchor) {
        if (popupWindow.isShowing()) return;
        // Decided again on every show, so a callback registered later takes effect the next time
        // the popup opens.
        if(XJMapSDK.getCallback()==null){
            bottomLayout.setVisibility(View.GONE);
        }else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public String getFloorName() {
        String floorName = floorNameText.getText().toString();
        if (floorName.startsWith(context.getString(R.string.ipsmap_key_at))) {
            // Removes exactly one leading character, which strips the whole prefix only when
            // ipsmap_key_at is one character long.
            floorName = floorName.substring(1, floorName.length());
        }
        return floorName;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setBottomVisible(boolean visible) {
        if(visible){
            bottomLayout.setVisibility(View.VISIBLE);
        }else {
            bottomLayout.setVisibility(View.GONE);
        }
    }
}
