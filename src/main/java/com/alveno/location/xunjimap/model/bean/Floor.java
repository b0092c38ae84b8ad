package com.alveno.location.xunjimap.model.bean;

/** A floor as the floor picker lists it: its name and its description. */
public class Floor {
    /**
     * Both fields stay null until set; nothing here checks them.
     */
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
