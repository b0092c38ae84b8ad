/*
 * Stand-in for one recorded signal reading of the engine's signal-data player: the time since the
 * recording began and the RSSI heard from a BLE beacon.
 */
package com.fenrovia.engine;

public class SensorElement {
    public long time;
    public long beaconId;
    public int rssi;
}
