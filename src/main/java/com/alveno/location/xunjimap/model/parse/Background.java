/*
 * Gives typed read access to one visit row. Each getter reads one Parse key. String, date, list
 * and geo-point getters return null when the key is missing, and getInt returns 0. The key enterAt
 * is also what LocationDataUploader orders by.
 */
package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

/**
 * One visit of a device to a region: when it entered and left, where, and who.
 */
@ParseClassName("Background")
public class Background extends ParseObject {

    public String getLocationRegion() {
        return getString("locationRegion");
    }

    /**
     * Returns null when the row has no such list.
     */
    public List<String> getLocationRegions() {
        return getList("locationRegions");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public Date getEnterAt() {
        return getDate("enterAt");
    }

    public Date getLeaveAt() {
        return getDate("leaveAt");
    }

    public ParseGeoPoint getLonLat() {
        return getParseGeoPoint("lonLat");
    }

    /**
     * Returns 0 when the key is missing or holds no number, so a zero duration and a missing one
     * look the same.
     */
    public int getDurationTime() {
        return getInt("durationTime");
    }

    public String getUserDescription() {
        return getString("userDescription");
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }
}
