/*
 * Holds a mutable copy of one visit, filled field by field from a Background row. lastOne is not
 * stored on the row; it starts false and is set by whoever builds the day-grouped list. Several
 * fields have setters only, so other code can write them but not read them back through this
 * class.
 */
package com.alveno.location.xunjimap.model.bean;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;

/** One visit of a device to a region, as the footprint list shows it. */
public class BackgroundData {
    private String locationRegion;
    /**
     * Setter only; LocationDataUploader does not set it, so it stays null there.
     */
    private ArrayList<String> locationRegions;
    private String floorName;
    private Date enterAt;
    private Date leaveAt;
    /**
     * Set from the row's lonLat; there is no getter for it in this class.
     */
    private ParseGeoPoint lonLat;
    /**
     * Copied as the raw int from the row's durationTime, which is 0 when the row has no such
     * value; no unit is applied here.
     */
    private int durationTime;
    /**
     * userDescription and phoneNumber are written only through their setters and are not copied by
     * LocationDataUploader.
     */
    private String userDescription;
    private String phoneNumber;
    /** Whether this is the last visit of its day in the list. */
    private boolean lastOne;

    public String getLocationRegion() {
        return locationRegion;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public void setLocationRegions(ArrayList<String> locationRegions) {
        this.locationRegions = locationRegions;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public Date getEnterAt() {
        return enterAt;
    }

    public void setEnterAt(Date enterAt) {
        this.enterAt = enterAt;
    }

    public Date getLeaveAt() {
        return leaveAt;
    }

    public void setLeaveAt(Date leaveAt) {
        this.leaveAt = leaveAt;
    }

    public void setLonLat(ParseGeoPoint lonLat) {
        this.lonLat = lonLat;
    }

    public int getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }
}
