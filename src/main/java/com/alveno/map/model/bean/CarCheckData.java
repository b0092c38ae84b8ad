/*
 * Plain mutable holder for one check record: floor, region, project, finish and stop flags,
 * creation and update dates, and a latitude/longitude pair. Values arrive through setters. clear
 * resets every field to its starting value so one instance can be reused, and toString renders all
 * fields for logging.
 */
package com.alveno.map.model.bean;

import java.util.Date;

/**
 * 汽车实例模型
 */
public class CarCheckData {

    private String floor = null;
    private String objectId = null;
    /**
     * Boxed, so setFinish(null) is accepted and getFinish then returns null, although the
     * initializer and clear use false.
     */
    private Boolean isFinish = false;
    private String regionName = null;
    private String project = null;
    private Date createAt = null;
    private Date updatedAt = null;
    private boolean hasStop = false;
    /**
     * 0.0 doubles as the unset value, so a real position at 0,0 cannot be told apart from a
     * cleared one.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Must list every field; a field added to the class but not here keeps its old value when the
     * instance is reused.
     */
    public void clear() {
        floor = null;
        latitude = 0;
        longitude = 0;
        objectId = null;
        isFinish = false;
        regionName = null;
        project = null;
        createAt = null;
        updatedAt = null;
        hasStop = false;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public Boolean getFinish() {
        return isFinish;
    }

    public String getFloor() {
        return floor;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getProject() {
        return project;
    }

    public String getRegionName() {
        return regionName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isHasStop() {
        return hasStop;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setFinish(Boolean finish) {
        isFinish = finish;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setHasStop(boolean hasStop) {
        this.hasStop = hasStop;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and nulls print as null. For example, floor B1
        // gives floor='B1', while an unset floor gives floor='null'.
        return "CarCheckData{"
                +
                "floor='" + floor + '\''
                +
                ", objectId='" + objectId + '\''
                +
                ", isFinish=" + isFinish
                +
                ", regionName='" + regionName + '\''
                +
                ", project='" + project + '\''
                +
                ", createAt=" + createAt
                +
                ", updatedAt=" + updatedAt
                +
                ", hasStop=" + hasStop
                +
                ", latitude=" + latitude
                +
                ", longitude=" + longitude
                +
                '}';
    }
}
