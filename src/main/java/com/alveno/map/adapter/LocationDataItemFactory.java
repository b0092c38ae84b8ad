/*
 * Builds rows for LocationRegionData. Each row shows the region name and a floor label, which is
 * turned into display text through the SAILS instance given to the factory. The label's background
 * marks the row at position 0 in blue, and every other row in yellow or grey depending on
 * isActive. initLayout does nothing, so any click behaviour comes only from the base holder and
 * the factory listeners.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.map.R;
import com.fenrovia.engine.SAILS;

public class LocationDataItemFactory extends ItemFactory<LocationDataItemFactory.LocationDataViewHolder> {
    /**
     * Shared by every holder this factory creates, because the holder is an inner class that reads
     * this field.
     */
    SAILS sails;

    public LocationDataItemFactory(Context context, SAILS sails) {
        this.sails = sails;
    }

    @Override
    public LocationDataViewHolder createViewHolder(ViewGroup parent) {
        return new LocationDataViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof LocationRegionData;
    }

    public class LocationDataViewHolder extends ItemViewHolder<LocationRegionData,
            LocationDataItemFactory> {

        private TextView nameView;
        private TextView floorView;

        protected LocationDataViewHolder(ViewGroup parent, LocationDataItemFactory factory) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ipsmap_item_loc_share, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(R.id.tv_name);
            floorView = root.findViewById(R.id.tv_floor);
        }

        @Override
        protected void initLayout(Context context) {

        }

        @Override
        protected void bindItem(int position, LocationRegionData item) {
            nameView.setText(item.getName());
            String floorLevel = item.getFloorName();
            // A null or empty floor name shows the literal "??" and skips getFloorDescription.
            if (TextUtils.isEmpty(floorLevel)) {
                floorLevel = "??";
            } else {
                floorLevel = IpsUtils.getFloorDescription(sails, floorLevel);
            }

            floorView.setText(floorLevel);
            // The first item is highlighted; the others show whether they are active
            if (position == 0) {
                floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_blue);
            } else {
                // Every branch sets a background, so a recycled holder never keeps the colour from
                // its previous row.
                if (item.isActive()) {
                    floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_yellow);
                } else {
                    floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_grey);
                }
            }
        }
    }
}
