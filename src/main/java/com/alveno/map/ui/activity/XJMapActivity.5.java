package com.alveno.map.ui.activity;
import android.animation.ObjectAnimator;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.utils.Constants;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.BottomSheetPanel2;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.ConfirmDialog2;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.ShareDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * description：室内地图导航页面
 */
public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter>
        implements View.OnClickListener, MapActionListener, SwipeRefreshLayout.OnRefreshListener {

    private static MapHandler uiHandler;
    private NavFinishTopPopup dialogController;

    // 路由算法
    private PathRoutingManager routingManager;
    private NavFinishBottomDialog bottomPanel;
    private LinearLayout hintLayout;
    private BottomSheetPanel bottomPanel2;
    private LocationRegion startRegion;
    private RelativeLayout panelLayout;
    private LocationRegion targetRegion;
    private SAILS.SignalStatus signalStatus;
    private RelativeLayout findCarLayout;
    private TextView findCarLabel;
    private ShareDialog bottomPanel3;   // 分享弹窗
    private RelativeLayout findCarAction;
    private WheelPicker floorPicker;
    private RelativeLayout floorSelector;

    // 当前楼层名称
    private String currentFloorName;
    private LinearLayout bottomLayout;
    private TextView floorStatusText;
    private TextView floorNameText;
    private SeekBar zoomSeekBar;
    private Marker startMarker;  // 起点标记
    private Button actionButton;
    private Button startButton;
    private Marker endMarker;   // 终点标记
    private RelativeLayout confirmRouteLayout;
    private TextView floorTitleText;
    private RelativeLayout bottomBar2;
    private LinearLayout topLayout;
    private FrameLayout mapContainer;

    // 起点楼层标记数据
    private List<NavigationData> markerList;

    // 终点楼层标记数据
    private List<NavigationData> endFloorMarkers;
    private ArrayList<Marker> endMarkers;
    private TextView titleText;
    private ArrayList<Marker> startMarkers;
    private ImageView backButton;
    private ImageView carActionIcon;
    private ImageView carHintIcon;
    private CarCheckData carCheckData;
    private ImageView carIcon;
    private ConfirmDialog confirmDialog;
    private ConfirmDialog secondConfirmDialog;
    private FindCarDialog bottomSheet;
    private ListOverlay carOverlay;
    private BottomSheetPanel2 bottomPanel5;
    private NavPreBottomPopup routePanel;
    private String lastBuildingName;
    private int locationTicks;
    private NavTopPanel bottomPanel4;

    // ======================== 核心引擎 ========================
    private SAILS sailsEngine;

    // ======================== 地图组件 ========================
    private SAILSMapView mapView;

    // ======================== 页面状态 ========================
    private boolean firstFix = true;
    private boolean inMap = false;
    private boolean fixTracked = false;
    private boolean carHidden = false;
    private int locationMode2 = 1;
    private int navState = 0;
    private String resultAction = "result_select_my_location";
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();

    /**
     * 定时向页面 Handler 发送消息
     */
    private static class PeriodicMessageTask extends TimerTask {
        @Override
        public void run() {
            // The handler is static and may be cleared, so the message is sent only while it
            // exists.
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * 导航计时，导航状态为 0 或 6 时停止计时
     */
    private class NavTimerTask extends TimerTask {
        @Override
        public void run() {
            // The counter keeps counting each tick until the state reads 0 or 6. The timer is then
            // cancelled, and the tick that cancels it is still counted.
            XJMapActivity.this.elapsedSeconds++;
            if (XJMapActivity.this.navState == 6 || XJMapActivity.this.navState == 0) {
                XJMapActivity.this.navTimer.cancel();
            }
        }
    }

    /**
     * 初始化 SAILS SDK 及地图视图
     */
    private void initSailsMap() {
        sailsEngine = new SAILS(XJMapSDK.context);
        sailsEngine.setServerURL("https://gc.indoor-maps.example");

        // This sets the region font language for all LocationRegion objects, because the field is
        // static.
        LocationRegion.FONT_LANGUAGE = 0;

        // 初始化地图视图
        mapView = new SAILSMapView(XJMapSDK.context);
        mapView.setSAILSEngine(sailsEngine);
        // Downloaded map resources are kept under the "ecsgroup" folder in external storage.
        mapView.setOutsourcingPath(new File(Environment.getExternalStorageDirectory(), "ecsgroup").toString());
        mapContainer.addView(mapView);

        // 信号状态变化回调
        sailsEngine.setSignalStatusChangeCallback(new SAILS.SignalStatusChangeCallback() {
            @Override
            public void onStatusChange(SAILS.SignalStatus status) {
                // Signal changes go to the navigation top panel only in states 4 and 5 with
                // locationMode2 1. The status is always stored and shown in the tip.
                if ((navState == 4 || navState == 5) && bottomPanel4 != null && locationMode2 == 1) {
                    bottomPanel4.updateSignal(status);
                }
                signalStatus = status;
                L.e("ddd", "---onStatusChange----");
                updateSignalTip(status);
            }
        });

        // 缩放回调
        mapView.setOnZoomChangedListener(zoomLevel -> {
            onZoomChanged(zoomLevel);
        });

        // 蓝牙扫描失败兜底
        sailsEngine.setBLEScanFailCallback(errorCode -> {
            onBleScanFailed(errorCode);
        });

        // 位置变化监听
        sailsEngine.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            LocationRegion lastRegion;

            @Override
            public void OnLocationChange() {
                if (isCurrentLocationInMap()) {
                    LocationRegion currentInBuildingName = sailsEngine.getCurrentInBuildingName();

                    // 所在建筑变化时刷新
                    boolean regionChanged = currentInBuildingName != null
                            && lastRegion != null
                            && !lastRegion.label.equals(currentInBuildingName.label);
                    // The first region seen after none was known also forces a refresh. Otherwise
                    // the floor text would stay empty until the user walked into a second
                    // building.
                    boolean firstFixWithRegion = lastRegion == null && currentInBuildingName != null;
                    // While the first fix is still pending, any known region refreshes the floor
                    // display, even if it matches the remembered one.
                    if (firstFix && currentInBuildingName != null) {
                        updateFloorDisplay();
                    } else if (regionChanged || firstFixWithRegion) {
                        updateFloorDisplay();
                    }
                    // The remembered region is only overwritten with a non-null value, so a brief
                    // loss of the building reading does not trigger a false "changed" refresh
                    // later.
                    if (currentInBuildingName != null) {
                        lastRegion = currentInBuildingName;
                    }

                    // 车位检测
                    locationTicks++;
                    // Parking checks run once every 29 location callbacks rather than on every
                    // fix; the counter is reset to 0 here, so the check fires on the 29th, 58th,
                    // 87th update and so on.
                    if (locationTicks == 29) {
                        locationTicks = 0;
                        // The car button shows "punch card" only when the car is not yet parked,
                        // the page is in state 0, and the current position lies inside a parking
                        // area on the current floor. If no parking area is found, the button is
                        // left as it was.
                        if (!carCheckData.getFinish() && !carCheckData.isHasStop() && navState == 0 && !carHidden) {
                            if (sailsEngine.isInParkingArea(sailsEngine.getLongitude(), sailsEngine.getLatitude(), sailsEngine.getFloor()) != null) {
                                carActionIcon.setImageResource(R.drawable.ipsmap_stop_car);
                                carHintIcon.setVisibility(android.view.View.GONE);
                                findCarAction.setVisibility(android.view.View.GONE);
                                carActionIcon.setVisibility(android.view.View.VISIBLE);
                                findCarLabel.setText(R.string.ipsmap_punch_card);
                                findCarLayout.setVisibility(android.view.View.VISIBLE);
                            }
                        } else if (!carCheckData.getFinish() && carCheckData.isHasStop() && navState == 0 && !carHidden) {
                            carActionIcon.setImageResource(R.drawable.ipsmap_iv_findcar);
                            carHintIcon.setVisibility(android.view.View.VISIBLE);
                            findCarAction.setVisibility(android.view.View.VISIBLE);
                            carActionIcon.setVisibility(android.view.View.VISIBLE);
                            findCarLabel.setText(getString(R.string.ipsmap_find_card));
                            findCarLayout.setVisibility(android.view.View.VISIBLE);
                            updateCarMarker();
                        }
                    }
                }

                // 中心锁定模式下切换楼层地图
                if (mapView.isCenterLock() && isCurrentLocationInMap()
                        && !sailsEngine.getFloor().equals(mapView.getCurrentBrowseFloorName())) {
                    mapView.loadCurrentLocationFloorMap();
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
                }

                // 判断是否在地图范围内
                if (isCurrentLocationInMap()) {
                    boolean inMap2 = mapView.isInMap(
                            new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
                    // The in-map flag is reported to analytics only when it flips, not on every
                    // location update.
                    if (inMap2 != XJMapActivity.this.inMap) {
                        XJMapActivity.this.inMap = inMap2;
                        MixpanelEvent.isInThisMap(XJMapActivity.this.inMap);
                    }
                    // The location-fix timing event is sent once per page instance, on the first
                    // fix inside this map.
                    if (!fixTracked) {
                        MixpanelEvent.timeLocationFixTrack();
                        fixTracked = true;
                    }

                    // 首次定位完成
                    if (firstFix) {
                        // Center lock with heading follow is switched on only if it is not already
                        // active, so a mode the user already chose is not overridden.
                        if (!mapView.isCenterLock()) {
                            mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK
                                    | SAILSMapView.FOLLOW_PHONE_HEADING);
                        }
                        mapView.getMapViewPosition().setZoomLevel(
                                Float.parseFloat("" + project.getNavigationZoom()));

                        //找到当前楼层
                        if (floorMap.size() > 1) {
                            floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
                        }
                        String titleStr = getString(R.string.ipsmap_you_location);
                        if (lastBuildingName != null) {
                            titleStr += lastBuildingName;
                        }
                        updateFloorDisplay();
                        if (XJMapSDK.getListener() != null) {
                            String finalStr = titleStr + IpsUtils.getFloorDescription(sailsEngine,
                                    sailsEngine.getFloor());


                            // The "my location" panel is built at most once, and never when
                            // locationMode2 is 0.
                            if (bottomPanel2 == null && locationMode2 != 0) {
                                bottomPanel2 = new BottomSheetPanel(
                                        appContext,
                                        findViewById(R.id.ll_my_loc),
                                        finalStr,
                                        outMapView -> {
                                            // Sharing and navigating from "my location" both need
                                            // a current position inside this building; otherwise
                                            // only a toast is shown.
                                            if (!isCurrentLocationInMap()) {
                                                T.showShort(R.string.ipsmap_not_in_this_building);
                                                return;
                                            }
                                            MixpanelEvent.locShareMyLocation();
                                            bottomPanel2.hide();
                                            animateSheetTranslation();
                                            String shareUrl, shareTitle;
                                            shareTitle = getString(R.string.ipsmap_firend_lcoation);
                                            String projectStr = project.getName() + "(" + IpsUtils.getFloorDescription(sailsEngine,
                                                    sailsEngine.getFloor()) + ")";

                                            // The share link carries the map id, the floor, and
                                            // the raw latitude and longitude, plus the app name,
                                            // package and scheme so the receiver can open this
                                            // app.
                                            shareUrl = "https://map.indoor-maps.example/share?map_id=" + project.getObjectId()
                                                    + "&loc_name=" + shareTitle + "&loc_floor=" + sailsEngine.getFloor() + "&lat=" + sailsEngine.getLatitude()
                                                    + "&lng=" + sailsEngine.getLongitude() + "&app_name=" + Constants.getAppName(appContext)
                                                    + "&pkg_name=" + getPackageName() + "&scheme=" + XJLocationSDK.app.getScheme();

                                            // 底部弹窗
                                            bottomPanel3 = new ShareDialog(
                                                    appContext,
                                                    shareUrl,
                                                    shareTitle,
                                                    projectStr,
                                                    null,
                                                    "myLocation",
                                                    inMapView -> {
                                                        // 分享弹窗关闭后回到浏览状态
                                                        navState = 0;
                                                        resetToBrowseState();
                                                    });
                                            bottomPanel3.show(mapContainer);

                                            // 底部栏随分享弹窗上移
                                            ObjectAnimator.ofFloat(bottomBar2, "translationY", bottomBar2.getTranslationY(), -bottomPanel3.getPopupHeight())
                                                    .setDuration(300)
                                                    .start();
                                        },
                                        navView -> {
                                            if (!isCurrentLocationInMap()) {
                                                T.showShort(R.string.ipsmap_not_in_this_building);
                                                return;
                                            }
                                            bottomPanel2.hide();
                                            animateSheetTranslation();
                                            navigateFromMyLocation();
                                        });

                                bottomPanel2.setStateListener(state -> onBubbleStep(state));
                            }
                            if (navState == 0 && !carHidden)
                                updateCarButton(true);

                        }

                        // In state 3 a route is being prepared. The first fix offers to replace
                        // the start point with the user's own location.
                        if (navState == 3) {
                            // 设置起点为当前位置

                            String startName = routePanel.getStartName();
                            // A start point the user picked by hand, other than "my location", is
                            // never replaced silently; the user must confirm it in a dialog first.
                            if (isCurrentLocationInMap() && !TextUtils.isEmpty(startName) && !getString(R.string.ipsmap_my_location).equals(startName)) {
                                //提示弹框
                                ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(appContext,
                                        getString(R.string.ipsmap_yes), getString(R.string.ipsmap_no),
                                        getString(R.string.ipsmap_dialog_content_start));
                                confirmDialog2.setOnConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bottomSheet.dismiss();
                                        onModeChanged2(PathRoutingManager.MY_LOCATION);
                                        showRoute();

                                        routePanel.setNavigationEnabled(true);
                                        routePanel.setStartName(getString(R.string.ipsmap_my_location));
                                        routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine,
                                                sailsEngine.getFloor()));
                                        routePanel.setStartBuilding(getBuildingName(startRegion));
                                        confirmDialog2.dismiss();
                                    }
                                });
                                confirmDialog2.setOnCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDialog2.dismiss();
                                    }
                                });
                                confirmDialog2.show();

                            } else {
                                // With no start chosen, the current location becomes the start
                                // without asking. With a manual start that is kept, navigation
                                // stays disabled, because live guidance needs to start from the
                                // user's position.
                                if (TextUtils.isEmpty(startName)) {
                                    onModeChanged2(PathRoutingManager.MY_LOCATION);
                                    showRoute();

                                    routePanel.setNavigationEnabled(true);
                                    routePanel.setStartName(getString(R.string.ipsmap_my_location));
                                    routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine,
                                            sailsEngine.getFloor()));
                                    routePanel.setStartBuilding(getBuildingName(startRegion));
                                } else {
                                    // 保留手动选择的起点，不允许导航
                                    routePanel.setNavigationEnabled(false);
                                    routePanel.setStartName(startName);
                                    routePanel.setStartBuilding(getBuildingName(startRegion));
                                }
                            }
                        }
                        // When locationMode2 is non-zero and the user's floor differs from the
                        // browsed floor, the mode is reset: 1 by default, or 2 for Wi-Fi projects.
                        // Then it is applied.
                        if (locationMode2 != 0) {
                            if (!sailsEngine.getFloor().equals(mapView.getCurrentBrowseFloorName()) && resultAction == "result_select_my_location") {
                                locationMode2 = 1;
                                if (project != null && project.isWiFi())
                                    locationMode2 = 2;

                                applyLocationMode();
                            }
                        }

                        // The "no signal" hint is hidden as soon as a real fix arrives.
                        hintLayout.setVisibility(android.view.View.GONE);
                        firstFix = false;
                    }

                } else if (!isCurrentLocationInMap() && firstFix && panelLayout.getVisibility() == View.GONE && hintLayout.getVisibility() == View.GONE && uiHandler != null) {
                    hintLayout.setVisibility(android.view.View.VISIBLE);
                    uiHandler.postDelayed(() -> dismissHint(), 10000);
                }
            }

            /** 面板状态为 3 或 4 时调整底部栏位置 */
            private void onBubbleStep(int step) {
                if (step == 3 || step == 4) {
                    animateSheetTranslation();
                }
            }

            /** 10 秒后隐藏无信号提示 */
            private void dismissHint() {
                XJMapActivity.this.hintLayout.setVisibility(android.view.View.GONE);
                firstFix = false;
                updateSignalTip(signalStatus);
            }
        });

        // 楼层切换回调
        sailsEngine.setOnFloorChangeListener(buildingName -> {
            onFloorChange(buildingName);
        });

        // 地图点击事件
        mapView.setOnMapClickListener(new SAILSMapView.OnMapClickListener() {
            @Override
            public boolean onClick(int screenX, int screenY) {
                // Marker hit tests use offsets from the map view's center, not raw screen
                // coordinates.
                int offsetX = screenX - mapView.getWidth() / 2;
                int offsetY = screenY - mapView.getHeight() / 2;
                mapView.getCurrentBrowseFloorName();
                // 中心锁定切换
                if (startMarker != null
                        && startMarker.isInMarker(offsetX, offsetY)) {
                    toggleCenterLock();
                    return true;
                }
                // 起点标记（楼层标记）
                if (markerList != null && startMarkers != null && markerList.size() == startMarkers.size()) {
                    for (int i = 0; i < markerList.size(); i++) {
                        NavigationData navData = markerList.get(i);
                        if (navData != null && navData.getGeoNode() != null
                                && startMarkers.get(i).isInMarker(offsetX, offsetY)) {
                            L.e("ddd", "marker First");
                            int floorId1 = findFloorIdByName(navData.getGeoNode());
                            floorPicker.setSelectedItemPosition(floorId1);
                            mapView.loadFloorMap(navData.getGeoNode());
                            // The route is refitted 500 ms after the floor load, so the new
                            // floor's path nodes are available before zoom and view are computed.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            restoreRouteView();
                                        }
                                    }, 500);
                            return true;
                        }
                    }
                }
                // 终点标记
                if (endFloorMarkers != null && endMarkers != null
                        && endFloorMarkers.size() == endMarkers.size()) {
                    for (int i = 0; i < endFloorMarkers.size(); i++) {
                        NavigationData navData = endFloorMarkers.get(i);
                        if (navData != null && navData.getToFloor() != null
                                && endMarkers.get(i).isInMarker(offsetX, offsetY)) {
                            L.e("ddd", "marker last");
                            int floorId = findFloorIdByName(navData.getToFloor());
                            floorPicker.setSelectedItemPosition(floorId);
                            mapView.loadFloorMap(navData.getToFloor());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restoreRouteViewDelayed();
                                }
                            }, 500);
                            return true;
                        }
                    }
                }
                return false;
            }

            private void restoreRouteViewDelayed() {
                mapView.setMode(SAILSMapView.GENERAL);
                // The view is fitted to the current floor's path, using the screen width minus 240
                // dp as the padding argument. For example, 1080 px width at density 3 gives 1080 −
                // 720 = 360. The rotation is then reset to the project's angle.
                int leftPadding = (DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240))
                        ;
                mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), leftPadding);
                double northOffsetDegrees = project.getAngle();
                mapView.setRotationAngle((float) northOffsetDegrees);
            }

            private void restoreRouteView() {
                mapView.setMode(SAILSMapView.GENERAL);
                int leftPadding = (DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240))
                        ;
                mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), leftPadding);
                double northOffsetDegrees = project.getAngle();
                mapView.setRotationAngle((float) northOffsetDegrees);
            }
        });

        // 定位标记
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);

        // 定位模式变化回调
        mapView.setOnModeChangedListener(mode -> {
            onLocationModeChanged(mode);
        });

        // 楼层手动切换回调
        mapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {
            @Override
            public void onFloorChangedBefore(String floorName) {
                L.e("change", "s =" + floorName);
            }

            @Override
            public void onFloorChangedAfter(String floorName) {
                XJMapActivity.this.floorPicker.setSelectedItemPosition(findFloorIdByName(floorName));
                L.e("change", "sails.onFloorChangedAfter");
                currentFloorName = floorName;
                updateFloorStatus();

                // The car marker belongs only to states 0 and 1, so it is redrawn on floor change
                // only in those states.
                if (navState == 0 || navState == 1) {
                    updateCarMarker();
                }

                // 路由导航中切换楼层
                if (navState == 3 || navState == 4 || navState == 5) {
                    if (startRegion != null && targetRegion != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onFloorSwitched();
                            }
                        }, 500);
                    }
                }
            }

            private void onFloorSwitched() {
                setupFloorSwitcher();
            }
        });

        // 视图变化回调
        mapView.setViewChangedCallback(() -> updateCompassRotation());

        // 点击空白区域
        mapView.setOnClickNothingListener(() -> handleBackNavigation());

        // 区域点击
        mapView.setOnRegionClickListener(locationRegions -> {
            onRegionClicked(locationRegions);
        });

        // Magnetic calibration is registered after the container's layout pass, by posting to the
        // view queue.
        mapContainer.post(() -> registerMagneticCalibration());

        // 地图拖动回调
        mapView.setOnMoveListener((distanceX, distanceY) -> onStateChanged(distanceX, distanceY));
    }
}
