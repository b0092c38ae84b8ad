package com.alveno.map.presenter.contract;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.map.base.BaseView;

import java.util.ArrayList;
import java.util.List;

/** What the search presenter reports to the search screens. */
public interface SearchView extends BaseView {
    /** The genres shown as icons. */
    void showGenres(List<LocationRegionIconData> genres);

    /** The genres shown as tag rows, with their places. */
    void showTags(List<LocationRegionTagData> tags);

    /** The hot genres: their names and the genres. */
    void showHotTags(List<String> names, List<LocationRegionIconData> genres);

    /** The places of a genre that the user picked. */
    void onGenreResult(LocationRegionIconData genre, ArrayList<LocationRegionData> places);

    /** The places that a keyword found, with the keyword and the way it was entered. */
    void onSearchResult(String keyword, String way, ArrayList<LocationRegionData> places);
}
