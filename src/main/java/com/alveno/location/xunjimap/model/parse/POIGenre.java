package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A kind of place (coffee, toilets, ...): shown as an icon or a tag, matched against POIs or, for
 * map genres, against the map's own regions by type and subtype.
 */
@ParseClassName("POIGenre")
public class POIGenre extends ParseObject {

    public String getName() {
        return getString("name");
    }

    public String getType() {
        return getString("type");
    }

    public String getSubtype() {
        return getString("subtype");
    }

    public String getIconUrl() {
        return getString("iconUrl");
    }

    /**
     * 0 when the row has no order.
     */
    public int getOrder() {
        return getInt("order");
    }

    /**
     * getBoolean gives false when missing, so a genre is matched against POIs unless useMap is
     * set.
     */
    public boolean useMap() {
        return getBoolean("useMap");
    }
}
