/*
 * Builds a centered dialog that describes a parked car from CarCheckData: how long ago it was
 * parked, the parking time, its floor and region, and a price line. The stop link swaps the car
 * info for a confirm/cancel panel, and cancel restores the title that stop saved along with the
 * info panel. Confirm runs the caller's finish listener, and the find-car link runs the caller's
 * find listener. The close icon, or a tap outside the dialog, ends it. show displays it only while
 * the hosting Activity has window focus.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alveno.map.R;
import com.alveno.map.model.bean.CarCheckData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FindCarDialog {

    private Dialog dialog;
    private View rootView;
    private Context context;

    private LinearLayout carInfoLayout;
    private ImageView closeView;
    private TextView titleView;
    private TextView floorView;
    private TextView regionView;

    private TextView findCarView;
    private TextView stopTimeView;
    private TextView priceView;
    private final TextView stopView;

    private LinearLayout finishLayout;
    private TextView confirmView;
    private TextView cancelView;
    /**
     * Holds the title text saved by the stop link so that the cancel link can put it back. It is
     * null until stop has been clicked.
     */
    private CharSequence savedTitle;

    public FindCarDialog(Context context, CarCheckData data, View.OnClickListener findCarListener, View.OnClickListener finishListener) {
        this.context = context;
        String regionName = data.getRegionName();
        String floor = data.getFloor();
        Date time = data.getUpdatedAt();
        // Formats the parking time as year-month-day and 24-hour hour:minute in the default
        // locale. A null time leaves the stop-time line with only its label.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = "";
        if (time != null) {
            format = sdf.format(time);
        }
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_find_car, null);
        carInfoLayout = rootView.findViewById(R.id.ll_find_car);
        closeView = rootView.findViewById(R.id.iv_close_find_car);
        titleView = rootView.findViewById(R.id.tv_title);
        floorView = rootView.findViewById(R.id.tv_car_floor);
        regionView = rootView.findViewById(R.id.tv_car_resgion);
        findCarView = rootView.findViewById(R.id.tv_tofindcar);
        stopTimeView = rootView.findViewById(R.id.tv_stop_car_time);
        priceView = rootView.findViewById(R.id.tv_price);
        stopView = rootView.findViewById(R.id.tv_stop);
        // The listener refers to finishLayout, which is assigned a few lines further down. This
        // works because clicks can only arrive after the constructor has finished.
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedTitle = titleView.getText();
                titleView.setText(R.string.ipsmap_stop_service);
                carInfoLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.VISIBLE);
                stopView.setVisibility(View.GONE);
            }
        });
        finishLayout = rootView.findViewById(R.id.ll_finsh_find_car);
        confirmView = rootView.findViewById(R.id.tv_confirm);
        cancelView = rootView.findViewById(R.id.tv_cancle);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(savedTitle);
                finishLayout.setVisibility(View.GONE);
                carInfoLayout.setVisibility(View.VISIBLE);
                stopView.setVisibility(View.VISIBLE);
            }
        });
        confirmView.setOnClickListener(finishListener);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        stopTimeView.setText(context.getString(R.string.ipsmap_stop_car_time) + format);
        Date stop = data.getUpdatedAt();
        Date now = new Date();
        long stopTime = 0;
        if (stop != null) {
            // Elapsed milliseconds between the update time and now. It stays 0 when there is no
            // time, which gives the 1-minute title below.
            stopTime = now.getTime() - stop.getTime();
        }
        // Truncates to whole minutes, so 8,100,000 ms becomes 135 minutes.
        int stopMinue = (int) (stopTime / 60 / 1000);
        String stopstop = stopMinue + "";
        // Under one hour the title shows minutes only, with 0 shown as 1 so it never reads zero.
        if (stopMinue < 60) {
            if (stopMinue == 0) {
                titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong) + "1" + context.getString(R.string.ipsmap_minues));
            }else {
                titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong) + stopMinue + context.getString(R.string.ipsmap_minues));
            }
        } else if (stopMinue >= 60 && stopMinue < 60 * 24) {
            // Splits into hours and leftover minutes, so 135 minutes gives 2 hours and 135 - 120 =
            // 15 minutes.
            titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong) + stopMinue / 60 + context.getString(R.string.ipsmap_hour) + (stopMinue - stopMinue / 60 * 60) + context.getString(R.string.ipsmap_minues));
        } else if (stopMinue >= 60 * 24) {
            // Splits into days and leftover hours and drops the minutes, so 1,500 minutes gives 1
            // day and (1500 - 1440) / 60 = 1 hour.
            titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong) + stopMinue / (60 * 24) + context.getString(R.string.ipsmap_day) + (stopMinue - stopMinue / (60 * 24) * (60 * 24)) / 60 + context.getString(R.string.ipsmap_hour));

        }
        this.findCarView.setOnClickListener(findCarListener);
        // The floor line is built from three appended spans: a white prefix, the orange floor
        // value and a white floor suffix. Because the text is appended, the view must start empty.
        appendWhiteText(context.getString(R.string.ipsmap_car_location_2), floorView);
        appendOrangeText(floor, floorView);
        appendWhiteText(context.getString(R.string.ipsmap_floor), floorView);

        // The region name is drawn at 60 and the "near" text at 30. The one-argument
        // AbsoluteSizeSpan measures these in pixels, not dp.
        appendSizedText(regionView, regionName, 60);
        appendSizedText(regionView, context.getString(R.string.ipsmap_near), 30);
        if (!TextUtils.isEmpty("0")) {
            priceView.setText(context.getString(R.string.ipsmap_cost) + "0" + context.getString(R.string.ipsmap_yue_hour));
        } else {
            priceView.setText(context.getString(R.string.ipsmap_cost) + "    0" + context.getString(R.string.ipsmap_yue_hour));
        }
        dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An outside tap cancels the dialog, which ends it the same way as the close icon.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // 20 pixels of padding on every side of the window's decor view, not converted from dp.
        window.getDecorView().setPadding(20,20,20,20);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attrs);
        window.setGravity(Gravity.CENTER);
    }

    private void appendWhiteText(String text, TextView textView) {
        SpannableString spannable = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
        // The span covers the whole string. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later
        // from taking on this color.
        spannable.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spannable);
    }

    private void appendOrangeText(String text, TextView textView) {
        SpannableString spannable = new SpannableString(text);
        // Resources.getColor(int) resolves the color without a theme.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.ipsmap_tvOrg1));
        spannable.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spannable);
    }

    public void show() {
        if (dialog.isShowing()) {
            return;
        }
        // The cast requires the context to be an Activity. Without window focus the call does
        // nothing, and the caller has to call show again later.
        if (((Activity) context).hasWindowFocus()) {
            dialog.show();
        }
    }

    private void appendSizedText(TextView textView, String text, int size) {
        SpannableString sizeText = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size);
        sizeText.setSpan(sizeSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(sizeText);
    }

    public void dismiss() {
        // The null and isShowing checks let both the close icon and callers end the dialog without
        // dismissing it twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
