/*
 * Stand-in for the renderer's overlay item: something drawn at a point of the map.
 */
package com.fenrovia.engine.overlay;

import com.fenrovia.engine.core.model.GeoPoint;

public abstract class OverlayItem {
    protected final GeoPoint geoPoint;

    protected OverlayItem(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
