/*
 * Drives RouteGuide over routes in the sample building with the engine in simulation mode. It
 * loads the building, routes from the simulated position to the Toys region on floor 2, then walks
 * the route in quarter steps and collects the guide's text and voice prompts. Virtual time only
 * moves when idle() advances the main looper. One test also checks that TtsSpeaker speaks in the
 * app's locale.
 */
package com.alveno.map.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alveno.map.XJMapSDK;
import com.alveno.map.config.TtsSpeaker;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SwitchFloorInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Guidance on routes of the sample building, walked in the engine's simulation mode. */
@RunWith(RobolectricTestRunner.class)
public class RouteGuideTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The arrival callback records "arrived" here, so a test can check that arrival fired exactly
     * once.
     */
    private final List<String> events = new ArrayList<>();
    private SAILS sails;
    private SAILSMapView mapView;
    private PathRoutingManager routing;

    @Before
    public void loadSampleBuilding() {
        // The SDK's static context is set before any engine object is built.
        XJMapSDK.appContext = context;
        sails = new SAILS(context);
        sails.setServerURL(context.getString(com.alveno.map.R.string.ips_building_server));
        mapView = new SAILSMapView(context);
        mapView.setSAILSEngine(sails);
        // Both callbacks are empty, and the load is given time by the idle() that follows.
        sails.loadCloudBuilding("token", "sample-mall", new SAILS.OnFinishCallback() {
            public void onSuccess(String response) {
            }

            public void onFailed(String response) {
            }
        });
        // This runs one second of main-looper tasks before the routing manager is read and given
        // its listener.
        idle();
        routing = mapView.getRoutingManager();
        // Only onArrived records anything. The other callbacks are required by the interface and
        // do nothing.
        routing.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            public void onRouteSuccess() {
            }

            public void onRouteFail() {
            }

            public void onPathDrawFinish() {
            }

            public void onArrived(LocationRegion region) {
                events.add("arrived");
            }

            public void onReachNearestTransferDistanceRefresh(int transferDistance, int nextNodeDistance) {
            }

            public void onPathRearranged() {
            }

            public void onTotalDistanceRefresh(int distance) {
            }

            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int totalDistance) {
            }
        });
    }

    @After
    public void stop() {
        // Stopping the engine after each test keeps a running engine from carrying into the next
        // test.
        sails.stopLocatingEngine();
    }

    private void idle() {
        // This advances the main looper's clock by one second and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Simulation mode, the position and the heading are all set before startLocatingEngine(), and
     * idle() then lets the engine take them up.
     */
    private void moveTo(int floor, double lon, double lat, double heading) {
        sails.setMode(SAILS.SIMULATION);
        sails.setSimulationFloor("" + floor);
        sails.setSimulationLongitude(lon);
        sails.setSimulationLatitude(lat);
        sails.setSimulationUserHeading(heading);
        sails.startLocatingEngine();
        idle();
    }

    /** From the coffee shop on floor 1 to the toy shop on floor 2 in that route mode. */
    private List<SAILS.GeoNode> routeToToys(int mode) {
        moveTo(1, 121.4703, 31.2305, 180);
        routing.setRouteMode(mode);
        routing.locationRegionCrossable(true);
        routing.setStartRegion(PathRoutingManager.MY_LOCATION);
        // If several floor-2 regions are named Toys, the last one wins. If none is, no target is
        // set.
        for (LocationRegion region : sails.getLocationRegionList("2")) {
            if (region.getName().equals("Toys")) {
                routing.setTargetRegion(region);
            }
        }
        routing.enableHandler();
        // The path nodes are copied, so later routing updates do not change the returned list.
        return new ArrayList<>(routing.getCurrentAllPathNodes());
    }

    private String guide(RouteGuide guide, int floor, double lon, double lat) {
        SAILS.GeoNode here = new SAILS.GeoNode(lon, lat);
        here.floornumber = floor;
        // The guidance is given an empty list and a null for the two arguments after the path. The
        // text and voice prompts are then joined with " | ", so a null voice text shows as "null".
        NavigationData step = guide.getGuidance(here, sails, routing.getCurrentAllPathNodes(), new ArrayList<>(), null, mapView, context, 1);
        return step.getNavigationText() + " | " + step.getNavigationVoiceText();
    }

    /** Walks the route, facing along it, and gives what the guide says on the way. */
    private List<String> walk(List<SAILS.GeoNode> route) {
        RouteGuide guide = new RouteGuide(sails, new ArrayList<>(route));
        List<String> prompts = new ArrayList<>();
        // The loop starts at node 1 and stops before the last node. For a route of 5 nodes it
        // walks the segments 1–2, 2–3 and 3–4.
        for (int i = 1; i + 1 < route.size(); i++) {
            SAILS.GeoNode a = route.get(i);
            SAILS.GeoNode b = route.get(i + 1);
            // The samples are t = 0, 0.25, 0.5 and 0.75. The far node is reached only as t = 0 of
            // the next segment.
            for (double t = 0; t < 1; t += 0.25) {
                // On a segment that changes floor, the first two samples use a's floor and the
                // last two use b's, so the floor switches halfway.
                int floor = t < 0.5 ? a.floornumber : b.floornumber;
                double lon = a.longitude + (b.longitude - a.longitude) * t;
                double lat = a.latitude + (b.latitude - a.latitude) * t;
                // The heading is the bearing from a to b, so the simulated user always faces along
                // the route.
                moveTo(floor, lon, lat, SAILS.GetBearDegree(a.longitude, a.latitude, b.longitude, b.latitude));
                prompts.add(guide(guide, floor, lon, lat));
            }
        }
        return prompts;
    }

    @Test
    public void elevatorRouteGivesTheTurnTheElevatorAndTheArrival() {
        // This test uses route mode 6, and test 410 uses mode 8.
        List<String> prompts = walk(routeToToys(6));
        assertTrue(prompts.toString(), prompts.contains("5公尺後右轉 | 前方右轉"));
        assertTrue(prompts.toString(), prompts.contains("請上2層，然後直行 | 請搭電梯上二層，然後直行"));
        assertTrue(prompts.toString(), prompts.contains("5公尺後到達目的地 | 5公尺後到達目的地"));
        // The whole list must be exactly one "arrived", so a repeated arrival would also fail.
        assertEquals("[arrived]", events.toString());
    }

    @Test
    public void stairsRouteNamesTheStairs() {
        List<String> prompts = walk(routeToToys(8));
        assertTrue(prompts.toString(), prompts.contains("請上2層，然後直行 | 請走樓梯上二層，然後直行"));
        assertTrue(prompts.toString(), prompts.contains("5公尺後左轉 | 前方左轉"));
    }

    @Test
    public void facingAwayFromTheRouteIsTheWrongWay() {
        List<SAILS.GeoNode> route = routeToToys(6);
        RouteGuide guide = new RouteGuide(sails, new ArrayList<>(route));
        // in the corridor, facing east while the route leads west to the elevator
        moveTo(1, 121.4703, 31.2304, 90);
        // The wrong-way check gives only a text prompt, so its voice half reads "null".
        assertEquals("方向錯誤，請掉頭 | null", guide(guide, 1, 121.4703, 31.2304));
    }

    @Test
    public void promptsAreSpokenInTheAppsLocale() {
        // The static locale is set before getInstance() so the speaker picks it up, and it is
        // reset to null at the end.
        XJMapSDK.locale = Locale.US;
        TtsSpeaker speaker = TtsSpeaker.getInstance(context);
        speaker.speakThrottled("5公尺後右轉", true);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("5公尺後右轉", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        speaker.release();
        XJMapSDK.locale = null;
    }
}
