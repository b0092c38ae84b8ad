/*
 * Robolectric tests that load the sample building from the app's assets and drive the engine as
 * the app would. Each test starts with the building loaded and then works through the map view's
 * routing manager, the simulated position, or radio readings fed to WifiManager and BeaconScanner.
 * Callbacks append short strings to one list, and the assertions compare that list's text, so the
 * order in which callbacks fire is part of what is checked. Static settings shared by every engine
 * are reset after each test so that one test's mode cannot steer the next.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine as the app drives it, on the sample building that the app ships. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in callback order and compared through toString, e.g. "[success, switch Elevator]",
     * so a callback that fires twice or out of order fails the assertion.
     */
    private final List<String> events = new ArrayList<>();
    private SAILS sails;
    private SAILSMapView mapView;

    @Before
    public void loadSampleBuilding() {
        // BeaconScanner keeps its readings in static fields that outlive a test, so readings set
        // by an earlier test would otherwise reach this engine.
        BeaconScanner.clear();
        // A static flag, so it holds for every engine created after this point, including the
        // second engine in unknownBuildingReachesTheFailureCallback.
        LocationMatcher.useSimpleMatching = true;
        sails = new SAILS(context);
        sails.setServerURL("file:///android_asset/buildings/");
        mapView = new SAILSMapView(context);
        // routing() takes its manager from this view, so the view is joined to the engine here,
        // before any test asks for it.
        mapView.setSAILSEngine(sails);
        sails.loadCloudBuilding("token", "sample-mall", new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String response) {
                events.add("loaded");
            }

            @Override
            public void onFailed(String response) {
                events.add("failed");
            }
        });
        // Runs the main-looper tasks that are already due without moving the clock, so a load
        // callback posted to the looper runs before the check below.
        idle(0);
        // remove(0) checks the load and also empties the list, so each test's event assertions
        // start from nothing.
        assertEquals("loaded", events.remove(0));
    }

    @After
    public void stop() {
        sails.stopLocatingEngine();
        BeaconScanner.clear();
        // These are static fields shared by all routing code, so a mode set in one test would
        // otherwise carry into the next.
        PathRoutingManager.routingMode = 0;
        PathSearch.invertCross = false;
    }

    /**
     * Moves Robolectric's fake clock by that many seconds and runs every task that falls due in
     * that span; no real time passes.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private LocationRegion region(String floorName, String name) {
        for (LocationRegion region : sails.getLocationRegionList(floorName)) {
            if (region.getName().equals(name)) {
                return region;
            }
        }
        // The message is the missing name, so a region renamed in the sample building fails with
        // that name.
        throw new AssertionError(name);
    }

    /**
     * Configures the view's single routing manager; each call replaces the listener, and the
     * callbacks that add nothing never show up in events.
     */
    private PathRoutingManager routing(int mode) {
        PathRoutingManager routing = mapView.getRoutingManager();
        routing.setRouteMode(mode);
        routing.locationRegionCrossable(true);
        routing.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            public void onRouteSuccess() {
                events.add("success");
            }

            public void onRouteFail() {
                events.add("fail");
            }

            public void onPathDrawFinish() {
            }

            public void onArrived(LocationRegion region) {
                events.add("arrived " + region.getName());
            }

            public void onReachNearestTransferDistanceRefresh(int transferDistance, int nextNodeDistance) {
            }

            public void onPathRearranged() {
                events.add("rearranged");
            }

            public void onTotalDistanceRefresh(int distance) {
            }

            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int totalDistance) {
                // Only the first floor switch is recorded, so a route that changes floor more than
                // once shows just its first transfer.
                events.add("switch " + switchFloorInfos.get(0).transfer.getName());
            }
        });
        return routing;
    }

    private void simulateAt(SAILS.GeoNode node) {
        sails.setMode(SAILS.SIMULATION);
        sails.setSimulationFloor(node.floorname);
        sails.setSimulationLongitude(node.longitude);
        sails.setSimulationLatitude(node.latitude);
    }

    @Test
    public void routesBetweenFloorsThroughTheTransferTheModePrefersAndArrives() {
        PathRoutingManager routing = routing(6);
        routing.setStartRegion(region("1", "Coffee"));
        routing.setTargetRegion(region("2", "Toys"));
        // The assertions follow with no idle step, so the route and its callbacks are complete by
        // the time enableHandler returns.
        routing.enableHandler();
        assertTrue(routing.isRoutingSuccess());
        assertEquals("[success, switch Elevator]", events.toString());
        List<SAILS.GeoNode> nodes = routing.getCurrentAllPathNodes();
        assertEquals("Coffee", nodes.get(0).BelongsRegion.getName());
        assertEquals("Toys", nodes.get(nodes.size() - 1).BelongsRegion.getName());

        events.clear();
        // The manager and both regions are kept; only the mode changes, and the events are cleared
        // so that only the second route's callbacks are compared.
        routing.setRouteMode(8);
        routing.enableHandler();
        assertEquals("[success, switch Stairs]", events.toString());

        events.clear();
        // Placing the simulated user on the route's last node, inside Toys, lets the first fix
        // after start count as arrival.
        simulateAt(routing.getCurrentAllPathNodes().get(routing.getCurrentAllPathNodes().size() - 1));
        sails.startLocatingEngine();
        idle(1);
        assertEquals("2", sails.getFloor());
        assertEquals("[arrived Toys]", events.toString());
    }

    @Test
    public void unreachableTargetReportsRouteFailure() {
        // The failure shows as a single "fail" with no switch event before it.
        PathRoutingManager routing = routing(2); // escalators only, and the building has none
        routing.setStartRegion(region("1", "Coffee"));
        routing.setTargetRegion(region("2", "Toys"));
        routing.enableHandler();
        assertFalse(routing.isRoutingSuccess());
        assertEquals("[fail]", events.toString());
    }

    @Test
    public void sortsRegionsByWalkingPathLength() {
        // Longitude first, then latitude; the point lies in Coffee on floor 1, which is why Coffee
        // sorts first with length 0.
        SAILS.GeoNode coffee = new SAILS.GeoNode(121.4703, 31.2305);
        coffee.floorname = "1";
        simulateAt(coffee);
        // A single fix from the simulated point, taken without starting the locating loop, gives
        // the start point that the sort measures from.
        sails.locateOnce();
        List<LocationRegion> regions = new ArrayList<>();
        regions.add(region("2", "Toys"));
        regions.add(region("1", "Bakery"));
        regions.add(region("1", "Bookstore"));
        regions.add(region("1", "Coffee"));
        // The input is in the reverse of the expected order, so the result has to be reordered by
        // walking length; Toys, on floor 2, comes last.
        List<LocationRegion> sorted = sails.sortLocationRegionsByPathLength(regions);
        assertEquals("Coffee", sorted.get(0).getName());
        assertEquals(0, sorted.get(0).updatedLength);
        assertEquals("Bookstore", sorted.get(1).getName());
        assertEquals("Bakery", sorted.get(2).getName());
        assertEquals("Toys", sorted.get(3).getName());
        assertEquals(60, sorted.get(1).updatedLength); // 11 m out of the shop, 38 m along the corridor, 11 m in
    }

    @Test
    public void wifiEstimateFromFourAccessPointsLandsNearTheTruePoint() {
        double lon = 121.4702, lat = 31.2304; // as far from the north-east access point as from the south-east one
        // Each access point is heard at round(-60 - 10 log10(d)) dB, e.g. -70 dB at 10 m, so the
        // levels carry the distances that the engine estimates from.
        Signals.wifiAt(context, 2, lon, lat);
        sails.startLocatingEngine();
        idle(0);
        assertTrue(sails.isLocationFix());
        assertEquals("2", sails.getFloor());
        double error = SAILS.distanceMeters(lon, lat, sails.getLongitude(), sails.getLatitude());
        // The message carries the measured error in metres, so a failure shows how far off the
        // estimate was.
        assertTrue("off by " + error + " m", error < 8);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> three = new ArrayList<>(wifi.getScanResults());
        // Removes the fourth access point, leaving three readings.
        three.remove(3);
        shadowOf(wifi).setScanResults(three); // too few for an estimate: the last one stays
        // Two seconds of fake time let the locating loop run on the reduced scan before the fix is
        // checked again.
        idle(2);
        assertTrue(sails.isLocationFix());
    }

    @Test
    public void beaconReadingsChooseTheFloorAndFollowAMoveToTheOther() {
        final List<String> floors = new ArrayList<>();
        // The listener gets each new floor name; "[1, 2]" shows that it fired for the first floor
        // chosen and once more for the move.
        sails.setOnFloorChangeListener(floors::add);
        BeaconScanner.setReading(101, -60);
        BeaconScanner.setReading(102, -63);
        BeaconScanner.setReading(103, -66);
        sails.startLocatingEngine();
        idle(2);
        assertEquals("1", sails.getFloor());

        BeaconScanner.clear();
        BeaconScanner.setReading(201, -61);
        BeaconScanner.setReading(202, -64);
        BeaconScanner.setReading(203, -67);
        // A weak floor-1 beacon is still heard beside the three stronger floor-2 beacons, so the
        // move has to be followed despite a leftover reading from the old floor.
        BeaconScanner.setReading(101, -90);
        idle(6);
        assertEquals("2", sails.getFloor());
        assertEquals("[1, 2]", floors.toString());
    }

    @Test
    public void matcherWithoutAnEngineChoosesTheFloorOfTheBeaconsHeard() {
        sails.locateOnce(); // fills the fingerprints of the building
        List<BeaconReading> heard = new ArrayList<>();
        for (Beacon beacon : sails.building.beacons) {
            // Beacon ids carry the floor in their hundreds, so integer division picks floor 2's
            // beacons: 203 / 100 is 2, while 101 / 100 is 1.
            if (beacon.id / 100 == 2) {
                BeaconReading scan = new BeaconReading(beacon);
                // Every beacon gets the same -62 dB, so the floor can come only from which beacons
                // were heard, not from how strong they were.
                scan.addRssi(-62);
                heard.add(scan);
            }
        }
        // The matcher is called directly on the engine's fingerprint cache, with an empty third
        // list; the result node's name is the floor name.
        LocationMatcher.LocateResult result = new LocationMatcher().locate(sails.locationManager.fingerprintCache, heard, new ArrayList<>());
        assertEquals("2", result.node.name);
    }

    @Test
    public void unknownBuildingReachesTheFailureCallback() {
        // A separate engine, so its failed load leaves the building that setUp loaded untouched.
        SAILS other = new SAILS(context);
        other.setServerURL("file:///android_asset/buildings/");
        other.loadCloudBuilding("token", "no-such-building", new SAILS.OnLoadStatusCallback() {
            public void onCacheLoaded() {
                events.add("cache");
            }

            public void onNetworkLoadingFailed(String message) {
                events.add("failed");
            }

            public void onNetworkLoadingProgress(boolean done, int overallProgress) {
                events.add("progress");
            }
        });
        idle(0);
        // Only the failure arrives: neither the cache callback nor the progress callback fired.
        assertEquals("[failed]", events.toString());
        assertNotNull(other.getFloorNameList());
        // After a failed load the floor list is an empty list, not null.
        assertTrue(other.getFloorNameList().isEmpty());
    }
}
