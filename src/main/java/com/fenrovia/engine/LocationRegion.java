package com.fenrovia.engine;

/**
 * A named area of a floor: a shop, a corridor, a transfer between floors, ...
 */
public class LocationRegion {
    /** "cross", "not_cross", "transfer", ... */
    public String type;
    /** For transfers: "elevator", "stairs", "escalator", "through", ... */
    public String subtype;
}
