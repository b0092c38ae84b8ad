package com.fenrovia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/** Radio readings of the sample building, as a device at a point would hear them. */
public final class Signals {
    /**
     * Longitude, latitude pairs; index i places access point i + 1, the last byte of its BSSID.
     */
    private static final double[][] CORNERS = {{121.4700, 31.2301}, {121.4710, 31.2300}, {121.4710, 31.2308}, {121.4700, 31.2308}};

    private Signals() {
    }

    /**
     * Makes WifiManager report the four access points of that floor, each at -60 dB less ten
     * times the log of its distance in metres.
     */
    public static void wifiAt(Context context, int floor, double lon, double lat) {
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ScanResult result = new ScanResult();
            result.SSID = "SampleMall";
            // Floor 3, first point: 02:00:00:00:03:01.
            result.BSSID = "02:00:00:00:0" + floor + ":0" + (i + 1);
            // At 10 m this gives -60 - 10 = -70; at 1 m, -60.
            result.level = (int) Math.round(-60 - 10 * Math.log10(SAILS.distanceMeters(lon, lat, CORNERS[i][0], CORNERS[i][1])));
            scan.add(result);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }
}
