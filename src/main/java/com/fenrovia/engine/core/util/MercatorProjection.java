/*
 * Converts between degrees and Web-Mercator pixel positions on a square world map whose side is
 * 256 · 2^zoom pixels. Each direction has its own method, and the inverse methods undo the forward
 * ones at the same zoom.
 */
package com.fenrovia.engine.core.util;

/**
 * Web-Mercator pixel coordinates of 256-pixel tiles at an integer zoom level.
 */
public final class MercatorProjection {
    private static final int TILE_SIZE = 256;

    private MercatorProjection() {
    }

    /**
     * At zoom 0 the map is 256 pixels wide. At zoom 3 it is 256 · 8 = 2048 pixels.
     */
    private static double mapSize(int zoom) {
        return (double) TILE_SIZE * Math.pow(2, zoom);
    }

    public static double longitudeToPixelX(double longitude, int zoom) {
        return (longitude + 180) / 360 * mapSize(zoom);
    }

    public static double latitudeToPixelY(double latitude, int zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        // At latitude 0 the log term is 0, so y is half the map size. At ±90° the sine is ±1 and
        // the log diverges, so the poles have no finite pixel.
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize(zoom);
    }

    public static double pixelXToLongitude(double pixelX, int zoom) {
        return 360 * (pixelX / mapSize(zoom) - 0.5);
    }

    public static double pixelYToLatitude(double pixelY, int zoom) {
        // This recentres y so that the equator is 0 and the top edge is 0.5.
        double y = 0.5 - pixelY / mapSize(zoom);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
