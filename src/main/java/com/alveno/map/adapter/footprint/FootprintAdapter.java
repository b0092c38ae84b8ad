/*
 * Supplies rows for BackgroundData items, each showing a visit's time span, its floor and region,
 * its duration and a line below it. The holder finds its views once in bindViews and fills them on
 * each bind in bindItem.
 */
package com.alveno.map.adapter.footprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.alveno.map.R;
import com.alveno.map.adapter.ItemFactory;
import com.alveno.map.adapter.ItemViewHolder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds a row for each visit: when, where and how long; the last visit of a day draws no line
 * below it.
 */
public class FootprintAdapter extends ItemFactory<FootprintAdapter.FootprintViewHolder> {
    private final Context context;

    public FootprintAdapter(Context context) {
        this.context = context;
    }

    @Override
    public FootprintViewHolder createViewHolder(ViewGroup parent) {
        return new FootprintViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof BackgroundData;
    }

    public class FootprintViewHolder extends ItemViewHolder<BackgroundData, FootprintAdapter> {
        private TextView timeView;
        private TextView regionView;
        private TextView durationView;
        private View lineView;

        protected FootprintViewHolder(ViewGroup parent, FootprintAdapter factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_footprint, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            timeView = root.findViewById(R.id.tv_time);
            regionView = root.findViewById(R.id.tv_region);
            durationView = root.findViewById(R.id.tv_duration);
            lineView = root.findViewById(R.id.v_line);
        }

        @Override
        protected void initLayout(Context context) {
        }

        @Override
        protected void bindItem(int position, BackgroundData item) {
            // A new formatter is made per bind; 24-hour time with Locale.US keeps the digits
            // ASCII.
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
            // A visit with no leave time shows only its start, such as 14:05; otherwise it shows
            // 14:05 - 14:40.
            timeView.setText(time.format(item.getEnterAt()) + (item.getLeaveAt() == null ? "" : " - " + time.format(item.getLeaveAt())));
            regionView.setText(context.getString(R.string.ipsmap_footprint_region, item.getFloorName(), item.getLocationRegion()));
            // Integer division by 60: a duration of 150 gives 2, and anything under 60 gives 0.
            durationView.setText(context.getString(R.string.ipsmap_footprint_minutes, item.getDurationTime() / 60));
            // INVISIBLE rather than GONE keeps the line's space in the layout, so the last row of
            // a day takes the same space as the others.
            lineView.setVisibility(item.isLastOne() ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
