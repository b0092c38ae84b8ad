/*
 * Stand-in for the device's BLE scanner: the engine's locating loop reads the readings that a
 * run, a test or the signal-data player feeds in here, instead of scanning a radio.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeaconScanner {
    private static final Map<Long, Integer> readings = new LinkedHashMap<>();
    private static int error;

    private BeaconScanner() {
    }

    /** Sets the RSSI heard from a beacon until it is changed or cleared. */
    public static synchronized void setReading(long beaconId, int rssi) {
        readings.put(beaconId, rssi);
    }

    public static synchronized void clear() {
        readings.clear();
    }

    /** Makes the next scan fail with that error code, as a radio that cannot start would. */
    public static synchronized void failScan(int errorCode) {
        error = errorCode;
    }

    static synchronized int takeError() {
        int taken = error;
        error = 0;
        return taken;
    }

    /** The current readings as beacon id and RSSI pairs. */
    static synchronized List<long[]> scan() {
        List<long[]> scan = new ArrayList<>();
        for (Map.Entry<Long, Integer> reading : readings.entrySet()) {
            scan.add(new long[] {reading.getKey(), reading.getValue()});
        }
        return scan;
    }
}
