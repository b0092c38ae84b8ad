package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A place of a project: its name, floor, position, genre, sort order and deep-link key.
 */
@ParseClassName("POI")
public class POI extends ParseObject {

    public String getName() {
        return getString("name");
    }

    /**
     * Read from the key "floor", though the getter is named getFloorName.
     */
    public String getFloorName() {
        return getString("floor");
    }

    /**
     * getDouble gives 0 when missing, so a POI without a position reads as 0, 0.
     */
    public double getLongitude() {
        return getDouble("longitude");
    }

    public double getLatitude() {
        return getDouble("latitude");
    }

    public int getOrder() {
        return getInt("order");
    }

    public ParseObject getGenre() {
        return getParseObject("genre");
    }

    public String getLink() {
        return getString("link");
    }
}
