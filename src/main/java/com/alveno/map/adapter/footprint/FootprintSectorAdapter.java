/*
 * Supplies the header rows of the footprint list, each a String shown as is in a date text view.
 */
package com.alveno.map.adapter.footprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.map.R;
import com.alveno.map.adapter.ItemFactory;
import com.alveno.map.adapter.ItemViewHolder;

/** Builds the date header rows of the footprint list. */
public class FootprintSectorAdapter extends ItemFactory<FootprintSectorAdapter.SectorViewHolder> {
    /**
     * The context is not kept.
     */
    public FootprintSectorAdapter(Context context) {
    }

    @Override
    public SectorViewHolder createViewHolder(ViewGroup parent) {
        return new SectorViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        // Every String item is taken for a header. FootprintAdapter takes the BackgroundData
        // items, so a list mixing both can be split by type.
        return item instanceof String;
    }

    public class SectorViewHolder extends ItemViewHolder<String, FootprintSectorAdapter> {
        private TextView dateView;

        protected SectorViewHolder(ViewGroup parent, FootprintSectorAdapter factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_footprint_sector, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            dateView = root.findViewById(R.id.tv_date);
        }

        @Override
        protected void initLayout(Context context) {
        }

        @Override
        protected void bindItem(int position, String item) {
            // The text is shown as given; whoever builds the list formats the date, for example as
            // 2026-12-13.
            dateView.setText(item);
        }
    }
}
