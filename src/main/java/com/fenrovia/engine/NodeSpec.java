package com.fenrovia.engine;

/**
 * A routing node of a building: its position (also as Mercator pixels at zoom 22, the planar
 * coordinates that the route search measures), its extent, its floor and the region it lies in.
 */
class NodeSpec {
    int id;
    /**
     * x and y are set from longitude and latitude at load, so a change to one pair must update the
     * other.
     */
    double x;
    double y;
    double spanX;
    double spanY;
    LocationRegion region;
    Floor floor;
    double longitude;
    double latitude;

    double getSpanX() {
        return spanX;
    }

    double getSpanY() {
        return spanY;
    }
}
