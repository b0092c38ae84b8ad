package com.alveno.map.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.PhotoData;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapQueryView;
import com.alveno.map.service.FloorResolver;
import com.alveno.map.service.ProximityAlert;
import com.alveno.map.ui.widget.CountdownPanel;
import com.alveno.map.ui.widget.FloorPhotoPanel;
import com.alveno.map.ui.widget.InfoPanel;
import com.alveno.map.ui.widget.OptionPanel;
import com.alveno.map.ui.widget.RoutePanel;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.parse.ParseException;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements
        View.OnClickListener, MapQueryView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static so the static TimerTask classes can post to it without holding the activity. Tasks
     * that check it for null before posting drop their tick when it is unset.
     */
    private static ActivityHandler uiHandler;
    private SAILS sailsEngine;
    private SAILSMapView mapView;
    private PathRoutingManager routingManager;
    private Button startButton;
    private Button actionButton;
    private LocationRegion startRegion;
    private LocationRegion targetRegion;
    private FrameLayout container;
    private List<OverlayItem> overlayItems;
    private boolean canRemind = false;
    private TextView otherText;
    private Timer pollTimer;
    private Timer refreshTimer;
    /**
     * Seconds shown on the continue panel. Message 1 counts it down and resets it to 5 when it
     * reaches 0.
     */
    private int countdownSeconds = 5; // countdown before navigation resumes
    private Timer countdownTimer;
    private Timer elapsedTimer; // counts elapsed seconds
    private List<SAILS.GeoNode> routeNodes;
    private FloorResolver floorResolver;
    private int floorIndex;
    int selectedResultIndex;
    private int navState = 0;
    private CountdownPanel countdownPanel; // continue countdown panel
    private RoutePanel routePanel;
    private FloorPhotoPanel bottomPanel4;
    private WheelPicker floorPicker;
    private ListOverlay routeOverlay;
    private List<PhotoData> photoList; // floor pictures
    private MarkerManager markerManager;
    private int locationMode2 = 1;
    private int elapsedSeconds = 0;
    private boolean isDestroyed;
    ArrayList<LocationRegionData> regionDataList; // search results
    private LocationShare locationShare;
    private TextView debugHelperText;
    private boolean followEnabled = true;
    private boolean firstFix = true;
    private boolean fixTracked = false;
    private boolean firstLoad = true;
    private InfoPanel infoPanel;
    private OptionPanel optionPanel;

    @Override
    public void onStoragePermissionGranted() {
        startVoiceRecognition();
    }

    /**
     * Posts message 0, which refreshes the shared locations.
     */
    private static class HandlerZeroTask extends TimerTask {
        @Override
        public void run() {
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(0);
            }
        }
    }

    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Unlike the other tasks, this one posts without a null check, so uiHandler must be
            // set before the countdown timer is scheduled.
            XJMapActivity.uiHandler.sendEmptyMessage(1);
        }
    }

    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread and counts one per scheduled period. It cancels its own
            // timer once navigation reaches state 6 or returns to 0.
            elapsedSeconds++;
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    private void showRegionMarkers(List<LocationRegionData> regionList, int firstIndex) {
        /*
         if navState == 0 or 1, show search results at floor
         */
        if ((navState == 0 || navState == 1) && canRemind
                && regionList != null) {
            if (regionList.size() < 0) {
                return;
            }
            overlayItems.clear();//清空原来的所有点 // clear the points
            markerManager.clear();

            /**
             * search put the clicked point in the center of map
             */
            if (firstIndex >= 0) {
                // firstIndex selects the result to center on. A negative value leaves the map
                // where it is.
                LocationRegionData region = regionList.get(firstIndex);
                mapView.setMode(SAILSMapView.GENERAL);

                if (!region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    floorPicker.setSelectedItemPosition(findFloorIdByName(region.getFloorName()));
                    mapView.loadFloorMap(region.getFloorName());
                    // The navigation zoom comes from the project and is parsed from its string
                    // form. The zoom is reset only when the floor actually changes.
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
                }

                mapView.setAnimationMoveMapTo(new GeoPoint(region.getLatitude(), region.getLongitude()));
            }

            /**
             * show search results at the floor and add marker text
             */
            for (int i = 0; i < regionList.size(); i++) {
                LocationRegionData region = regionList.get(i);

                // Results with a zero latitude or longitude have no usable position and get no
                // marker.
                if (region.getLatitude() == 0 || region.getLongitude() == 0) {
                    continue;
                }

                Drawable icon = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_other);
                int textColor = this.getResources().getColor(R.color.ipsmap_tvOrg1);

                // Icon and text color depend on two facts. Active on the browsed floor keeps the
                // default. Active on another floor is translucent. Inactive on this floor is
                // offline. Inactive elsewhere is offline and translucent.
                if (region.isActive() && !region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    icon = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_other_translucent);
                    textColor = this.getResources().getColor(R.color.ipsmap_tvOrgTranslucent);
                } else if (!region.isActive() && region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    icon = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_other_offline);
                    textColor = this.getResources().getColor(R.color.ipsmap_tvGrey3);
                } else if (!region.isActive() && !region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    icon = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_other_offline_translucent);
                    textColor = this.getResources().getColor(R.color.ipsmap_tvGreyTranslucent);
                }

                Marker marker = new Marker(new GeoPoint(region.getLatitude(), region.getLongitude()),
                        Marker.boundCenter(icon));

                // 创建文字的画笔
                // create paint for text
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // Text size is 12 dp converted to pixels, so labels keep the same physical size on
                // any screen density.
                textPaint.setTextSize(DensityUtils.dp2px(appContext, 12.0F));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(textColor);

                String markerName = region.getName();
                // Names longer than 4 characters keep only their first 3. For example, "Library"
                // on floor 2 becomes "Lib...(2F)".
                if (markerName.length() > 4) {
                    markerName = markerName.substring(0, 3) + "...";
                }
                String markerText = markerName + "(" + region.getFloorName() + "F" + ")";
                TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getLatitude(), region.getLongitude()),
                        markerText + " -  -  -  -  -  -  -  ", textPaint, textPaint);

                overlayItems.add(marker);
                overlayItems.add(textOverlay);
            }

            /**
             * re-add the overlay so it is drawn on top
             */
            if (mapView.getDynamicOverlays().contains(routeOverlay)) {
                mapView.getDynamicOverlays().remove(routeOverlay);
            }
            mapView.getDynamicOverlays().add(routeOverlay);
        }
    }

    private void selectRegionAt(int index, String startOrEnd, boolean otherFlag) {
        // With no results there is nothing to select. The index itself is not range-checked.
        if (regionDataList == null || regionDataList.size() == 0) {
            return;
        }
        selectedResultIndex = index;// select result
        LocationRegionData selectedRegion = regionDataList.get(index);

        // user cannot select same poi
        if (startOrEnd.equals("start") && targetRegion != null
                && selectedRegion.getLatitude() == targetRegion.getCenterLatitude() &&
                selectedRegion.getLongitude() == targetRegion.getCenterLongitude()) {
            T.showShort(R.string.ipsmap_cannot_same_target);
            return;
        }

        if (startOrEnd.equals("target") && startRegion != null
                && selectedRegion.getLatitude() == startRegion.getCenterLatitude() &&
                selectedRegion.getLongitude() == startRegion.getCenterLongitude()) {
            T.showShort(R.string.ipsmap_cannot_same_target);
            return;
        }

        mapView.setMode(SAILSMapView.GENERAL);//设置为普通模式 // set mode as normal

        // Without otherFlag, and before a route has been computed, this branch only previews the
        // results on the browsed floor with the chosen one marked, then returns without setting
        // start or target.
        if (!otherFlag) {
            if (navState == 0 || navState == 1 || navState == 2 ||
                    (navState == 3 && !routingManager.isRoutingSuccess())) {

                if (!selectedRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    floorPicker.setSelectedItemPosition(findFloorIdByName(selectedRegion.getFloorName()));
                    mapView.loadFloorMap(selectedRegion.getFloorName());
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
                }

                if (overlayItems != null) {
                    overlayItems.clear();
                }

                if (markerManager != null) {
                    markerManager.clear();
                }

                // add search result at the floor,
                for (int i = 0; i < regionDataList.size(); i++) {
                    LocationRegionData region = regionDataList.get(i);
                    // Only results on the currently browsed floor get a marker. The floor is
                    // switched above first, so the selected result is always included.
                    if (region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint p = new GeoPoint(region.getLatitude(), region.getLongitude());
                        Drawable drawable = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
                        Marker marker = new Marker(p, Marker.boundCenterBottom(drawable));
                        overlayItems.add(marker);
                    }
                }

                // if startPoint exist, show start point at the floor
                if (startRegion != null) {
                    // if startPoint floor is equal to current floor, && this point is not current search result
                    // add the point[already choose] at this floor
                    if (startRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())
                            && (startRegion.getCenterLatitude() != selectedRegion.getLatitude()
                            || startRegion.getCenterLongitude() != selectedRegion.getLongitude())
                            && startOrEnd.equals("target")) {
                        GeoPoint p = new GeoPoint(startRegion.getCenterLatitude(), startRegion.getCenterLongitude());
                        Drawable drawable = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                        Marker marker = new Marker(p, Marker.boundCenterBottom(drawable));
                        overlayItems.add(marker);
                    }
                }

                // if targetPoint exist, show targetPoint at the floor
                if (targetRegion != null) {
                    // if targetPoint floor is equal to current floor, && this point is not current search result
                    // add the point[already choose] at this floor
                    if (targetRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())
                            && (targetRegion.getCenterLatitude() != selectedRegion.getLatitude()
                            || targetRegion.getCenterLongitude() != selectedRegion.getLongitude())
                            && startOrEnd.equals("start")) {
                        GeoPoint p = new GeoPoint(targetRegion.getCenterLatitude(), targetRegion.getCenterLongitude());
                        Drawable drawable = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                        Marker marker = new Marker(p, Marker.boundCenterBottom(drawable));
                        overlayItems.add(marker);
                    }
                }

                // mark the selected result as start or target
                for (int i = 0; i < regionDataList.size(); i++) {
                    LocationRegionData region = regionDataList.get(i);

                    if (region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint p = new GeoPoint(region.getLatitude(), region.getLongitude());
                        Drawable drawable;
                        Marker marker;
                        if (i == index && startOrEnd.equals("start")) {
                            drawable = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                            marker = new Marker(p, Marker.boundCenterBottom(drawable));
                            overlayItems.add(marker);

                        } else if (i == index && startOrEnd.equals("target")) {
                            drawable = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                            marker = new Marker(p, Marker.boundCenterBottom(drawable));
                            overlayItems.add(marker);
                        }

                    }
                }

                if (mapView.getDynamicOverlays().contains(routeOverlay)) {
                    mapView.getDynamicOverlays().remove(routeOverlay);
                }
                mapView.getDynamicOverlays().add(routeOverlay);

                mapView.setAnimationMoveMapTo(new GeoPoint(selectedRegion.getLatitude(), selectedRegion.getLongitude()));
                return;
            }
        }

        // With a computed route, choosing a start recalculates the route from it. Choosing a
        // target replaces it and reloads the target's floor.
        if (!otherFlag && navState == 3 && routingManager.isRoutingSuccess()) {
            LocationRegion targetRegionTmp = new LocationRegion(selectedRegion.getName(),
                    selectedRegion.getLongitude(), selectedRegion.getLatitude(),
                    selectedRegion.getFloorName(), sailsEngine);

            if (startOrEnd.equals("start")) {
                overlayItems.clear();//清空原来的所有点 // clear the points
                markerManager.clear();

                setStartRegion(targetRegionTmp);
                showRoute();

                floorPicker.setSelectedItemPosition(findFloorIdByName(getFloorNameOf(startRegion)));
                routePanel.setStartFloor(getFloorDescriptionOf(startRegion));

                // Navigation can be started only when the start is the user's own location. Any
                // other start allows only route preview.
                if (startRegion.getName().equals(getString(R.string.ipsmap_my_location))) {
                    routePanel.setNavigationEnabled(true);
                } else {
                    routePanel.setNavigationEnabled(false);
                }

                routePanel.setStartName(startRegion.getName());
                routePanel.setStartBuilding(getBuildingName(startRegion));
            } else if (startOrEnd.equals("target")) {
                List<LocationRegion> regionList = new ArrayList<>();
                regionList.add(targetRegionTmp);

                showRegions(regionList, false);
                routePanel.setTargetRegion(targetRegion);
                routePanel.setTargetName(getBuildingName(targetRegion));

                floorPicker.setSelectedItemPosition(findFloorIdByName(targetRegion.getFloorName()));
                mapView.loadFloorMap(targetRegion.getFloorName());

                // The route zoom is applied 500 ms later so it acts on the newly loaded floor map
                // rather than the previous one.
                new Handler().postDelayed(() -> resetRouteZoom(), 500);

                updateRouteOverlay();
            }

        } else if (otherFlag) {
            LocationRegion targetRegionTmp = new LocationRegion(selectedRegion.getName(),
                    selectedRegion.getLongitude(), selectedRegion.getLatitude(),
                    selectedRegion.getFloorName(), sailsEngine);
            if (startOrEnd.equals("start")) {
                overlayItems.clear();//清空原来的所有点 // clear the points
                markerManager.clear();

                setStartRegion(targetRegionTmp);
                showRoute();

                floorPicker.setSelectedItemPosition(findFloorIdByName(getFloorNameOf(startRegion)));
                routePanel.setStartFloor(getFloorDescriptionOf(startRegion));

                if (startRegion.getName().equals(getString(R.string.ipsmap_my_location))) {
                    routePanel.setNavigationEnabled(true);
                } else {
                    routePanel.setNavigationEnabled(false);
                }

                routePanel.setStartName(startRegion.getName());
                routePanel.setStartBuilding(getBuildingName(startRegion));
            } else if (startOrEnd.equals("target")) {
                List<LocationRegion> regionList = new ArrayList<>();
                regionList.add(targetRegionTmp);

                //show regions and set the selected region as target region
                showRegions(regionList, false);

                routePanel.setTargetRegion(targetRegion);
                routePanel.setTargetName(getBuildingName(targetRegion));

                // Choosing a target with otherFlag always ends in state 3, whatever the state was
                // before.
                navState = 3;
                applyNavigationState();
                animateSheetTranslation();
            }
        }
    }

    private void selectRegion(LocationRegionData selectedRegion, String startOrEnd, boolean otherFlag) {
        LocationRegion selectedRegionTmp = new LocationRegion(selectedRegion.getName(),
                selectedRegion.getLongitude(), selectedRegion.getLatitude(),
                selectedRegion.getFloorName(), sailsEngine);

        // user cannot select same poi
        if (startOrEnd.equals("start") && targetRegion != null
                && selectedRegion.getLatitude() == targetRegion.getCenterLatitude() &&
                selectedRegion.getLongitude() == targetRegion.getCenterLongitude()) {
            T.showShort(R.string.ipsmap_cannot_same_target);
            return;
        }

        if (startOrEnd.equals("target") && startRegion != null
                && selectedRegion.getLatitude() == startRegion.getCenterLatitude() &&
                selectedRegion.getLongitude() == startRegion.getCenterLongitude()) {
            T.showShort(R.string.ipsmap_cannot_same_target);
            return;
        }

        if (startOrEnd.equals("target")) {
            List<LocationRegion> regionList = new ArrayList<>();
            regionList.add(selectedRegionTmp);

            showRegions(regionList, otherFlag);

            // Calling setStartRegion again with the current start refreshes the start after the
            // target changes.
            if (startRegion != null) {
                setStartRegion(startRegion);
            }

            routePanel.setTargetRegion(targetRegion);
            routePanel.setTargetName(getBuildingName(targetRegion));

            // States 0 and 1 both move to 1. State 3 stays 3 but still reapplies its layout. Other
            // states change only the target.
            if (navState == 0 || navState == 1) {
                navState = 1;
                applyNavigationState();
                animateSheetTranslation();
            } else if (navState == 3) {
                navState = 3;
                applyNavigationState();
                animateSheetTranslation();
            }
        } else if (startOrEnd.equals("start")) {
            overlayItems.clear();//清空原来的所有点 // clear the points
            markerManager.clear();

            setStartRegion(selectedRegionTmp);
            showRoute();

            floorPicker.setSelectedItemPosition(findFloorIdByName(getFloorNameOf(startRegion)));
            routePanel.setStartFloor(getFloorDescriptionOf(startRegion));

            if (startRegion.getName().equals(getString(R.string.ipsmap_my_location))) {
                routePanel.setNavigationEnabled(true);
            } else {
                routePanel.setNavigationEnabled(false);
            }

            routePanel.setStartName(startRegion.getName());
            routePanel.setStartBuilding(getBuildingName(startRegion));
        }
    }

    private void showRegions(List<LocationRegion> regionList, boolean isTarget) {
        if (regionList.size() > 0) {
            LocationRegion region = regionList.get(0);

            if (overlayItems != null) {
                overlayItems.clear();
            }

            if (markerManager != null) {
                markerManager.clear();
            }

            setTargetRegion(region, isTarget);

            // load the target's floor when no start point is set
            if (startRegion == null && !mapView.getCurrentBrowseFloorName().equals(region.getFloorName())) {
                mapView.loadFloorMap(region.getFloorName());
                floorPicker.setSelectedItemPosition(findFloorIdByName(region.getFloorName()));
            }

            // move to the point when startRegion == null
            if (startRegion == null) {
                GeoPoint targetGeoPoint = new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude());
                mapView.setAnimationMoveMapTo(targetGeoPoint);
                mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
            }

        } else {
            T.showShort(R.string.ipsmap_cannot_find_target_region);
        }
    }

    private void onRouteStatus(ProximityAlert proximityAlert) {
        try {
            // A cached floor value of 0 skips the photo lookup. When no photo id matches, an empty
            // URL is passed to the panel.
            int hereFloorbigNo = floorResolver.getCachedFloorValue(sailsEngine.getFloorNumber());
            String navText = proximityAlert.getNavigationText();
            if (navText != null && navText.contains(getString(R.string.ipsmap_floor)) && hereFloorbigNo != 0) {
                String url = "";
                for (PhotoData photo : photoList) {
                    if (photo.getSelfId() == hereFloorbigNo) {
                        url = photo.getUrl();
                        break;
                    }
                }
                bottomPanel4.loadImage(url);
            } else if (navText != null && !navText.contains(getString(R.string.ipsmap_floor))) {
                bottomPanel4.setImageVisible(false);
            }
        } catch (Exception ex) {
            L.e("ddd", ex.toString());
            ex.printStackTrace();
            runOnUiThread(() -> showLoadPictureToast());
        }
    }

    // returns the label of the building containing the region, or of the user's position for MY_LOCATION
    private String getBuildingName(LocationRegion region) {
        String bname = "";
        if (region != null) {
            // MY_LOCATION is compared by reference. It gets a building name only while the current
            // position is inside the map. Otherwise the result is an empty string.
            if (region == PathRoutingManager.MY_LOCATION && isCurrentLocationInMap()) {
                LocationRegion myBuilding = sailsEngine
                        .getInBuildingName(sailsEngine.getLongitude(),
                                sailsEngine.getLatitude());
                if (myBuilding != null) {
                    bname = myBuilding.label;
                }
            } else if (region != PathRoutingManager.MY_LOCATION) {
                LocationRegion otherBuilding = sailsEngine.getInBuildingName(
                        region.getCenterLongitude(),
                        region.getCenterLatitude());
                if (otherBuilding != null) {
                    bname = otherBuilding.label;
                }
            }
        }
        return bname;
    }

    /**
     * A share failure shows a stop-sharing message and returns navigation to state 0.
     */
    private void onShareError(ParseException e) {
        T.showShort(R.string.ipsmap_stop_loc_share);
        navState = 0;
        applyNavigationState();
    }

    /**
     * Cancelling the share dialog also returns navigation to state 0.
     */
    private void onShareCancelled(DialogInterface dialogInterface) {
        navState = 0;
        applyNavigationState();
    }

    private static void onConfirmDialogClick(DialogInterface dialog, int which) {
    }

    private static void onCancelDialogClick(DialogInterface dialog, int which) {

    }

    private static class HandlerTickTask extends TimerTask {
        @Override
        public void run() {
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Custom Handler defined to avoid memory leak.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<Context> activityRef;

        public ActivityHandler(Context context) {
            activityRef = new WeakReference<>(context);
        }

        private static void refreshRouteFromHandler(XJMapActivity activity) {
            // Shared by the delayed floor-change step, which runs after the 3000 ms wait.
            activity.simulateNextNode();
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the activity only weakly, so a queued message never keeps a
            // finished activity alive. When the reference has been cleared, the message is
            // dropped.
            XJMapActivity activity = (XJMapActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // Location-share tick, which acts only in states 0, 1 and 3. It uploads
                        // this device's location and reloads the group members. Once reminders are
                        // off or no share exists, the refresh timer cancels itself.
                        if ((activity.navState == 0 ||
                                activity.navState == 1 ||
                                activity.navState == 3)) {
                            if (activity.canRemind && activity.locationShare != null) {
                                activity.saveLocationToParse();

                                activity.presenter.loadGroupMembers(
                                        activity.project.getObjectId(),
                                        activity.locationShare.getGroupId(),
                                        false);
                            } else {
                                if (activity.refreshTimer != null) {
                                    activity.refreshTimer.cancel();
                                }
                            }
                        }
                        break;
                    case 1:
                        // Countdown tick. It stops the countdown timer as soon as the map is
                        // center-locked again or the state has left 5. Otherwise each tick shows
                        // the current value and then decrements it. Starting from 5, the panel
                        // shows 5, 4, 3, 2, 1, and on the sixth tick the value resets to 5 and
                        // navigation moves to state 4.
                        if (activity.mapView.isCenterLock() || activity.navState != 5) {
                            if (activity.countdownTimer != null) {
                                activity.countdownTimer.cancel();
                            }
                        } else {
                            if (activity.countdownSeconds == 0) {
                                // The counter is restored here so the next countdown starts from 5
                                // again.
                                activity.countdownSeconds = 5;
                                activity.navState = 4;
                                activity.applyNavigationState();
                            } else {
                                activity.countdownPanel.showContinue(activity.countdownSeconds + "");
                                activity.countdownSeconds--;
                            }
                        }
                        break;
                    case 2:
                        // Simulation tick, which advances only in state 4. State 5 keeps the poll
                        // timer alive so stepping can resume after the countdown. Any other state
                        // cancels it.
                        if (activity.navState == 4) {
                            if (activity.routeNodes != null && activity.routeNodes.size() > 1) {
                                SAILS.GeoNode node = activity.routeNodes.get(0);
                                SAILS.GeoNode node1 = activity.routeNodes.get(1);
                                // wait longer before stepping across a floor change
                                if (node.floornumber != node1.floornumber) {
                                    new Handler().postDelayed(() ->
                                            refreshRouteFromHandler(activity), 3000);

                                    break;
                                }
                            }

                            activity.simulateNextNode();
                        } else if (activity.navState != 5) {
                            if (activity.pollTimer != null) {
                                activity.pollTimer.cancel();
                            }
                        }
                        break;
                    case 3:
                        // Stops the locating engine only while the activity is still alive and the
                        // engine exists.
                        if (!activity.isDestroyed) {
                            if (activity.sailsEngine != null) {
                                activity.sailsEngine.stopLocatingEngine();
                            }
                        }
                        break;
                }
            }
        }
    }
}
