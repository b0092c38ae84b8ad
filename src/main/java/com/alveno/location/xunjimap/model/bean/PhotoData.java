/*
 * Holds a picture of a transfer for guidance: its object id, building id, URL, comment and the
 * transfer's number. Only url and selfId can be read back; the other three fields have setters
 * only.
 */
package com.alveno.location.xunjimap.model.bean;

/** A picture of a transfer, found by the transfer's number in the building. */
public class PhotoData {
    private String objectId;
    private String buildingId;
    private String url;
    private String comment;
    /**
     * The transfer's number in its building; 0 until set.
     */
    private int selfId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getSelfId() {
        return selfId;
    }

    public void setSelfId(int selfId) {
        this.selfId = selfId;
    }
}
