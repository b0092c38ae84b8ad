/*
 * Search page showing stored search history as a list and hot genre tags as chips, which returns a
 * search's hits to the hosting activity. History is kept in shared preferences as a JSON array of
 * strings: loadSearchHistory reads it into historyList, while removing a row rewrites it and
 * clearing deletes it. Tapping a history row runs a synonym search through the presenter, and
 * tapping a chip runs a genre filter. Both reply through onSearchResult or onGenreResult, which on
 * any hit set RESULT_OK, hide the keyboard and finish the activity 500 ms later.
 */
package com.alveno.map.search.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.location.xunjimap.utils.KeyboardUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.adapter.OnItemClickListener;
import com.alveno.map.adapter.SearchHistoryAdapter;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.base.BaseMvpFragment;
import com.alveno.map.presenter.GenrePresenter;
import com.alveno.map.presenter.contract.SearchView;
import com.alveno.map.ui.widget.TagContainerLayout;
import com.alveno.map.ui.widget.TagView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HistorySearchFragment extends BaseMvpFragment<GenrePresenter> implements
        View.OnClickListener, SearchView {

    private String searchId;
    private String searchType;
    /**
     * Backs historyAdapter and is changed in place, so the adapter always sees the current
     * entries.
     */
    private List<String> historyList;
    private RegionListAdapter historyAdapter;
    private RecyclerView historyRecyclerView;
    private TagContainerLayout tagContainer;

    /**
     * Taken from DataHolder and possibly null; chip taps are ignored when it is null or empty,
     * while history taps pass it on unchanged.
     */
    private ArrayList<LocationRegionData> regions;
    /**
     * Parallel to the chip texts: entry i is the genre for chip i.
     */
    private List<LocationRegionIconData> hotTags;

    /**
     * Called from the delayed handler after onSearchResult has already set the result.
     */
    private void finishAfterSearch() {
        activity.finish();
    }

    private void finishAfterHotSearch() {
        activity.finish();
    }

    /**
     * The "id" and "type" arguments set here are read back in initData.
     */
    public static HistorySearchFragment newInstance(String id, String type) {
        HistorySearchFragment fragment = new HistorySearchFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_fragment_search_history;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        tagContainer = rootView.findViewById(R.id.tagcontainerLayout);
        historyRecyclerView = rootView.findViewById(R.id.recyclerView);
        rootView.findViewById(R.id.tv_clear).setOnClickListener(this);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        searchId = getArguments().getString("id");
        searchType = getArguments().getString("type");

        regions = DataHolder.getInstance().getLocationRegions();

        tagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                if (regions != null && regions.size() > 0) {
                    // Assumes the tapped chip's position has a matching entry in hotTags.
                    presenter.filterPoisByGenre(searchId, hotTags.get(position), regions);
                }
            }

            @Override
            public void onTagCrossClick(int position) {}

            @Override
            public void onTagLongClick(int position, String text) {}
        });

    }

    @Override
    protected void onVisible() {

    }

    @Override
    protected void initViews() {
        hotTags = new ArrayList<>();

        historyList = new ArrayList<>();
        historyAdapter = new RegionListAdapter(historyList);
        SearchHistoryAdapter historyItemAdapter = new SearchHistoryAdapter(context);
        historyItemAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onHistoryItemClick(position);
            }
        });
        historyItemAdapter.setOnItemDeleteListener(t -> removeHistoryItem(t));
        historyAdapter.addItemFactory(historyItemAdapter);
        historyRecyclerView.setAdapter(historyAdapter);

        presenter.loadProjectGenres(searchId);
        // History is read from preferences synchronously, right after the genre request is sent.
        loadSearchHistory();
    }

    private void onHistoryItemClick(int position) {
        // Guards only against an empty list; the position comes from the clicked row.
        if (historyList.size() > 0) {
            presenter.searchBySynonym(searchId, historyList.get(position),
                    "Search History", regions);
        }
    }

    private void removeHistoryItem(int location) {
        if (historyList.size() > 0) {
            // Removes by index using the int overload, notifies only that row, and saves what is
            // left. For example, ["a","b","c"] minus index 1 is stored as ["a","c"].
            historyList.remove(location);
            historyAdapter.notifyItemRemoved(location);
            SpUtils.setSearchHistory(context, new JSONArray(historyList).toString());
        }
    }

    @Override
    public void onSearchResult(String content, String source, ArrayList<LocationRegionData> datas) {
        // Logs the query, the hit count and the source label, such as "Search History", before the
        // result is handled.
        MixpanelEvent.search(content, datas.size(), source);
        if (datas.size() == 0) {
            // With no hits, a toast naming the query appears and the page stays open.
            T.showShort(getString(R.string.ipsmap_no_search_result, content));
        } else {
            KeyboardUtils.hideKeyboard(activity);
            Intent intent = new Intent();
            intent.putExtra("result_search_content", content);
            intent.putExtra("result_search_result", datas);
            intent.putExtra("type", searchType);
            activity.setResult(Activity.RESULT_OK, intent);

            // Close shortly after the keyboard has been hidden
            new Handler().postDelayed(() -> finishAfterSearch(), 500);
        }
    }

    @Override
    public void onGenreResult(LocationRegionIconData iconData, ArrayList<LocationRegionData> datas) {
        MixpanelEvent.search(iconData.getName(), datas.size(), "Search Hot");
        if (datas.size() == 0) {
            T.showShort(R.string.ipsmap_no_result);
        } else {
            KeyboardUtils.hideKeyboard(activity);
            Intent intent = new Intent();
            intent.putExtra("result_search_content", iconData.getName());
            intent.putExtra("result_search_result", datas);
            intent.putExtra("type", searchType);
            activity.setResult(Activity.RESULT_OK, intent);

            // Same 500 ms delay as a text search, applied after the result has been set.
            new Handler().postDelayed(() -> finishAfterHotSearch(), 500);
        }
    }

    @Override
    public void showGenres(List<LocationRegionIconData> genres) {

    }

    @Override
    public void showTags(List<LocationRegionTagData> tags) {

    }

    @Override
    public void showHotTags(List<String> tags, List<LocationRegionIconData> regions) {
        // Here regions is the parameter, the genre list paired with tags, not the field; the
        // caller's list is kept without copying.
        this.hotTags = regions;
        tagContainer.setTags(tags);
    }

    public void loadSearchHistory() {
        // Cleared first so that reloading does not duplicate entries.
        historyList.clear();
        String history = SpUtils.getSearchHistoryJson(context);
        // Null or empty stored history leaves the list empty.
        if (!TextUtils.isEmpty(history)) {
            try {
                JSONArray array = new JSONArray(history);
                for (int i = 0; i < array.length(); i++) {
                    // optString returns text for each element instead of throwing.
                    String result = array.optString(i);
                    historyList.add(result);
                }
                historyAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A malformed stored string is only logged; the exception comes before any entry
                // is added, so the list stays empty.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_clear) {
            // Empties the list, the adapter and the stored preference together.
            historyList.clear();
            historyAdapter.notifyDataSetChanged();
            SpUtils.clearSearchHistory(context);
        }
    }
}
