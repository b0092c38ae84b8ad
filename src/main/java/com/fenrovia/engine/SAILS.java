/*
 * Loads a building, keeps the user's floor and position, and runs a locating loop once a second on
 * the main thread. After a load succeeds, setBuilding installs the building, its merged beacon
 * fingerprint cache and its region lists; until then each locating pass returns at once. Each pass
 * of locateOnce takes a WiFi or simulated position, matches the sorted BLE readings against the
 * fingerprint cache to pick the floor, then updates the signal status and notifies the map, the
 * listeners and the routing manager. The floor field and the locationManager's filter are the
 * state that the getters, region queries and routing read.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The indoor positioning engine: it loads a building, runs the locating loop over the WiFi and
 * BLE readings, and answers where the user is, on which floor and in which regions.
 */
public class SAILS {
    /** Mode bit: the GPS floor layer follows the regions that switch floors. */
    public static final int GPS_FLOOR_SWITCHING = 2048;
    /** Mode bit: the position, floor and heading come from the simulation setters. */
    public static final int SIMULATION = 8192;
    /**
     * Delay between passes, counted from the end of one pass because the loop re-posts itself only
     * after locateOnce returns.
     */
    private static final int SCAN_PERIOD_MS = 1000;
    /**
     * Strict bound in dBm: a strongest reading of -70 is strong, while -75 itself is weak.
     */
    private static final int STRONG_BEACON_RSSI = -75;

    /**
     * Chosen once per pass by updateSignalStatus; the callback hears only changes.
     */
    public enum SignalStatus {
        STRONG_BEACON_SIGNAL, WEAK_BEACON_SIGNAL, NO_BEACON_GPS_IN_MAP, NO_BEACON_GPS_OUT_MAP, STATUS_UNAVAILABLE
    }

    public interface OnFinishCallback {
        void onSuccess(String response);

        void onFailed(String response);
    }

    /**
     * The second loadCloudBuilding drives this interface: progress is reported once, as done at
     * 100, and never partially.
     */
    public interface OnLoadStatusCallback {
        void onCacheLoaded();

        void onNetworkLoadingFailed(String message);

        void onNetworkLoadingProgress(boolean done, int overallProgress);
    }

    public interface OnLocationChangeEventListener {
        void OnLocationChange();
    }

    public interface OnFloorChangeListener {
        void onFloorChange(String floorName);
    }

    public interface SignalStatusChangeCallback {
        void onStatusChange(SignalStatus status);
    }

    public interface BLEScanFailCallback {
        void onScanFail(int errorCode);
    }

    public interface BLEResetCallback {
        void onReset();
    }

    public interface NeedMagneticCalibrationCallback {
        void onCalibrationTiltAngleUpdated(float xAngle, float yAngle, List<Integer> list, int direction);

        void onFinishCalibration();

        void onNeedCalibration(int type);
    }

    /** A point of a route: longitude first. */
    public static class GeoNode {
        public double longitude;
        public double latitude;
        public int floornumber;
        public String floorname;
        /**
         * Region of the routing node; the node for the user's own position at the head of a route
         * has none.
         */
        public LocationRegion BelongsRegion;

        public GeoNode(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * Shared with the WiFi estimator, which writes into it; it also holds the position filter,
     * heading, fingerprint cache and region lists that the getters read.
     */
    final SAILSLocationManager locationManager = new SAILSLocationManager();
    SAILSMapView mapView;
    /**
     * Floor name that getFloor and getFloorNumber fall back to until a floor is found, set by
     * setGPSFloorLayer.
     */
    String defaultGpsFloor = "";
    Building building;
    private final Context context;
    /**
     * Handler on the main looper, so loop passes, building loads and BLE reset callbacks all run
     * one at a time on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationMatcher matcher = new LocationMatcher(this);
    private final WifiLocationEstimator wifiEstimator = new WifiLocationEstimator(locationManager);
    private final SignalPlayer player = new SignalPlayer();
    /**
     * Regions from all floors that switch floors, rebuilt by setBuilding and handed to the matcher
     * on each pass.
     */
    private final List<LocationRegion> switchRegions = new ArrayList<>();
    private String serverURL = "";
    private int mode;
    /**
     * The user's current floor, null until the WiFi zone or the matcher supplies one; setBuilding
     * resets it, and isLocationFix requires it.
     */
    private Floor floor;
    private boolean engineStarted;
    /**
     * Checked only after the fetch returns, so a cancel suppresses both callbacks and keeps the
     * previous building.
     */
    private boolean loadCancelled;
    private GeoPoint gpsOffset;
    /**
     * NaN until its setter is called.
     */
    private double simulationLatitude = Double.NaN;
    private double simulationLongitude = Double.NaN;
    private double simulationHeading;
    private SignalStatus signalStatus;
    private OnLocationChangeEventListener locationListener;
    private OnFloorChangeListener floorChangeListener;
    private SignalStatusChangeCallback signalStatusCallback;
    private BLEScanFailCallback bleScanFailCallback;

    /**
     * Re-posts itself after each pass; stopLocatingEngine removes the pending post, and a pass
     * that throws is not re-posted.
     */
    private final Runnable locatingLoop = new Runnable() {
        @Override
        public void run() {
            locateOnce();
            handler.postDelayed(this, SCAN_PERIOD_MS);
        }
    };

    public SAILS(Context context) {
        this.context = context;
    }

    public void setServerURL(String url) {
        serverURL = url;
    }

    public boolean hasCached(String buildingId) {
        return BuildingServer.hasCached(buildingId);
    }

    public void cancelLoadingBuilding() {
        loadCancelled = true;
    }

    /**
     * The fetch and parse run in a posted task; on success setBuilding installs the building
     * before onSuccess runs, and IO or JSON errors go to onFailed as text.
     */
    public void loadCloudBuilding(String token, final String buildingId, final OnFinishCallback callback) {
        // Clears an earlier cancel so this load can report its result.
        loadCancelled = false;
        handler.post(() -> {
            try {
                Building loaded = new Building(BuildingServer.fetch(context, serverURL, buildingId));
                if (!loadCancelled) {
                    setBuilding(loaded);
                    callback.onSuccess(buildingId);
                }
            } catch (IOException | JSONException e) {
                if (!loadCancelled) {
                    callback.onFailed(e.toString());
                }
            }
        });
    }

    public void loadCloudBuilding(String token, String buildingId, final OnLoadStatusCallback callback) {
        // Read before the load starts, so onCacheLoaded tells whether a cached copy existed then.
        final boolean cached = hasCached(buildingId);
        loadCloudBuilding(token, buildingId, new OnFinishCallback() {
            @Override
            public void onSuccess(String response) {
                if (cached) {
                    callback.onCacheLoaded();
                }
                callback.onNetworkLoadingProgress(true, 100);
            }

            @Override
            public void onFailed(String response) {
                callback.onNetworkLoadingFailed(response);
            }
        });
    }

    private void setBuilding(Building loaded) {
        building = loaded;
        // Dropping the old floor makes the first floor found in the new building register as a
        // change in locateOnce.
        floor = null;
        locationManager.beaconStore.beacons = loaded.accessPoints;
        FingerprintCache cache = new FingerprintCache();
        cache.floors = loaded.floors;
        for (Floor f : loaded.floors) {
            for (Beacon record : f.beacons) {
                // Keeps cache.beacons sorted: a miss returns minus the insertion point minus one,
                // so -3 inserts at index 2. A beacon recorded at -80 on one floor and -65 on
                // another ends up as one entry at -65.
                int index = Collections.binarySearch(cache.beacons, record, new Beacon.BeaconComparator());
                if (index < 0) {
                    Beacon beacon = new Beacon();
                    beacon.id = record.id;
                    beacon.rssi = record.rssi;
                    cache.beacons.add(-index - 1, beacon);
                } else {
                    cache.beacons.get(index).rssi = Math.max(cache.beacons.get(index).rssi, record.rssi);
                }
            }
        }
        locationManager.fingerprintCache = cache;
        // Cleared and refilled for the new building; a region that switches floors is also filed
        // as precision or freedom when its type says so.
        locationManager.precisionRegions.clear();
        locationManager.freedomRegions.clear();
        switchRegions.clear();
        for (Floor f : loaded.floors) {
            for (LocationRegion region : f.regions) {
                if ("precision".equals(region.type)) {
                    locationManager.precisionRegions.add(region);
                } else if ("freedom".equals(region.type)) {
                    locationManager.freedomRegions.add(region);
                }
                if (region.switchesFloor) {
                    switchRegions.add(region);
                }
            }
        }
        // Runs after the new cache is installed on the location manager.
        LocationMatcher.resetCache(this);
    }

    // ---------------------------------------------------------------- the locating loop

    public void startLocatingEngine() {
        // The flag stops a second start from chaining a second loop onto the handler.
        if (!engineStarted) {
            engineStarted = true;
            handler.post(locatingLoop);
        }
    }

    public void stopLocatingEngine() {
        engineStarted = false;
        handler.removeCallbacks(locatingLoop);
    }

    public boolean isLocationEngineStarted() {
        return engineStarted;
    }

    /** One pass of the loop: WiFi position, beacon floor, then the listeners. */
    void locateOnce() {
        // Without a building the pass does nothing, including the routing tick.
        if (building == null) {
            return;
        }
        // Taken before WiFi or the matcher can move the floor, so a change from either is reported
        // once, at the end of the pass.
        Floor before = floor;
        // A nonzero value is a scan error code passed on to the callback.
        int scanError = BeaconScanner.takeError();
        if (scanError != 0 && bleScanFailCallback != null) {
            bleScanFailCallback.onScanFail(scanError);
        }
        // In simulation the filter is re-initialised each pass from the simulation setters and
        // WiFi is not read.
        if (checkMode(SIMULATION)) {
            locationManager.locationFilter.initialize(simulationLatitude, simulationLongitude);
            locationManager.headingTracker.heading = simulationHeading;
        } else {
            locateByWifi();
        }
        List<BeaconReading> readings = new ArrayList<>();
        int strongest = Integer.MIN_VALUE;
        // Each reading is an id and an RSSI; a beacon absent from the building stays as a key
        // carrying only its id.
        for (long[] reading : BeaconScanner.scan()) {
            Beacon key = new Beacon();
            key.id = reading[0];
            // Works only because building.beacons is sorted by the same comparator.
            int index = Collections.binarySearch(building.beacons, key, new Beacon.BeaconComparator());
            BeaconReading scan = new BeaconReading(index >= 0 ? building.beacons.get(index) : key);
            scan.addRssi(reading[1]);
            readings.add(scan);
            // Stays at Integer.MIN_VALUE when there are no readings, which is why the status check
            // gets null in that case.
            strongest = Math.max(strongest, (int) reading[1]);
        }
        // Strongest reading first, for the matcher.
        Collections.sort(readings, new Comparator<BeaconReading>() {
            @Override
            public int compare(BeaconReading a, BeaconReading b) {
                return Double.compare(b.getRssi(), a.getRssi());
            }
        });
        LocationMatcher.LocateResult result = matcher.locate(locationManager.fingerprintCache, readings, switchRegions);
        // A null floor from the matcher keeps the floor from WiFi or the previous pass.
        if (result.node != null) {
            floor = result.node;
        }
        // Fires only when a non-null floor differs by reference from the floor at the start of the
        // pass.
        if (floor != null && floor != before && floorChangeListener != null) {
            floorChangeListener.onFloorChange(floor.name);
        }
        updateSignalStatus(readings.isEmpty() ? null : strongest);
        // Map and location listeners hear only passes with a fix; the routing tick runs on every
        // pass.
        if (isLocationFix()) {
            if (mapView != null) {
                mapView.onLocationUpdate();
            }
            if (locationListener != null) {
                locationListener.OnLocationChange();
            }
        }
        if (mapView != null) {
            mapView.getRoutingManager().onLocatingTick();
        }
    }

    /**
     * Reads the last finished scan and then requests a new one, so each pass uses results from a
     * scan requested on an earlier pass.
     */
    private void locateByWifi() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        List<ScanResult> scan = wifi.getScanResults();
        if (scan != null && !scan.isEmpty()) {
            List<List<BeaconReading>> zones = wifiEstimator.groupScanResults(Collections.singletonList(scan));
            Floor zone = wifiEstimator.pickStrongestZone(zones);
            if (zone != null) {
                // With a strong signal the estimator does not re-estimate the position, but the
                // zone still sets the floor.
                if (!wifiEstimator.strongSignal) {
                    wifiEstimator.estimateLocation(zones);
                }
                floor = zone;
            }
        }
        wifi.startScan();
    }

    /**
     * Any readings decide the status alone, e.g. -70 gives strong; with none, the status depends
     * on the fix and on whether the building contains the position.
     */
    private void updateSignalStatus(Integer strongestBeacon) {
        SignalStatus status;
        if (strongestBeacon != null) {
            status = strongestBeacon > STRONG_BEACON_RSSI ? SignalStatus.STRONG_BEACON_SIGNAL : SignalStatus.WEAK_BEACON_SIGNAL;
        } else if (!isLocationFix()) {
            status = SignalStatus.STATUS_UNAVAILABLE;
        } else if (building.contains(getLongitude(), getLatitude())) {
            status = SignalStatus.NO_BEACON_GPS_IN_MAP;
        } else {
            status = SignalStatus.NO_BEACON_GPS_OUT_MAP;
        }
        if (status != signalStatus) {
            signalStatus = status;
            if (signalStatusCallback != null) {
                signalStatusCallback.onStatusChange(status);
            }
        }
    }

    // ---------------------------------------------------------------- position and floor

    public double getLatitude() {
        return locationManager.locationFilter.latitude;
    }

    public double getLongitude() {
        return locationManager.locationFilter.longitude;
    }

    public boolean isLocationFix() {
        // A fix needs a floor and both coordinates to be numbers.
        return floor != null && !Double.isNaN(getLatitude()) && !Double.isNaN(getLongitude());
    }

    /** The name of the user's floor; before the first floor is found, the GPS floor layer. */
    public String getFloor() {
        return floor == null ? defaultGpsFloor : floor.name;
    }

    public int getFloorNumber() {
        // Falls back to the GPS floor layer, and to 0 when that name matches no floor.
        Floor current = floor == null ? findFloor(defaultGpsFloor) : floor;
        return current == null ? 0 : current.floorNumber;
    }

    public double getUserHeading() {
        return locationManager.headingTracker.heading;
    }

    public boolean isInThisBuilding() {
        return isLocationFix() && building.contains(getLongitude(), getLatitude());
    }

    public boolean isUseGPS() {
        return false;
    }

    public void setGPSOffset(GeoPoint offset) {
        gpsOffset = offset;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True only when every requested bit is set: with mode SIMULATION, checkMode(SIMULATION) is
     * true but checkMode(SIMULATION | GPS_FLOOR_SWITCHING) is false.
     */
    public boolean checkMode(int bits) {
        return (mode & bits) == bits;
    }

    /** High beacon density uses the simple floor vote; otherwise floors are compared pairwise. */
    public void setEnvironmentIsHighBeaconDensity(boolean high) {
        LocationMatcher.useSimpleMatching = high;
    }

    /** Exit count, enter count and the RSSI above which a beacon counts as seen. */
    public void setGPSThresholdParameter(int inToOut, int outToIn, int powerThreshold) {
        LocationMatcher.setDefaults(inToOut, outToIn, powerThreshold);
    }

    public void setGPSFloorLayer(String floorName) {
        // The name is kept even without a building; the resolved floor below is null until a
        // building that has it is loaded.
        defaultGpsFloor = floorName;
        setGPSFloorLayerInternal(floorName);
    }

    void setGPSFloorLayerInternal(String floorName) {
        locationManager.gpsFloor = findFloor(floorName);
    }

    public void setSimulationFloor(String floorName) {
        // Writes a static on LocationMatcher, so it is shared across SAILS instances.
        LocationMatcher.fallbackFloor = findFloor(floorName);
    }

    public void setSimulationLatitude(double latitude) {
        simulationLatitude = latitude;
    }

    public void setSimulationLongitude(double longitude) {
        simulationLongitude = longitude;
    }

    public void setSimulationUserHeading(double heading) {
        simulationHeading = heading;
    }

    Floor findFloor(String floorName) {
        // Null without a building or a name.
        return building == null || floorName == null ? null : building.floor(floorName);
    }

    // ---------------------------------------------------------------- floors and regions

    public List<String> getFloorNameList() {
        List<String> names = new ArrayList<>();
        if (building != null) {
            for (Floor f : building.floors) {
                names.add(f.name);
            }
        }
        return names;
    }

    public List<String> getFloorDescList() {
        List<String> descriptions = new ArrayList<>();
        if (building != null) {
            for (Floor f : building.floors) {
                descriptions.add(f.description);
            }
        }
        return descriptions;
    }

    public String getFloorDescription(String floorName) {
        Floor f = findFloor(floorName);
        return f == null ? null : f.description;
    }

    public List<LocationRegion> getLocationRegionList(String floorName) {
        Floor f = findFloor(floorName);
        // A copy, so a caller cannot change the floor's own list.
        return f == null ? null : new ArrayList<>(f.regions);
    }

    /** The regions of the user's floor that hold the user, the smallest first. */
    public List<LocationRegion> getCurrentInRegions() {
        // Point regions never contain a position, so every entry has an outline; sorting by area
        // puts the tightest region first.
        List<LocationRegion> regions = new ArrayList<>();
        if (isLocationFix()) {
            for (LocationRegion region : floor.regions) {
                if (region.isInRegion(getLongitude(), getLatitude())) {
                    regions.add(region);
                }
            }
            Collections.sort(regions, new Comparator<LocationRegion>() {
                @Override
                public int compare(LocationRegion a, LocationRegion b) {
                    return Double.compare(a.area(), b.area());
                }
            });
        }
        return regions;
    }

    /** The building's boundary region that holds the point, or null. */
    public LocationRegion getInBuildingName(double longitude, double latitude) {
        // Floors are searched in building order and the first boundary holding the point wins.
        if (building != null) {
            for (Floor f : building.floors) {
                for (LocationRegion region : f.regions) {
                    if ("boundary".equals(region.type) && region.isInRegion(longitude, latitude)) {
                        return region;
                    }
                }
            }
        }
        return null;
    }

    public LocationRegion getCurrentInBuildingName() {
        return isLocationFix() ? getInBuildingName(getLongitude(), getLatitude()) : null;
    }

    public LocationRegion isInParkingArea(double longitude, double latitude, String floorName) {
        Floor f = findFloor(floorName);
        if (f != null) {
            for (LocationRegion region : f.regions) {
                if ("parking".equals(region.type) && region.isInRegion(longitude, latitude)) {
                    return region;
                }
            }
        }
        return null;
    }

    /**
     * Writes each region's walking path length from the user into updatedLength and returns the
     * regions sorted by it; regions that no path reaches come last.
     */
    public List<LocationRegion> sortLocationRegionsByPathLength(List<LocationRegion> regions) {
        // Null rather than an empty list when there is no fix.
        if (!isLocationFix()) {
            return null;
        }
        PathSearch.PathNode src = building.nearestNode(floor, getLongitude(), getLatitude());
        // A full search from src: the end only has to be another node of the mesh.
        PathSearch.findRoute(building.mesh, src, building.mesh.get(building.mesh.get(0) == src ? 1 : 0), false);
        List<LocationRegion> sorted = new ArrayList<>(regions);
        for (LocationRegion region : sorted) {
            // MAX_VALUE marks a region with no reached node, so it sorts last; a node cost of -1
            // means the search never reached it.
            region.updatedLength = Integer.MAX_VALUE;
            for (PathSearch.PathNode node : building.nodesOf(region)) {
                if (node.cost != -1) {
                    region.updatedLength = Math.min(region.updatedLength, (int) building.pathLength(node));
                }
            }
        }
        Collections.sort(sorted, new Comparator<LocationRegion>() {
            @Override
            public int compare(LocationRegion a, LocationRegion b) {
                // Integer.compare stays correct with MAX_VALUE entries, where subtracting could
                // overflow.
                return Integer.compare(a.updatedLength, b.updatedLength);
            }
        });
        return sorted;
    }

    public void clearRouteCache() {
        if (mapView != null) {
            // Without a map view there is no routing manager to clear.
            mapView.getRoutingManager().clearRoute();
        }
    }

    // ---------------------------------------------------------------- distances

    /** Great-circle distance in metres. */
    static double distanceMeters(double longitude1, double latitude1, double longitude2, double latitude2) {
        // Haversine on a sphere of radius 6,371,000 m; 0.001 degrees of latitude gives about 111
        // m.
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public double getMapDistanceByLngLat(double longitude1, double latitude1, double longitude2, double latitude2) {
        return distanceMeters(longitude1, latitude1, longitude2, latitude2);
    }

    /** Bearing of the second point from the first, in degrees from north towards east. */
    public static double GetBearDegree(double longitude1, double latitude1, double longitude2, double latitude2) {
        return WifiLocationEstimator.bearing(longitude1, latitude1, longitude2, latitude2);
    }

    // ---------------------------------------------------------------- listeners and devices

    public void setOnLocationChangeEventListener(OnLocationChangeEventListener listener) {
        locationListener = listener;
    }

    public void setOnFloorChangeListener(OnFloorChangeListener listener) {
        floorChangeListener = listener;
    }

    public void setSignalStatusChangeCallback(SignalStatusChangeCallback callback) {
        signalStatusCallback = callback;
    }

    public void setBLEScanFailCallback(BLEScanFailCallback callback) {
        bleScanFailCallback = callback;
    }

    /** Restarts the BLE scanning: the engine stops, and the callback starts it again. */
    public void resetBLEProcedure(final BLEResetCallback callback) {
        // The engine stays stopped after this; the callback runs on a later turn of the main
        // looper and must restart it.
        stopLocatingEngine();
        handler.post(callback::onReset);
    }

    public void setMagneticCalibrationCallback(NeedMagneticCalibrationCallback callback) {
        DeviceSensors.setCalibrationCallback(callback);
    }

    /**
     * The signal player methods below forward straight to the player, which keeps its own state.
     */
    public void LSPLoad(ArrayList<SensorElement> recording) {
        player.load(recording);
    }

    public void LSPSetListener(LocationSignalPlayerListener listener) {
        player.setListener(listener);
    }

    public void LSPPlay() {
        player.play();
    }

    public void LSPPause() {
        player.pause();
    }

    public void LSPStop() {
        player.stop();
    }

    public void LSPSetPercentage(int percent) {
        player.setPercentage(percent);
    }
}
