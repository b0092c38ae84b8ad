package com.alveno.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.map.R;
import com.fenrovia.engine.SAILS;

/**
 * Builds a row for each search result: its name, floor and walking distance, and an action that
 * starts from it or goes to it. The selected row is highlighted.
 */
public class RegionSearchAdapter extends ItemFactory<RegionSearchAdapter.RegionSearchViewHolder> {
    /** The action of a row when a start is being chosen. */
    public static String startNavigationText = "從這裡出發";
    /** The action of a row when a target is being chosen. */
    public static String goHereText = "到這裡去";
    private final Context context;
    private final SAILS sails;
    /**
     * The same action text is shown on every row.
     */
    private final String actionText;
    private OnItemClickListener navigationListener;

    public RegionSearchAdapter(Context context, SAILS sails, String actionText) {
        this.context = context;
        this.sails = sails;
        this.actionText = actionText;
    }

    /** Called with the row whose action was tapped. */
    public void setNavigationListener(OnItemClickListener listener) {
        navigationListener = listener;
    }

    @Override
    public RegionSearchViewHolder createViewHolder(ViewGroup parent) {
        return new RegionSearchViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof LocationRegionData;
    }

    public class RegionSearchViewHolder extends ItemViewHolder<LocationRegionData, RegionSearchAdapter> {
        private TextView nameView;
        private TextView floorView;
        private TextView actionView;

        protected RegionSearchViewHolder(ViewGroup parent, RegionSearchAdapter factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_region_search, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(R.id.tv_name);
            floorView = root.findViewById(R.id.tv_floor);
            actionView = root.findViewById(R.id.tv_action);
            // The listener is read at tap time, so one set after rows are built still applies.
            actionView.setOnClickListener(v -> {
                if (navigationListener != null) {
                    // This is the position at tap time, which can be -1 while the list is between
                    // updates.
                    navigationListener.onItemClick(getAdapterPosition());
                }
            });
        }

        @Override
        protected void initLayout(Context context) {
        }

        @Override
        protected void bindItem(int position, LocationRegionData item) {
            nameView.setText(item.getName());
            String floor = IpsUtils.getFloorDescription(sails, item.getFloorName());
            // A distance of 0 or less shows the floor alone. A positive one is added through the
            // ipsmap_floor_distance format.
            floorView.setText(item.getDistanceTemp() > 0
                    ? context.getString(R.string.ipsmap_floor_distance, floor, item.getDistanceTemp()) : floor);
            actionView.setText(actionText);
            // Selection is set on every bind, so a recycled row never keeps another item's
            // highlight.
            itemView.setSelected(item.isSelected());
        }
    }
}
