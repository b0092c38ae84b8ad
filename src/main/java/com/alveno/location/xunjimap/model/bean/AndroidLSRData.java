/*
 * Holds a recorded signal file's building id, name, update time and file for display. The fields
 * are plain, with no checks, and all start null.
 */
package com.alveno.location.xunjimap.model.bean;

import com.parse.ParseFile;

import java.util.Date;

/** A recorded signal-data file as the player's list shows it. */
public class AndroidLSRData {
    private String buildingId;
    private String name;
    private Date updateAt;
    private ParseFile file;

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Reads the file field that setFile writes; the getter's name differs from the field's and the
     * setter's.
     */
    public ParseFile getMyFile() {
        return file;
    }

    public void setFile(ParseFile file) {
        this.file = file;
    }
}
