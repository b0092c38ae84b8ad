package com.alveno.examples;

import android.content.Context;

import com.alveno.location.R;
import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.XJLocation;
import com.fenrovia.engine.Signals;
import com.alveno.map.TestMapApplication;
import com.parse.ParseTesting;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location module in a host app, on the sample map, hosted by Robolectric:
 * {@code bash server/start.sh && mvn -B test -Dtest=LocationExample}
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {
    @Test
    public void locate() {
        Context context = RuntimeEnvironment.getApplication();
        Signals.wifiAt(context, 1, 121.47019, 31.23056); // what a phone at the coffee shop hears
        TestMapApplication.awaitSdk(); // the host app sets the SDK up: XJLocationSDK.init(context)

        List<XJLocation> reports = new ArrayList<>();
        // Built only after awaitSdk returns, so the client is created once the host app's set-up
        // has run.
        XJClient client = new XJClient(context, context.getString(R.string.ips_sample_map_id));
        client.registerLocationListener(reports::add);
        client.start();
        // Waits for the first report. It may be null when no location was found in time, so the
        // print can show null.
        ParseTesting.await(() -> !reports.isEmpty());
        System.out.println("location: " + reports.get(0) + ", region: " + client.getNearestLocationRegion());
        client.stop();
    }
}
