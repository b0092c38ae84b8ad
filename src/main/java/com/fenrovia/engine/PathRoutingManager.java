package com.fenrovia.engine;

/**
 * Plans routes between regions of a building.
 */
public class PathRoutingManager {
    /** The route mode that the route search prices and blocks floor transfers by. */
    static int routingMode = 0;
}
