package com.alveno.map.ui.activity;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.map.R;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.service.NavigationItem;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.BottomSheetPanel2;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.JoinGroupDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.LocShareDialog;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.ShareDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.parse.ParseGeoPoint;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.TextOverlay;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener,MapActionListener,SwipeRefreshLayout.OnRefreshListener{

    private RelativeLayout headerLayout;
    private RelativeLayout bottomBar2;
    private LinearLayout bottomBar;
    private FrameLayout mapContainer;
    private TextView floorStatusText;
    private ImageView locateIcon;
    private ImageView compassIcon;
    private ImageView compassButton;
    private ImageView zoomInIcon;
    private ImageView backButton;
    private EditText searchEdit;
    private LoadingDialog bottomSheet;
    private BottomSheetPanel2 pathPanel;
    private NavPreBottomPopup routePanel;
    private NavTopPanel bottomPanel4;
    private NavBottomPopup countdownPanel;
    private NavFinishTopPopup dialogController;
    private BottomSheetPanel bottomPanel2;
    private LocShareDialog optionsPopup;
    private JoinGroupDialog confirmExitDialog;
    private ShareDialog bottomPanel3;
    private WheelPicker floorPicker;
    private LinearLayout bottomBarLayout;
    private TextView floorNameText;
    private TextView buildingNameText;
    private ProgressBar loadingBar;
    private TextView otherText;
    private SeekBar floorSeekBar;
    private Button actionButton;
    private Button startButton;
    private RelativeLayout bottomPanel1;
    private List<SAILS.GeoNode> geoNodes;
    private boolean cameraFollowing = false;
    private boolean routeReady = false;
    private boolean autoRecenter = true;
    private boolean firstFix = true;
    private boolean inMap = false;
    private boolean fixTracked = false;
    private boolean canRemind = true;
    private boolean carHidden = false;
    private int locationMode2 = 1;
    private int navState = 0;
    private int floorIndex;
    private double navigationZoom;
    private String currentFloorDesc = "";
    private String currentBuildingName = "";
    private SAILS sailsEngine;
    private SAILSMapView mapView;
    private PathRoutingManager routingManager;
    private MarkerManager markerManager;
    private LocationRegion startRegion;
    private LocationRegion targetRegion;
    private LocationRegionData friendRegion;
    private ListOverlay routeOverlay;
    private List<OverlayItem> overlayItems;
    private LinkedHashMap<Integer ,Floor> floorMap=new LinkedHashMap<>();
    private LocationShare locationShare;
    private ListOverlay guideOverlay;
    private List<OverlayItem> guideOverlayItems;
    private String currentFloorName;
    private TextOverlay textOverlay;
    private ListOverlay listOverlay;
    private List<OverlayItem> listOverlayItems;
    private Marker startMarker;
    private ArrayList<AndroidLSRData> lsrDataList;
    private TextView tipText;
    private boolean isPlaying;
    private List<NavigationItem> navList;
    private List<NavigationItem> navDataList;
    private ArrayList<Marker> startMarkers;
    private ArrayList<Marker> endMarkers;
    private ImageView carActionIcon;
    private ImageView carHintIcon;
    private CarCheckData carCheckData;
    private FindCarDialog carCheckAdapter2;
    private boolean colorsInitialized2;
    private ConfirmDialog carConfirmDialog;
    private ListOverlay carOverlay;
    private List<OverlayItem> carOverlayItems;
    private boolean regionClickLocked=false;
    private HandlerZeroTask pollTask;
    private RelativeLayout findCarLayout;
    private RelativeLayout findCarAction;
    private LinearLayout searchBarLayout;
    private Timer elapsedTimer;
    private int elapsedSeconds = 0;
    private Timer countdownTimer;
    private int countdownSeconds = 5;
    private Timer pollTimer;
    private Timer refreshTimer;

    private void hideRecommendations() {
        // Clears the car recommendation items and hides the car widgets; the clear-and-remove runs
        // both before and after the visibility changes.
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        carHintIcon.setVisibility(View.GONE);
        findCarAction.setVisibility(View.GONE);
        carActionIcon.setVisibility(View.GONE);
        findCarLayout.setVisibility(View.GONE);
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
    }

    /**
     * 更新楼层状态
     */
    private void updateFloorStatus() {
        bottomBarLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        buildingNameText.setVisibility(View.GONE);
        floorNameText.setVisibility(View.GONE);
        // Guide items are cleared and the overlay removed first, so repeated floor changes never
        // stack older markers.
        guideOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(guideOverlay)) {
            mapView.getDynamicOverlays().remove(guideOverlay);
        }
        // If the browsed floor is the user's floor, the bar just reports it; otherwise it shows
        // the floor being viewed and, when a fix exists, a see-through marker with a label at the
        // user's position.
        if (sailsEngine.getFloor().equals(currentFloorName)) {
            floorStatusText.setText(getString(R.string.ipsmap_location_now) + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
            backButton.setBackground(appContext.getResources().getDrawable(R.drawable.ipsmap_mylocation_black));
        } else {
            floorStatusText.setText(getString(R.string.ipsmap_look_over) + IpsUtils.getFloorDescription(sailsEngine, currentFloorName));
            if(isCurrentLocationInMap() && locationMode2 != 0) {
                Drawable image2 = getResources().getDrawable(R.drawable.ipsmap_loc_point_translucent);
                startMarker = new Marker(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()), Marker.boundCenter(image2));
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(30);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.GRAY);
                textOverlay = new TextOverlay(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()), "  -  - 你在" + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()), textPaint, textPaint);
                guideOverlayItems.add(startMarker);
                guideOverlayItems.add(textOverlay);
                mapView.getDynamicOverlays().add(guideOverlay);
            }
            backButton.setBackground(appContext.getResources().getDrawable(R.drawable.ipsmap_eyes));
        }
        // The bar is shown at full opacity and fades to transparent over 4 seconds; only its alpha
        // changes, so it stays VISIBLE.
        ObjectAnimator animatorBouth = ObjectAnimator.ofFloat(bottomBarLayout, "alpha", 1.0f, 0.0F);
        animatorBouth.setDuration(4000);
        animatorBouth.start();
    }

    private void updateRouteOverlay() {
        overlayItems.clear();
        // Markers are drawn only for endpoints on the floor being browsed; getFloorNameOf may give
        // null, which is checked before comparing.
        if (getFloorNameOf(startRegion) != null && getFloorNameOf(startRegion).equals(mapView.getCurrentBrowseFloorName())) {
            GeoPoint geoPoint = new GeoPoint(startRegion.getCenterLatitude(), startRegion.getCenterLongitude());
            Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_start)));
            overlayItems.add(marker);
        }
        if (targetRegion != null && targetRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName()) && !regionClickLocked) {
            GeoPoint geoPoint = new GeoPoint(targetRegion.getCenterLatitude(), targetRegion.getCenterLongitude());
            Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_target)));
            overlayItems.add(marker);
        }
        listOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(listOverlay)) {
            mapView.getDynamicOverlays().remove(listOverlay);
        }
        // refreshRouteOverlays runs after the list overlay is removed and before the route overlay
        // is added back on top.
        refreshRouteOverlays();
        if (mapView.getDynamicOverlays().contains(routeOverlay)) {
            mapView.getDynamicOverlays().remove(routeOverlay);
        }
        mapView.getDynamicOverlays().add(routeOverlay);
    }

    /**
     *显示路线
     */
    private void showRoute() {
        if (startRegion != null && targetRegion != null) {
            overlayItems.clear();
            // The route cache is cleared before the route mode is set and the handler enabled, so
            // the route is worked out again for the new endpoints.
            sailsEngine.clearRouteCache();
            if(friendRegion != null && mapView.getCurrentBrowseFloorName().equals(friendRegion.getFloorName())) {
                Marker marker = new Marker(new GeoPoint(friendRegion.getLatitude(), friendRegion.getLongitude()), Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_friend)));
                overlayItems.add(marker);
            }
            if (getFloorNameOf(startRegion) != null && getFloorNameOf(startRegion).equals(mapView.getCurrentBrowseFloorName())) {
                GeoPoint geoPoint = new GeoPoint(startRegion.getCenterLatitude(), startRegion.getCenterLongitude());
                Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_start)));
                overlayItems.add(marker);
            }
            // The target marker is drawn when the target shares the start's floor, or when the
            // start is MY_LOCATION and the target is on the user's current floor; it is never
            // drawn while regionClickLocked is set.
            if (((getFloorNameOf(startRegion) != null && targetRegion.getFloorName().equals(getFloorNameOf(startRegion))) || (startRegion == PathRoutingManager.MY_LOCATION && targetRegion.getFloorName().equals(sailsEngine.getFloor()))) && !regionClickLocked) {
                GeoPoint geoPoint = new GeoPoint(targetRegion.getCenterLatitude(), targetRegion.getCenterLongitude());
                Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_target)));
                overlayItems.add(marker);
            }
            routingManager.setRouteMode(10);
            routingManager.enableHandler();
            // The route overlay is removed before adding it again, so it is never listed twice and
            // always sits on top.
            if (mapView.getDynamicOverlays().contains(routeOverlay)) {
                mapView.getDynamicOverlays().remove(routeOverlay);
            }
            mapView.getDynamicOverlays().add(routeOverlay);
        }
    }

    private void animateSheetTranslation() {

        float snapstart2 = bottomBar2.getTranslationY();
        // Each state slides the bottom bar up by the height of the panel shown in that state;
        // state 6 returns it to 0, and states 5 or higher than 6 leave it where it is.
        switch (navState) {
            case 1:
                // In state 1 the offset is a fixed 150 dp turned into pixels, not a panel height.
                ObjectAnimator animatorStart = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2, -DensityUtils.dp2px(appContext,150.0f));
                animatorStart.setDuration(300);
                animatorStart.start();
                return;
            case 3:
                ObjectAnimator ofFloat4 = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2, (float) (-this.routePanel.getPanelHeight()));
                ofFloat4.setDuration(300);
                ofFloat4.start();
                return;
            case 4:
                ObjectAnimator ofFloat5 = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2, (float) (-this.countdownPanel.getPanelHeight()));
                ofFloat5.setDuration(300);
                ofFloat5.start();
                return;
            case 0:
                // The panel in state 0 may not exist yet; in that case the bar slides back to 0.
                BottomSheetPanel bottomPanel22 = bottomPanel2;
                float p = 0.0f;
                if (bottomPanel22 != null) {
                    p = -bottomPanel22.getPanelHeight();
                }
                ObjectAnimator ofFloat6 = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2, p);
                ofFloat6.setDuration(300);
                ofFloat6.start();
                return;
            case 2:
                ObjectAnimator ofFloat7 = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2,( -this.pathPanel.getPanelHeight()));
                ofFloat7.setDuration(300);
                ofFloat7.start();
                return;
            case 6:
                ObjectAnimator ofFloat3 = ObjectAnimator.ofFloat(bottomBar2, "translationY", snapstart2, 0.0f);
                ofFloat3.setDuration(300);
                ofFloat3.start();
                return;
            default:
                return;
        }
    }

    private void startCountdownTimer() {
        // Any earlier countdown is cancelled first, so two timers never both send message 1 and
        // the count restarts from 5.
        cancelTimer();
        countdownSeconds = 5;
        countdownTimer = new Timer();
        // First tick after 100 ms, then one per second, so counting down from 5 takes about five
        // seconds.
        this.countdownTimer.schedule(new CountdownTask(), 100, 1000);
    }

    private void startPollTimer() {
        // The old poll timer is cancelled before a new one replaces it; otherwise both would keep
        // sending message 2.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        this.pollTimer = new Timer();
        pollTimer.schedule(new HandlerTickTask(),100,100);
    }

    private void startElapsedTimer() {
        // Unlike the countdown, no earlier elapsed timer is cancelled here, so a second call
        // leaves the first one counting too.
        elapsedSeconds = 0;
        this.elapsedTimer = new Timer();
        elapsedTimer.schedule(new ElapsedTimeTask(),1000,1000);
    }

    private void startRefreshTimer() {
        // The previous refreshTimer is not cancelled here before being replaced.
        this.refreshTimer = new Timer();
        this.pollTask = new HandlerZeroTask();
        // First tick after 5 seconds, then one every 5 seconds.
        this.refreshTimer.schedule(pollTask,5000,5000);
    }

    /**
     * 清除车辆检查
     */
    private void clearCarCheck() {
        if(carCheckData != null) {
            carCheckData.clear();
            // The saved car check for this project is replaced with an empty string, and the
            // dialog and car state are updated to match.
            SpUtils.setCarCheckDatas(appContext, "", project.getObjectId());
            carCheckAdapter2.dismissDialog();
            refreshCarState();
        }else{
            com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_query_error));
        }
    }

    /**
     * 保存位置到Parse
     */
    private void saveLocationToParse() {
        // A location is saved only with a share object set, the engine running and the fix inside
        // the map; errors go to logParseError.
        if ((locationShare != null) && sailsEngine.isLocationEngineStarted() && isCurrentLocationInMap()) {
            ParseGeoPoint point = new ParseGeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
            String currentFloor = sailsEngine.getFloor();
            locationShare.put("floor", currentFloor);
            locationShare.put("location", point);
            // isQuit is written as false on every save, so a saved location always marks the user
            // as still sharing.
            locationShare.put("isQuit", false);
            locationShare.saveInBackground(this::logParseError);
        }
    }

    private void applyLocationMode() {
        // Returns early until both the engine and the map view exist, because it may be called
        // before the map is set up.
        if (sailsEngine == null || mapView == null) return;

        // locationMode2 is 0, 1 or 2; any other value leaves the engine mode unchanged but still
        // updates the map mode below.
        switch (locationMode2) {
            case 0:
                sailsEngine.setMode(10240);
                break;
            case 1:
                sailsEngine.setMode(2080);
                break;
            case 2:
                sailsEngine.setMode(2050);
                break;
        }

        mapView.setLocatorMarkerVisible(true);

        // Heading follow and centre lock are used only inside this building; elsewhere the map
        // stays in general mode.
        if (sailsEngine.isInThisBuilding()) {
            mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        } else {
            mapView.setMode(SAILSMapView.GENERAL);
        }
    }

    /**
     * 应用导航状态
     */
    private void applyNavigationState() {


        // navState values used here: 0 idle, 1 target chosen, 2 path panel, 3 route preview, 4
        // navigating, 6 navigation finished. Each case also moves the bottom bar through
        // animateSheetTranslation.
        switch (navState) {
            case 6:
                if((confirmExitDialog != null)&&confirmExitDialog.isDialogShowing()){
                    confirmExitDialog.dismissDialog();
                }

                trackNavigationEvent();

                animateSheetTranslation();

                routingManager.disableHandler();
                overlayItems.clear();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                // floorIndex is placed between the distance and unit strings, so it must hold the
                // travelled distance by the time state 6 is entered.
                dialogController.setDistanceTime(getString(R.string.ipsmap_distance) + floorIndex + getString(R.string.ipsmap_left_mile) + IpsUtils.getDistanceTime(elapsedSeconds));
                String start;
                // With the start at MY_LOCATION but the fix outside the map, the else branch reads
                // name and floor from startRegion itself.
                if (startRegion == PathRoutingManager.MY_LOCATION && isCurrentLocationInMap()) {
                    start = getString(R.string.ipsmap_my_location);
                    if (!TextUtils.isEmpty(currentBuildingName)) {
                        start = start + "    " + currentBuildingName;
                    }
                    start = start + "(" + currentFloorDesc + ")";

                } else {
                    String startname = startRegion.getName();
                    if (sailsEngine.getInBuildingName(startRegion.getCenterLongitude(), startRegion.getCenterLatitude()) != null) {
                        startname = startname + "    " + sailsEngine.getInBuildingName(startRegion.getCenterLongitude(), startRegion.getCenterLatitude()).label;
                    }
                    start = startname + "(" + startRegion.getFloorDescription() + ")";
                }
                dialogController.setStartRegion(start);
                String end;
                String endname = targetRegion.getName();
                if (sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude()) != null) {
                    endname = endname + "    " + sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude()).label;
                }
                end = endname + "(" + targetRegion.getFloorDescription() + ")";

                dialogController.setTargetRegion(end);
                setFloorPanelVisible(true);
                // A saved car check is cleared only when the route came from a region click, mode
                // is 1 and the car is not hidden.
                if(regionClickLocked  && locationMode2 == 1 && !carHidden) {
                    clearCarCheck();
                }
                vibrate2();
                break;
            case 4:
                floorPicker.setVisibility(View.GONE);
                animateSheetTranslation();
                updateRegionViews(false);
                setPanelVisible(true);
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_nav, R.drawable.ipsmap_loc_point_nav, null, 75);
                if (locationMode2 == 0) {
                    sailsEngine.setSimulationLongitude(startRegion.getCenterLongitude());
                    sailsEngine.setSimulationLatitude(startRegion.getCenterLatitude());
                    sailsEngine.setSimulationFloor(startRegion.getFloorName());
                    // In mode 0 the simulated position is placed at the start region's centre, and
                    // the start becomes MY_LOCATION so routing follows the simulated location.
                    routingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
                }
                applyLocationMode();
                updateMapZoom();
                break;
            case 3:
                searchBarLayout.setVisibility(View.GONE);
                // Defaults the start to the user's own position only when no start was chosen and
                // the fix lies within the map.
                if (isCurrentLocationInMap() && startRegion == null) setStartRegion(PathRoutingManager.MY_LOCATION);
                showRoute();
                setRegionPanelVisible(false);
                updateLocationInfo(false);
                updateRegionViews(true);
                updateCarButton(false);
                animateSheetTranslation();
                break;
            case 2:
                setPanelVisible2(true);
                updateCarButton(false);
                animateSheetTranslation();
                hideRecommendations();
                break;
            case 1:
                if (bottomPanel3 != null)
                    bottomPanel3.dismissDialog();
                if (targetRegion != null) {
                    mapView.setMode(SAILSMapView.GENERAL);
                    updateLocationInfo(true);
                    updateCarButton(false);
                    animateSheetTranslation();
                }
                break;
            case 0:
                searchBarLayout.setVisibility(View.VISIBLE);
                setRegionPanelVisible(false);
                locationShare = null;
                optionsPopup = null;
                carHidden= false;
                searchEdit.setText("");

                // Resetting to idle drops every route endpoint, marker list and share object, so
                // the next route starts from nothing.
                startRegion = null;
                targetRegion = null;
                friendRegion= null;
                navList = null;
                navDataList = null;
                endMarkers= null;
                startMarkers= null;
                regionClickLocked = false;
                navigationZoom= project.getNavigationZoom();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);
                if (routingManager != null) {
                    routingManager.disableHandler();
                }
                if (overlayItems != null) {
                    overlayItems.clear();
                }
                if (listOverlayItems != null) {
                    listOverlayItems.clear();
                    if (mapView.getDynamicOverlays().contains(listOverlay)) {
                        mapView.getDynamicOverlays().remove(listOverlay);
                    }
                }
                if (markerManager != null) {
                    markerManager.clear();
                }
                // Mode defaults to 1, or 2 when the project uses Wi-Fi; applyLocationMode must run
                // after this so the engine picks up the new mode.
                locationMode2 = 1;
                if ((project != null) && project.isWiFi()) {
                    locationMode2 = 2;
                }
                applyLocationMode();
                firstFix = true;

                // The floor picker is shown only when there is more than one floor, and is moved
                // to the project's default floor.
                if(floorMap.size()>1){
                    floorPicker.setVisibility(View.VISIBLE);
                    floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
                }
                updateLocationInfo(false);

                setPanelVisible2(false);
                updateRegionViews(false);
                setPanelVisible(false);

                setFloorPanelVisible(false);
                refreshCarState();

                // Outside the map, the view returns to the project's default floor, zoom and
                // angle, since there is no fix to centre on.
                if(!isCurrentLocationInMap()){
                    mapView.loadFloorMap(project.getFloorName());
                    // The zoom is turned into a string and parsed as a float to set the zoom
                    // level.
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getZoom()));
                    mapView.setAnimatingToRotationAngle((float) (project.getAngle()));
                    centerMapOnBuilding();
                    animateSheetTranslation();
                }
                break;
            default:
                break;
        }

    }

    private String newRandomGroupId() {
        String randomGroupId;
        // Draws group ids until one is not already in the search list, so the returned id never
        // collides with a listed one; the loop has no retry limit.
        do {
             randomGroupId = IpsUtils.getRadomGroupId();
        }while (isInSearchList(randomGroupId));
        return randomGroupId;
    }

    private void toggleLocating() {
        if (sailsEngine != null) {
            if (sailsEngine.isLocationEngineStarted()) {
                // The locator marker is hidden and the view redrawn before the engine stops, so no
                // stale position stays on screen.
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                sailsEngine.stopLocatingEngine();
                mapView.setMode(SAILSMapView.GENERAL);

            } else {
                sailsEngine.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());
                sailsEngine.setEnvironmentIsHighBeaconDensity(true);
                // The mode must be applied before startLocatingEngine so the engine starts in the
                // mode matching locationMode2.
                applyLocationMode();
                sailsEngine.startLocatingEngine();
                // The offset is applied only when both latitude and longitude offsets are
                // non-zero; a project with just one of them set gets no offset.
                if(project.getGpsoffsetLat() !=0 && project.getGpsoffsetLon() !=0) {
                    sailsEngine.setGPSOffset(new GeoPoint(project.getGpsoffsetLat(), project.getGpsoffsetLon()));
                }
                MixpanelEvent.timeLocationFix();
                MixpanelEvent.isInThisMap(inMap);
            }
        }
        // The region list is rebuilt on a separate thread every time locating is toggled, whether
        // the engine was started or stopped, and DataHolder is written from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LocationRegionData> locationRegionDataList = buildLocationRegionList();
                DataHolder.getInstance().setLocationRegions(locationRegionDataList);
            }
        }).start();
    }

    /**
     * 构建位置区域列表，为空时返回已缓存的列表
     * @return
     */
    private ArrayList<LocationRegionData>buildLocationRegionList(){
        ArrayList<LocationRegionData> locationRegionDataList=new ArrayList<>();
        List<String> floorNameList = sailsEngine.getFloorNameList();// 获取楼层名称列表
        if (floorNameList != null) {
            for (int floorIndex = 0; floorIndex < floorNameList.size(); floorIndex++) {
                String floorName = floorNameList.get(floorIndex);
                List<LocationRegion> floorRegionList = sailsEngine.getLocationRegionList(floorName);

                if (floorRegionList != null) {
                    for (LocationRegion region : floorRegionList) {

                        String buildingName = "";

                        //获取建筑名.

                        if (sailsEngine.getInBuildingName(region.getCenterLongitude(), region.getCenterLatitude()) != null) {
                            buildingName = sailsEngine.getInBuildingName(region.getCenterLongitude(), region.getCenterLatitude()).label;
                        }
                        String type = region.type;
                        //排除类型为自由空间、边界、锁定的区域
                        if (type == null || (!type.equals("freedom") && !type.equals("boundary")&& !type.equals("lock"))) {
                            locationRegionDataList.add(new LocationRegionData(region.getName(),buildingName,region.getFloorName(),region.type,region.subtype,region.getCenterLongitude(),region.getCenterLatitude()));
                        }
                    }
                }
            }
        }
        // An empty result (no floors, no regions, or every region filtered out) falls back to the
        // list already held by DataHolder, so a failed rebuild never replaces a populated list
        // with an empty one.
        return locationRegionDataList.size() == 0 ? DataHolder.getInstance().getLocationRegions() : locationRegionDataList;
    }

    /**
     * Sends message 0 to uiHandler on each tick; the null check skips the send when no handler is
     * set.
     */
    private static class HandlerZeroTask extends TimerTask {
        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Sends message 2 to uiHandler on each tick, which is every 100 ms when scheduled by
     * startPollTimer.
     */
    private static class HandlerTickTask extends TimerTask {
        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Unlike the other two tasks, this one does not check uiHandler for null before sending
     * message 1.
     */
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // 通过 uiHandler 发送消息
            uiHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Counts whole seconds of navigation for the summary shown in state 6, which formats
     * elapsedSeconds through IpsUtils.getDistanceTime.
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so elapsedSeconds is written off the UI thread; the timer
            // cancels itself once navState reaches 6 or 0, after the tick that saw that state.
            elapsedSeconds = elapsedSeconds+1;
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }



}
