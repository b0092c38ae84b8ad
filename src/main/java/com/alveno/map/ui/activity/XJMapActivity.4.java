package com.alveno.map.ui.activity;

import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsConstants;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.data.local.MapRepository;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.service.RouteGuide;
import com.alveno.map.ui.widget.BottomMenu;
import com.alveno.map.ui.widget.CarConfirmDialog;
import com.alveno.map.ui.widget.InfoPanel;
import com.alveno.map.ui.widget.MapBottomSheet;
import com.alveno.map.ui.widget.NavInfoPanel;
import com.alveno.map.ui.widget.NavStepPanel;
import com.alveno.map.ui.widget.RoutePanel;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SwitchFloorInfo;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.ScreenDensity;
import java.text.DecimalFormat;
import java.util.List;
import java.util.TimerTask;

/**
 * Map screen with indoor routing and turn-by-turn navigation on the SAILS map view.
 */
public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener,
        MapActionListener, SwipeRefreshLayout.OnRefreshListener {
    private InfoPanel infoPanel;
    private PathRoutingManager routingManager;
    private MarkerManager markerManager;
    private LocationRegion targetRegion;
    private ListOverlay routeOverlay;
    private List<OverlayItem> overlayItems;
    /** Running resolver that converts raw route nodes into navigation steps. */
    private RouteGuide floorResolver;
    private ListOverlay guideOverlay;
    private List<OverlayItem> guideOverlayItems;
    private Button actionButton;
    private Marker endMarker;
    private boolean isDestroyed;
    private List<SAILS.GeoNode> routeNodes;
    private MapRepository mapRepository;
    private FrameLayout mapContainer;
    private List<NavigationData> navigationDataList;
    private TextView titleText;
    private ImageView backButton;
    private ImageView zoomInIcon;
    private int floorIndex;
    private ImageView compassIcon;
    private int buildingIndex;
    private CarCheckData carCheckData;
    private int distanceRefreshCount;
    private ImageView locateIcon;
    private double navigationZoom;
    private ImageView floorIcon;
    private String distanceTimeText;
    private CarConfirmDialog carConfirmDialog;
    private EditText searchEdit;
    private MapBottomSheet bottomSheet;
    private BottomMenu bottomMenu;
    private RoutePanel routePanel;
    private NavStepPanel bottomPanel4;
    private SAILS sailsEngine;
    private NavInfoPanel countdownPanel;
    private SAILSMapView mapView;
    private boolean followEnabled = true;
    private boolean routeReady = false;
    private boolean fixTracked = false;
    private boolean canRemind = true;
    private int locationMode2 = 1;
    private int navState = 0;

    /** Timer task that posts message 0 to the UI handler. */
    private static class HandlerZeroTask extends TimerTask {
        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /** Timer task that posts message 2 to the UI handler. */
    private static class HandlerTickTask extends TimerTask {
        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /** Timer task that posts message 1 to the UI handler. */
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Unlike the other tasks, this one does not check uiHandler for null before posting.
            uiHandler.sendEmptyMessage(1);
        }
    }

    /** Counts elapsed ticks and stops its timer once navigation has ended or arrived. */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            // The timer stops itself once the state is 6 (arrived) or 0 (idle); the tick that sees
            // this is still counted.
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    /**
     * Returns the first current region whose type is null or not parking, freedom, boundary or
     * lock; with none it falls back to the nearest such region on the floor by path length.
     */
    private LocationRegionData findNearbyRegion() {
        LocationRegionData regionData = new LocationRegionData();
        List<LocationRegion> regions = sailsEngine.getCurrentInRegions();
        for (int i = 0; i < regions.size(); i++) {
            LocationRegion region = regions.get(i);
            if (region.type != null && !region.type.equals("parking") && !region.type.equals("parking") && !region.type.equals("freedom")
                    && !region.type.equals("boundary") && !region.type.equals("lock")) {
                L.e("ssss", getString(R.string.ipsmap_near_regsion) + region.updatedLength + region.label);
                regionData.setName(region.label);
                regionData.setFloorName(region.getFloorName());
                regionData.setLatitude(sailsEngine.getLatitude());
                regionData.setLongitude(sailsEngine.getLongitude());
                return regionData;
            } else if (region.type == null) {
                L.e("ssss", getString(R.string.ipsmap_near_regsion) + region.updatedLength + region.label);
                regionData.setName(region.label);
                regionData.setFloorName(region.getFloorName());
                regionData.setLatitude(sailsEngine.getLatitude());
                regionData.setLongitude(sailsEngine.getLongitude());
                return regionData;
            }
        }
        // An empty floor name means no region matched in the loop, since every match sets the
        // floor name and returns.
        if (TextUtils.isEmpty(regionData.getFloorName())) {
            regionData = findNearestRegionOnFloor();
        }
        return regionData;
    }

    private LocationRegionData findNearestRegionOnFloor() {
        LocationRegionData regionData = new LocationRegionData();
        List<LocationRegion> floorRegions = sailsEngine.getLocationRegionList(sailsEngine.getFloor());
        List<LocationRegion> sortedRegions = sailsEngine.sortLocationRegionsByPathLength(floorRegions);
        for (int i = 0; i < sortedRegions.size(); i++) {
            LocationRegion region = sortedRegions.get(i);
            if (region.type != null && !region.type.equals("parking") && !region.type.equals("freedom")
                    && !region.type.equals("boundary") && !region.type.equals("lock")) {
                L.e("ssss", getString(R.string.ipsmap_near_regsion) + region.updatedLength + region.label);
                regionData.setName(region.label);
                regionData.setFloorName(region.getFloorName());
                regionData.setLatitude(sailsEngine.getLatitude());
                regionData.setLongitude(sailsEngine.getLongitude());
                return regionData;
            } else if (region.type == null) {
                L.e("ssss", getString(R.string.ipsmap_near_regsion) + region.updatedLength + region.label);
                regionData.setName(region.label);
                regionData.setFloorName(region.getFloorName());
                regionData.setLatitude(sailsEngine.getLatitude());
                regionData.setLongitude(sailsEngine.getLongitude());
                return regionData;
            }
        }
        // With no matching region on the floor, the result has no name or coordinates set.
        return regionData;
    }

    /** Current map zoom level rounded to one decimal place. */
    private double getRoundedZoomLevel() {
        float rawZoom = mapView.getMapViewPosition().getZoomLevel();
        // Format "#.0" rounds to one decimal, e.g. 17.46 becomes "17.5", so it compares equal to a
        // project zoom of 17.5.
        return Double.valueOf(new DecimalFormat("#.0").format(rawZoom));
    }

    /**
     * Starts locating, feeds the first route node to the simulation in simulation mode,
     * and keeps a center-locked map at the navigation zoom level.
     */
    private void updateMapZoom() {
        sailsEngine.startLocatingEngine();
        // In simulation mode (locationMode2 0) the route is interpolated and the simulation starts
        // at the first node's floor and coordinates; an empty list leaves the simulation and poll
        // timer untouched.
        if (locationMode2 == 0) {
            routeNodes = floorResolver.interpolateNodes(sailsEngine);
        }
        if (routeNodes != null && locationMode2 == 0) {
            if (routeNodes.size() > 0) {
                SAILS.GeoNode firstNode = routeNodes.get(0);
                sailsEngine.setSimulationFloor("" + firstNode.floornumber);
                sailsEngine.setSimulationLongitude(firstNode.longitude);
                sailsEngine.setSimulationLatitude(firstNode.latitude);
                startPollTimer();
            }
        }
        // The rounded zoom is compared with the target so the animation only starts when the level
        // differs; -1.0 outside a building, full navigation zoom inside.
        if (sailsEngine.getCurrentInBuildingName() == null && mapView.isCenterLock() && getRoundedZoomLevel() != (project.getNavigationZoom() - 1.0)) {
            mapView.clearAnimation();
            mapView.setAnimationToZoom(Float.parseFloat("" + (project.getNavigationZoom() - 1.0)));
        } else if (sailsEngine.getCurrentInBuildingName() != null && mapView.isCenterLock() && getRoundedZoomLevel() != project.getNavigationZoom()) {
            mapView.clearAnimation();
            mapView.setAnimationToZoom(Float.parseFloat("" + project.getNavigationZoom()));
        }
    }

    /**
     * Configures the route paint styles and routing mode, creates the route overlay
     * and registers the routing callbacks that drive the navigation state.
     */
    private void initRoutingManager() {
        routingManager = mapView.getRoutingManager();
        routingManager.getPathPaint().setColor(-11955998);
        routingManager.getPathPaint().setStyle(Paint.Style.STROKE);
        routingManager.getPathPaint().setAlpha(255);
        // Path stroke is 8dp wide and the white outline 13dp, so the outline shows 2.5dp on each
        // side of the path.
        routingManager.getPathPaint().setStrokeWidth(8 * ScreenDensity.density);
        routingManager.getPathPaint().setStrokeJoin(Paint.Join.ROUND);
        routingManager.getPathPaint().setStrokeCap(Paint.Cap.ROUND);
        routingManager.getPathPaint().setFilterBitmap(true);
        routingManager.getPathPaint().setAntiAlias(true);

        routingManager.getPathStrokePaint().setColor(16777215);
        routingManager.getPathStrokePaint().setStyle(Paint.Style.STROKE);
        routingManager.getPathStrokePaint().setAlpha(200);
        routingManager.getPathStrokePaint().setStrokeWidth(13 * ScreenDensity.density);
        routingManager.getPathStrokePaint().setStrokeJoin(Paint.Join.ROUND);
        routingManager.getPathStrokePaint().setStrokeCap(Paint.Cap.ROUND);
        routingManager.getPathStrokePaint().setFilterBitmap(true);
        routingManager.getPathStrokePaint().setAntiAlias(true);

        routingManager.setRouteMode(10);
        routingManager.locationRegionCrossable(true);

        markerManager = mapView.getMarkerManager();
        // routeOverlay is created here, and overlayItems holds the list taken from it.
        overlayItems = (routeOverlay = new ListOverlay()).getOverlayItems();

        routingManager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {

            /**
             * In preview, fits the route on screen and rebuilds the route guide;
             * while navigating, re-enters the navigating state.
             */
            private void refreshNavState() {
                // States 4 and 5 both collapse to 4 on a new route, so a reroute during navigation
                // resumes plain navigating; state 3 is the route preview.
                if (navState != 4 && navState != 5) {
                    if (navState == 3) {
                        mapView.setMode(SAILSMapView.GENERAL);
                        // Padding is screen width minus 240dp, e.g. a 1080px screen at density 3
                        // gives 1080 - 720 = 360px around the fitted route.
                        int padding = DensityUtils.getScreenWidth(appContext)
                                - DensityUtils.dp2px(appContext, 240.0F);
                        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
                        refreshRouteInfo();
                        if (routePanel.isShowing()) {
                            animateSheetTranslation();
                        }
                        if (floorResolver != null) {
                            floorResolver.clear();
                        }
                        // The old route guide is cleared before this null check, so a null path
                        // leaves floorResolver cleared and not rebuilt.
                        List<SAILS.GeoNode> routePath = routingManager.getCurrentAllPathNodes();
                        if (routePath == null) {
                            return;
                        }
                        // Routes of 10000 or more nodes are treated as a location error and drop
                        // the state back to 0 instead of building a route guide.
                        if (routePath.size() >= 10000) {
                            T.showShort(getString(R.string.ipsmap_location_error));
                            navState = 0;
                            applyNavigationState();
                            return;
                        }
                        floorResolver = new RouteGuide(sailsEngine, routePath);
                    }
                } else {
                    navState = 4;
                    applyNavigationState();
                }
            }

            @Override
            public void onRouteSuccess() {
                routeReady = true;
                // The state refresh runs 100ms after success and overlay refresh 500ms after, so
                // overlays are drawn after the preview has fitted the map.
                new Handler().postDelayed(this::refreshNavState, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (navState != 0) {
                            refreshRouteOverlays();
                        }
                    }
                }, 500);
            }

            @Override
            public void onRouteFail() {
                routeReady = false;
            }

            @Override
            public void onArrived(LocationRegion nearestRegion) {
                // Arrival callback only ends navigation on the target floor and in states 4 or 5;
                // real and simulated modes speak different arrival messages.
                if (locationMode2 != 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                        && (navState == 4 || navState == 5)) {
                    if (followEnabled) {
                        sdkConfig.speak(IpsConstants.NAV_REACH_REAL, true);
                    }
                    navState = 6;
                    applyNavigationState();
                }
                if (locationMode2 == 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                        && (navState == 4 || navState == 5)) {
                    if (followEnabled) {
                        sdkConfig.speak(IpsConstants.NAV_REACH_SIMU, true);
                    }
                    navState = 6;
                    applyNavigationState();
                }
            }

            private void recenterMap() {
                // navigationZoom must still equal the project zoom, so a zoom the user changed is
                // not overridden.
                if (sailsEngine.getCurrentInBuildingName() == null && mapView.isCenterLock() && navigationZoom == project.getNavigationZoom()
                        && getRoundedZoomLevel() != (project.getNavigationZoom() - 1.0)) {
                    mapView.clearAnimation();
                    mapView.setAnimationToZoom(Float.parseFloat("" + (project.getNavigationZoom() - 1.0)));
                }
            }

            private void resumeTurnHint(NavigationData navData) {
                if (navData.getVoicePointIndex() == NavigationData.TYPE_THREE) {
                    SAILS.GeoNode hintNode = navData.getGeoNode();
                    // Skip the hint while the current floor differs from the hint node's floor;
                    // canRemind stays false in that case.
                    if (isCurrentLocationInMap() && sailsEngine.getFloorNumber() != hintNode.floornumber) {
                        return;
                    }
                    canRemind = true;
                    bottomPanel4.showNavStep(navData, sailsEngine);
                    // Play status MODE_ONE means not yet spoken; it is set to MODE_TWO and written
                    // back to the resolver so the same voice point is not spoken twice.
                    if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                        sdkConfig.speakTurn(navData.getNavigationVoiceText(), false);
                        navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                        floorResolver.updateStep(navData);
                    }
                }
            }

            @Override
            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> floorInfoList, int remainingPathDistance) {
            }

            @Override
            public void onReachNearestTransferDistanceRefresh(int minorValue, int nextTurnDistance) {
            }

            @Override
            public void onTotalDistanceRefresh(int remainingPathDistance) {
                distanceRefreshCount++;
                // Throttle: only every fifth distance refresh is processed; the counter resets to
                // 0 so the next four calls return early.
                if (distanceRefreshCount < 5) return;
                distanceRefreshCount = 0;
                if (navState == 3) {
                    floorIndex = remainingPathDistance;
                    distanceTimeText = IpsUtils.getDistanceTime(remainingPathDistance);
                } else if (navState == 4 || navState == 5) {
                    buildingIndex = remainingPathDistance;
                    // Distances above 10000 are ignored while navigating, so no hint, floor label
                    // or step update is shown for them.
                    if (remainingPathDistance > 10000) {
                        return;
                    }
                    if (navState == 4) {
                        String desc = getString(R.string.ipsmap_left)
                                + remainingPathDistance + getString(R.string.ipsmap_need_time)
                                + IpsUtils.getDistanceTime(remainingPathDistance);
                        countdownPanel.showHint(desc);
                    }
                    String floorLabel = "";
                    if (sailsEngine.getCurrentInBuildingName() != null) {
                        floorLabel = sailsEngine.getCurrentInBuildingName().label
                                + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    } else {
                        floorLabel += IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    }
                    countdownPanel.setCurrentFloor(floorLabel);
                    SAILS.GeoNode currentPoint = new SAILS.GeoNode(
                            sailsEngine.getLongitude(), sailsEngine.getLatitude());
                    currentPoint.floornumber = sailsEngine.getFloorNumber();
                    NavigationData navData = floorResolver.computeNavigation(currentPoint, sailsEngine,
                            routingManager.getCurrentAllPathNodes(),
                            guideOverlayItems, guideOverlay, mapView, appContext, locationMode2);
                    // Outside a building the navigation zoom is one level lower than inside; the
                    // zoom-out is delayed 500ms through recenterMap, which checks the conditions
                    // again.
                    if (sailsEngine.getCurrentInBuildingName() == null && mapView.isCenterLock() && navigationZoom == project.getNavigationZoom()
                            && getRoundedZoomLevel() != (project.getNavigationZoom() - 1.0)) {
                        new Handler().postDelayed(this::recenterMap, 500);
                    } else if (sailsEngine.getCurrentInBuildingName() != null && mapView.isCenterLock()
                            && (navigationZoom == project.getNavigationZoom() - 1.0 || navigationZoom == project.getNavigationZoom())
                            && getRoundedZoomLevel() != project.getNavigationZoom()) {
                        mapView.clearAnimation();
                        mapView.setAnimationToZoom(Float.parseFloat("" + project.getNavigationZoom()));
                    }
                    if (navData != null) {
                        L.d("ddd", navData.toString());
                        // Steps whose text starts with the arrive string are not shown in the step
                        // panel, but still go through route status and voice handling.
                        if (navData.getNavigationText() == null
                                || !navData.getNavigationText().startsWith(getString(R.string.ipsmap_arrive))) {
                            bottomPanel4.showNavStep(navData, sailsEngine);
                        }
                        onRouteStatus(navData);
                        if (navData.isForcePlay() && followEnabled) {
                            if (navData.getVoicePointIndex() == NavigationData.TYPE_TWO) {
                                if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                                    sdkConfig.speakTurn(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    floorResolver.updateStep(navData);
                                }
                            }
                            if (navData.getNaviDirection() == 10) {
                                if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                                    sdkConfig.speak(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    floorResolver.updateStep(navData);
                                }
                            }
                            // This voice point also vibrates before speaking; its status is read
                            // at the DEFAULT_FLOOR_OFFSET_A index, which equals the current index
                            // here.
                            if (navData.getVoicePointIndex() == NavigationData.DEFAULT_FLOOR_OFFSET_A) {
                                if (navData.getVoicePoints().get(NavigationData.DEFAULT_FLOOR_OFFSET_A).getPlayStatus() == NavigationData.MODE_ONE) {
                                    vibrate2();
                                    sdkConfig.speak(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    floorResolver.updateStep(navData);
                                }
                            }
                        } else if (!navData.isForcePlay() && followEnabled
                                && navData.getVoicePointIndex() == NavigationData.TYPE_THREE) {
                            // canRemind lets only one delayed hint be pending at a time;
                            // resumeTurnHint sets it back to true once the hint is allowed to
                            // show.
                            if (canRemind) {
                                canRemind = false;
                                // The type-three hint is shown 5 seconds later and is dropped then
                                // if the user is on a different floor from the hint node.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        resumeTurnHint(navData);
                                    }
                                }, 5000);
                            }
                        } else if (!navData.isForcePlay() && followEnabled
                                && navData.getVoicePointIndex() != NavigationData.TYPE_THREE
                                && navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                            // A failed speak marks the point MODE_THREE instead of MODE_TWO, so it
                            // is no longer MODE_ONE and this branch does not retry it.
                            boolean played = sdkConfig.speak(navData.getNavigationVoiceText(), false);
                            navData.getVoicePoints().get(navData.getVoicePointIndex())
                                    .setPlayStatus(played ? NavigationData.MODE_TWO : NavigationData.MODE_THREE);
                            floorResolver.updateStep(navData);
                        }
                    }

                    // Arrival by remaining distance in real positioning: under 6 when indoor
                    // positioning is used, under 15 when GPS is used, and only on the target floor
                    // with follow enabled; sets state 6 so later refreshes take the state-6
                    // branch.
                    if (((remainingPathDistance < 6 && !sailsEngine.isUseGPS())
                            || (remainingPathDistance < 15 && sailsEngine.isUseGPS()))
                            && locationMode2 != 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                            && followEnabled) {
                        sdkConfig.speak(IpsConstants.NAV_REACH_REAL, true);
                        navState = 6;
                        applyNavigationState();
                    }
                    // Simulation arrival uses a tighter threshold of under 2 because simulated
                    // positions follow route nodes exactly; requires the target floor and follow
                    // enabled, like the real-mode check.
                    if (remainingPathDistance < 2 && locationMode2 == 0
                            && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                            && followEnabled) {
                        sdkConfig.speak(IpsConstants.NAV_REACH_SIMU, true);
                        navState = 6;
                        applyNavigationState();
                    }
                } else if (navState == 6) {
                    String floorLabel = sailsEngine.getCurrentInBuildingName() != null
                            ? sailsEngine.getCurrentInBuildingName().label
                            + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor())
                            : "" + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    countdownPanel.setCurrentFloor(floorLabel);
                }
            }

            @Override
            public void onPathRearranged() {
                // Skipped in simulation mode.
                if (locationMode2 == 0) {
                    return;
                }
                routingManager.enableHandler();
                String text = getString(R.string.ipsmap_rerange);
                T.showShort(text);
                if (followEnabled) {
                    sdkConfig.speak(text, true);
                }
            }

            @Override
            public void onPathDrawFinish() {
            }
        });
    }
}
