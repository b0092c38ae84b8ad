/*
 * Stand-in for the renderer's marker: a drawable at a point. The map view records where it last
 * placed the marker, as an offset from its own centre, for the hit test.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;

public class Marker extends OverlayItem {
    public final Drawable drawable;
    public int offsetX;
    public int offsetY;

    public Marker(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint);
        this.drawable = drawable;
    }

    /** Bounds the drawable around its centre. */
    public static Drawable boundCenter(Drawable drawable) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return drawable;
    }

    /** Bounds the drawable above its point, centred across it. */
    public static Drawable boundCenterBottom(Drawable drawable) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    /** Whether an offset from the map view's centre falls on the drawable. */
    public boolean isInMarker(int x, int y) {
        Rect bounds = drawable.getBounds();
        return bounds.contains(x - offsetX, y - offsetY);
    }
}
