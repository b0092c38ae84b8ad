/*
 * Holds a genre for the tag rows: its name, type, icon URL, order, useMap flag and the places
 * under it. Sorting compares order alone. The place list is stored as passed, with no copy, and is
 * null until set.
 */
package com.alveno.location.xunjimap.model.bean;

import java.util.List;

/** A genre shown as a row of tags, with its places; sorted by order. */
public class LocationRegionTagData implements Comparable<LocationRegionTagData> {
    private String name;
    private String type;
    private String iconUrl;
    private int order;
    private boolean useMap;
    /**
     * The caller's list is kept as is, so later changes to that list show up here too.
     */
    private List<LocationRegionData> locationRegionDatas;

    @Override
    public int compareTo(LocationRegionTagData other) {
        // Two tags with the same order compare as equal. Because Collections.sort is stable,
        // orders 2, 1, 2 sort to 1 followed by the two 2s in their original order.
        return Integer.compare(order, other.order);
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

    public List<LocationRegionData> getLocationRegionDatas() {
        return locationRegionDatas;
    }

    public void setLocationRegionDatas(List<LocationRegionData> locationRegionDatas) {
        this.locationRegionDatas = locationRegionDatas;
    }
}
