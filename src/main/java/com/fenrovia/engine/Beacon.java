package com.fenrovia.engine;

import java.util.Comparator;

/**
 * A radio source of a building: a BLE beacon (keyed by id, with the RSSI recorded for it) or a
 * WiFi access point (keyed by BSSID and SSID, with its position and reference RSSI).
 */
class Beacon {
    long id;
    double rssi;
    long bssid;
    String ssid;
    Floor floor;
    double longitude;
    double latitude;
    double referenceRssi;

    static class BeaconComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon a, Beacon b) {
            // Orders by BLE id. Access points all share id 0 and are not meant for this order.
            return Long.compare(a.id, b.id);
        }
    }

    static class BssidComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon a, Beacon b) {
            // Orders by the BSSID as BeaconReading.parseBssid gives it.
            return Long.compare(a.bssid, b.bssid);
        }
    }
}
