package com.fenrovia.engine;

/**
 * A named area of a floor: a shop, a car park, a transfer between floors, the building's
 * boundary, ... or a single point (a place found by search), with the path length that
 * {@link SAILS#sortLocationRegionsByPathLength} last wrote.
 */
public class LocationRegion {
    /** The language that the map writes region names in; the app sets it. */
    public static int FONT_LANGUAGE = 0;

    public String name;
    public String label;
    /** "cross", "not_cross", "transfer", "parking", "boundary", "freedom", ... */
    public String type;
    /** For transfers: "elevator", "stairs", "escalator", "through", ... */
    public String subtype;
    /** The number of a transfer, as the building data gives it. */
    public int self;
    /** Walking path length in metres from the user, written by the path-length sort. */
    public int updatedLength;
    Floor floor;
    boolean switchesFloor;
    /** Outline as longitude, latitude pairs; null for a point region. */
    double[][] polygon;
    private double centerLongitude;
    private double centerLatitude;

    LocationRegion() {
    }

    /** A point region on the floor of that name. */
    public LocationRegion(String name, double longitude, double latitude, String floorName, SAILS sails) {
        this.name = name;
        this.label = name;
        this.centerLongitude = longitude;
        this.centerLatitude = latitude;
        // When no floor is found, floor stays null. The floor getters then give null, or 0 for the
        // number.
        this.floor = sails.findFloor(floorName);
    }

    LocationRegion(String name, Floor floor, double[][] polygon) {
        this.name = name;
        this.label = name;
        this.floor = floor;
        this.polygon = polygon;
        for (double[] point : polygon) {
            // The centre is the mean of the vertices, not the area centroid. The square (0,0),
            // (2,0), (2,2), (0,2) gives (1,1). A repeated closing vertex counts twice.
            centerLongitude += point[0] / polygon.length;
            centerLatitude += point[1] / polygon.length;
        }
    }

    public String getName() {
        return name;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public String getFloorName() {
        return floor == null ? null : floor.name;
    }

    public String getFloorDescription() {
        return floor == null ? null : floor.description;
    }

    public int getFloorNumber() {
        // 0 is also returned for a region with no floor.
        return floor == null ? 0 : floor.floorNumber;
    }

    /** Ray casting over the outline; a point region contains nothing. */
    public boolean isInRegion(double longitude, double latitude) {
        if (polygon == null) {
            return false;
        }
        boolean inside = false;
        // j trails i, so each edge is tested once, including the closing edge from the last vertex
        // to the first.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double xi = polygon[i][0], yi = polygon[i][1], xj = polygon[j][0], yj = polygon[j][1];
            // Only edges that straddle the latitude pass, so yi differs from yj and the division
            // below is never by zero.
            if ((yi > latitude) != (yj > latitude)
                    && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) {
                // Each crossing east of the point flips the state, so an odd count means inside.
                inside = !inside;
            }
        }
        return inside;
    }

    /** The outline's area in square degrees, by the shoelace formula. */
    double area() {
        if (polygon == null) {
            return 0;
        }
        double sum = 0;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            // The square (0,0), (2,0), (2,2), (0,2) sums to 8, giving an area of 4. abs makes the
            // result the same for either winding.
            sum += polygon[j][0] * polygon[i][1] - polygon[i][0] * polygon[j][1];
        }
        return Math.abs(sum / 2);
    }
}
