/*
 * Stand-in for the renderer's marker manager: the markers placed on regions, which the map view
 * draws.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {
    final List<Marker> markers = new ArrayList<>();
    final List<LocationRegion> regions = new ArrayList<>();

    public void setLocationRegionMarker(LocationRegion region, Drawable drawable) {
        regions.add(region);
        markers.add(new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable));
    }

    public void clear() {
        markers.clear();
        regions.clear();
    }
}
