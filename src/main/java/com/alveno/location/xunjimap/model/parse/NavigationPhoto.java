package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A picture of a transfer (by its number in the building) that guidance shows at a floor change.
 */
@ParseClassName("NavigationPhoto")
public class NavigationPhoto extends ParseObject {

    public String getBuildingId() {
        return getString("buildingId");
    }

    public String getUrl() {
        return getString("url");
    }

    public String getComment() {
        return getString("comment");
    }

    /**
     * The transfer's number within buildingId; 0 when the row has none.
     */
    public int getSelfId() {
        return getInt("selfId");
    }
}
