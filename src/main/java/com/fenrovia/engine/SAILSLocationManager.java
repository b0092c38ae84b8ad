package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The locating state of one engine: the raw estimate, its filter, the known radio sources and
 * the building's fingerprints, the regions that tune matching, and the device's sensors.
 */
class SAILSLocationManager {
    /**
     * The raw estimate, NaN until a first estimate is set.
     */
    double longitude = Double.NaN;
    double latitude = Double.NaN;
    final LocationFilter locationFilter = new LocationFilter();
    final BeaconStore beaconStore = new BeaconStore();
    FingerprintCache fingerprintCache = new FingerprintCache();
    List<LocationRegion> precisionRegions = new ArrayList<>();
    List<LocationRegion> freedomRegions = new ArrayList<>();
    boolean freedomActive;
    boolean gpsWeightLocked;
    GPSLocation gpsLocation;
    Floor gpsFloor;
    final LocationSensor locationSensor = new LocationSensor();
    final DeviceSensors.MotionTracker motionTracker = new DeviceSensors.MotionTracker();
    final DeviceSensors.HeadingTracker headingTracker = new DeviceSensors.HeadingTracker();
    final DeviceSensors.Booster booster = new DeviceSensors.Booster();

    /** The WiFi access points of the building, sorted by BSSID. */
    static class BeaconStore {
        List<Beacon> beacons = new ArrayList<>();
    }

    /**
     * Smooths the estimates: each update moves the position towards the new estimate by
     * weight / (weight + 5), and a jump longer than threshold metres restarts at the new estimate.
     */
    static class LocationFilter {
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        float threshold = 55f;
        double gpsWeight;

        void initialize(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        void update(long timeMs, double latitude, double longitude, double weight) {
            // With no position yet, the first update takes the estimate as it is.
            if (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)
                    || SAILS.distanceMeters(this.longitude, this.latitude, longitude, latitude) > threshold) {
                initialize(latitude, longitude);
                return;
            }
            // Weight 5 gives k = 0.5, a move halfway; weight 0 leaves the position unchanged. Only
            // a jump of more than 55 m resets the position.
            double k = weight / (weight + 5);
            this.latitude += (latitude - this.latitude) * k;
            this.longitude += (longitude - this.longitude) * k;
        }
    }
}
