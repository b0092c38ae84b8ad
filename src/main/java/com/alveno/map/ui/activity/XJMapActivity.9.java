package com.alveno.map.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveno.location.uploadlocation.IntentWrapper;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.utils.DateUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.JsonToArrayListUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.list.adapter.RegionListAdapter;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.model.bean.IpsUserInfo;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.service.RouteGuide;
import com.alveno.map.ui.utils.StatusBarUtils;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.CompassPopup;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.EditNameDialog;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.JoinGroupDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.LocShareDialog;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.ScanDialog;
import com.alveno.map.ui.widget.StopCarDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.LocationSignalPlayerListener;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SensorElement;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * 展示用的Activity
 */
public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements
        View.OnClickListener, MapActionListener,
        SwipeRefreshLayout.OnRefreshListener {
    /*
      Map
     */
    private SAILSMapView mapView;
    private SAILS sailsEngine;
    /**
     * 是否自动定位
     */
    private boolean followEnabled = true;

    private MarkerManager markerManager;

    /**
     * 当前显示状态
     */
    private int navState = 0;
    private String resultAction = "result_select_my_location";//选择"我的位置"还是"目的地"

    private int locationMode;//提示冒泡类型

    /**********数据定义*******************/

    private PathRoutingManager routingManager;
    private RouteGuide floorResolver;

    private boolean routeReady = false;
    /**
     * 选中的目的地, 可能是我的位置
     */
    private LocationRegion targetRegion;
    /**
     * 选中的出发地, 可能是我的位置
     */
    private LocationRegion startRegion;

    private String clickSource = "Region Click";
    /**
     * 共享数据信息
     */
    private LocationShare locationShare;
    private LocationRegionData friendRegion;

    private boolean projectPending = true;//标志Project "onProjectsLoaded"是否加载了
    private boolean fixTracked = false;
    private boolean carHidden = false;


    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();

    private Button actionButton;
    private List<NavigationData> markerList;

    private FrameLayout mapContainer;

    private boolean regionClickLocked = false;
    private boolean signalNoticeVisible = true;
    private LoadingDialog bottomSheet;


    List<LocationRegionData> pendingRegions = new ArrayList<>();
    List<LocationRegionData> endRegionList = new ArrayList<>();


    private RelativeLayout headerLayout;
    private TextView exitDebugText;
    private RelativeLayout panelLayout;
    private TextView signalStrengthText;
    private LinearLayout hintLayout;
    private RelativeLayout lockLayout;
    private ImageView locateIcon;
    private ImageView floorIcon;
    private ImageView zoomInIcon;
    private ImageView compassButton;
    private RelativeLayout bottomBar2;
    private LinearLayout eyeLocationLayout;
    private TextView floorStatusText;
    private TextView debugHelperText;
    private TextView titleText;

    private EditText searchEdit;
    private BottomSheetPanel bottomPanel2;

    private ConfirmDialog carConfirmDialog;
    private SwipeRefreshLayout refreshLayout;
    private StopCarDialog carInfoView;
    private EditNameDialog menuPanel;
    private JoinGroupDialog joinGroupDialog;
    private ScanDialog scanDialog;
    private LocShareDialog optionsPopup;
    private CompassPopup compassView;
    private FindCarDialog carCheckAdapter2;

    private RegionListAdapter carCheckAdapter;
    private SeekBar floorSeekBar;
    private TextView otherText;
    private TextView usedTimeText;
    private RelativeLayout whiteListLayout;
    private NavFinishBottomDialog bottomPanel;
    private double navigationZoom;
    private NavFinishTopPopup dialogController;
    private int floorIndex;
    private boolean isPlaying;


    //displays the time the user has used
    private int elapsedSeconds = 0;
    private List<String> recognizedTextList = new ArrayList<>();

    private static class HandlerZeroTask extends TimerTask {
        @Override
        public void run() {
            // The message is posted only when the handler exists, so a tick that fires before it
            // is set, or after it is cleared, is dropped.
            if (uiHandler != null)
                uiHandler.sendEmptyMessage(0);
        }
    }

    private boolean isInSearchList(String regionName) {
        boolean isInSearchList = false;
        // This is an exact, case-sensitive match against the list last set in
        // showShareGroupDialog.
        for (String recognizedText : recognizedTextList) {
            if (recognizedText.equals(regionName)) {
                isInSearchList = true;
                break;
            }
        }
        return isInSearchList;
    }

    private static void logParseError(ParseException exception) {
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    private void onFloorChange(String s) {
        L.e("change", "sails.setOnFloorChangeListener");
        runOnUiThread(this::updateNavigationView);
    }

    private void setFloorPanelVisible(boolean visible) {
        if (visible) {
            setPanelVisible(false);
            headerLayout.setVisibility(View.INVISIBLE);
            dialogController.show(mapContainer);
            bottomPanel.show();
            compassButton.setVisibility(View.GONE);
            dialogController.setDistanceTime(getString(R.string.ipsmap_distance) + floorIndex + getString(R.string.ipsmap_left_mile) + IpsUtils.getTimeStr(elapsedSeconds));
        } else {
            dialogController.dismiss();
            bottomPanel.reset();
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateCarButton(boolean isFirst) {
        if (bottomPanel2 == null)
            return;
        // The car panel expands only on the first call while the position is inside the map; in
        // every other case it is hidden.
        if (!isCurrentLocationInMap()) {
            bottomPanel2.hide();
        } else if (isFirst) {
            bottomPanel2.expand();
        } else {
            bottomPanel2.hide();
        }
    }

    private void onQuitConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void onStopShareConfirm(DialogInterface dialog, int which) {
        if (locationShare != null) {
            // Leaving a share is done by saving isQuit on our own record. Without a record there
            // is nothing to save, so only the state is reset.
            locationShare.put("isQuit", true);
            locationShare.saveInBackground((SaveCallback) (ParseException error) -> onShareError(error));
        } else {
            T.showShort(R.string.ipsmap_stop_loc_share);
            navState = 0;
            applyNavigationState();
        }
    }

    private int getRegionFloor(LocationRegion region) {
        // A null region sorts after every real floor because it maps to Integer.MAX_VALUE.
        // MY_LOCATION has no fixed floor of its own, so the engine's current floor number is used
        // for it.
        return region == null ? Integer.MAX_VALUE :
                region == PathRoutingManager.MY_LOCATION ? sailsEngine.getFloorNumber() : region.getFloorNumber();
    }

    private void showSearchRegion(int position) {
        if (resultAction.equals("target")) {
            clickSource = "Search";
        }
        selectRegionAt(position, resultAction, true);
    }


    private void onNavigateClick(View view) {
        if (sailsEngine == null || routingManager == null) return;//未初始化完成不接受点击事件
        hideRecommendations();
        navState = 3;
        applyNavigationState();
    }

    private void setModeEnabled(boolean enable) {
        followEnabled = enable;
        if (!enable) {
            // Turning follow mode off runs onPermissionsReady again. Turning it on only sets the
            // flag.
            onPermissionsReady();
        }
    }

    private void showCarDialog(CarCheckData data) {
        carCheckAdapter2 = new FindCarDialog(appContext,
                data, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data != null) {
                    List<LocationRegion> regions = new ArrayList<>();
                    // A longitude or latitude of exactly 0 is treated as "no saved position". The
                    // region list then stays empty, yet the dialog still moves to state 3 with it.
                    if (data.getLongitude() == 0 || data.getLatitude() == 0) {
                        L.e("ddd", "location == null");
                    } else {
                        LocationRegion region = new LocationRegion(getString(R.string.ipsmap_car_location),
                                data.getLongitude(), data.getLatitude(), data.getFloor(), sailsEngine);
                        regions.add(region);
                    }
                    // This locks region clicks so that the car region shown next is not replaced
                    // by a map tap.
                    regionClickLocked = true;
                    showRegions(regions, false);
                    navState = 3;
                    applyNavigationState();
                    animateSheetTranslation();
                    carCheckAdapter2.dismiss();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCarCheck();
            }
        });
    }

    private void updateRegionInfo(LocationRegionData myRegion) {

        createRegionDialog(myRegion);
        saveCarCheck(myRegion);

        carInfoView.setFloor(sailsEngine.getFloor());

        carInfoView.setRegion(myRegion.getName());
        carInfoView.updateStopTime();

        carInfoView.showUpdateSuccess(getString(R.string.ipsmap_update_sucess));

        refreshCarInfo();
        carInfoView.show();
    }

    void loadSignalData(byte[] signalJsonData) {

        T.showShort(R.string.ipsmap_data_loaded);

        String json = new String(signalJsonData);
        ArrayList<SensorElement> ArrayList = new ArrayList<>();
        JsonToArrayListUtils jsontoArrayListUtils =
                new JsonToArrayListUtils(json, ArrayList);
        jsontoArrayListUtils.invoke();
        sailsEngine.LSPLoad(ArrayList);
        sailsEngine.LSPSetListener(new LocationSignalPlayerListener() {
            @Override
            public void onProgressChanged(final float progress, final float elapsed, final float remaining) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress comes as a fraction and the seek bar uses 0 to 100. For
                        // example, 0.375 becomes 37.5 and is truncated to 37.
                        float percent = progress * 100;
                        floorSeekBar.setProgress((int) percent);
                        floorSeekBar.refreshDrawableState();
                        usedTimeText.setText(getString(R.string.ipsmap_use) + (int) elapsed + "s");
                        // The total time shown is elapsed plus remaining, cut to whole seconds.
                        // For example, 12.8 + 30.5 gives 43s.
                        otherText.setText(getString(R.string.ipsmap_total_time) + (int) (elapsed + remaining) + "s");
                    }
                });
            }
        });
        isPlaying = false;
        System.currentTimeMillis();
    }

    private void onProjectsLoaded(String projectId,
                                  List parseObjects, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            // Any load error other than code 120 closes the activity, but only while the first
            // project load is still pending; once a project has been chosen, later errors are
            // ignored.
            if (e.getCode() != 120 && projectPending)
                finish();
            return;
        } else if (!projectPending) return;
        // The flag is cleared before the search, so even when no project matches (and the activity
        // finishes) the callback is not processed again.
        projectPending = false;
        for (int i = 0; i < parseObjects.size(); i++) {
            Project p = (Project) parseObjects.get(i);
            // The first project whose object id equals projectId is taken. If none matches,
            // project keeps its earlier value, and when that is null the activity closes below.
            if (p.getObjectId().equals(projectId)) {
                project = p;

                break;
            }
        }
        if (project == null) {
            T.showShort(R.string.ipsmap_no_permission_read_this_map);
            finish();
            return;
        }
        MixpanelEvent.setProject(project);
        titleText.setText(project.getName());
        L.e("ddddd", "getBuildingId : projectname: " + project.getName());
        L.e("ddddd", "getBuildingId " + project.getBuildingId());

        List<IntentWrapper> list = IntentWrapper.hasWhiteListMatters(this, "轨迹跟踪服务");
        if (project.getBuildingIdBg() != null) {
            // When whitelist items exist, the list is cleared and the guide layout is shown only
            // while the stored counter is still 0.
            if (list.size() > 0) {
                list.clear();
                int num = SpUtils.getGuideWhiteList(appContext);
                if (num == 0) {
                    whiteListLayout.setVisibility(View.VISIBLE);
                    StatusBarUtils.setStatusBarColor(this, appContext.getResources().getColor(R.color.ipsmap_tvBlack9));
                }
            }

        }

        // Both the building id and the token are needed to open the map. An empty value for either
        // ends the activity instead of asking for permissions.
        if (project.getBuildingId().isEmpty() || project.getToken().isEmpty()) {
            T.showShort(R.string.ipsmap_info_lack);
            finish();
        } else {
            // Location and storage must both be granted before onLocationPermissionGranted runs;
            // otherwise request code 1 asks for both together.
            if (hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                onLocationPermissionGranted();
            } else
                requestPermissions2(1,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    @Override
    public void onVoiceSearchResult(String voiceString, ArrayList<LocationRegionData> voiceResultList) {
        MixpanelEvent.search(voiceString, voiceResultList.size(), "Map Voice");
        if (voiceResultList.size() == 0) {
            T.showShort(getString(R.string.ipsmap_no_search_result, voiceString));
        } else {
            Intent data = new Intent();
            data.putExtra("result_search_content", voiceString);
            data.putExtra("result_search_result", voiceResultList);
            data.putExtra("type", "target");
            // Voice results are passed back through the normal search-result path, marked as
            // "target".
            onActivityResult(Activity.RESULT_FIRST_USER, RESULT_OK, data);
        }
    }

    /**
     * 当用户从链接打开POI后
     * 展示该POI数据
     */
    @Override
    public void onPoiSelected(POI poi) {
        if (poi != null) {
            clickSource = "Link";
            MixpanelEvent.enterSDKMode("Navigation Page", poi.getName(), poi.getLink());
            bottomSheet = new LoadingDialog(appContext,
                    getString(R.string.ipsmap_positioning), true);
            bottomSheet.show();
            Handler handler = new Handler();

            // The loading dialog is closed after 10 s even if positioning never finishes.
            handler.postDelayed(this::dismissLoadingDialog, 10 * 1000);
            List<LocationRegion> locationRegions = new ArrayList<>();
            LocationRegion region = new LocationRegion(poi.getName(),
                    poi.getLongitude(), poi.getLatitude(), poi.getFloorName(), sailsEngine);
            locationRegions.add(region);

            showRegions(locationRegions, false);
            navState = 3;
            applyNavigationState();
            animateSheetTranslation();
        }
    }

    @Override
    public void showShareGroupDialog(List<String> list) {
        recognizedTextList = list;
        final String groupId = newRandomGroupId();
        String username = "";
        IpsUserInfo userInfo = XJMapSDK.userInfo;
        if (userInfo != null && userInfo.getName() != null) {
            username = userInfo.getName();
        }
        //弹出对话窗,由用户自定义名字
        menuPanel = new EditNameDialog(
                XJMapActivity.this.appContext,
                username, new EditNameDialog.OnNameEditListener() {
            @Override
            public void onCancel() {
                navState = 0;
                applyNavigationState();
            }

            @Override
            public void onConfirm(String shareName) {
                createLocationShare(groupId, shareName, true);
            }
        }
        );
        menuPanel.show();

    }

    private void createLocationShare(
            final String groupId,
            final String shareName, boolean share) {
        ParseObject parseObject = ParseObject.createWithoutData("MappingProject", project.getObjectId());
        LocationShare locationShare = new LocationShare();
        // Floor stays "1" and no location is stored when the current position is outside the map.
        String floor = "1";
        if (isCurrentLocationInMap()) {
            ParseGeoPoint geoPoint = new ParseGeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
            floor = sailsEngine.getFloor();
            locationShare.put("location", geoPoint);
        }
        locationShare.put("floor", floor);
        locationShare.put("deviceId", IpsUtils.getDeviceID());
        locationShare.put("userName", shareName);
        locationShare.put("groupId", groupId);
        locationShare.put("project", parseObject);
        // owner tells the group's creator apart from members who joined. onShareSaved only records
        // analytics for the owner.
        locationShare.put("owner", share);
        locationShare.saveInBackground((SaveCallback) (ParseException e) -> onShareSaved(share, groupId, e));
    }

    private void onShareSaved(boolean owner, String groupId, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            T.showShort(e.toString());
            if (owner) {
                MixpanelEvent.locShareCreate("Fail", "Name Page");
            }
        } else {
            if (owner) {
                //分组及用户名设置成功
                MixpanelEvent.locShareCreate("Success", null);
                MapQueryPresenter.loadGroupMembers(project.getObjectId(), groupId, true);
                if (XJMapSDK.getUserInfo() != null) {
                    floorIcon.setVisibility(View.VISIBLE);
                    lockLayout.setVisibility(View.VISIBLE);
                }
            } else {
                //已进入一个共享组
                MapQueryPresenter.loadGroupMembers(project.getObjectId(), groupId, true);
            }
        }
    }

    private void onShareUpdated(String groupId, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            T.showShort(e.getMessage());
        } else {
            MapQueryPresenter.loadGroupMembers(project.getObjectId(), groupId, true);
        }
    }

    @Override
    public void onLocationSharesLoaded(String groupId,
                                       List<LocationShare> parseObjects) {
        LocationShare myShare;
        pendingRegions = new ArrayList<>();
        LocationRegionData myRegion = null;
        for (LocationShare locationShare1 : parseObjects) {
            LocationRegionData region = new LocationRegionData();
            region.setObjectId(locationShare1.getObjectId());
            region.setName(locationShare1.getUserName());
            region.setDeviceId(locationShare1.getDeviceId());
            if (locationShare1.getLocation() != null) {

                GeoPoint geopoint = new GeoPoint(locationShare1.getLocation().getLatitude(),
                        locationShare1.getLocation().getLongitude());
                region.setLongitude(geopoint.longitude);
                region.setLatitude(geopoint.latitude);

                LocationRegion locationRegion = sailsEngine.getInBuildingName(geopoint.longitude, geopoint.latitude);
                if (locationRegion != null) {
                    region.setBuildingName(locationRegion.label);
                }
            }
            region.setFloorName(locationShare1.getFloor());
            region.setUpdatedAt(locationShare1.getUpdatedAt());
            region.setCreateAt(locationShare1.getCreatedAt());
            region.setSelected(false);

            // This device's own share is picked out by device id. It becomes locationShare and
            // myRegion, and it is never added to pendingRegions.
            if (locationShare1.getDeviceId().equals(IpsUtils.getDeviceID())) {
                myShare = locationShare1;
                //创建共享数据
                myRegion = region;
                myRegion.setMe(true);
                locationShare = myShare;
            } else {
                // A followed friend is swapped for the freshly built entry with the same object
                // id, so it picks up the new position and time.
                if (friendRegion != null) {
                    if (friendRegion.getObjectId().equals(region.getObjectId())) {
                        friendRegion = region;
                    }
                }
                pendingRegions.add(region);

            }
        }
        // Any other member in the group hides the floor icon and the lock layout that the owner's
        // save showed.
        if (pendingRegions.size() > 0) {
            floorIcon.setVisibility(View.GONE);
            lockLayout.setVisibility(View.GONE);
        }
        for (int i = 0; i < pendingRegions.size(); i++) {
            LocationRegionData regionData = pendingRegions.get(i);
            // A friend with a 0 coordinate has no position. A friend last updated at least one
            // minute ago (minutesBetween >= 1) is also marked inactive.
            if (regionData.getLatitude() == 0 || regionData.getLongitude() == 0) {
                regionData.setActive(false);
            } else {

                if (DateUtils.minutesBetween(new Date(), regionData.getUpdatedAt()) >= 1) {
                    regionData.setActive(false);
                }
            }
        }
        endRegionList = new ArrayList<>();
        endRegionList.addAll(pendingRegions);
        // Our own entry is always put at index 0, ahead of the friends. When this device has no
        // share in the result, that first entry is null.
        endRegionList.add(0, myRegion);
        showRegionMarkers(pendingRegions, -1);
        // The dialog is created only on the first load. Later loads for the group just refresh its
        // list, so the timer and the panel setup run once.
        if (optionsPopup == null) {//创建分享信息对话框
            mapView.setMode(SAILSMapView.GENERAL);
            if (isCurrentLocationInMap()) {
                // The location-center lock is added on top of GENERAL only when the current
                // position is inside the map.
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
            }
            optionsPopup = new LocShareDialog(appContext,
                    sailsEngine, endRegionList,
                    view -> onClickBack(view),
                    view -> shareRoute(view),
                    this::selectTargetRegion);
            setRegionPanelVisible(true);
            carHidden = true;
            if (bottomPanel2 != null) {
                bottomPanel2.hide();
            }
            hideRecommendations();
            animateSheetTranslation();
            startRefreshTimer();
        } else {
            carHidden = true;
            optionsPopup.updateRegions(endRegionList);//重复的数据更新即可
        }

    }

    @Override
    public void onLsrDataLoaded(ArrayList<AndroidLSRData> parseObjects) {

        refreshLayout.setRefreshing(false);
        carCheckAdapter.notifyDataSetChanged();
    }

    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            // Counting stops once the state returns to 0 or reaches 6. The cancel runs on the
            // timer's own thread, after the second has already been counted.
            if (navState == 6 || navState == 0)
                elapsedTimer.cancel();

        }
    }

    private void onZoomChanged(float zoomSale) {
        // The zoom level is recorded only while navigating (4) or paused (5), so zooming at other
        // times does not change the navigation zoom.
        if (navState == 4 || navState == 5) {
            navigationZoom = getRoundedZoomLevel();
        }
        showScaleBar(locationMode);
        mapView.getMapViewPosition().getZoomLevel();

    }

    private void onModeChanged(int mode) {
        if (navState == 0)
            compassView.showAtBottom(mapContainer, navState);
    }

    private void onStateChanged(int mode, int mode2) {
        showScaleBar(locationMode);
        if (navState == 5) {
            startCountdownTimer();
        }
    }

    private void updateSignalTip(SAILS.SignalStatus status) {
        if (!XJLocationSDK.showSignalStrengthTip)
            return;//禁用时不显示
        if (!signalNoticeVisible) return;
        // A strong signal hides the panel. The weak text is still set so the view holds known text
        // the next time it is shown.
        if (status == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {//信号良好,不显示提示
            panelLayout.setVisibility(View.GONE);
            signalStrengthText.setText(R.string.ipsmap_signal_weak);
        } else if (status == SAILS.SignalStatus.WEAK_BEACON_SIGNAL) {
            // The signal panel is shown only while hintLayout is gone, so the two never appear at
            // the same time.
            if (hintLayout.getVisibility() == View.GONE) {
                panelLayout.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_weak);
            }
        } else if (status == SAILS.SignalStatus.NO_BEACON_GPS_IN_MAP) {
            if (hintLayout.getVisibility() == View.GONE) {
                panelLayout.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_weak);

            }
        } else if (status == SAILS.SignalStatus.NO_BEACON_GPS_OUT_MAP) {
            if (hintLayout.getVisibility() == View.GONE) {
                panelLayout.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_no);
            }
        } else if (status == SAILS.SignalStatus.STATUS_UNAVAILABLE) {
            if (hintLayout.getVisibility() == View.GONE) {
                panelLayout.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_no);
            }
        }


    }

    /**
     * 记录点击region来源
     */
    private void logRegionClick(String regionName) {
        String stateName = "Default";
        switch (navState) {
            case 3:
                stateName = "Prepare Navigation";
                break;
            case 1:
                stateName = "Show Region";
                break;
            case 4:
                stateName = "Navigating";
                break;
            case 5:
                stateName = "Navigating Pause";
                break;
            case 2:
                stateName = "Search Result";
                break;
        }
        MixpanelEvent.clickRegion(regionName, carHidden ? "Location Share" : stateName);
    }

    private void onShareStopConfirm(String groupId, DialogInterface dialog, int which) {
        MapQueryPresenter.checkGroupId(project.getObjectId(),
                groupId);
        if (bottomPanel2 != null)
            bottomPanel2.hide();
        animateSheetTranslation();
    }

    private void onFloorPicked(WheelPicker picker, Object data, int position) {
        // The position is used directly as a floorMap key. This assumes the keys run 0..n-1 in the
        // order of the wheel.
        String floorName = floorMap.get(position).getName();
        if (navState == 3
                && routingManager.isRoutingSuccess()) {
            // The floor name is parsed as an int. With a route ready and the route on this floor,
            // the map loads first and the zoom to the route runs 500 ms later.
            if (floorResolver.hasFloor(Integer.parseInt(floorName))) {
                mapView.loadFloorMap(floorName);
                new Handler().postDelayed(this::zoomToRoute, 500);
            } else {
                loadFloor(floorName);
            }
        } else if (navState == 2) {
            mapView.loadFloorMap(floorName);
            L.e("ddd", "change  NAV_STATUS_SHOW_SEARCH_RESULT" + data.toString() + "floor ");
            showFloorMarkers(data.toString());
        } else {
            loadFloor(floorName);
        }

    }

    //选择好目的地后修改图标
    private void setTargetRegion(LocationRegion targetRegion, boolean arrived) {
        this.targetRegion = targetRegion;
        routingManager.setTargetRegion(this.targetRegion);
        int resId = R.drawable.ipsmap_loc_point_mark;
        // Icon choice: the arrival icon is used when no start is set and arrived is true, the
        // target icon when a start exists, and the plain point icon otherwise.
        if (startRegion == null && arrived) //到达目的地
            resId = R.drawable.ipsmap_loc_point_shank;
        else if (startRegion != null) /*已选好目的地*/
            resId = R.drawable.ipsmap_loc_point_target;
        markerManager.setLocationRegionMarker(this.targetRegion, Marker.boundCenterBottom(
                getResources().getDrawable(resId)));
    }
}
