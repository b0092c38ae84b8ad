/*
 * Supplies rows for LocationRegionTagData items, each showing the tag's name above a
 * TagContainerLayout of its places' names. isForType picks the items, createViewHolder inflates
 * the row, and bindItem fills it. A tap on a place's tag maps the tag index back to the place at
 * the same index and hands that place to the listener given at construction.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.map.R;
import com.alveno.map.ui.widget.TagContainerLayout;
import com.alveno.map.ui.widget.TagView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a row for each genre tag: the genre's name over its places as tags; tapping a place
 * picks it.
 */
public class RegionTagAdapter extends ItemFactory<RegionTagAdapter.RegionTagViewHolder> {
    /**
     * Must not be null: tag taps call it without a check.
     */
    private final OnRegionClickListener regionClickListener;

    public interface OnRegionClickListener {
        void onRegionClick(LocationRegionData region);
    }

    /**
     * The context is not kept.
     */
    public RegionTagAdapter(Context context, OnRegionClickListener regionClickListener) {
        this.regionClickListener = regionClickListener;
    }

    @Override
    public RegionTagViewHolder createViewHolder(ViewGroup parent) {
        return new RegionTagViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof LocationRegionTagData;
    }

    public class RegionTagViewHolder extends ItemViewHolder<LocationRegionTagData, RegionTagAdapter> {
        private TextView nameView;
        private TagContainerLayout placesView;

        protected RegionTagViewHolder(ViewGroup parent, RegionTagAdapter factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_region_tag, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(R.id.tv_name);
            placesView = root.findViewById(R.id.tagcontainerLayout);
        }

        @Override
        protected void initLayout(Context context) {
        }

        @Override
        protected void bindItem(int position, final LocationRegionTagData item) {
            nameView.setText(item.getName());
            // Names are collected in the order of getLocationRegionDatas, so a tag's index equals
            // its place's index in that list.
            List<String> names = new ArrayList<>();
            for (LocationRegionData place : item.getLocationRegionDatas()) {
                names.add(place.getName());
            }
            placesView.setTags(names);
            // The listener is set anew on each bind, so a recycled row reports the places of the
            // item it now shows.
            placesView.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int index, String text) {
                    // The list is read again at tap time; the index matches only while the item's
                    // list is unchanged since the bind.
                    regionClickListener.onRegionClick(item.getLocationRegionDatas().get(index));
                }

                // Cross clicks and long clicks do nothing.
                @Override
                public void onTagCrossClick(int index) {
                }

                @Override
                public void onTagLongClick(int index, String text) {
                }
            });
        }
    }
}
