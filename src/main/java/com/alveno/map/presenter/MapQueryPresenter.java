/*
 * Runs the Parse queries behind a map screen and reports the results to a MapActionListener:
 * navigation photos, voice search by synonym, POIs by link, location-sharing groups and their
 * members, and LSR file records. Each public method builds a query and passes a callback that
 * converts the results and calls the view only while it is attached. The voice search chains a
 * synonym lookup into a name search that also matches the locations held by DataHolder. Most
 * failures go to onError, but the group checks log the exception and show a toast instead.
 */
package com.alveno.map.presenter;

import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.PhotoData;
import com.alveno.location.xunjimap.model.parse.AndroidLSR;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.model.parse.NavigationPhoto;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.location.xunjimap.model.parse.Synonym;
import com.alveno.location.xunjimap.utils.DateUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.base.BasePresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.ui.widget.LoadingDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class MapQueryPresenter extends BasePresenter<MapActionListener> {

    /**
     * Loads up to 1000 photos for a building; the cache-then-network policy can call the callback
     * twice, once with cached and once with fresh results; the list is rebuilt on each callback.
     */
    public void loadPhotos(String buildingId) {
        final List<PhotoData> photoDataList = new ArrayList<>();
        ParseQuery<NavigationPhoto> query = ParseQuery.getQuery(NavigationPhoto.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("buildingId", buildingId).setLimit(1000);
        query.findInBackground((List<NavigationPhoto> list, ParseException e) -> onPhotosLoaded(photoDataList, list, e));
    }

    private void onPhotosLoaded(List<PhotoData> photoDataList, List<NavigationPhoto> list, ParseException e) {
        if (e != null) {
            onError(e);
            return;
        }
        photoDataList.clear();
        for (int i = 0; i < list.size(); i++) {
            PhotoData data = new PhotoData();
            NavigationPhoto photo = list.get(i);
            data.setUrl(photo.getUrl());
            data.setBuildingId(photo.getBuildingId());
            data.setComment(photo.getComment());
            data.setObjectId(photo.getObjectId());
            data.setSelfId(photo.getSelfId());
            photoDataList.add(data);
        }
        if (isViewAttached()) {
            getView().onPhotosLoaded(photoDataList);
        }
    }

    public void searchSynonym(String projectId, String keyword) {
        final List<String> names = new ArrayList<>();
        ParseQuery<Synonym> query = ParseQuery.getQuery(Synonym.class);
        query.whereEqualTo("synonym", keyword);
        // The typed keyword is kept as the fallback search term in case no synonym row matches.
        query.findInBackground((List<Synonym> list, ParseException e) -> onSynonymsLoaded(names, keyword, projectId, list, e));
    }

    public void loadLocationShares(String projectId) {
        final List<String> groupIdList = new ArrayList<>();
        ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
        ParseQuery<LocationShare> query = ParseQuery.getQuery(LocationShare.class);
        query.whereEqualTo("project", project);
        query.whereEqualTo("owner", true);
        // Limits the result to owner shares of this project updated after the date that
        // DateUtils.dateDiff derives from now with an offset of -1.
        query.whereGreaterThan("updatedAt", DateUtils.dateDiff(new Date(), -1));
        query.findInBackground((List<LocationShare> list, ParseException e) -> onGroupIdsLoaded(groupIdList, list, e));
    }

    /**
     * Server POIs come first, then every entry of regions whose name contains any of the names,
     * ignoring case. The first name is what gets reported as the keyword.
     */
    private void onPoisFound(ArrayList regions, List names, String keyword, List pois, ParseException e) {
        if (e != null) {
            onError(e);
            return;
        }
        ArrayList<LocationRegionData> regionDatas = new ArrayList<>();
        if (pois.size() > 0) {
            for (POI poi : (List<POI>) pois) {
                regionDatas.add(new LocationRegionData(poi.getName(), poi.getFloorName(), poi.getLongitude(), poi.getLatitude()));
            }
        }
        for (LocationRegionData regionData : (ArrayList<LocationRegionData>) regions) {
            for (String name : (List<String>) names) {
                if (regionData.getName().toUpperCase().contains(name.toUpperCase())) {
                    regionDatas.add(regionData);
                }
            }
        }
        if (isViewAttached()) {
            getView().onVoiceSearchResult(keyword, regionDatas);
        }
    }

    /**
     * Only the first name is sent to the server, in three case variants combined with OR. All
     * names, however, are matched against the DataHolder regions in onPoisFound.
     */
    private void searchByName(String projectId, List<String> names) {
        if (names != null && names.size() != 0) {
            final String keyword = names.get(0);
            // The local matching uses the list DataHolder returns at the moment the search starts.
            final ArrayList<LocationRegionData> locationList = DataHolder.getInstance().getLocationRegions();
            ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
            ParseQuery<POI> query1 = ParseQuery.getQuery(POI.class)
                    .whereEqualTo("project", project).whereContains("name", keyword);
            ParseQuery<POI> query2 = ParseQuery.getQuery(POI.class)
                    .whereEqualTo("project", project).whereContains("name", keyword.toUpperCase());
            ParseQuery<POI> query3 = ParseQuery.getQuery(POI.class)
                    .whereEqualTo("project", project).whereContains("name", keyword.toLowerCase());
            List<ParseQuery<POI>> queries = new ArrayList<>();
            queries.add(query1);
            queries.add(query2);
            queries.add(query3);
            ParseQuery<POI> query = ParseQuery.or(queries);
            query.orderByAscending("floor").findInBackground((List<POI> list, ParseException e) -> onPoisFound(locationList, names, keyword, list, e));
        }
    }

    private void onSynonymsLoaded(List<String> names, String keyword, String projectId, List<Synonym> list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            if (list.size() > 0) {
                Synonym synonym = list.get(0);
                JSONArray jsonArray = synonym.getJSONArray("synonym");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String name = jsonArray.optString(i);
                    // Only names from the synonym row pass through normalizeKeyword; the fallback
                    // keyword below is used exactly as typed.
                    names.add(normalizeKeyword(name));
                }
            }
            if (names.size() == 0) {
                names.add(keyword);
            }
            searchByName(projectId, names);
        }
    }

    public void loadPoiByLink(String projectId, String link, LoadingDialog loadingDialog) {
        // The dialog is shown before the query and is dismissed first thing in onPoiLoaded, on
        // success and failure alike.
        loadingDialog.show();
        ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
        ParseQuery<POI> query = ParseQuery.getQuery(POI.class);
        query.whereEqualTo("project", project).whereEqualTo("link", link);
        query.orderByAscending("floor");
        // getFirstInBackground reports an error when no POI has this link, so a missing link ends
        // in onError. When several POIs match, the one with the lowest floor value wins.
        query.getFirstInBackground((POI poi, ParseException e) -> onPoiLoaded(loadingDialog, poi, e));
    }

    private void onPoiLoaded(LoadingDialog loadingDialog, POI poi, ParseException e) {
        loadingDialog.dismiss();
        if (e != null) {
            onError(e);
            return;
        }
        // If the view has detached, the POI is dropped, although the dialog has already been
        // dismissed.
        if (isViewAttached())
            getView().onPoiSelected(poi);
    }

    /**
     * Collects one group id per share, in the order returned and without removing repeats, and
     * hands them to the share group dialog.
     */
    private void onGroupIdsLoaded(List<String> groupIdList, List<LocationShare> list, ParseException e) {
        if (e != null) {
            onError(e);
            return;
        }

        for (LocationShare share : list) {
            groupIdList.add(share.getGroupId());
        }
        if (isViewAttached())
            getView().showShareGroupDialog(groupIdList);
    }

    /**
     * Counts every share of this group in the project, newest first, including shares flagged as
     * quit.
     */
    public void checkGroupId(String projectId, String groupId) {
        ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
        ParseQuery<LocationShare> query = ParseQuery.getQuery(LocationShare.class);
        query.whereEqualTo("project", project);
        query.whereEqualTo("groupId", groupId);
        query.orderByDescending("createdAt");
        query.findInBackground((List<LocationShare> list, ParseException e) -> onGroupChecked(groupId, list, e));
    }

    private void onGroupChecked(String groupId, List<LocationShare> list, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            T.showShort(R.string.ipsmap_wrong_groupId);
            return;
        }
        if (list.size() == 0) {
            T.showShort(R.string.ipsmap_wrong_groupId);
            return;
        }
        // A group with 9 or more shares is treated as full, so only groups of 1 to 8 shares reach
        // onShareListLoaded. Errors and unknown ids both show the same wrong-id message.
        if (list.size() >= 9) {
            T.showShort("群已经满了");
            return;
        }
        if (isViewAttached()) {
            getView().onShareListLoaded(groupId, list);
        }
    }

    /**
     * Unlike checkGroupId, this skips shares flagged isQuit (shares without the field still match)
     * and lists the newest update first. showError only decides whether a failure shows a toast,
     * because failures here never reach onError.
     */
    public void loadGroupMembers(String projectId, String groupId, boolean showError) {
        ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
        ParseQuery<LocationShare> query = ParseQuery.getQuery(LocationShare.class);
        query.whereEqualTo("project", project);
        query.whereNotEqualTo("isQuit", true);
        query.whereEqualTo("groupId", groupId);
        query.orderByDescending("updatedAt");
        query.findInBackground((List<LocationShare> list, ParseException e) -> onGroupMembersLoaded(showError, groupId, list, e));
    }

    private void onGroupMembersLoaded(boolean showError, String groupId, List<LocationShare> list, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            if (showError)
                T.showShort(R.string.ipsmap_wrong_groupId);
            return;
        }
        if (isViewAttached()) {
            getView().onLocationSharesLoaded(groupId, list);
        }
    }

    /**
     * Fills the caller-owned lsrList in place, oldest update first and capped at 1000. The list is
     * cleared on each callback because the cache-then-network policy can deliver cached and then
     * fresh results.
     */
    public void loadLsrData(final ArrayList<AndroidLSRData> lsrList, String buildingId, final String lsrBuildingId) {
        ParseQuery<AndroidLSR> query = ParseQuery.getQuery(AndroidLSR.class);
        query.orderByAscending("updatedAt").whereEqualTo("buildingId", buildingId)
                .setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK).setLimit(1000);
        query.findInBackground(new FindCallback<AndroidLSR>() {
            @Override
            public void done(List<AndroidLSR> list, ParseException e) {
                if (e != null) {
                    onError(e);
                    return;
                }

                lsrList.clear();
                for (int i = 0; i < list.size(); i++) {
                    AndroidLSR androidLSR = list.get(i);
                    AndroidLSRData data = new AndroidLSRData();
                    // Each record is tagged with lsrBuildingId, not with the buildingId used in
                    // the query.
                    data.setBuildingId(lsrBuildingId);
                    data.setName(androidLSR.getName());
                    data.setUpdateAt(androidLSR.getUpdatedAt());
                    data.setFile(androidLSR.getFileObject());
                    lsrList.add(data);
                }
                if (isViewAttached())
                    getView().onLsrDataLoaded(lsrList);
            }
        });
    }
}
