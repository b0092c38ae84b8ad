/*
 * Stand-in for the engine's dead-reckoning sensor: it holds the discount that the location matcher
 * tunes and the position it is reset to; no step or motion sensor is read.
 */
package com.fenrovia.engine;

class LocationSensor {
    static float defaultDiscount = 1f;
    float discount = defaultDiscount;
    double latitude = Double.NaN;
    double longitude = Double.NaN;

    void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    void refresh() {
    }
}
