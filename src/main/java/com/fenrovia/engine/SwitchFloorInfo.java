package com.fenrovia.engine;

/**
 * A floor change on a route: the floors it joins and the transfer region taken.
 */
public class SwitchFloorInfo {
    public final String fromFloor;
    public final String toFloor;
    public final LocationRegion transfer;

    /**
     * Package-private, so only the engine creates these; the floors are given by name.
     */
    SwitchFloorInfo(String fromFloor, String toFloor, LocationRegion transfer) {
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.transfer = transfer;
    }
}
