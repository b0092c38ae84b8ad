/*
 * Search page showing a swipeable pager of genre icons and a list of region tags for one search
 * id. The user's choice goes back to the hosting activity as an activity result. initData reads
 * the id and type arguments and the cached regions, and initViews, which needs those values,
 * builds adapters over lists the fragment owns and then calls onRefresh to request tags from the
 * presenter. Replies arrive through SearchView callbacks: showGenres and showTags refill the owned
 * lists in place, and onGenreResult passes a genre filter's hits back. Every result path sets
 * RESULT_OK with a "type" extra and finishes the activity.
 */
package com.alveno.map.search.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.adapter.RegionTagAdapter;
import com.alveno.map.search.recycler.GenrePagerAdapter;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.base.BaseMvpFragment;
import com.alveno.map.presenter.GenrePresenter;
import com.alveno.map.presenter.contract.SearchView;
import com.alveno.map.ui.widget.WrapContentViewPager;

import java.util.ArrayList;
import java.util.List;

public class GenreSearchFragment extends BaseMvpFragment<GenrePresenter> implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, SearchView {

    private RecyclerView genreRecyclerView;
    private WrapContentViewPager genreViewPager;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout indicatorsLayout;
    private LinearLayout genreLayout;
    private LinearLayout myLocationButton;

    private RegionListAdapter tagAdapter;
    private GenrePagerAdapter genrePagerAdapter;

    private String searchId;
    /**
     * Taken from DataHolder and possibly null; in that case a toast is shown, and the null value
     * is still passed to filterPoisByGenre.
     */
    private ArrayList<LocationRegionData> regions;

    /**
     * These are the exact lists the adapters were given, so callbacks refill them with clear and
     * addAll instead of reassigning them.
     */
    private List<LocationRegionIconData> genres;
    private List<LocationRegionTagData> tags;
    private String searchType;

    /**
     * The "id" and "type" arguments set here are read back in initData.
     */
    public static GenreSearchFragment newInstance(String id, String type) {
        GenreSearchFragment fragment = new GenreSearchFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_fragment_search_genre;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        myLocationButton = rootView.findViewById(R.id.ll_my_loc);
        indicatorsLayout = rootView.findViewById(R.id.indicators);
        swipeLayout = rootView.findViewById(R.id.swipe_layout);
        genreViewPager = rootView.findViewById(R.id.viewPager);
        genreRecyclerView = rootView.findViewById(R.id.recyclerView);
        genreLayout = rootView.findViewById(R.id.ll_genre);

        myLocationButton.setOnClickListener(this);

        genreRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        swipeLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // With scale false, the spinner starts 20 px above the top and settles 150 px down.
        swipeLayout.setProgressViewOffset(false, -20, 150);
        swipeLayout.setOnRefreshListener(this);

        // Expects the arguments written by newInstance.
        searchId = getArguments().getString("id");
        searchType = getArguments().getString("type");
        regions = DataHolder.getInstance().getLocationRegions();
        if (regions == null) {
            T.showShort(getString(R.string.ipsmap_get_locationdates_error));
        } else {
            // "target" hides the my-location shortcut and any other type shows it; if regions are
            // missing, the button keeps the visibility set in its layout.
            if (searchType.equals("target")) {
                myLocationButton.setVisibility(View.GONE);
            } else {
                myLocationButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initViews() {
        genres = new ArrayList<>();
        genrePagerAdapter = new GenrePagerAdapter(context);
        genrePagerAdapter.setData(genres, indicatorsLayout);
        genrePagerAdapter.setOnGenreClickListener(data -> searchByGenre(data));
        genreViewPager.setAdapter(genrePagerAdapter);
        // The pager adapter also serves as its own page-change listener.
        genreViewPager.addOnPageChangeListener(genrePagerAdapter);

        tags = new ArrayList<>();
        tagAdapter = new RegionListAdapter(tags);
        // Picking a tag row returns that region to the activity directly, without going through
        // the presenter.
        RegionTagAdapter regionAdapter = new RegionTagAdapter(context, data -> returnRegionResult(data));
        tagAdapter.addItemFactory(regionAdapter);
        genreRecyclerView.setAdapter(tagAdapter);
        // Starts the first tag load right away, with the refresh spinner showing.
        onRefresh();
    }

    private void searchByGenre(LocationRegionIconData iconData) {
        presenter.filterPoisByGenre(searchId, iconData, regions);
    }

    private void returnRegionResult(LocationRegionData data) {
        // Logs a count of 1 because exactly one region was chosen.
        MixpanelEvent.search(data.getName(), 1, "Search Poi");
        Intent intent = new Intent();
        intent.putExtra("result_select_region", data);
        intent.putExtra("type", searchType);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    protected void onVisible() {

    }

    @Override
    public void onGenreResult(LocationRegionIconData iconData, ArrayList<LocationRegionData> datas) {
        MixpanelEvent.search(iconData.getName(), datas.size(), "Search Genre");
        // Zero hits keep the page open with a toast; otherwise the genre name and hits go back to
        // the activity.
        if (datas.size() == 0) {
            T.showShort(R.string.ipsmap_no_result);
        } else {
            Intent intent = new Intent();
            intent.putExtra("result_search_content", iconData.getName());
            intent.putExtra("result_search_result", datas);
            intent.putExtra("type", searchType);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onSearchResult(String content, String source, ArrayList<LocationRegionData> datas) {

    }

    @Override
    public void showHotTags(List<String> suggestions, List<LocationRegionIconData> genres) {

    }

    @Override
    public void showGenres(List<LocationRegionIconData> genres) {
        this.genres.clear();
        this.genres.addAll(genres);
        if (this.genres.isEmpty()) {
            genreLayout.setVisibility(View.GONE);
        } else {
            genreLayout.setVisibility(View.VISIBLE);
        }
        genrePagerAdapter.notifyDataSetChanged();
        // Returns the pager to its first page after every refill.
        genreViewPager.setCurrentItem(0);
    }

    @Override
    public void showTags(List<LocationRegionTagData> tags) {
        // Stops the spinner that onRefresh started, then replaces the rows.
        swipeLayout.setRefreshing(false);
        this.tags.clear();
        this.tags.addAll(tags);
        tagAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        presenter.loadGenreTags(searchId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_my_loc) {
            Intent intent = new Intent();
            // The my-location choice is signalled only by this "type" value; no region extra is
            // added.
            intent.putExtra("type", "result_select_my_location");
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void showError(IpsException throwable) {
        super.showError(throwable);
        // Also stops the spinner, so a failed load does not leave it running.
        swipeLayout.setRefreshing(false);
    }
}
