/*
 * Holds one immutable latitude and longitude pair, and callers must pass the latitude first.
 */
package com.fenrovia.engine.core.model;

/**
 * A geographic point, latitude first.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
