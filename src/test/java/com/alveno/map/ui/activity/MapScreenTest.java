package com.alveno.map.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.fenrovia.engine.DeviceSensors;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.Signals;

import java.util.ArrayList;
import java.util.List;

import com.alveno.map.MapLauncherActivity;
import com.alveno.map.R;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.fenrovia.engine.BeaconScanner;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.parse.ParseTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The map screen as the program's launcher opens it, on the sample building and the Parse seed. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<XJMapActivity> screen;
    private XJMapActivity map;
    private SAILSMapView mapView;

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BeaconScanner.clear();
    }

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Opens the map as the launcher does, with these extras added, and waits for the building. */
    private void start(String... extras) {
        Robolectric.buildActivity(MapLauncherActivity.class).setup();
        ParseTesting.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        screen = Robolectric.buildActivity(XJMapActivity.class, intent).setup().windowFocusChanged(true);
        map = screen.get();
        WheelPicker floors = map.findViewById(R.id.wheelPicker);
        ParseTesting.await(() -> floors.getChildCount() == 2);
        mapView = (SAILSMapView) ((ViewGroup) map.findViewById(R.id.fl_map)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        return popup.getContentView();
    }

    /** Lets the screen run for that long in real time, the clock moving with it. */
    private static void run(long millis) {
        long until = System.currentTimeMillis() + millis;
        ParseTesting.await(() -> System.currentTimeMillis() > until);
    }

    /** Makes the phone hear the access points of a floor as at that point, and waits for the fix. */
    private void locateAt(int floor, double lon, double lat) {
        Signals.wifiAt(app, floor, lon, lat);
        ParseTesting.await(() -> !text(R.id.tv_loc).isEmpty());
    }

    /** Opens the search screen and gives its answer: one place picked as the target. */
    private Intent pickTarget(String name, String floor, double lon, double lat) {
        map.findViewById(R.id.et_search).performClick();
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("type", "target")
                .putExtra("result_select_region", new LocationRegionData(name, floor, lon, lat));
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, result);
        return search;
    }

    private AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the map at a point, as a finger would. */
    private void tapMap(double lat, double lon) {
        mapView.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void floorPickerListsBothFloorsAndShowsTheOtherOne() {
        start();
        WheelPicker floors = map.findViewById(R.id.wheelPicker);
        assertEquals("2F", ((TextView) floors.getChildAt(0)).getText());
        assertEquals("1", mapView.getCurrentBrowseFloorName());
        floors.getChildAt(0).performClick();
        assertEquals("2", mapView.getCurrentBrowseFloorName());
        assertEquals(map.getString(R.string.ipsmap_look_over) + "2F", text(R.id.tv_watch_floor));
    }

    @Test
    public void tappingAPlaceShowsItsInfo() {
        start();
        tapMap(31.2306, 121.4702);
        View info = popup();
        assertEquals("Coffee", text(info, R.id.tv_region_name));
        assertTrue(text(info, R.id.tv_floor_name), text(info, R.id.tv_floor_name).contains("1F"));
    }

    @Test
    public void locatesTheUserAndFollowsThem() {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        assertTrue(text(R.id.tv_loc), text(R.id.tv_loc).contains("1F"));
        assertTrue(mapView.isCenterLock());
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING, mapView.getMode());
        map.findViewById(R.id.iv_lock_center).performClick();
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK, mapView.getMode());
    }

    @Test
    public void searchScreenAndVoiceSearchBringPlacesBack() {
        start();
        Intent search = pickTarget("Toys", "2", 121.4707, 31.2305);
        assertEquals(XJSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("SampleMall", search.getStringExtra("id"));
        assertEquals("Toys", text(popup(), R.id.tv_region_name));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        map.findViewById(R.id.iv_search).performClick();
        Intent speech = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Coffee");
        shadowOf(map).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        View results = map.findViewById(R.id.ll_region_search);
        ParseTesting.await(() -> results.getVisibility() == View.VISIBLE);
        assertEquals("Coffee", text(R.id.et_search));
    }

    @Test
    public void routePreviewTakesTheChosenTransferAndNavigationSpeaks() {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        pickTarget("Toys", "2", 121.4707, 31.2305);
        popup().findViewById(R.id.iv_nav).performClick();
        View preview = popup();
        assertEquals("Toys", text(preview, R.id.tv_target_name));
        preview.findViewById(R.id.ll_elevator).performClick();
        run(300);
        List<String> regions = new ArrayList<>();
        for (SAILS.GeoNode node : mapView.getRoutingManager().getCurrentAllPathNodes()) {
            regions.add(node.BelongsRegion == null ? "" : node.BelongsRegion.getName());
        }
        assertTrue(regions.toString(), regions.contains("Elevator") && !regions.contains("Stairs"));

        preview.findViewById(R.id.tv_navigation).performClick();
        View guidance = popup();
        ParseTesting.await(() -> !text(guidance, R.id.tv_hint).isEmpty());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(map.getString(R.string.ipsmap_go_along), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void leavingTheMapAsksFirst() {
        start();
        map.onBackPressed();
        assertEquals(map.getString(R.string.ipsmap_confirm_exit_map), ((TextView) alert().findViewById(android.R.id.message)).getText());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        assertTrue(map.isFinishing());
    }

    @Test
    public void footprintButtonOpensTheFootprints() {
        start();
        map.findViewById(R.id.iv_footprint).performClick();
        Intent footprints = shadowOf(app).getNextStartedActivity();
        assertEquals(XJFootprintActivity.class.getName(), footprints.getComponent().getClassName());
        assertEquals("SampleMall", footprints.getStringExtra("map_id"));
    }

    @Test
    public void compassCalibrationAndBluetoothRestartAreOffered() {
        start();
        DeviceSensors.needCalibration(1);
        run(600);
        assertNotNull(popup().findViewById(R.id.compas_view));

        BeaconScanner.failScan(1);
        run(1500);
        View scan = popup();
        assertNotNull(scan.findViewById(R.id.ll_reload_blue_tooth));
        scan.findViewById(R.id.ll_reload_blue_tooth).performClick();
        assertEquals(map.getString(R.string.ipsmap_restart_ble), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void deepLinkOpensTheRouteToThePlace() {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start("request_target_id", "toys");
        ParseTesting.await(() -> mapView.getRoutingManager().isRoutingSuccess());
        assertEquals("Toys", text(popup(), R.id.tv_target_name));
    }
}
