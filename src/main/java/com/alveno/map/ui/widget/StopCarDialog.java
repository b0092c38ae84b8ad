/*
 * Shows a centered, dimmed dialog summarizing where the car was parked: the floor, the nearby
 * region, the time of parking and the hourly price. The constructor inflates the layout, fills
 * each text view and builds the Dialog. setFloor, setRegion, updateStopTime and showUpdateSuccess
 * later rewrite individual parts, and show and dismiss toggle visibility. The floor and region
 * views are filled by appending styled spans, so any method that rewrites them clears the view
 * first.
 */
package com.alveno.map.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alveno.map.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StopCarDialog {
    private Context context;
    private View contentView;
    private Dialog dialog;
    private ImageView closeView;
    private TextView reStopCarView;
    private TextView stopTimeView;
    private TextView tvCarFloorView;
    private TextView tvCarRegionView;
    private final TextView tvTitle;
    private TextView priceView;

    public StopCarDialog(Context context, String region, String floor, String price, View.OnClickListener reStopClick, View.OnClickListener notShowAgainClick) {
        this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_stop_car, null);
        this.closeView = this.contentView.findViewById(R.id.iv_close_find_car);
        this.tvCarFloorView = this.contentView.findViewById(R.id.tv_car_floor);
        this.tvCarRegionView = this.contentView.findViewById(R.id.tv_car_resgion);
        this.reStopCarView = this.contentView.findViewById(R.id.tv_re_stop_car);
        this.stopTimeView = this.contentView.findViewById(R.id.tv_stop_car_time);
        this.tvTitle = this.contentView.findViewById(R.id.tv_title);
        this.priceView = this.contentView.findViewById(R.id.tv_price);
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                StopCarDialog.this.dismiss();
            }
        });
        // reStopClick is attached as given and the dialog does not close itself on that tap, so
        // any dismissal after re-parking is up to the caller.
        this.reStopCarView.setOnClickListener(reStopClick);
        // The floor line is built as label, floor, then floor suffix, with the floor colored by
        // appendColorOrgText and the surrounding strings by appendTextColor; setFloor rebuilds it
        // in the same order.
        appendTextColor(context.getString(R.string.ipsmap_car_location_2), this.tvCarFloorView);
        appendColorOrgText(floor, this.tvCarFloorView);
        appendTextColor(context.getString(R.string.ipsmap_floor), this.tvCarFloorView);
        // The region is drawn at size 60 and the "near" string at 30 through AbsoluteSizeSpan,
        // whose single-argument form is in pixels, so the region text is twice the size of the
        // word after it.
        appendRelativeText(this.tvCarRegionView, region, 60);
        appendRelativeText(this.tvCarRegionView, context.getString(R.string.ipsmap_near), 30);
        // The stop time is the device clock at construction, formatted with the default locale and
        // time zone as year-month-day hour:minute; updateStopTime restamps it later.
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String stopTime = sdf.format(myDate);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.ipsmap_stop_car_time));
        sb.append(stopTime);
        this.stopTimeView.setText(sb.toString());
        // TextUtils.isEmpty treats null and "" alike, so a missing price is shown as 0 between the
        // same label and unit strings rather than as a blank amount.
        if (!TextUtils.isEmpty(price)) {
            StringBuilder priceText = new StringBuilder();
            priceText.append(context.getString(R.string.ipsmap_cost_stop_car));
            priceText.append(price);
            priceText.append(context.getString(R.string.ipsmap_yue_hour));
            this.priceView.setText(priceText.toString());
        } else {
            StringBuilder priceText = new StringBuilder();
            priceText.append(context.getString(R.string.ipsmap_cost_stop_car));
            priceText.append("0");
            priceText.append(context.getString(R.string.ipsmap_yue_hour));
            this.priceView.setText(priceText.toString());
        }
        // Both the dialog content and its window wrap their content and sit centered; touching
        // outside or pressing back cancels it.
        this.dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
        this.dialog.setContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = this.dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
        this.dialog.setCancelable(true);
    }

    public void setFloor(String floor) {
        // Clearing first is required because the append helpers add to existing text; without it
        // each call would repeat the whole floor line.
        this.tvCarFloorView.setText("");
        appendTextColor(this.context.getString(R.string.ipsmap_car_location_2), this.tvCarFloorView);
        appendColorOrgText(floor, this.tvCarFloorView);
        appendTextColor(this.context.getString(R.string.ipsmap_floor), this.tvCarFloorView);
    }

    public void setRegion(String region) {
        // Cleared before appending for the same reason as setFloor, then rebuilt with the same 60
        // and 30 sizes as the constructor.
        this.tvCarRegionView.setText("");
        appendRelativeText(this.tvCarRegionView, region, 60);
        appendRelativeText(this.tvCarRegionView, this.context.getString(R.string.ipsmap_near), 30);
    }

    public void showUpdateSuccess(String s) {
        // Only the title changes; the floor, region, time and price keep their current text.
        this.tvTitle.setText(this.context.getString(R.string.ipsmap_update_sucess));
    }

    /**
     * Uses the same pattern and label as the constructor, so the line keeps its layout and only
     * the time moves to now.
     */
    public void updateStopTime() {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String eatTime = sdf.format(myDate);
        TextView textView = this.stopTimeView;
        StringBuilder sb = new StringBuilder();
        sb.append(this.context.getString(R.string.ipsmap_stop_car_time));
        sb.append(eatTime);
        textView.setText(sb.toString());
    }

    /**
     * Colors the whole string with a fixed color value and appends it, leaving any earlier text
     * and spans in the view untouched.
     */
    private void appendTextColor(String text, TextView tv) {
        SpannableString sp = new SpannableString(text);
        ForegroundColorSpan ss = new ForegroundColorSpan(-1);
        sp.setSpan(ss, 0, text.length(), 33);
        tv.append(sp);
    }

    /**
     * Works like appendTextColor but takes its color from the ipsmap_tvOrg1 resource; it is used
     * for the floor value.
     */
    private void appendColorOrgText(String text, TextView tv) {
        SpannableString sp = new SpannableString(text);
        int y_color = this.context.getResources().getColor(R.color.ipsmap_tvOrg1);
        ForegroundColorSpan ss = new ForegroundColorSpan(y_color);
        sp.setSpan(ss, 0, text.length(), 33);
        tv.append(sp);
    }

    /**
     * Guarded so a second call while the dialog is visible does nothing.
     */
    public void show() {
        if (this.dialog.isShowing()) {
            return;
        }
        this.dialog.show();
    }

    /**
     * textSize is an absolute pixel size applied to the whole of text, and the result is appended
     * after the existing content.
     */
    private void appendRelativeText(TextView tv, String text, int textSize) {
        SpannableString sp = new SpannableString(text);
        AbsoluteSizeSpan ss = new AbsoluteSizeSpan(textSize);
        sp.setSpan(ss, 0, text.length(), 33);
        tv.append(sp);
    }

    /**
     * Returns quietly when the dialog is absent or already hidden, so the close icon and callers
     * may call it repeatedly.
     */
    public void dismiss() {
        if (this.dialog == null || !this.dialog.isShowing()) {
            return;
        }
        this.dialog.dismiss();
    }
}
