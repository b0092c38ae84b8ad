package com.fenrovia.engine;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * One floor of a building as the engine's algorithms see it. The floor's name is its number
 * written out, and its level, number and id are that number, so every identity agrees.
 */
class Floor {
    /** Vertical order of the floor; a move between two levels is a floor change. */
    int level;
    int floorNumber;
    int id;
    String name;
    String description;
    /** The floor's fingerprint: beacon id with the RSSI recorded on this floor, sorted by id. */
    List<Beacon> beacons = new ArrayList<>();
    /** The fingerprint records as loaded. */
    List<Beacon> records = new ArrayList<>();
    List<LocationRegion> regions = new ArrayList<>();
    private boolean loaded;

    boolean isLoaded() {
        // False until load has been called.
        return loaded;
    }

    /** The floor's data is already in memory; loading only marks it ready. */
    void load(Handler handler) {
        // The flag is set before load returns, so isLoaded is true right after the call.
        loaded = true;
    }
}
