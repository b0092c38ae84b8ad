/*
 * Holds a mutable place record that screens pass to each other as a Parcelable and sort through
 * compareTo. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. The five booleans travel as one array, and the two dates travel as epoch milliseconds,
 * with -1 marking null. Sorting puts lower order first and breaks ties by name.
 */
package com.alveno.location.xunjimap.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A place as the screens list and pass it on: a search hit, a POI, a region of the map or a
 * member of a location-sharing group. Sorted by order, then by name.
 */
public class LocationRegionData implements Parcelable, Comparable<LocationRegionData> {
    /**
     * Must be non-null whenever two entries share an order, because compareTo then calls
     * name.compareTo.
     */
    private String name;
    private String floorName;
    private double longitude;
    private double latitude;
    /**
     * No getter or setter: it is set only by the five-argument constructor or read from a parcel.
     * Entries from the other constructors keep 0, so among themselves they sort by name alone.
     */
    private int order;
    private String objectId;
    private String type;
    private String subtype;
    private String buildingName;
    private String deviceId;
    /**
     * A plain int carried through the parcel; nothing in this class computes it.
     */
    private int distanceTemp;
    /** A group member is active until their position is found stale. */
    private boolean active = true;
    private boolean selected;
    private boolean first;
    private boolean sameFloor;
    private boolean me;
    private Date createAt;
    private Date updatedAt;

    public LocationRegionData() {
    }

    /** A region of the map, with the building it lies in and its type. */
    public LocationRegionData(String name, String buildingName, String floorName, String type, String subtype, double longitude, double latitude) {
        // Chains to the four-argument constructor, so order stays 0 and objectId, deviceId and the
        // dates stay null.
        this(name, floorName, longitude, latitude);
        this.buildingName = buildingName;
        this.type = type;
        this.subtype = subtype;
    }

    public LocationRegionData(String name, String floorName, double longitude, double latitude) {
        this.name = name;
        this.floorName = floorName;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public LocationRegionData(String name, String floorName, double longitude, double latitude, int order) {
        this(name, floorName, longitude, latitude);
        this.order = order;
    }

    protected LocationRegionData(Parcel in) {
        // Parcel strings may be null, since writeString accepts null and readString returns it.
        name = in.readString();
        floorName = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        order = in.readInt();
        objectId = in.readString();
        type = in.readString();
        subtype = in.readString();
        buildingName = in.readString();
        deviceId = in.readString();
        distanceTemp = in.readInt();
        // Must be exactly five long to match the array writeToParcel writes; indexes 0 to 4 map to
        // active, selected, first, sameFloor and me in that order.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        active = flags[0];
        selected = flags[1];
        first = flags[2];
        sameFloor = flags[3];
        me = flags[4];
        long created = in.readLong();
        long updated = in.readLong();
        // -1 is the sentinel written for a null date, so it reads back as null; any other value
        // becomes a Date at that many milliseconds.
        createAt = created == -1 ? null : new Date(created);
        updatedAt = updated == -1 ? null : new Date(updated);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(floorName);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeInt(order);
        dest.writeString(objectId);
        dest.writeString(type);
        dest.writeString(subtype);
        dest.writeString(buildingName);
        dest.writeString(deviceId);
        dest.writeInt(distanceTemp);
        // Adding or reordering a flag means changing both this array and the indexes read in the
        // Parcel constructor.
        dest.writeBooleanArray(new boolean[] {active, selected, first, sameFloor, me});
        dest.writeLong(createAt == null ? -1 : createAt.getTime());
        dest.writeLong(updatedAt == null ? -1 : updatedAt.getTime());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild records and arrays
     * of them from a parcel.
     */
    public static final Creator<LocationRegionData> CREATOR = new Creator<LocationRegionData>() {
        @Override
        public LocationRegionData createFromParcel(Parcel in) {
            return new LocationRegionData(in);
        }

        @Override
        public LocationRegionData[] newArray(int size) {
            return new LocationRegionData[size];
        }
    };

    @Override
    public int compareTo(LocationRegionData other) {
        // Integer.compare avoids the overflow that subtracting two orders could cause. For
        // example, order 1 "Toilets" sorts before order 2 "Cafe"; with equal orders, "Cafe" sorts
        // before "Deli" through case-sensitive String.compareTo, so "Zoo" also sorts before "atm".
        return order != other.order ? Integer.compare(order, other.order) : name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDistanceTemp() {
        return distanceTemp;
    }

    public void setDistanceTemp(int distanceTemp) {
        this.distanceTemp = distanceTemp;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isSameFloor() {
        return sameFloor;
    }

    public void setSameFloor(boolean sameFloor) {
        this.sameFloor = sameFloor;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
