/*
 * Runs the map activity end to end under Robolectric, opened through the launcher as the program
 * opens it, over the sample building and the Parse seed data. Tests fake Wi-Fi signals, then drive
 * views, popups and dialogs by clicks, touches, key events and activity results. They assert on
 * on-screen text, map view mode, routing, spoken text and saved Parse rows. start() fills screen,
 * map and mapView, which every later helper reads, so it must run first. run() waits on the real
 * clock, while some tests advance the main looper's virtual clock instead. close() tears the
 * activity down and restores the default locale.
 */
package com.alveno.map.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.fenrovia.engine.DeviceSensors;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.Signals;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alveno.map.MapLauncherActivity;
import com.alveno.map.R;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.fenrovia.engine.BeaconScanner;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.TextOverlay;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The map screen as the program's launcher opens it, on the sample building and the Parse seed. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This stays null until start() runs, and close() then skips the teardown.
     */
    private ActivityController<XJMapActivity> screen;
    private XJMapActivity map;
    private SAILSMapView mapView;
    /**
     * The locale is captured before any test changes it, so close() can put it back after the test
     * that sets German.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void grant() {
        // A fixed Android ID makes the device id the app reads the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "map-test-device");
        // Location and storage permissions are granted up front. Audio permission is granted only
        // by the voice-search test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BeaconScanner.clear();
    }

    @After
    public void close() {
        if (screen != null) {
            // The lifecycle is run in its real order: pause, stop, destroy.
            screen.pause().stop().destroy();
        }
        Locale.setDefault(locale);
    }

    /** Opens the map as the launcher does, with these extras added, and waits for the building. */
    private void start(String... extras) {
        Robolectric.buildActivity(MapLauncherActivity.class).setup();
        // The launcher's next activity may start late, so the test polls until one is queued
        // before taking it.
        ParseTesting.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The extras are read as key–value pairs. start("request_target_id", "toys") adds one
        // extra, and an odd count would throw on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Window focus is given after setup so that views waiting for focus are laid out.
        screen = Robolectric.buildActivity(XJMapActivity.class, intent).setup().windowFocusChanged(true);
        map = screen.get();
        WheelPicker floors = map.findViewById(R.id.wheelPicker);
        // Two children in the floor wheel is the sign that the building's floors have loaded.
        ParseTesting.await(() -> floors.getChildCount() == 2);
        // The map view is taken as the first child of the map frame. Any other first child would
        // fail the cast.
        mapView = (SAILSMapView) ((ViewGroup) map.findViewById(R.id.fl_map)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view of that id in the windows on screen, popups included, the newest first. */
    private View shown(int id) {
        // Popups are separate windows, so the test searches every window the shadow window manager
        // holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(map.getWindowManager())).getViews();
        // Scanning from the end returns the match in the newest window. The method gives null when
        // no window holds that id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private View popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The test fails here if no popup has been shown.
        assertNotNull(popup);
        return popup.getContentView();
    }

    /** Lets the screen run for that long in real time, the clock moving with it. */
    private static void run(long millis) {
        long until = System.currentTimeMillis() + millis;
        // The condition is polled until the wall clock passes the deadline, so background work
        // runs in real time meanwhile.
        ParseTesting.await(() -> System.currentTimeMillis() > until);
    }

    /** Makes the phone hear the access points of a floor as at that point, and waits for the fix. */
    private void locateAt(int floor, double lon, double lat) {
        Signals.wifiAt(app, floor, lon, lat);
        // The fix counts as done once the location text view is non-empty.
        ParseTesting.await(() -> !text(R.id.tv_loc).isEmpty());
    }

    /** Opens the search screen and gives its answer: one place picked as the target. */
    private Intent pickTarget(String name, String floor, double lon, double lat) {
        map.findViewById(R.id.et_search).performClick();
        // The search screen is started for a result, and its intent is the one answered.
        return pick(shadowOf(map).getNextStartedActivityForResult().intent, "target", name, floor, lon, lat);
    }

    /** Gives the search screen's answer: one place picked as the start or the target. */
    private Intent pick(Intent search, String type, String name, String floor, double lon, double lat) {
        // The "type" extra says whether the picked place fills the start or the target.
        Intent result = new Intent().putExtra("type", type)
                .putExtra("result_select_region", new LocationRegionData(name, floor, lon, lat));
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, result);
        // The search intent is returned so that callers can assert on its target class and extras.
        return search;
    }

    private AlertDialog alert() {
        // This throws a ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the map at a point, as a finger would. */
    private void tapMap(double lat, double lon) {
        // Centring the map on the point and tapping the view's centre lands the tap on that point.
        // GeoPoint takes latitude first, unlike the other helpers here.
        mapView.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart form a tap, not a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void floorPickerListsBothFloorsAndShowsTheOtherOne() {
        start();
        WheelPicker floors = map.findViewById(R.id.wheelPicker);
        // The wheel's first child is expected to be 2F, while the map starts by browsing floor 1.
        assertEquals("2F", ((TextView) floors.getChildAt(0)).getText());
        assertEquals("1", mapView.getCurrentBrowseFloorName());
        floors.getChildAt(0).performClick();
        assertEquals("2", mapView.getCurrentBrowseFloorName());
        // The header shows the look-over label followed by the floor's description.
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
        // The location text must still contain 1F when the default locale formats decimals with a
        // comma.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        // Signals are placed before start() so that the engine hears them from its first scan.
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        assertTrue(text(R.id.tv_loc), text(R.id.tv_loc).contains("1F"));
        assertTrue(mapView.isCenterLock());
        // After a fix the map both locks on the location and follows the phone's heading. The lock
        // button then drops only the heading follow.
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING, mapView.getMode());
        map.findViewById(R.id.iv_lock_center).performClick();
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK, mapView.getMode());
    }

    private SAILS engine() throws Exception {
        // The engine is a private field read by reflection, so renaming sailsEngine breaks this
        // test.
        Field field = XJMapActivity.class.getDeclaredField("sailsEngine");
        field.setAccessible(true);
        return (SAILS) field.get(map);
    }

    @Test
    public void locatingStopsAfterThirtySecondsAwayButNotAfterTheSearchScreen() throws Exception {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        map.findViewById(R.id.et_search).performClick();
        screen.pause().resume(); // the search screen comes and goes
        screen.pause();
        // The looper's clock moves 31 s while paused. The engine is expected to be stopped even
        // though the search screen was opened and closed just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(engine().isLocationEngineStarted());
        screen.resume();
        // Resuming starts the engine again.
        assertTrue(engine().isLocationEngineStarted());

        screen.pause().resume(); // back within 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Paused and resumed again, then idle for 31 s while resumed, the engine must still be
        // running.
        assertTrue(engine().isLocationEngineStarted());
    }

    @Test
    public void searchScreenAndVoiceSearchBringPlacesBack() {
        start();
        Intent search = pickTarget("Toys", "2", 121.4707, 31.2305);
        assertEquals(XJSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen is given the map id under the "id" key.
        assertEquals("SampleMall", search.getStringExtra("id"));
        assertEquals("Toys", text(popup(), R.id.tv_region_name));

        // The voice search is clicked next, so audio permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        map.findViewById(R.id.iv_search).performClick();
        Intent speech = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Coffee");
        // The recogniser's answer is one heard phrase. The map puts it into the search field and
        // shows the matching regions.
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
        // The navigation icon in the target's info popup replaces it with the route preview popup.
        popup().findViewById(R.id.iv_nav).performClick();
        View preview = popup();
        assertEquals("Toys", text(preview, R.id.tv_target_name));
        preview.findViewById(R.id.ll_elevator).performClick();
        // Routing is given 300 ms of real time to redo the route through the chosen transfer.
        run(300);
        List<String> regions = new ArrayList<>();
        for (SAILS.GeoNode node : mapView.getRoutingManager().getCurrentAllPathNodes()) {
            // Nodes outside any region count as "", so only named regions can match.
            regions.add(node.BelongsRegion == null ? "" : node.BelongsRegion.getName());
        }
        // The elevator must be on the route and the stairs must not.
        assertTrue(regions.toString(), regions.contains("Elevator") && !regions.contains("Stairs"));

        preview.findViewById(R.id.tv_navigation).performClick();
        View guidance = popup();
        ParseTesting.await(() -> !text(guidance, R.id.tv_hint).isEmpty());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Starting navigation must speak the go-along prompt last.
        assertEquals(map.getString(R.string.ipsmap_go_along), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void leavingTheMapAsksFirst() {
        start();
        map.onBackPressed();
        assertEquals(map.getString(R.string.ipsmap_confirm_exit_map), ((TextView) alert().findViewById(android.R.id.message)).getText());
        // Confirming the dialog must finish the activity.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button posts its click
        assertTrue(map.isFinishing());
    }

    @Test
    public void footprintButtonOpensTheFootprints() {
        start();
        map.findViewById(R.id.iv_footprint).performClick();
        Intent footprints = shadowOf(app).getNextStartedActivity();
        assertEquals(XJFootprintActivity.class.getName(), footprints.getComponent().getClassName());
        // The footprint screen gets the map id under "map_id", a different key from the search
        // screen's "id".
        assertEquals("SampleMall", footprints.getStringExtra("map_id"));
    }

    @Test
    public void compassCalibrationAndBluetoothRestartAreOffered() {
        start();
        // A calibration request is raised, and 600 ms of real time lets the compass popup appear.
        DeviceSensors.needCalibration(1);
        run(600);
        View compass = popup();
        assertNotNull(compass.findViewById(R.id.compas_view));
        // The back key is sent as a down and an up to the popup's root so the popup closes. The
        // status bar colour must then be back to the primary dark colour.
        compass.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        compass.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(map.getResources().getColor(R.color.ipsmap_colorPrimaryDark), map.getWindow().getStatusBarColor());

        // A failed scan is expected to offer a Bluetooth reload within 1.5 s. Tapping it shows a
        // progress dialog with the restart message.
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
        // The extra carries the place id "toys", while the popup shows the region's name "Toys"
        // once routing succeeds.
        start("request_target_id", "toys");
        ParseTesting.await(() -> mapView.getRoutingManager().isRoutingSuccess());
        assertEquals("Toys", text(popup(), R.id.tv_target_name));
    }

    /** Drags the map as a finger would. */
    private void dragMap() {
        // This is a 60 px right and 40 px down move over 100 ms, which is enough to pan the map
        // rather than tap it.
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 140, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 160, 140, 0));
    }

    /**
     * The preview is left open without starting navigation, so that tests can choose simulation
     * from it.
     */
    private void previewRouteToToys() {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        pickTarget("Toys", "2", 121.4707, 31.2305);
        popup().findViewById(R.id.iv_nav).performClick();
        run(300);
    }

    @Test
    public void simulationWalksTheRouteAndPanningCountsDownBackToIt() {
        previewRouteToToys();
        shown(R.id.tv_simulation).performClick();
        TextView hint = (TextView) shown(R.id.tv_hint);
        run(1500);
        assertTrue(hint.getText().length() > 0);
        dragMap();
        TextView countdown = (TextView) shown(R.id.tv_continue);
        // Panning during simulation shows a countdown back to the route. The test waits until it
        // reads 3s, expects it to begin with the tap-to-start label, and then waits for it to
        // hide.
        ParseTesting.await(() -> countdown.getVisibility() == View.VISIBLE && countdown.getText().toString().contains("3s"));
        assertTrue(countdown.getText().toString().startsWith(map.getString(R.string.ipsmap_nav_click_start)));
        ParseTesting.await(() -> countdown.getVisibility() == View.GONE);
    }

    @Test
    public void arrivalShowsTheSummaryAndSavesTheFeedback() throws Exception {
        // No signals are given here: the route starts from "Toy corner" on floor 2, picked through
        // the start field.
        start();
        pickTarget("Toys", "2", 121.4707, 31.2305);
        popup().findViewById(R.id.iv_nav).performClick();
        shown(R.id.rl_start).performClick();
        pick(shadowOf(map).getNextStartedActivityForResult().intent, "start", "Toy corner", "2", 121.4707, 31.2304);
        run(4500); // the map takes every fifth report of the distance, one a second
        shown(R.id.tv_simulation).performClick();
        ParseTesting.await(() -> shown(R.id.tv_target_region) != null && shown(R.id.tv_target_region).isShown());
        assertTrue(((TextView) shown(R.id.tv_target_region)).getText().toString().contains("Toys"));
        String summary = ((TextView) shown(R.id.tv_distance_time)).getText().toString();
        // The label must be followed by a digit from 1 to 9, so a zero or missing distance fails.
        // matches() takes the label as a regular expression.
        assertTrue(summary, summary.matches(map.getString(R.string.ipsmap_distance) + "[1-9].*"));

        ((ViewGroup) shown(R.id.rc_rate)).getChildAt(3).performClick();
        shown(R.id.tv_upload).performClick();
        ParseTesting.await(() -> map.getString(R.string.ipsmap_upload_feedback_sucess).equals(ShadowToast.getTextOfLatestToast()));
        // Only simulated feedback with score 4 is matched. get(0) throws if none was saved.
        ParseQuery<ParseObject> saved = ParseQuery.getQuery("FeedBack").whereEqualTo("score", 4).whereEqualTo("isSimulation", true);
        assertTrue(saved.find().get(0).getString("targetName").contains("Toys"));
    }

    @Test
    public void parkingRecordsTheCarAndFindCarRoutesBackToIt() {
        // This point is expected to make the parking card appear with the punch-card label.
        Signals.wifiAt(app, 1, 121.47032, 31.23011);
        start();
        locateAt(1, 121.47032, 31.23011);
        View parking = map.findViewById(R.id.rl_punch_card);
        ParseTesting.await(parking::isShown);
        assertEquals(map.getString(R.string.ipsmap_punch_card), text(R.id.tv_find_or_stop_car));
        map.findViewById(R.id.iv_find_or_stop_car).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the car is noted by the nearest region that is not the car park itself
        assertEquals("Corridor" + map.getString(R.string.ipsmap_near), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_car_resgion));
        // The saved car record for the map must name the same region the dialog shows.
        assertTrue(SpUtils.getCarCheckDatas(app, "SampleMall").contains("\"regionName\":\"Corridor\""));

        ShadowDialog.getLatestDialog().dismiss();
        // With a car recorded, the same button now leads to finding it, and the route's target
        // takes the car-location label.
        map.findViewById(R.id.iv_find_or_stop_car).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_tofindcar).performClick();
        ParseTesting.await(() -> mapView.getRoutingManager().isRoutingSuccess());
        assertEquals(map.getString(R.string.ipsmap_car_location), text(popup(), R.id.tv_target_name));
    }

    @Test
    public void sharingAPlaceHandsItsLinkToTheSharingApp() {
        start();
        tapMap(31.2306, 121.4702);
        popup().findViewById(R.id.tv_send_loc).performClick();
        // The share option must start a chooser. Its wrapped send intent must carry a link with
        // the map id and the place name.
        popup().findViewById(R.id.ll_wechat).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("map_id=SampleMall&loc_name=Coffee"));
    }

    @Test
    public void locationSharingGroupIsCreatedShownAndLeft() throws Exception {
        Signals.wifiAt(app, 1, 121.47019, 31.23056);
        start();
        locateAt(1, 121.47019, 31.23056);
        map.findViewById(R.id.tv_loc_share).performClick();
        // The name dialog appears once the group is created, so the test polls for both the dialog
        // and its name field.
        ParseTesting.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_name) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("Amy");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        ParseTesting.await(() -> shown(R.id.tv_people) != null && ((TextView) shown(R.id.tv_people)).getText().length() > 0);
        // The people label is formatted with a count of 1, the creator alone.
        assertEquals(map.getString(R.string.ipsmap_loc_share_people, 1), ((TextView) shown(R.id.tv_people)).getText());
        // The newest row with this user name is taken, so rows left by earlier runs are skipped.
        ParseObject mine = ParseQuery.getQuery("LocationShare").whereEqualTo("userName", "Amy").orderByDescending("createdAt").getFirst();

        map.onBackPressed();
        // Going back while in a group asks to leave the group rather than the map.
        assertEquals(map.getString(R.string.ipsmap_confirm_exit_group), ((TextView) alert().findViewById(android.R.id.message)).getText());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row's fetch throws a checked exception, which the condition wraps as an
        // AssertionError. The wait ends once the row is marked quit.
        ParseTesting.await(() -> {
            try {
                return ParseQuery.getQuery("LocationShare").get(mine.getObjectId()).getBoolean("isQuit");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void joiningAGroupShowsItsMembersSideBySideWithTheirMarkers() throws Exception {
        // A second member's row is seeded in group 4321 on floor 1 and saved before start(), so
        // joining finds it.
        ParseObject ann = ParseObject.create("LocationShare");
        ann.put("project", ParseObject.createWithoutData("MappingProject", "SampleMall"));
        ann.put("groupId", "4321");
        ann.put("userName", "Ann");
        ann.put("deviceId", "ann-device");
        ann.put("floor", "1");
        ann.put("location", new ParseGeoPoint(31.2306, 121.4702));
        ann.save();
        start();
        map.findViewById(R.id.iv_loc_share).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pinview)).setText("4321");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        ParseTesting.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_name) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("Amy");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        ParseTesting.await(() -> shown(R.id.tv_people) != null);
        List<String> texts = new ArrayList<>();
        // Members are drawn as text overlays, and the seeded member's label is the name with the
        // floor description in brackets.
        for (ListOverlay overlay : mapView.getDynamicOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item instanceof TextOverlay) {
                    texts.add(((TextOverlay) item).text);
                }
            }
        }
        assertTrue(texts.toString(), texts.toString().contains("Ann(1F)"));

        RecyclerView members = (RecyclerView) shown(R.id.recyclerView);
        // The list is measured and laid out at 480×200 so that the RecyclerView creates child
        // rows. It must show two: the seeded member and the joining user.
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 200);
        assertEquals(2, members.getChildCount());
        ann.delete();
    }

    @Test
    public void joiningAGroupWithAWrongPinShowsItsMessage() {
        start();
        map.findViewById(R.id.iv_loc_share).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pinview)).setText("9999");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        String wrong = map.getString(R.string.ipsmap_wrong_groupId);
        // A pin with no group must show the wrong-group toast.
        ParseTesting.await(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signalDataPlayerReplaysARecording() {
        start();
        map.findViewById(R.id.fl_LSR).setVisibility(View.VISIBLE); // the developer panel, hidden in the program
        map.findViewById(R.id.tv_debug_helper).performClick();
        // The picker lists the stored recordings, and the wait is for exactly one.
        map.findViewById(R.id.tv_select_content).performClick();
        RecyclerView files = map.findViewById(R.id.recyclerView);
        ParseTesting.await(() -> files.getAdapter().getItemCount() == 1);
        // Layout at 480×400 makes the RecyclerView create the first row's view holder before its
        // button is clicked.
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 400);
        files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_download).performClick();
        ParseTesting.await(() -> map.getString(R.string.ipsmap_data_loaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Walk from 1F to 2F", text(R.id.tv_select_content));

        map.findViewById(R.id.btn_start).performClick();
        SeekBar progress = map.findViewById(R.id.sb_play_progress);
        // Playback must reach the end of the seek bar, and the total time must read 5s.
        ParseTesting.await(() -> progress.getProgress() == 100);
        assertEquals(map.getString(R.string.ipsmap_total_time) + "5s", text(R.id.tv_other));
    }
}
