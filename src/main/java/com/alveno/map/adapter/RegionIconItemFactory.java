/*
 * Builds square grid cells for LocationRegionIconData. Each holder sizes its cell and icon once,
 * from the screen width, when it is created. On every bind it sets the name and loads the icon URL
 * into the ImageView with Glide, using the factory's Context. The SOURCE disk cache strategy
 * stores the downloaded original image.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;

public class RegionIconItemFactory extends ItemFactory<RegionIconItemFactory.RegionIconViewHolder> {

    /**
     * Used by every holder for Glide.with, because the holder is an inner class that reads this
     * field.
     */
    Context context;

    public RegionIconItemFactory(Context context) {
        this.context = context;
    }


    @Override
    public RegionIconViewHolder createViewHolder(ViewGroup parent) {
        return new RegionIconViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof LocationRegionIconData;
    }

    public class RegionIconViewHolder extends ItemViewHolder<LocationRegionIconData,
            RegionIconItemFactory> {

        private TextView nameView;
        private ImageView iconView;
        private LinearLayout rootLayout;

        protected RegionIconViewHolder(ViewGroup parent, RegionIconItemFactory factory) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ipsmap_item_region_icon, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(R.id.tv_name);
            iconView = root.findViewById(R.id.iv);
            rootLayout = root.findViewById(R.id.ll_root);
        }

        @Override
        protected void initLayout(Context context) {
            // Square cells, four per row across the screen width
            int screenSize = DensityUtils.getScreenWidth(context) - 20 * 2 - DensityUtils.dp2px(context, 16) * 3;
            // Integer division rounds down. Example: width 1080 px and 16dp equal to 48 px give
            // 1080 - 40 - 144 = 896, so each cell is 224 px on a side.
            int width = screenSize / 4;
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, width);
            // These margins are raw pixels, not dp, and match the 20 * 2 subtracted above.
            ll.setMargins(20, 0, 20, 0);
            rootLayout.setLayoutParams(ll);

            // The icon side is the cell side minus 32dp; in the example above, 224 - 96 = 128 px.
            int iconSize = width - DensityUtils.dp2px(context, 32);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconView.setLayoutParams(iconParams);
        }

        @Override
        protected void bindItem(int position, LocationRegionIconData item) {
            nameView.setText(item.getName());

            // Loads asynchronously; crossFade animates the new image into iconView when it
            // arrives.
            Glide.with(context)
                    .load(item.getIconUrl())
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iconView);
        }
    }

}
