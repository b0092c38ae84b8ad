package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

/**
 * One reading of a known beacon, placed at the beacon's position in Mercator pixels at zoom 22.
 */
class BeaconReading {
    final Beacon beacon;
    final double pixelX;
    final double pixelY;
    double calibratedRssi;
    private double rssiSum;
    private int rssiCount;

    BeaconReading(Beacon beacon) {
        this.beacon = beacon;
        // Zoom 22 matches the node pixels of NodeSpec, so both share one plane.
        pixelX = MercatorProjection.longitudeToPixelX(beacon.longitude, 22);
        pixelY = MercatorProjection.latitudeToPixelY(beacon.latitude, 22);
    }

    void addRssi(double rssi) {
        rssiSum += rssi;
        rssiCount++;
    }

    /** The mean of the added readings, or the calibrated reading when none was added. */
    double getRssi() {
        // calibratedRssi is the fallback until the first addRssi.
        return rssiCount == 0 ? calibratedRssi : rssiSum / rssiCount;
    }

    /** "aa:bb:cc:dd:ee:ff" as a number. */
    static long parseBssid(String bssid) {
        // "aa:bb:cc:dd:ee:ff" becomes 0xaabbccddeeff. Its 48 bits fit a long as a positive value.
        // Any other character throws NumberFormatException.
        return Long.parseLong(bssid.replace(":", ""), 16);
    }

    static class BssidComparator implements Comparator<BeaconReading> {
        @Override
        public int compare(BeaconReading a, BeaconReading b) {
            return Long.compare(a.beacon.bssid, b.beacon.bssid);
        }
    }
}
