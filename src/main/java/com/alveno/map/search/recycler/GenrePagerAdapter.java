/*
 * Splits a genre list into pages of eight, laid out four to a row, inside a ViewPager, and keeps a
 * row of dots in step with it. setData must come first, because getCount and notifyDataSetChanged
 * read both the list and the indicator layout. Each page is a new RecyclerView over a sublist view
 * of the shared list. A tap maps back to the full list by adding the page's offset. For the dots
 * to follow swipes, the adapter must also be registered as the pager's page-change listener.
 */
package com.alveno.map.search.recycler;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.alveno.map.adapter.RegionIconItemFactory;

import java.util.List;

/**
 * Genre icons in pages of two rows of four, with one dot per page in the indicator row.
 */
public class GenrePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private static final int PAGE_SIZE = 8;
    private final Context context;
    private List<LocationRegionIconData> genres;
    private LinearLayout indicators;
    private OnGenreClickListener listener;

    public interface OnGenreClickListener {
        void onGenreClick(LocationRegionIconData genre);
    }

    public GenrePagerAdapter(Context context) {
        this.context = context;
    }

    /** The genres (the list stays shared, so refill it and call notifyDataSetChanged). */
    public void setData(List<LocationRegionIconData> genres, LinearLayout indicators) {
        this.genres = genres;
        this.indicators = indicators;
    }

    public void setOnGenreClickListener(OnGenreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Ceiling division: 17 genres give (17 + 7) / 8 = 3 pages, the last holding one; an empty
        // list gives 0 pages and no dots.
        return (genres.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        indicators.removeAllViews();
        // Each dot is 6dp square with 3dp of margin on each side, so neighbouring dots sit 6dp
        // apart.
        int size = DensityUtils.dp2px(context, 6);
        for (int i = 0; i < getCount(); i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.ipsmap_indicator_dot);
            // After a rebuild only the first dot is selected, matching page 0.
            dot.setSelected(i == 0);
            indicators.addView(dot);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Offset of the page's first genre in the full list; for example, page 2 starts at 16.
        final int first = position * PAGE_SIZE;
        RecyclerView page = new RecyclerView(context);
        page.setLayoutManager(new GridLayoutManager(context, 4));
        // The end is clamped to the list size, so page 2 of 17 genres covers only index 16.
        RegionListAdapter adapter = new RegionListAdapter(genres.subList(first, Math.min(genres.size(), first + PAGE_SIZE)));
        RegionIconItemFactory factory = new RegionIconItemFactory(context);
        factory.setOnItemClickListener(index -> {
            if (listener != null) {
                // Index within the page plus the offset: tapping item 0 on page 2 gives genre 16.
                // The list is read at tap time.
                listener.onGenreClick(genres.get(first + index));
            }
        });
        adapter.addItemFactory(factory);
        page.setAdapter(adapter);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so no
        // page keeps an outdated sublist.
        return POSITION_NONE;
    }

    @Override
    public void onPageSelected(int position) {
        // Walks the dots that exist, not getCount, so it works on whatever the last rebuild
        // produced.
        for (int i = 0; i < indicators.getChildCount(); i++) {
            indicators.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
