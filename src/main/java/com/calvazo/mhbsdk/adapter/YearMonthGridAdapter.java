/*
 * Supplies a grid of year-month cells for one year. Each cell shows its label with a filled or
 * outlined style taken from its check flag. A tap passes the cell position to the registered
 * listener and then redraws the grid. The check state lives in the shared DataYearMonth objects,
 * so the redraw shows whatever the listener changed.
 */
package com.calvazo.mhbsdk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvazo.mhbsdk.R;
import com.calvazo.mhbsdk.domain.DataYearMonth;

import java.util.List;

/**
 * 類別的年度 Adapter
 */
public final class YearMonthGridAdapter extends BaseAdapter {
    private Activity activity;
    private List<DataYearMonth> dataList;
    private LayoutInflater inflater;

    /**
     * Optional; with no listener a tap only redraws.
     */
    private YearMonthClickListener listener;

    public final void setListener(YearMonthClickListener yearMonthCheckListener) {
        this.listener = yearMonthCheckListener;
    }

    /**
     * year-month checkbox listener
     */
    public interface YearMonthClickListener {
        void onItemClick(final int Position);
    }

    public YearMonthGridAdapter(final Activity aActivity, final List<DataYearMonth> aDataList) {
        this.activity = aActivity;
        this.dataList = aDataList;
    }

    @Override
    public final int getCount() {
        // A null list yields zero cells rather than an exception.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public final Object getItem(final int aPosition) {
        return dataList.get(aPosition);
    }

    @Override
    public final long getItemId(final int aPosition) {
        return aPosition;
    }

    @Override
    public final View getView(final int aPosition, View aLayout, ViewGroup aParent) {
        // The inflater is obtained here on each call because the constructor does not set it.
        inflater = LayoutInflater.from(activity);
        GridItemHolder vHolder;
        if (aLayout == null) {
            aLayout = inflater.inflate(R.layout.medical_data_dynamic_grid_item, null);
            vHolder = new GridItemHolder();
            vHolder.layout = aLayout.findViewById(R.id.nhisdk_data_dynamic_grid_item_layout);
            vHolder.text = aLayout.findViewById(R.id.nhisdk_data_dynamic_grid_item_txt);
            aLayout.setTag(vHolder);
        } else {
            vHolder = (GridItemHolder) aLayout.getTag();
        }
        if (dataList != null && dataList.size() > 0) {
            vHolder.text.setBackgroundResource((dataList.get(aPosition).getCheck()) ? R.drawable.nhisdk_medical_dynamin_grid_check_bg : R.drawable.nhisdk_data_production_all_check_bg);
            vHolder.text.setTextColor((dataList.get(aPosition).getCheck()) ? activity.getResources().getColor(android.R.color.white) : activity.getResources().getColor(android.R.color.darker_gray));
            vHolder.text.setText(dataList.get(aPosition).getYearMonth());
            // A new click listener is attached on every bind, so a recycled cell always reports
            // the position it now shows.
            vHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View aView) {
                    if (listener != null) {
                        listener.onItemClick(aPosition);
                    }
                    // Redraw runs after the listener, so the tapped cell shows its new check
                    // state.
                    notifyDataSetChanged();
                }
            });
        } else {
            vHolder.text.setText("");
        }
        return aLayout;
    }

    /**
     * View holder
     */
    static final class GridItemHolder {
        private RelativeLayout layout;
        private TextView text;
    }

}
