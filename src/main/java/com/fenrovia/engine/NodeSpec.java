package com.fenrovia.engine;

/**
 * A routing node of a building: its planar position, its extent and the region it lies in.
 */
class NodeSpec {
    int id;
    double x;
    double y;
    double spanX;
    double spanY;
    LocationRegion region;

    double getSpanX() {
        return spanX;
    }

    double getSpanY() {
        return spanY;
    }
}
