/*
 * Loads a device's background location records for one project from Parse a page at a time and
 * keeps every loaded page in memory. It turns them into a flat display list of date headers and
 * entries for a BackgroundView. loadBackgrounds queries one page using the current page number,
 * and onBackgroundsLoaded converts the results to BackgroundData. groupByDate then merges them
 * into the accumulated list and rebuilds the display list before it goes to the view. Callers
 * advance or reset paging through setPage before loading; page 1 discards earlier records, while
 * later pages append.
 */
package com.alveno.map.presenter;

import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.alveno.location.xunjimap.model.parse.Background;
import com.alveno.location.xunjimap.utils.DateUtils;
import com.alveno.map.base.BasePresenter;
import com.alveno.map.presenter.contract.BackgroundView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BackgroundPresenter extends BasePresenter<BackgroundView> {
    /**
     * Page numbers start at 1; the value drives both the skip of the next query and the reset rule
     * in groupByDate.
     */
    private int page = 1;
    private int pageSize = 30;
    private List<Object> displayItems = new ArrayList<>();
    private List<BackgroundData> backgrounds = new ArrayList<>();

    /**
     * Skips pageSize × (page − 1) records in enterAt order, so page 3 with pageSize 30 skips 60
     * and fetches records 61 to 90.
     */
    public void loadBackgrounds(String projectId, String deviceId) {
        final List<BackgroundData> items = new ArrayList<>();
        ParseQuery<Background> query = ParseQuery.getQuery(Background.class);
        query.whereEqualTo("project", ParseObject.createWithoutData("MappingProject", projectId));
        query.whereEqualTo("deviceId", deviceId);
        query.orderByAscending("enterAt").setLimit(pageSize).setSkip(pageSize * (page - 1));
        query.findInBackground((List<Background> list, ParseException e) -> onBackgroundsLoaded(items, list, e));
    }

    public int getPage() {
        return page;
    }

    /**
     * Reports another page only when the accumulated count is exactly page × pageSize: 60 records
     * on page 2 gives true, 45 gives false, and an empty list gives false.
     */
    public boolean hasMore() {
        boolean more = false;
        int size = backgrounds.size();
        if (size != 0 && size == page * pageSize) {
            more = true;
        }
        return more;
    }

    private void onBackgroundsLoaded(List<BackgroundData> items, List<Background> list, ParseException e) {
        if (e != null) {
            onError(e);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Background background = list.get(i);
            BackgroundData data = new BackgroundData();
            data.setLocationRegion(background.getLocationRegion());
            data.setLocationRegions((ArrayList) background.getLocationRegions());
            data.setFloorName(background.getFloorName());
            data.setEnterAt(background.getEnterAt());
            data.setLeaveAt(background.getLeaveAt());
            data.setLonLat(background.getLonLat());
            data.setDurationTime(background.getDurationTime());
            data.setUserDescription(background.getUserDescription());
            data.setPhoneNumber(background.getPhoneNumber());
            items.add(data);
        }
        groupByDate(items);
        // The view receives the presenter's own displayItems list, which the next load clears and
        // refills.
        if (isViewAttached()) {
            getView().onFootprintsLoaded(displayItems);
        }
    }

    // Builds the display list: a date header followed by the entries of that date
    private void groupByDate(List<BackgroundData> items) {
        if (page == 1) {
            backgrounds.clear();
        }
        backgrounds.addAll(items);
        // Every lastOne flag is reset here because entries kept from earlier pages may have been
        // marked as the last of their day or of the whole list.
        for (int i = 0; i < backgrounds.size(); i++) {
            backgrounds.get(i).setLastOne(false);
        }
        // With no records at all the display list is left empty.
        displayItems.clear();
        if (backgrounds.size() > 0) {
            BackgroundData bg1 = backgrounds.get(0);
            String prevDate = DateUtils.getSimpleDate(bg1.getEnterAt());
            displayItems.add(prevDate);
            if (backgrounds.size() == 1) {
                bg1.setLastOne(true);
            }
            displayItems.add(bg1);
            // Compares each neighbouring pair; for example, A and B on day 1 and C on day 2 yield
            // [day1, A, B(last), day2, C(last)].
            for (int i = 0; i < backgrounds.size() - 1; i++) {
                BackgroundData data1 = backgrounds.get(i);
                BackgroundData data2 = backgrounds.get(i + 1);
                String date1 = DateUtils.getSimpleDate(data1.getEnterAt());
                String date2 = DateUtils.getSimpleDate(data2.getEnterAt());
                if (!date1.equals(date2)) {  // get a new date
                    if (displayItems.size() > 1) {
                        data1.setLastOne(true);
                        displayItems.set(displayItems.size() - 1, data1);
                    }
                    displayItems.add(date2);
                }
                if (i == backgrounds.size() - 2) {  // last entry overall
                    data2.setLastOne(true);
                }
                displayItems.add(data2);
            }
        }
    }

    public void setPage(int page) {
        this.page = page;
    }
}
