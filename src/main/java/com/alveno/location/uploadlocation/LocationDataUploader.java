/*
 * Reads the Background rows of one mapping project in entry-time order, at most 1000 of them, and
 * narrows them to one device when the upload type is 0. The query runs in the background. Its
 * callback copies each row into a BackgroundData and passes the list to the static listener on
 * XJClient. On error the listener gets null, and when no rows match it gets an empty list. When no
 * listener is set, the result is dropped.
 */
package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.alveno.location.xunjimap.model.parse.Background;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the visits recorded on a map and hands them to the listener registered on XJClient:
 * upload type 0 reads this device's visits, any other type those of every device.
 */
public class LocationDataUploader {
    /**
     * Starts at 0, so until setUploadType is called, upload reads only the given device's rows.
     */
    private int uploadType;

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public void upload(String mapId, String deviceId) {
        ParseQuery<Background> query = ParseQuery.getQuery(Background.class);
        // The project is matched by a pointer to a MappingProject with this id, built without
        // fetching that object.
        query.whereEqualTo("project", ParseObject.createWithoutData("MappingProject", mapId));
        if (uploadType == 0) {
            query.whereEqualTo("deviceId", deviceId);
        }
        // Rows beyond the first 1000 by enterAt are not returned, so a long history is cut off at
        // its oldest 1000 visits.
        query.orderByAscending("enterAt").setLimit(1000);
        query.findInBackground((list, e) -> {
            // Stays null when e is set, which lets the listener tell a failed read from an empty
            // one.
            List<BackgroundData> data = null;
            if (e == null) {
                data = new ArrayList<>();
                for (Background background : list) {
                    BackgroundData item = new BackgroundData();
                    // Only these six fields are copied; locationRegions, userDescription and
                    // phoneNumber stay null in each item.
                    item.setLocationRegion(background.getLocationRegion());
                    item.setFloorName(background.getFloorName());
                    item.setEnterAt(background.getEnterAt());
                    item.setLeaveAt(background.getLeaveAt());
                    item.setLonLat(background.getLonLat());
                    item.setDurationTime(background.getDurationTime());
                    data.add(item);
                }
            }
            if (XJClient.userAllBackgroundDataListener != null) {
                XJClient.userAllBackgroundDataListener.onUserAllBackgroundData(data);
            }
        });
    }
}
