/*
 * Controls a bottom sheet that lists the regions of a map. The sheet is sized for at most three
 * rows and inset from the screen edges. A RegionListAdapter renders the rows and delegates to a
 * RegionSearchAdapter. Tapping a region tells the caller and makes it the only selected region.
 * Tapping a floor tells the caller and hides the sheet. The sheet starts hidden and expand shows
 * it. The line bar and the more bar switch between expanded and collapsed, and setStateListener
 * swaps those bars and peekHeight as the state changes.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.adapter.OnItemClickListener;
import com.alveno.map.adapter.RegionSearchAdapter;
import com.alveno.map.ui.utils.FixLinearLayoutManager;
import com.fenrovia.engine.SAILS;

import java.util.List;

public class RegionSheetPanel {
    private RecyclerView recyclerView;
    private LinearLayout lineLayout;
    private LinearLayout moreLayout;
    private RegionListAdapter adapter;
    private BottomSheetBehavior behavior;
    private View sheetView;
    private int peekHeight;
    private int expandedHeight;
    private Context context;

    public interface StateListener {
        public void onStateChange(int newState);
    }

    public RegionSheetPanel(Context context, SAILS sails, View sheetView, List<LocationRegionData> regions, String currentRegionId, OnItemClickListener onRegionListener, OnItemClickListener onFloorListener) {
        this.context = context;
        this.sheetView = sheetView;
        recyclerView = sheetView.findViewById(R.id.recyclerView);

        lineLayout = sheetView.findViewById(R.id.ll_line);
        moreLayout = sheetView.findViewById(R.id.ll_more);
        lineLayout.setOnClickListener(this::onLineClick);
        moreLayout.setOnClickListener(this::onMoreClick);
        LinearLayoutManager linearLayoutManager = new FixLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The first region starts selected. An empty list leaves nothing selected.
        if (regions.size() > 0)
            regions.get(0).setSelected(true);
        adapter = new RegionListAdapter(regions);
        RegionSearchAdapter searchAdapter = new RegionSearchAdapter(context, sails, currentRegionId);
        searchAdapter.setOnItemClickListener(position -> selectRegion(onRegionListener, regions, position));
        searchAdapter.setNavigationListener(position -> onFloorSelected(onFloorListener, position));
        adapter.setDelegate(searchAdapter);
        recyclerView.setAdapter(adapter);
        // The height fits up to three 80dp rows plus 20dp. For example, 5 regions give 20 + 3 * 80
        // = 260dp and 2 regions give 180dp.
        int maxRegion = 3;
        int regionSize = regions.size();
        if (regionSize > maxRegion) regionSize = maxRegion;
        expandedHeight = DensityUtils.dp2px(context, 20 + regionSize * 80);
        peekHeight = expandedHeight;
        behavior = BottomSheetBehavior.from(sheetView);

        // The sheet starts hidden. collapse sets STATE_HIDDEN and GONE, so expand must be called
        // before the sheet is seen.
        collapse();

        // A 16dp margin on each side, so the sheet is the screen width minus 32dp.
        int p = DensityUtils.dp2px(context, 16);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(DensityUtils.getScreenWidth(context) - p * 2, expandedHeight);
        params.setMargins(p, 0, p, 0);

        // The new params carry the same behavior, so replacing the layout params keeps the sheet
        // driven by it.
        params.setBehavior(behavior);
        sheetView.setLayoutParams(params);
    }

    private void onMoreClick(View view) {
        expand();
    }

    public int getPeekHeight() {
        return peekHeight;
    }


    /**
     * Makes the view visible first, because collapse left it GONE.
     */
    public void expand() {
        if (behavior != null) {
            sheetView.setVisibility(View.VISIBLE);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }


    private void onLineClick(View view) {
        toggle();
    }

    /**
     * Switches only between expanded and collapsed. A hidden, dragging or settling sheet is left
     * as it is.
     */
    public void toggle() {
        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }


    /**
     * The caller is notified first. Then every flag is cleared and only the tapped row is set,
     * which keeps a single selection, and all rows are redrawn.
     */
    private void selectRegion(OnItemClickListener onRegionListener, List<LocationRegionData> regions, int position) {
        onRegionListener.onItemClick(position);
        for (LocationRegionData region : regions) {
            region.setSelected(false);
        }
        regions.get(position).setSelected(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the sheet after the caller has handled the floor.
     */
    private void onFloorSelected(OnItemClickListener onFloorListener, int position) {
        onFloorListener.onItemClick(position);
        collapse();
    }

    /**
     * Replaces any earlier callback. Collapsed shows the more bar and sets peekHeight to 40dp.
     * Expanded shows the line bar and restores the expanded height.
     */
    public void setStateListener(StateListener stateListener) {
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                try {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            peekHeight = DensityUtils.dp2px(context, 40);
                            moreLayout.setVisibility(View.VISIBLE);
                            lineLayout.setVisibility(View.GONE);
                            break;
                        }
                        case BottomSheetBehavior.STATE_EXPANDED: {
                            peekHeight = expandedHeight;
                            moreLayout.setVisibility(View.GONE);
                            lineLayout.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    // Called for every state, including dragging, settling and hidden, not only
                    // the two handled above. Exceptions, including those thrown by the caller's
                    // listener, are logged and not rethrown.
                    stateListener.onStateChange(newState);
                } catch (Exception ex) {
                    L.e("bottomSheet", ex.toString());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Hides rather than collapses: it sets STATE_HIDDEN and makes the view GONE, and it does
     * nothing when the sheet is already hidden.
     */
    public void collapse() {
        if (behavior != null && behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            sheetView.setVisibility(View.GONE);
        }
    }
}
