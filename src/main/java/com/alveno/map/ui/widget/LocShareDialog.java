/*
 * Shows a full-width, 130dp-high popup at the top of the screen with a horizontal list of
 * shared-location regions, a count of active entries, and close and share icons. The adapter
 * displays the same list object that was passed to the constructor, and updateRegions refills that
 * list in place while keeping one entry selected by its object id. showAtView darkens the status
 * bar and dismiss restores it, so the context must be an Activity.
 */
package com.alveno.map.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.adapter.ItemFactory;
import com.alveno.map.adapter.LocationDataItemFactory;
import com.alveno.map.adapter.OnItemClickListener;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.ui.utils.StatusBarUtils;
import com.fenrovia.engine.SAILS;

import java.util.List;

public class LocShareDialog {

    private Context context;
    private View rootView;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;

    private RegionListAdapter adapter;
    private List<LocationRegionData> regions;
    private TextView peopleCountView;
    /**
     * Object id of the entry treated as selected. It stays empty until the list has a non-null
     * first entry.
     */
    private String selectedObjectId = "";

    public LocShareDialog(Context context, SAILS sdk, List<LocationRegionData> regions,
                          View.OnClickListener closeListener,
                          View.OnClickListener shareListener,
                          OnItemClickListener onItemClickListener) {
        this.context = context;
        this.regions = regions;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_loc_share2, null);
        peopleCountView = rootView.findViewById(R.id.tv_people);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        rootView.findViewById(R.id.iv_close).setOnClickListener(closeListener);
        rootView.findViewById(R.id.iv_share).setOnClickListener(shareListener);
        // The share icon is hidden when no share listener is registered with XJMapSDK, so
        // shareListener then cannot be reached.
        if (XJMapSDK.getShareListener() == null) {
            rootView.findViewById(R.id.iv_share).setVisibility(View.GONE);
        }
        int count = 0;
        // Counts the entries whose isActive is true, so three entries with two active show 2
        // through the ipsmap_loc_share_people format.
        for (LocationRegionData region : this.regions) {
            if (region.isActive()) {
                count++;
            }
        }
        peopleCountView.setText(context.getString(R.string.ipsmap_loc_share_people, count));
        // 列表
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Child views are recycled when the RecyclerView detaches from its window, which happens
        // when the popup is dismissed.
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The first entry starts selected, and its id is remembered for updateRegions.
        if (this.regions.size()>0&&this.regions.get(0)!=null) {
            selectedObjectId = this.regions.get(0).getObjectId();
            this.regions.get(0).setSelected(true);
        }
        // The adapter wraps this.regions itself, so the in-place changes made in updateRegions are
        // what it then shows.
        adapter = new RegionListAdapter(this.regions);
        ItemFactory<LocationDataItemFactory.LocationDataViewHolder> factory = new LocationDataItemFactory(context, sdk);
        factory.setOnItemClickListener(onItemClickListener);
        adapter.addItemFactory(factory);
        recyclerView.setAdapter(adapter);
        // Not outside-touchable, so taps outside do not close it; it closes only through dismiss.
        popupWindow = new PopupWindow(rootView, DensityUtils.getScreenWidth(context), DensityUtils.dp2px(context, 130));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogTop);
    }

    /**
     * Only acts once the popup exists. Because regions is cleared before list is copied in, list
     * must be a different object from the constructor's list.
     */
    public void updateRegions(List<LocationRegionData> list) {
        if (popupWindow != null) {
            regions.clear();
            regions.addAll(list);
            int count = 0;
            for (LocationRegionData region : regions) {
                if (region != null && region.isActive()) {
                    count++;
                }
            }
            peopleCountView.setText(context.getString(R.string.ipsmap_loc_share_people, count));
            boolean selected = false;
            // Keeps the earlier selection if its id is still present: with "b" selected and new
            // ids [a, b, c], b is selected again. With [a, c], the first entry a is selected and
            // its id becomes the tracked one. An empty list keeps the old id.
            for (int i = 0; i < regions.size(); i++) {
                LocationRegionData region = regions.get(i);
                if (selectedObjectId.equals(region.getObjectId())) {
                    selected = true;
                    region.setSelected(true);
                    break;
                }
            }
            if (!selected && regions.size() > 0) {
                selectedObjectId = regions.get(0).getObjectId();
                regions.get(0).setSelected(true);
            }
            adapter.setDataList(this.regions);
        }
    }

    public void showAtView(View view) {
        if (popupWindow.isShowing()) {
            return;
        }
        // Anchored at the top with no offset; view only supplies the window the popup attaches to.
        popupWindow.showAtLocation(view, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_blackTranslucent));
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            // The count text is cleared here and is written again only by the constructor and
            // updateRegions.
            peopleCountView.setText("");
            popupWindow.dismiss();
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
        }
    }

}
