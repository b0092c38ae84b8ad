/*
 * Holds a genre for the icon grid: its id, name, type, subtype, icon URL, sort order and useMap
 * flag, with a getter and setter for each. Unlike LocationRegionTagData, it defines no ordering,
 * so callers sort it themselves. Strings start null, order starts 0 and useMap starts false.
 */
package com.alveno.location.xunjimap.model.bean;

/** A genre shown as an icon in the search screen. */
public class LocationRegionIconData {
    private String objectId;
    private String name;
    private String type;
    private String subtype;
    private String iconUrl;
    /**
     * Plain value with no checks; negative numbers are kept as given.
     */
    private int order;
    /**
     * Plays the same role as POIGenre.useMap; this class only stores the value and applies no
     * matching itself.
     */
    private boolean useMap;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isUseMap() {
        return useMap;
    }

    public void setUseMap(boolean useMap) {
        this.useMap = useMap;
    }
}
