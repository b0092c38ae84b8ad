package com.alveno.location.xunjimap.model.bean;

import java.util.ArrayList;

/**
 * The regions of the map that is open, shared by the map screen and the search screens; null
 * while no map is open.
 */
public class DataHolder {
    private static final DataHolder instance = new DataHolder();
    private ArrayList<LocationRegionData> locationRegions;

    public static DataHolder getInstance() {
        return instance;
    }

    /**
     * Returns the shared list itself, so a change made by one screen is seen by the others.
     */
    public ArrayList<LocationRegionData> getLocationRegions() {
        return locationRegions;
    }

    public void setLocationRegions(ArrayList<LocationRegionData> locationRegions) {
        this.locationRegions = locationRegions;
    }

    /**
     * Back to null, the no-map-open state.
     */
    public void clearLocationRegions() {
        locationRegions = null;
    }
}
