package com.alveno.map.ui.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;

import java.util.List;

/** A column of items, one of them selected; tapping an item selects it and reports it. */
public class WheelPicker extends LinearLayout {
    private List<?> data;
    private int selected;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Rebuilds every row but keeps the previous selected position. If that position is past the
     * end of the new list, no row shows as selected, yet getCurrentItemPosition still returns it.
     */
    public void setData(List<?> data) {
        this.data = data;
        removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(String.valueOf(data.get(i)));
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(DensityUtils.dp2px(getContext(), 40));
            item.setBackgroundResource(R.drawable.ipsmap_row_selectable);
            item.setOnClickListener(v -> {
                setSelectedItemPosition(position);
                if (listener != null) {
                    // Reads this.data at tap time. setData rebuilds the rows on every call, so the
                    // index always matches the current list.
                    listener.onItemSelected(this, this.data.get(position), position);
                }
            });
            addView(item);
        }
        setSelectedItemPosition(selected);
    }

    /**
     * Only taps notify the listener; this call does not. A position outside 0 to count-1 is stored
     * but leaves every row unselected.
     */
    public void setSelectedItemPosition(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
