package com.alveno.map.ui.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.parse.FeedBack;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.utils.Constants;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.service.NavigationData;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.RegionPopup;
import com.alveno.map.ui.widget.BottomSheetPanel2;
import com.alveno.map.ui.widget.ScanDialog;
import com.alveno.map.ui.widget.ShareDialog;
import com.alveno.map.ui.widget.StopCarDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener, MapActionListener, SwipeRefreshLayout.OnRefreshListener {
    private NavFinishTopPopup dialogController;
    private PathRoutingManager routingManager;

    private NavFinishBottomDialog bottomPanel;


    private MarkerManager markerManager;
    private LocationRegion startRegion;
    private LocationRegion targetRegion;


    private ScanDialog compassView;
    private List<OverlayItem> overlayItems;
    private RelativeLayout findCarLayout;
    private TextView findCarLabel;
    private ShareDialog bottomPanel3;
    private RelativeLayout findCarAction;
    private WheelPicker floorPicker;
    private RelativeLayout backPositionLayout;
    private LinearLayout bottomBar;

    private boolean transferNeeded;
    private LocationShare locationShare;
    private LinearLayout currentLocLayout;
    private RelativeLayout scaleLayout;
    private TextView scaleText;
    private long lastScaleTime;
    private long scaleTimeStamp;
    private ObjectAnimator scaleAnimator;



    private LinearLayout bottomRouteLayout;

    private Button actionButton;
    private TextView debugHelperText;


    private RelativeLayout headerLayout;
    private RelativeLayout bottomBar2;
    private int selectedIndex;

    private LinearLayout eyeLocationLayout;
    private FrameLayout mapContainer;
    private List<NavigationData> markerList;
    private ImageView backPositionButton;
    private TextView titleText;


    private TextView floorStatusText;

    private ImageView carIcon;
    private ImageView carActionIcon;
    private ImageView carHintIcon;
    private StopCarDialog carInfoView;

    private ImageView compassIcon;
    private CarCheckData carCheckData;
    private ImageView backButton;
    private ImageView floorIcon;
    private ConfirmDialog confirmDialog;
    private EditText searchEdit;
    private ListOverlay carOverlay;
    private RegionPopup bottomMenu;
    private List<OverlayItem> carOverlayItems;
    private BottomSheetPanel2 pathPanel;
    private NavPreBottomPopup routePanel;
    private NavTopPanel navTopPanel;

    private SAILS sailsEngine;
    private NavBottomPopup navBottomPopup;
    private SAILSMapView mapView;
    private LoadingDialog bleRestartDialog;
    private boolean followEnabled = true;
    private boolean fixTracked = false;

    private int locationMode2 = 1;
    private int navState = 0;
    private String currentFloorDesc = "";
    private String currentBuildingName = "";
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();
    List<LocationRegionData> pendingRegions = new ArrayList<>();
    List<LocationRegionData> endRegionList = new ArrayList<>();

    private static class HandlerTickTask extends TimerTask {

        @Override
        public void run() {
            if (uiHandler != null)
                uiHandler.sendEmptyMessage(2);
        }
    }

    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    private void setupFloorSwitcher() {
        List<String> floorDescs = sailsEngine.getFloorDescList();
        List<String> floorNames = sailsEngine.getFloorNameList();

        Collections.reverse(floorDescs);
        Collections.reverse(floorNames);

        // The picker only appears for buildings with more than one floor. Both lists are reversed
        // first, so picker index 0 is the last floor name the engine returned, and floorMap keys
        // follow this reversed order.
        if (floorDescs.size() > 1 && floorNames.size() > 1) {
            // The loop stops at the shorter list, so an extra description or name never gets a
            // Floor entry.
            for (int i = 0; i < floorDescs.size() && i < floorNames.size(); i++) {
                Floor floor = new Floor();
                floor.setName(floorNames.get(i));
                floor.setDescription(floorDescs.get(i));
                floorMap.put(i, floor);
            }
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setData(floorDescs);
            // This runs after setData, so the selected position refers to the new list of reversed
            // descriptions.
            floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
            floorPicker.setOnItemSelectedListener(this::onFloorPicked);
        }
    }



    private boolean isCurrentLocationInMap() {
        return sailsEngine != null && sailsEngine.isLocationFix()
                && mapView.isInMap(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
    }

    private void updateTransferHints() {
        // transferNeeded is true whenever start and target lie on different floors, even if the
        // path contains no transfer region.
        int floor = getRegionFloor(startRegion);
        transferNeeded= targetRegion.getFloorNumber() != floor;

        boolean needHint = false;
        if (transferNeeded) {
            List<SAILS.GeoNode> nodes = routingManager.getCurrentAllPathNodes();
            if (nodes != null) {
                for (SAILS.GeoNode node : nodes) {
                    LocationRegion region = node.BelongsRegion;
                    if (region != null) {
                        String regionType = region.type;
                        String regionSubtype = region.subtype;
                        // Only regions of type "transfer" with one of these subtypes set the
                        // multi-floor hint. Both "stair" and "stairs" are accepted here, but the
                        // counting below only counts "stair".
                        if ("transfer".equals(regionType) &&
                                ("stair".equals(regionSubtype) || "stairs".equals(regionSubtype)
                                        || "elevator".equals(regionSubtype) || "escalator".equals(regionSubtype))) {
                            needHint = true;
                        }
                    }
                }
            }
        }
        routePanel.setMultiFloor(needHint);

        // These counts include every path node that belongs to such a region, so a region crossed
        // by several nodes is counted several times.
        int elevator = 0;
        int stair = 0;
        int escalator = 0;
        if (transferNeeded) {
            List<SAILS.GeoNode> nodes = routingManager.getCurrentAllPathNodes();
            if (nodes != null) {
                for (SAILS.GeoNode node : nodes) {
                    LocationRegion region = node.BelongsRegion;
                    if (region != null) {
                        String regionSubtype = region.subtype;
                        if (regionSubtype != null) {
                            switch (regionSubtype) {
                                case "elevator":
                                    elevator++;
                                    break;
                                case "stair":
                                    stair++;
                                    break;
                                case "escalator":
                                    escalator++;
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // 按路径中最多的换层方式选中对应的交通方式
        if (routingManager.getRouteMode() == 10) {
            // Ties go to escalator first, then elevator, then stair, so with equal counts
            // (including all zero) transport 7 is selected.
            if(escalator >= elevator && escalator >= stair) {
                routePanel.selectTransport(7);
            } else if(elevator >= escalator && elevator >= stair) {
                routePanel.selectTransport(6);
            } else if(stair >= elevator && stair >= escalator) {
                routePanel.selectTransport(9);
            }
        }
    }

    //查找车
    public  void refreshFindCarState(){
        // The car overlay is removed and its items cleared before the state is checked. Once the
        // record is finished, neither branch runs and no car marker is shown again.
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        if (!carCheckData.getFinish()&&carCheckData.isHasStop()){
            // 查找车状态
            L.e("sssss1","findcar");
            carActionIcon.setImageResource(R.drawable.ipsmap_iv_findcar);
            carHintIcon.setVisibility(View.VISIBLE);
            findCarAction.setVisibility(View.VISIBLE);
            carActionIcon.setVisibility(View.VISIBLE);
            findCarLabel.setText(R.string.ipsmap_find_card);
            findCarLayout.setVisibility(View.VISIBLE);

            updateCarMarker();
        }else if (!carCheckData.getFinish()&&!carCheckData.isHasStop()){
            // 停车状态
            L.e("sssss2","stopcar");
            carActionIcon.setImageResource(R.drawable.ipsmap_stop_car);
            carHintIcon.setVisibility(View.GONE);
            findCarAction.setVisibility(View.GONE);
            carActionIcon.setVisibility(View.VISIBLE);
            findCarLabel.setText(R.string.ipsmap_punch_card);
            findCarLayout.setVisibility(View.VISIBLE);

        }
    }

    //       加载车信息
    public  void loadCarCheckData() {

        // Car data is kept per project object id. If nothing is stored, the carCheckData already
        // set stays in use, so it must be non-null before this is called.
        String s = SpUtils.getCarCheckDatas(appContext,project.getObjectId());
        if (!TextUtils.isEmpty(s)) {
            carCheckData = new Gson().fromJson(s,CarCheckData.class);
        }
        refreshFindCarState();
    }

    //启动语音识别
    public void startVoiceRecognition() {
        // Any current route state and markers are cleared before recognition starts, so a spoken
        // query always begins from the idle state.
        navState = 0;
        overlayItems.clear();
        markerManager.clear();

        updateLocationInfo(false);
        setPanelVisible2(false);
        animateSheetTranslation();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, R.string.ipsmap_start_speak);
        try {
            // Request code 2 identifies the recognizer result. Devices with no speech activity
            // raise ActivityNotFoundException, and only a toast is shown.
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            T.showShort(R.string.ipsmap_device_not_support_voice);
        }
    }

    private void onClickReset(View view) {
        animateSheetTranslation();
    }

    private void submitFeedback2(final boolean withInfo) {
        // The base submission runs first. The Parse save below is asynchronous, and its toast is
        // shown only for the skip path (withInfo false); the caller closes the screen right after
        // starting it.
        submitFeedback(withInfo);

        FeedBack feedback = new FeedBack();
        feedback.put("score", bottomPanel.getScore());
        feedback.put("comments", bottomPanel.getComments());
        feedback.put("content", bottomPanel.getCommentText());
        feedback.put("startName", dialogController.getStartRegion());
        feedback.put("targetName", dialogController.getTargetRegion());
        // locationMode2 equal to 0 is recorded as a simulated run.
        feedback.put("isSimulation", locationMode2 == 0);
        feedback.put("project", ParseObject.createWithoutData("MappingProject", project.getObjectId()));
        feedback.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (!withInfo) {
                    if(e == null)
                        T.showShort(getString(R.string.ipsmap_upload_feedback_sucess));
                    else
                        T.showShort(getString(R.string.ipsmap_upload_feedback_error));
                }
            }
        });
    }

    private void shareRoute(View view) {
        // This returns early if a share sheet is already open or no share group id exists yet, so
        // a second tap never stacks dialogs.
        if (bottomPanel3 != null && bottomPanel3.isShowing())
            return;

        if (locationShare == null || TextUtils.isEmpty(locationShare.getGroupId()))
            return;

        String app_name = Constants.getAppName(appContext);
        String group_id = locationShare.getGroupId();
        // Parameters are joined without URL encoding, so values containing '&' or spaces change
        // the query.
        String url = "https://maps.example/share?" + "map_id=" + project.getObjectId()
                + "&group_id=" + group_id + "&app_name=" + app_name + "&pkg_name="
                + getPackageName() + "&scheme=" + XJLocationSDK.app.getScheme();

        String text = "你的好友邀请你加入位置共享";
        String title = project.getName();
        final String imageName = null;
        bottomPanel3 = new ShareDialog(appContext, url, text, title, imageName, "locShare", this::onClickReset);
        bottomPanel3.show(mapContainer);

        float y = bottomBar2.getTranslationY();
        // The bottom bar is moved up by the popup height over 300 ms so it stays visible above the
        // share sheet.
        ObjectAnimator.ofFloat(bottomBar2, "translationY", y, -bottomPanel3.getPopupHeight()).setDuration(300).start();

    }

    private void createShareGroup() {
        // A share group needs a located fix inside the map; otherwise the failure is logged and no
        // request is made.
        if (!isCurrentLocationInMap()) {// 没有当前位置;
            T.showShort(R.string.ipsmap_no_position_cannot_create_group);
            MixpanelEvent.locShareCreate("Fail","Name Page");
            return;
        }
        presenter.loadLocationShares(project.getObjectId());
    }

    private void onClickNavigate(View view) {
        // The timer is cancelled before entering state 4. ElapsedTimeTask also cancels itself once
        // navState is 0 or 6.
        cancelTimer();
        navState = 4;
        applyNavigationState();
    }


    private void onClickFeedbackSubmit(View v) {
        submitFeedback2(true);
        onBackPressed();
    }

    private void onClickFeedbackSkip(View v) {
        submitFeedback2(false);
        onBackPressed();
    }

    private void onClickCancelRoute(View v) {
        navState = 0;
        applyNavigationState();

    }

    private void setPanelVisible2(boolean show) {
        if (pathPanel == null)
            return;
        if (show)
            pathPanel.expand();
        else
            pathPanel.collapse();
    }

    private void onClickBack(View v) {
        onBackPressed();
    }

    private void onClickClose(View v) {
        onBackPressed();
    }

    private void updateCarLocation(LocationRegionData data){
        if (isCurrentLocationInMap()){
            // The record is saved and reloaded whether or not the car info view exists; only the
            // view refresh is skipped when it is null. Without a fix in the map nothing is saved.
            if(carInfoView != null){
                carInfoView.setFloor(sailsEngine.getFloor());
                carInfoView.setRegion(data.getName());
                carInfoView.updateStopTime();
                carInfoView.showUpdateSuccess(getString(R.string.ipsmap_update_sucess));
                saveCarCheck(data);
                T.showLong(getString(R.string.ipsmap_update_car_sucess));
                loadCarCheckData();
            } else {
                saveCarCheck(data);
                T.showLong(R.string.ipsmap_update_car_sucess);
                loadCarCheckData();
            }

        }else {
            L.e("lll", getString(R.string.ipsmap_no_location));
        }
    }


    private void showScaleBar(int oldMode) {
        backPositionButton.setVisibility(View.INVISIBLE);
        backPositionLayout.setVisibility(View.INVISIBLE);
        currentLocLayout.setVisibility(View.INVISIBLE);
        scaleLayout.setVisibility(View.VISIBLE);
        // The zoom is rounded first, so the scale text only changes in whole-level steps.
        double zoom = getRoundedZoomLevel();
        // Scale distance doubles for each zoom level below 22: zoom 22 gives 1 and 2.5, zoom 20
        // gives 4 and 10, zoom 18 gives 16 and 40. The cast to int truncates, so a fractional
        // exponent rounds down.
        int s = (int) Math.pow(2.0d, 22.0d - zoom);
        double value = ((double) s) * 2.5d;
        String resScale = value + "";
        // This strips a trailing ".0" so whole values show as "10" rather than "10.0"; a value
        // such as 2.5 keeps its decimal.
        if (resScale.lastIndexOf(".0") != -1) {
            scaleText.setText(resScale.substring(0, resScale.lastIndexOf(".0")) + getString(R.string.ipsmap_mile));
        } else {
            scaleText.setText(value + getString(R.string.ipsmap_mile));
        }
        if (scaleAnimator == null) {
            scaleAnimator = ObjectAnimator.ofFloat(scaleLayout, "alpha", 1.0f, 0.0f).setDuration(2000);
        }
        // A new listener is added on every call while the animator instance is reused, so after n
        // calls the same animation end runs n listeners, each applying the same visibility rules.
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backPositionButton.setVisibility(View.INVISIBLE);
                backPositionLayout.setVisibility(View.INVISIBLE);
                // The inner isCurrentLocationInMap check repeats the one in this condition and is
                // always true here, so the lines after its return (showing the back-to-position
                // button) never run in this branch.
                if ((oldMode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK && (oldMode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING && isCurrentLocationInMap()) {
                    if (isCurrentLocationInMap()) {
                        currentLocLayout.setVisibility(View.VISIBLE);
                        backPositionButton.setVisibility(View.INVISIBLE);
                        backPositionLayout.setVisibility(View.INVISIBLE);
                        return;
                    }
                    currentLocLayout.setVisibility(View.INVISIBLE);
                    backPositionButton.setVisibility(View.VISIBLE);
                    backPositionLayout.setVisibility(View.VISIBLE);
                } else if ((oldMode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) {
                    if (isCurrentLocationInMap()) {
                        currentLocLayout.setVisibility(View.VISIBLE);
                        backPositionButton.setVisibility(View.INVISIBLE);
                        backPositionLayout.setVisibility(View.INVISIBLE);
                    } else if (isCurrentLocationInMap()) {
                        currentLocLayout.setVisibility(View.INVISIBLE);
                        backPositionButton.setVisibility(View.VISIBLE);
                        backPositionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (isCurrentLocationInMap()) {
                    currentLocLayout.setVisibility(View.INVISIBLE);
                    backPositionButton.setVisibility(View.VISIBLE);
                    backPositionLayout.setVisibility(View.VISIBLE);
                } else {
                    currentLocLayout.setVisibility(View.VISIBLE);
                    backPositionButton.setVisibility(View.INVISIBLE);
                    backPositionLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        lastScaleTime = System.currentTimeMillis();
        scaleTimeStamp = 0;
        // scaleTimeStamp was set to 0 on the line before, so this gap is the current epoch time
        // and is always far above 2500; the animator therefore starts on every call and the
        // trailing assignment below is never reached.
        if (lastScaleTime - scaleTimeStamp > 2500) {
            scaleTimeStamp = lastScaleTime;
            scaleAnimator.start();
            return;
        }
        scaleTimeStamp = lastScaleTime;
    }


    private void updateLocationInfo(boolean visible) {
        if (visible) {
            bottomMenu.setRegionName(targetRegion.getName());
            String locatedAt = getString(R.string.ipsmap_key_at);
            LocationRegion build = sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude());
            if (build != null) {
                locatedAt += build.label;
            }
            locatedAt += targetRegion.getFloorDescription();
            bottomMenu.setFloorName(locatedAt);
            bottomMenu.show(mapContainer);
            return;
        }
        bottomMenu.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_activity_map;
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        initSailsMap();
        loadCloudBuildingMap();
        initMapSdk();
        presenter.loadPhotos(project.getBuildingId());
        // A fresh CarCheckData is set before loading, so refreshFindCarState never gets null when
        // no data is stored.
        carCheckData = new CarCheckData();
        loadCarCheckData();
        L.e("lll7",carCheckData.getFinish()+"finish == false");
    }


    private void shareLocRegion(View view) {
        String locName = bottomMenu.getRegionName();
        String title = project.getName()+"("+bottomMenu.getFloorName()+")";

        String url = "https://maps.example/share?" + "map_id=" + project.getObjectId()
                + "&loc_name=" + locName + "&loc_floor=" + targetRegion.getFloorName()
                + "&lat=" + targetRegion.getCenterLatitude() + "&lng=" + targetRegion.getCenterLongitude()
                + "&app_name=" + Constants.getAppName(appContext) + "&pkg_name=" + getPackageName()
                + "&scheme=" + XJLocationSDK.app.getScheme();

        final String imageName = null;
        bottomPanel3 = new ShareDialog(appContext, url, locName, title, imageName, "locRegion", this::onClickCancelRoute);
        bottomPanel3.show(mapContainer);

        float y = bottomBar2.getTranslationY();
        ObjectAnimator.ofFloat(bottomBar2, "translationY", y, -bottomPanel3.getPopupHeight()).setDuration(300).start();
        bottomMenu.dismiss();
        MixpanelEvent.locShareLocRegion(locName);
    }

    private void setStartRegion(LocationRegion region) {
        startRegion = region;
        // This compares by reference: only the MY_LOCATION constant itself captures the current
        // floor and building for display.
        if (startRegion == PathRoutingManager.MY_LOCATION) {
            currentFloorDesc = IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
            if (sailsEngine.getCurrentInBuildingName() != null && sailsEngine.getCurrentInBuildingName().label != null) {
                currentBuildingName = sailsEngine.getCurrentInBuildingName().label;
            }
        }
        routingManager.setStartRegion(startRegion);
        markerManager.setLocationRegionMarker(startRegion, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_start)));
    }


    private void restartBle(View v) {
        compassView.dismiss();
        bleRestartDialog.show();
        // If the dialog is still showing after 5 s, it is treated as a timeout and locating is
        // restarted directly. A successful reset callback is expected to dismiss the dialog first.
        new Handler().postDelayed(new Runnable() {// 超时失败处理;
            @Override
            public void run() {
                if(bleRestartDialog.isShowing()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(getString(R.string.ipsmap_toast_restart_ble));
                        }
                    });
                    bleRestartDialog.dismiss();
                    sailsEngine.startLocatingEngine();
                }
            }
        }, 5000);
        sailsEngine.resetBLEProcedure(() -> startLocatingOnUiThread());
    }


    private void selectTargetRegion(int position) {
        // Position 0 is not a destination. For any other position, endRegionList is read at the
        // same index, but pendingRegions markers are read at position - 1, so the two lists are
        // offset by one.
        if (position > 0) {
            LocationRegionData regionData = endRegionList.get(position);
            showRegionMarkers(pendingRegions, position - 1);

            String name = regionData.getName();
            if (!regionData.isActive()) {// 离线提示;
                name += getString(R.string.ipsmap_off_line);
            }
            targetRegion = new LocationRegion(name, regionData.getLongitude(), regionData.getLatitude(), regionData.getFloorName(), sailsEngine);
            routingManager.setTargetRegion(targetRegion);

            bottomMenu.setBottomVisible(false);
            navState = 1;
            applyNavigationState();

        } else {
            // Choosing position 0 resets to idle and recenters only when there is a located fix
            // inside the map; otherwise nothing changes.
            if (isCurrentLocationInMap()) {
                updateLocationInfo(false);
                navState = 0;
                animateSheetTranslation();
                // This ORs in center lock and keeps any other mode bits, such as heading follow.
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
            }
        }
    }

    private void onClickCancel(View view) {
        animateSheetTranslation();
    }




}
