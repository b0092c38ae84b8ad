package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The fingerprints of a building's floors, the index built from them and the floor votes.
 */
class FingerprintCache {
    /** Beacon id to floor number to recorded RSSI; null until the matcher builds it. */
    LongSparseArray<SparseArray<Double>> beaconIndex;
    SparseArray<Double> floorVotes = new SparseArray<>();
    /**
     * Starts at construction, so the first interval is counted from then.
     */
    long lastVoteTime = System.currentTimeMillis();
    /** The floors in building order; a floor's index is its position here. */
    List<Floor> floors = new ArrayList<>();
    /** Every fingerprinted beacon with its strongest recorded RSSI, sorted by id. */
    List<Beacon> beacons = new ArrayList<>();
    private Floor fixedFloor;

    Floor getFixedFloor() {
        return fixedFloor;
    }
}
