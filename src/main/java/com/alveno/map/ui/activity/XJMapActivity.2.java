package com.alveno.map.ui.activity;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.adapter.region.RegionListAdapter;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.service.RouteGuide;
import com.alveno.map.ui.utils.DrawableTinter;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.CompassVerifyDialog;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.EditNameDialog;
import com.alveno.map.ui.widget.JoinGroupDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.LocShareDialog;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.RegionPopup;
import com.alveno.map.ui.widget.ScanDialog;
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
import java.util.TimerTask;

/**
 * Map screen for one building: loads the building map, shows floors and route overlays, and drives
 * the navigation states held in navState.
 */
public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements
    View.OnClickListener, MapActionListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String FLOOR_SEPARATOR_DASH = "  -  -  -  -  -  -  -  ";
    private static final String FLOOR_SEPARATOR_SHORT = "  -  -  -  -  -  ";
    private Marker startMarker2;
    private Marker endMarker;
    private List<OverlayItem> guideOverlayItems;
    private boolean isCarChecking;
    private int buildingIndex;
    private boolean firstFix = true;
    private boolean carHidden = false;
    private boolean inMap = false;
    private List<OverlayItem> carOverlayItems;
    private TextView buildingNameText;
    private TextView floorNameText;
    private LinearLayout bottomBar;
    private SAILS sailsEngine;
    private PathRoutingManager routingManager;
    private RouteGuide floorResolver;
    private MarkerManager markerManager;
    private SAILSMapView mapView;
    private ImageView backButton;
    private ImageView locateIcon;
    private ImageView compassIcon;
    private LinearLayout eyeLocationLayout;
    private FrameLayout container;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private RelativeLayout scaleLayout;
    private SeekBar floorSeekBar;
    private TextView routeRemainingTitle;
    private WheelPicker floorPicker;
    private ListOverlay carOverlay;
    private ListOverlay listOverlay;
    private LinearLayout bottomRouteLayout;
    private RegionPopup bottomMenu;
    private NavPreBottomPopup routePanel;
    private CompassVerifyDialog calibrationView;
    private ScanDialog compassView;
    private EditNameDialog menuPanel;
    private ConfirmDialog confirmExitDialog;
    private ShareDialog bottomPanel3;
    private LocShareDialog optionsPopup;
    private LoadingDialog bleRestartDialog;
    private NavTopPanel bottomPanel4;
    private BottomSheetPanel bottomPanel2;
    private LinearLayout currentLocLayout;
    private RegionListAdapter carCheckAdapter;
    private List<OverlayItem> overlayItems;
    private ArrayList<Marker> startMarkers;
    private ArrayList<Marker> endMarkers;
    private List<OverlayItem> listOverlayItems;
    private LocationRegion startRegion, targetRegion;
    private List<NavigationData> markerList;
    private List<NavigationData> endFloorMarkers;
    private String currentFloorName;
    private boolean isDestroyed;
    private String clickSource = "Region Click";
    private int locationMode2 = 1;
    private int navState = 0;
    private double navigationZoom;
    private CarCheckData carCheckData;
    private ConfirmDialog endOptionSheet;
    private LoadingDialog bottomSheet;

    private JoinGroupDialog confirmBleRestartDialog;
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();


    private List<SAILS.GeoNode> routeNodes;
    private String lastBuildingName;
    private String lastArrivedBuilding = null;

    private int floorIndex;

    private int elapsedSeconds = 0;

    /**
     * Posts message 0 to uiHandler on every run. A null handler makes the tick a no-op instead of
     * throwing.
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
     * Posts message 2 to uiHandler. It has the same null guard as the zero-message task.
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
     * Counts whole seconds of navigation for elapsedSeconds. It cancels its own timer once
     * navState is 0 or 6, so the count stops when navigation is idle or finished.
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    /**
     * Refreshes the location text, the car marker, route zoom and the floor picker after a
     * location update.
     */
    private void updateNavigationView() {
        if (bottomPanel2 != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.ipsmap_you_location));
            if (lastBuildingName != null) {
                sb.append(lastBuildingName);
            }

            // sailsEngine is dereferenced here without a check, so this runs only after the engine
            // exists.
            sb.append(IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
            bottomPanel2.setLocationText(sb.toString());
            updateFloorStatus();
        }

        // The car marker is redrawn only in states 0 and 1. Other states leave the current car
        // overlay as it is.
        if (navState == 0 || navState == 1) {
            updateCarMarker();
        }

        if (navState == 4 || navState == 5) {
            bottomPanel4.setHighlight(false);
            // Mode 0 is the simulation mode (see simulateNextNode). It keeps the route handler off
            // and the zoom unchanged, so the simulated walk is not re-zoomed.
            if (locationMode2 != 0 && routingManager != null) {
                routingManager.enableHandler();
            }
            if (locationMode2 != 0) {
                mapView.setAnimationToZoom(Float.parseFloat("" + project.getNavigationZoom()));
            }
        }

        // firstFix keeps the picker from jumping on the first location fix. The picker only
        // follows the user while the map is center-locked.
        if (mapView.isCenterLock() && !firstFix) {
            floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
            updateFloorDisplay();
        }
    }

    /**
     * Fits the current floor's route into the screen width minus 240dp. For example, a 1080px
     * screen at 3x density gives 1080 - 720 = 360px.
     */
    private void zoomToRoute() {
        mapView.setMode(SAILSMapView.GENERAL);
        int padding = DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240f);
        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
        mapView.setRotationAngle((float) project.getAngle());
    }

    private void startLocating() {
        bleRestartDialog.dismiss();
        sailsEngine.startLocatingEngine();
    }

    private void startLocatingOnUiThread() {
        runOnUiThread(() -> this.startLocating());
    }

    private void dismissLoadingDialog() {
        bottomSheet.dismiss();
    }

    private void showLoadPictureToast() {
        T.showShort(getString(R.string.ipsmap_locad_pic));
    }

    /**
     * Does the same as zoomToRoute and uses the same padding rule.
     */
    private void resetRouteZoom() {
        mapView.setMode(SAILSMapView.GENERAL);
        int padding = DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240f);
        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
        mapView.setRotationAngle((float) project.getAngle());
    }

    //load new map
    private void loadCloudBuildingMap() {
        if (!sailsEngine.hasCached(project.getBuildingId())) {
            MixpanelEvent.timeLoadMap();
            bottomSheet = new LoadingDialog(appContext, getString(R.string.ipsmap_loadCloudBuilding), 100);
            bottomSheet.show();
        } else {
            bottomSheet = new LoadingDialog(appContext, getString(R.string.ipsmap_loadCloudBuilding), false);
            bottomSheet.show();
        }

        L.e("ddddd", "getBuildingId" + project.getBuildingId());

        sailsEngine.loadCloudBuilding(project.getToken(), project.getBuildingId(),
            new SAILS.OnLoadStatusCallback() {
                // Set once the cached map is shown. After that, network progress moves the slim
                // loadingBar instead of the blocking dialog.
                boolean cacheReady = false;

                private void onCacheReadyUi() {
                    dismissLoadingDialog();
                    applyBuildingMap();
                    toggleLocating();
                }

                private void hideLoadingBar() {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar.setProgress(0);
                }

                private void onNetworkReadyUi() {
                    applyBuildingMap();
                    toggleLocating();
                }

                // A cached map is applied right away. The network load can still finish later, and
                // then the hide branch runs instead of a second apply.
                @Override
                public void onCacheLoaded() {
                    cacheReady = true;
                    sailsEngine.setGPSFloorLayer("" + project.getGpsFloorlayer());
                    runOnUiThread(this::onCacheReadyUi);
                }

                @Override
                public void onNetworkLoadingFailed(String message) {
                    L.e("sails", "load map fail");
                    MixpanelEvent.timeLoadMapTrack(false);
                    runOnUiThread(() -> showLoadError(message));
                }

                // This callback may come off the UI thread, which is why the UI work is posted
                // with runOnUiThread.
                @Override
                public void onNetworkLoadingProgress(boolean done, int overallProgress) {
                    if (!cacheReady) {
                        bottomSheet.setProgress(overallProgress);
                    } else if (cacheReady) {
                        // When the screen was opened for a linked POI, background progress is not
                        // shown.
                        if (getIntent().getStringExtra("request_target_id") == null) {
                            runOnUiThread(() -> updateLoadingProgress(overallProgress));
                        }
                    }
                    if (done && cacheReady) {
                        if (getIntent().getStringExtra("request_target_id") == null) {
                            runOnUiThread(() -> hideLoadingBar());
                        }
                    } else if (done && !cacheReady) {
                        MixpanelEvent.timeLoadMapTrack(true);
                        sailsEngine.setGPSFloorLayer("" + project
                            .getGpsFloorlayer());
                        dismissLoadingDialog();
                        runOnUiThread(() -> onNetworkReadyUi());
                    }
                }

                private void updateLoadingProgress(int progress) {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(progress);
                }

                private void showLoadError(String message) {
                    T.showShort(message);
                    dismissLoadingDialog();
                }
            });
    }


    /**
     * Rebuilds the floor-change markers for currentFloorName. The old overlay is removed first so
     * it is never added twice.
     */
    private void refreshRouteOverlays() {
        listOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(listOverlay)) {
            mapView.getDynamicOverlays().remove(listOverlay);
        }


        // currentFloorName is parsed as an integer, so it must hold a floor number.
        if (!TextUtils.isEmpty(currentFloorName) && floorResolver != null) {
            markerList = floorResolver.getFloorSteps(sailsEngine, Integer.parseInt(currentFloorName));
            startMarkers = new ArrayList<>();
            if (markerList != null) {
                // Each step that arrives from another floor gets a "first" marker and a label
                // naming the previous floor.
                for (int i = 0; i < markerList.size(); i++) {
                    NavigationData step = markerList.get(i);
                    String lookText = getString(R.string.ipsmap_look) + IpsUtils
                        .getFloorDescription(sailsEngine, step.getPreFloor()) + getString(R.string.ipsmap_route);
                    L.e("ddd", "getPreFloor: " + lookText);
                    SAILS.GeoNode geoNode = step.getGeoNode();
                    Drawable drawable = getResources().getDrawable(R.drawable.ipsmap_switch_floor_first);
                    startMarker2 = new Marker(
                        new GeoPoint(geoNode.latitude, geoNode.longitude),
                        Marker.boundCenter(drawable));
                    startMarkers.add(startMarker2);
                    listOverlayItems.add(startMarker2);
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint.setTextSize(DensityUtils.sp2px(appContext, 14f));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    TextOverlay textOverlay = new TextOverlay(
                        new GeoPoint(geoNode.latitude, geoNode.longitude),
                        lookText + FLOOR_SEPARATOR_DASH,
                        textPaint, textPaint);
                    // Screens at 240 dpi or below get a shorter dash tail so the label fits.
                    if (DensityUtils.getDensity(this) <= 240) {
                        textOverlay = new TextOverlay(
                            new GeoPoint(geoNode.latitude, geoNode.longitude),
                            lookText + "  -  -  -  -  ",
                            textPaint, textPaint);
                    }
                    listOverlayItems.add(textOverlay);

                }
            }
            // Each step that leaves for another floor gets a "last" marker and a label naming the
            // floor to go to.
            endFloorMarkers = floorResolver.getStepsWithHint(Integer.parseInt(currentFloorName));
            endMarkers = new ArrayList<>();
            if (endFloorMarkers != null) {
                for (int i = 0; i < endFloorMarkers.size(); i++) {
                    NavigationData step = endFloorMarkers.get(i);
                    String toLookText = getString(R.string.ipsmap_look) + IpsUtils
                        .getFloorDescription(sailsEngine, step.getToFloor()) + " " + getString(R.string.ipsmap_route);
                    L.e("ddd", "toFloor: " + toLookText);
                    SAILS.GeoNode geoNode2 = step.getGeoNode();
                    Drawable drawable = getResources().getDrawable(R.drawable.ipsmap_switch_floor_last);
                    endMarker =
                        new Marker(new GeoPoint(geoNode2.latitude, geoNode2.longitude), Marker.boundCenter(drawable));
                    endMarkers.add(endMarker);
                    listOverlayItems.add(endMarker);
                    TextPaint textPaint2 = new TextPaint();
                    textPaint2.setAntiAlias(true);
                    textPaint2.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint2.setTextSize(DensityUtils.sp2px(appContext, 14f));
                    textPaint2.setTextAlign(Paint.Align.CENTER);
                    L.e("dddd", " toFloor" + toLookText);
                    TextOverlay textOverlay = new TextOverlay(
                        new GeoPoint(geoNode2.latitude, geoNode2.longitude),
                        toLookText + FLOOR_SEPARATOR_DASH, textPaint2, textPaint2);
                    if (DensityUtils.getDensity(this) <= 240) {
                        textOverlay = new TextOverlay(
                            new GeoPoint(geoNode2.latitude, geoNode2.longitude),
                            toLookText + FLOOR_SEPARATOR_SHORT, textPaint2, textPaint2);
                    }
                    listOverlayItems.add(textOverlay);
                }
            }
        }
        // The overlay is added again even when the floor name is empty, so the cleared list still
        // stays attached.
        mapView.getDynamicOverlays().add(listOverlay);
    }

    /**
     * Runs only when the engine reports at least one floor. It sets the start view, the floors and
     * routing, then handles the intent extras.
     */
    private void applyBuildingMap() {
        if (!sailsEngine.getFloorNameList().isEmpty()) {

            if (project.getFloorName() != null) {
                mapView.loadFloorMap(project.getFloorName());
            }

            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getZoom()));
            mapView.setAnimatingToRotationAngle((float) project.getAngle());

            navigationZoom = project.getNavigationZoom();
            centerMapOnBuilding();
            mapView.getMapViewPosition().getZoomLevel();
            setupFloorSwitcher();

            initRoutingManager();


            // A request_target_id opens a POI search. Without it, the home-page event is tracked.
            String requestTargetId = getIntent().getStringExtra("request_target_id");
            if (!TextUtils.isEmpty(requestTargetId)) {
                presenter.loadPoiByLink(project.getObjectId(), requestTargetId,
                    new LoadingDialog(appContext, getString(R.string.ipsmap_searching), true));
            } else {
                MixpanelEvent.enterSDKMode("Home Page", null, null);
            }


            String getmapId = getIntent().getStringExtra("map_id");
            String getGroupId = getIntent().getStringExtra("group_id");
            String getLocName = getIntent().getStringExtra("loc_name");
            String getLocFloor = getIntent().getStringExtra("loc_floor");
            String getLocLat = getIntent().getStringExtra("lat");
            String getLocLng = getIntent().getStringExtra("lng");
            // map_id together with group_id joins a group share. Otherwise map_id with a full
            // name, floor, lat and lng sets a navigation target. The lat and lng must parse as
            // doubles or parsing throws.
            if (!TextUtils.isEmpty(getmapId) && !TextUtils.isEmpty(getGroupId)) {
                new JoinGroupDialog(appContext,
                    getString(R.string.ipsmap_join_group),
                    (dialogInterface, i) -> onShareStopConfirm(getGroupId, dialogInterface, i),
                    (dialogInterface, i) -> onConfirmDialogClick(dialogInterface, i));
            } else if (!TextUtils.isEmpty(getmapId) && !TextUtils.isEmpty(getLocName) &&
                !TextUtils.isEmpty(getLocFloor) && !TextUtils.isEmpty(getLocLat) && !TextUtils.isEmpty(getLocLng)) {
                LocationRegionData getTargetRegion = new LocationRegionData(getLocName, getLocFloor, Double.parseDouble(getLocLng), Double.parseDouble(getLocLat));
                selectRegion(getTargetRegion, "target", true);
                bottomMenu.setBottomVisible(false);
            }
        }
    }


    /**
     * A center with latitude or longitude exactly 0 counts as unset, and the map keeps its
     * position.
     */
    private void centerMapOnBuilding() {
        ParseGeoPoint buildingCenter = project.getCenterPoint();
        if (buildingCenter != null && buildingCenter.getLongitude() != 0
            && buildingCenter.getLatitude() != 0) {
            mapView.setAnimationMoveMapTo(
                new GeoPoint(buildingCenter.getLatitude(), buildingCenter.getLongitude()));
        }
    }

    /**
     * The OK button records the stop only when the user is located inside the map, using the
     * nearest region. Otherwise it shows a toast and leaves the dialog open.
     */
    private void createStopDialog() {
        endOptionSheet = new ConfirmDialog(appContext, getString(R.string.ipsmap_dialog_content_stop_ok),
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isCurrentLocationInMap()) {
                        LocationRegionData data = findNearbyRegion();
                        isCarChecking = true;
                        endOptionSheet.dismiss();
                        updateRegionInfo(data);
                    } else {
                        T.showShort(R.string.ipsmap_toast_fail_location);
                    }
                }
            }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endOptionSheet.dismiss();
            }
        });
    }

    /**
     * Each call moves one step through the follow modes. Not locked turns center lock on. Locked
     * turns heading-follow on or off. Heading-follow is not turned on while navState is 2.
     */
    private void toggleCenterLock() {
        guideOverlayItems.clear();
        if (!sailsEngine.isInThisBuilding()) {
            T.showShort(R.string.ipsmap_not_in_this_building);
            mapView.setMode(SAILSMapView.GENERAL);
            return;
        }
        if (mapView.isCenterLock()) {
            // The mode is a bit mask, so only the FOLLOW_PHONE_HEADING bit is toggled and the
            // others are kept.
            if ((mapView.getMode() & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING) {
                mapView.setMode(mapView.getMode() & ~SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                if (navState != 2) {
                    mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);
                }
            }
        } else {
            mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
        }
    }

    /**
     * Simulation step: moves the simulated user to the next route node and removes that node. Each
     * call advances one node.
     */
    private void simulateNextNode() {
        if (isCurrentLocationInMap() && navState == 4 && locationMode2 == 0) {
            if (routeNodes != null && routeNodes.size() > 0) {
                SAILS.GeoNode node = routeNodes.get(0);
                sailsEngine.setSimulationFloor("" + node.floornumber);
                sailsEngine.setSimulationLongitude(node.longitude);
                sailsEngine.setSimulationLatitude(node.latitude);
                SAILS.GeoNode targetNode;
                // The heading points toward the node 14 steps ahead, or toward the last node on a
                // short route. For example, with 20 nodes it aims at index 14.
                if (routeNodes.size() >= 15) {
                    targetNode = routeNodes.get(14);
                } else {
                    targetNode = routeNodes.get(routeNodes.size() - 1);
                }
                // The heading is left unchanged when the look-ahead node is on another floor.
                if (targetNode != null && node != null && targetNode.floornumber == node.floornumber) {
                    double heading = SAILS.GetBearDegree(
                        node.longitude, node.latitude,
                        targetNode.longitude, targetNode.latitude);
                    sailsEngine.setSimulationUserHeading(heading);
                }
                routeNodes.remove(0);
            }
        }
    }

    /**
     * Progress is 1 when the route is finished. Otherwise it is 1 - buildingIndex/floorIndex. For
     * example, buildingIndex 1 and floorIndex 4 give 0.75. A zero floorIndex with buildingIndex 0
     * gives NaN.
     */
    private void trackNavigationEvent() {
        if (startRegion != null && targetRegion != null) {
            double progress = 0;
            if (navState == 6) {
                progress = 1;
            } else {
                // share of the route already covered
                if (buildingIndex <= floorIndex) {
                    progress = 1 - buildingIndex / (double) floorIndex;
                }
            }
            String startName = startRegion.getName();
            if (startRegion == PathRoutingManager.MY_LOCATION && isCurrentLocationInMap()) {
                startName = "My Location";
            }
            MixpanelEvent.navigation((locationMode2 == 0), startName,
                targetRegion.getName(), floorIndex, IpsUtils.getDistanceTime(elapsedSeconds),
                progress, clickSource);
        }
    }

    /**
     * Clears both regions and the route drawing, and restores the default location mode (2 for
     * WiFi projects, 1 otherwise).
     */
    private void resetNavigation() {

        targetRegion = null;
        startRegion = null;
        if (routingManager != null) {
            routingManager.disableHandler();
        }
        if (overlayItems != null) {
            overlayItems.clear();
        }
        if (markerManager != null) {
            markerManager.clear();
        }
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);

        locationMode2 = 1;
        if (project != null && project.isWiFi()) {
            locationMode2 = 2;
        }
        applyLocationMode();
        firstFix = true;

        // The floor picker is shown only for buildings with more than one floor.
        if (floorMap.size() > 1) {
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
        }

        // The map goes back to the project's start view only when the user is not located in it.
        if (!isCurrentLocationInMap()) {
            mapView.loadFloorMap(project.getFloorName());
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getZoom()));
            mapView.setAnimatingToRotationAngle((float) project.getAngle());
            centerMapOnBuilding();
        }
        setRegionPanelVisible(true);
    }

    /**
     * Shows the parked car only on its own floor and only with non-zero coordinates. The old
     * overlay is always removed first, so an early return leaves no car drawn.
     */
    private void updateCarMarker() {
        String fourString = carCheckData.getFloor();
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        if (carHidden ||
            currentFloorName == null ||
            !currentFloorName.equals(fourString) ||
            (carCheckData.getLongitude() == 0 || carCheckData.getLatitude() == 0)) {
            return;
        }
        Drawable carDrawable = getResources().getDrawable(R.drawable.ipsmap_ico_car);
        DrawableTinter.tint(carDrawable, appContext);
        carOverlayItems.add(new Marker(new GeoPoint(carCheckData.getLatitude(), carCheckData.getLongitude()),
            Marker.boundCenterBottom(carDrawable)));
        mapView.getDynamicOverlays().add(carOverlay);
    }

    private void updateFloorDisplay() {
        String floorIndex = IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
        if (TextUtils.isEmpty(floorIndex)) {
            return;
        }
        eyeLocationLayout.setVisibility(View.GONE);

        bottomBar.setVisibility(View.VISIBLE);
        floorNameText.setVisibility(View.VISIBLE);
        floorNameText.setText(floorIndex);
        if (sailsEngine.getCurrentInBuildingName() != null && sailsEngine.getCurrentInBuildingName().label != null) {
            // "Arrive" is spoken only when the building changes, and never twice in a row for the
            // same building.
            if (lastBuildingName == null || (!TextUtils.isEmpty(lastBuildingName) && !lastBuildingName
                .equals(sailsEngine.getCurrentInBuildingName().label))) {
                if (sdkConfig != null) {
                    String getBuilding = sailsEngine.getCurrentInBuildingName().label;
                    if (lastArrivedBuilding == null || !lastArrivedBuilding.equals(getBuilding)) {
                        lastArrivedBuilding = getBuilding;
                        sdkConfig
                            .speak(getString(R.string.ipsmap_arrive) + getBuilding, true);
                    }
                }
            }

            buildingNameText.setVisibility(View.VISIBLE);
            buildingNameText.setText(sailsEngine.getCurrentInBuildingName().label);
            lastBuildingName = sailsEngine.getCurrentInBuildingName().label;
        }

        // The floor and building bar fades out over 4 seconds after each update.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomBar, "alpha", 1.0f, 0.0f);
        objectAnimator.setDuration(4000);
        objectAnimator.start();
    }


}
