/*
 * Stand-in for the renderer's text overlay: a text at a point, with its fill and outline paints.
 */
package com.fenrovia.engine.overlay;

import android.text.TextPaint;

import com.fenrovia.engine.core.model.GeoPoint;

public class TextOverlay extends OverlayItem {
    public final String text;
    public final TextPaint paint;
    public final TextPaint strokePaint;

    public TextOverlay(GeoPoint geoPoint, String text, TextPaint paint, TextPaint strokePaint) {
        super(geoPoint);
        this.text = text;
        this.paint = paint;
        this.strokePaint = strokePaint;
    }
}
