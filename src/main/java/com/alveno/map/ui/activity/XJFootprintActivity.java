/*
 * Shows a paged, pull-to-refresh list for one map, whose id comes in the "map_id" extra. initData
 * finds the views and sets up the list and the refresh control; initViews uses those views, so
 * initData has to run first. Each load asks the presenter for a page using the map id and the
 * device ID, and the result arrives in onFootprintsLoaded, which refills the shared list and
 * redraws it. onAdapterEvent either ends a refresh in progress or asks for the next page.
 */
package com.alveno.map.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.map.R;
import com.alveno.map.base.BasePresenterActivity;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.adapter.AdapterListener;
import com.alveno.map.adapter.LoadMoreFactory;
import com.alveno.map.adapter.footprint.FootprintAdapter;
import com.alveno.map.adapter.footprint.FootprintSectorAdapter;
import com.alveno.map.presenter.BackgroundPresenter;
import com.alveno.map.presenter.contract.BackgroundView;
import com.alveno.map.ui.utils.DividerItemDecoration;
import com.alveno.map.ui.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class XJFootprintActivity extends BasePresenterActivity<BackgroundPresenter> implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterListener, BackgroundView {

    private TextView idText;
    private RegionListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private List<Object> footprints;
    private RelativeLayout topLayout;

    /**
     * The id travels in the "map_id" extra, which onRefresh and onAdapterEvent read back for every
     * load.
     */
    public static void start(Context context, String id) {
        Intent intent = new Intent(context, XJFootprintActivity.class);
        intent.putExtra("map_id", id);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_activity_footprint;
    }

    @Override
    protected void initViews() {
        // The adapter holds this same list object, so onFootprintsLoaded clears and refills it
        // instead of assigning a new list.
        this.footprints = new ArrayList<>();
        adapter = new RegionListAdapter(this.footprints);
        adapter.addItemFactory(new FootprintAdapter(appContext));
        adapter.addItemFactory(new FootprintSectorAdapter(appContext));
        recyclerView.setAdapter(adapter);

        // Starts the first load straight away, at page 1, with the spinner already showing.
        onRefresh();
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtils.setLightStatusBar(this, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) finish();
    }


    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        String userId = IpsUtils.getDeviceID();
        // Resets to page 1 before loading, so a pull-down always starts again from the first page.
        presenter.setPage(1);
        presenter.loadBackgrounds( getIntent().getStringExtra("map_id"), userId);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onFootprintsLoaded(List<Object> data) {
        refreshLayout.setRefreshing(false);
        // Each result replaces the whole contents of the list instead of adding to it.
        footprints.clear();
        footprints.addAll(data);
        // The load-more footer is added only when the first page reports that more pages exist.
        if (presenter.getPage() == 1 && presenter.hasMore()) {
            adapter.addItemFactory(new LoadMoreFactory(this));
        }

        if (!presenter.hasMore()) {
            adapter.stopLoadMore();
        }

        adapter.refreshItems();
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        idText = findViewById(R.id.tv_id);
        topLayout = findViewById(R.id.rl_top);
        refreshLayout = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.iv_back).setOnClickListener(this);

        String mobile = SpUtils.getUserMobile(appContext);
        idText.setText(mobile);

        // From Lollipop on, pushes the 48dp top bar down by the status bar height; a 24px status
        // bar, for example, gives a 24px top margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int height = DensityUtils.getStatusBarHeight(appContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(appContext, 48.0F));
            layoutParams.setMargins(0, height, 0, 0);
            topLayout.setLayoutParams(layoutParams);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        // Lets the layout manager recycle its child views when the list is detached from the
        // window.
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(appContext, 1));

        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // Sets where the refresh spinner starts (-20px) and where it ends (150px) as it is pulled
        // down.
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onAdapterEvent(RegionListAdapter adapter) {
        // While the refresh spinner is showing, the event only stops it and redraws the items.
        // Otherwise it counts as a request for the next page, e.g. page 2 after page 1, with the
        // same map id and device ID.
        if (refreshLayout.isRefreshing() && adapter != null) {
            refreshLayout.setRefreshing(false);
            adapter.refreshItems();
        } else {
            String userId = IpsUtils.getDeviceID();
            presenter.setPage(presenter.getPage() + 1);
            presenter.loadBackgrounds( getIntent().getStringExtra("map_id"), userId);
        }
    }
}
