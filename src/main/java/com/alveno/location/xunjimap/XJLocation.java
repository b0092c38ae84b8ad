/*
 * Holds one location report: floor, floor description, coordinates, whether the point is inside
 * the map, and a nearest-region label. The client fills all of these except the region label.
 */
package com.alveno.location.xunjimap;

/**
 * 定位数据
 */
public class XJLocation {
    private String floor;
    private String floorDescription;
    private String nearLocationRegion;
    /**
     * Boxed, so it stays null until set.
     */
    private Double latitude;
    private Double longitude;
    /**
     * False until set. The client sets it from the map view's bounds check, independently of the
     * engine fix.
     */
    private boolean inThisMap;




    public boolean isInThisMap() {
        return inThisMap;
    }

    public void setInThisMap(boolean inThisMap) {
        this.inThisMap = inThisMap;
    }




    public String getFloorDescription() {
        return floorDescription;
    }

    public void setFloorDescription(String floorDescription) {
        this.floorDescription = floorDescription;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getNearLocationRegion() {
        return nearLocationRegion;
    }

    public void setNearLocationRegion(String nearLocationRegion) {
        this.nearLocationRegion = nearLocationRegion;
    }


    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }



    /**
     * Prints every field, with null shown for unset boxed coordinates and strings.
     */
    @Override
    public String toString() {
        return "XJLocation{" +
                "inThisMap=" + inThisMap +
                ", floor='" + floor + '\'' +
                ", floorDescription='" + floorDescription + '\'' +
                ", nearLocationRegion='" + nearLocationRegion + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
