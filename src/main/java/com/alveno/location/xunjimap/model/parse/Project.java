/*
 * Reads the fields of a MappingProject row of the Parse backend through typed getters, each
 * looking up one key on the loaded object. Nothing is fetched here, so the row must already have
 * been fetched or queried. Parse gives null for a missing string or geo point, and 0 or false for
 * a missing number or boolean.
 */
package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;

/**
 * A mapped building: its engine building id and token, map view defaults, locating thresholds and
 * POI genres.
 */
@ParseClassName("MappingProject")
public class Project extends ParseObject {

    public String getName() {
        return getString("name");
    }

    public String getBuildingId() {
        return getString("buildingId");
    }

    public String getBuildingIdBg() {
        return getString("buildingIdBg");
    }

    public String getToken() {
        return getString("token");
    }

    public int getGpsFloorlayer() {
        return getInt("gpsFloorlayer");
    }

    public int getInToOut() {
        return getInt("inToOut");
    }

    public int getOutToIn() {
        return getInt("outToIn");
    }

    public int getPowerThreshold() {
        return getInt("powerThreshold");
    }

    public double getAngle() {
        return getDouble("angle");
    }

    public double getZoom() {
        return getDouble("zoom");
    }

    public double getNavigationZoom() {
        return getDouble("navigationZoom");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public ParseGeoPoint getCenterPoint() {
        return getParseGeoPoint("centerPoint");
    }

    public double getGpsoffsetLat() {
        return getDouble("gpsoffsetLat");
    }

    public double getGpsoffsetLon() {
        return getDouble("gpsoffsetLon");
    }

    public boolean isWiFi() {
        return getBoolean("wifi");
    }

    /**
     * A relation is a query handle on the linked POIGenre rows, not the rows themselves; its
     * genres load only when its query is run.
     */
    public ParseRelation<POIGenre> getGenres() {
        return getRelation("genres");
    }
}
