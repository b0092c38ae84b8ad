package com.alveno.map.model.bean;

/** The host app's user, as the map shows them to a location-sharing group. */
public class IpsUserInfo {
    private final String name;

    public IpsUserInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
