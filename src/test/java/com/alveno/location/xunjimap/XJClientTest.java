/*
 * Checks XJClient against the sample map on a Robolectric device whose signals are faked with
 * Signals.wifiAt. The tests cover the first location report, the null report after a timeout or a
 * failed building load, refusal of a map the app cannot read, and the user's stored location
 * history. Each test waits on real time with ParseTesting.await before it asserts on the reports
 * collected by the listener.
 */
package com.alveno.location.xunjimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alveno.location.R;
import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.fenrovia.engine.Signals;
import com.alveno.map.TestMapApplication;
import com.parse.ParseTesting;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** XJClient on the sample map, through the Parse server and the engine. */
@RunWith(RobolectricTestRunner.class)
public class XJClientTest {
    /**
     * All clients and string lookups in the tests share this application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every report the listener receives is appended here in order, null reports included, so
     * tests can check both the count and each value.
     */
    private final List<XJLocation> reports = new ArrayList<>();

    @Before
    public void initSdk() {
        // This blocks until TestMapApplication's sdkReady completes, so each test starts with the
        // SDK's App row known.
        TestMapApplication.awaitSdk();
        assertNotNull(XJLocationSDK.app);
    }

    /**
     * The listener is registered before start(), so no report can arrive before it is listening.
     */
    private XJClient startedClient(String mapId) {
        XJClient client = new XJClient(context, mapId);
        client.registerLocationListener(reports::add);
        client.start();
        return client;
    }

    @Test
    public void startReportsOneLocationInCoffeeAndNamesItsRegion() {
        // Signals are placed before start() so that the first fix already hears them. The
        // arguments are longitude then latitude, which is the reverse of the assertion order
        // below.
        Signals.wifiAt(context, 1, 121.47019, 31.23056);
        XJClient client = startedClient("SampleMall");
        ParseTesting.await(() -> !reports.isEmpty());
        XJLocation location = reports.get(0);
        assertEquals("1", location.getFloor());
        assertEquals("1F", location.getFloorDescription());
        assertTrue(location.isInThisMap());
        assertEquals(31.23056, location.getLatitude(), 0.0001);
        assertEquals(121.47019, location.getLongitude(), 0.0001);
        assertTrue(client.isLocationFix());
        assertEquals("Coffee", client.getNearestLocationRegion());

        // Waiting a further 300 ms of real time shows that start() gave exactly one report and not
        // a stream.
        long wait = System.currentTimeMillis() + 300;
        ParseTesting.await(() -> System.currentTimeMillis() > wait);
        assertEquals(1, reports.size());
        client.stop();
    }

    @Test
    public void startReportsNullAfterTheTimeOutWithoutSignals() {
        XJClient client = new XJClient(context, "SampleMall");
        // The timeout is set to 2000 ms so that, with no signals, the null report comes within the
        // wait.
        client.setCallBackTimeOut(2000);
        client.registerLocationListener(reports::add);
        client.start();
        ParseTesting.await(() -> !reports.isEmpty());
        assertNull(reports.get(0));

        client.stop();
        // The signals are set only after stop(), so the second start() must locate afresh and give
        // a non-null second report.
        Signals.wifiAt(context, 1, 121.47019, 31.23056);
        client.start();
        ParseTesting.await(() -> reports.size() == 2);
        assertNotNull("the engine starts again after stop()", reports.get(1));
        client.setCallBackTimeOut(10 * 1000);
        client.stop();
    }

    @Test
    public void buildingThatFailsToLoadReportsNull() {
        XJClient client = new XJClient(context, "SampleMall");
        client.registerLocationListener(reports::add);
        // The failure callback is called directly without start(), and it alone must make the
        // listener report null.
        new CloudBuildingCallback(client).onFailed("no building");
        ParseTesting.await(() -> !reports.isEmpty());
        assertNull(reports.get(0));
    }

    @Test
    public void mapThatTheAppDoesNotHoldIsRefused() {
        startedClient("NoSuchMap");
        String refusal = context.getString(R.string.ips_location_no_permission_read_this_map);
        // The refusal is seen only as the latest toast text. The assertion after it then checks
        // that no report, not even a null one, was sent.
        ParseTesting.await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void userAllLocationDataReachesTheListener() {
        List<List<BackgroundData>> received = new ArrayList<>();
        XJClient client = new XJClient(context, "SampleMall");
        client.registerUserAllLocationDataListener(received::add);
        // The request asks for up to 50 entries. The seed data is expected to give back 33, with
        // Coffee first.
        client.getUserAllLocationData("user", 50, "SampleMall");
        ParseTesting.await(() -> !received.isEmpty());
        assertEquals(33, received.get(0).size());
        assertEquals("Coffee", received.get(0).get(0).getLocationRegion());
    }
}
