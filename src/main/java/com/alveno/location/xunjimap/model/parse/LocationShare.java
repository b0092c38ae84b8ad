/*
 * Gives typed read access to one member's row in a location-sharing group: the group, user name,
 * device, floor name and geo point. Each getter reads one key and returns null when that key is
 * absent.
 */
package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * One member's position in a location-sharing group.
 */
@ParseClassName("LocationShare")
public class LocationShare extends ParseObject {

    public String getGroupId() {
        return getString("groupId");
    }

    public String getUserName() {
        return getString("userName");
    }

    public String getDeviceId() {
        return getString("deviceId");
    }

    /**
     * Reads the key floor, where Background uses floorName for the same kind of value.
     */
    public String getFloor() {
        return getString("floor");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }
}
