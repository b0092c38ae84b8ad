/*
 * Parse object stored under the server class CarCheck2, with typed getters for its columns. The
 * static fields name those column keys, but the getters pass literal strings, so editing a field
 * does not change what the getters read. getUpdatedAt2 simply returns the Parse-managed update
 * time.
 */
package com.alveno.map.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("CarCheck2")
public class CarCheck extends ParseObject {
    public static String deviceId = "deviceId";
    public static String location = "location";
    public static String isFinish = "isFinish";
    public static String regionName = "regionName";
    public static String floor = "floor";
    public static String updatedAt = "updatedAt";
    public static String project = "project";

    public String getDeviceId() {
        return getString("deviceId");
    }

    /**
     * Parse's getBoolean yields false when the key is absent.
     */
    public boolean getFinish() {
        return getBoolean("isFinish");
    }

    public String getFloor() {
        return getString("floor");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    public ParseObject getProject() {
        return getParseObject("project");
    }

    public String getRegionName() {
        return getString("regionName");
    }

    public Date getUpdatedAt2() {
        return getUpdatedAt();
    }
}
