package com.alveno.map.presenter.contract;

import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.PhotoData;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.map.base.BaseView;

import java.util.ArrayList;
import java.util.List;

/** What the map presenter reports to the map screen. */
public interface MapActionListener extends BaseView {
    /** The pictures of the building's transfers. */
    void onPhotosLoaded(List<PhotoData> photos);

    /** The places that a spoken keyword found. */
    void onVoiceSearchResult(String keyword, ArrayList<LocationRegionData> places);

    /** The place that a deep link names. */
    void onPoiSelected(POI poi);

    /** The location-sharing groups of the project. */
    void showShareGroupDialog(List<String> groupIds);

    /** The members of the group that a PIN names. */
    void onShareListLoaded(String groupId, List<LocationShare> members);

    /** The members of the user's group. */
    void onLocationSharesLoaded(String groupId, List<LocationShare> members);

    /** The recorded signal-data files of the building. */
    void onLsrDataLoaded(ArrayList<AndroidLSRData> files);
}
