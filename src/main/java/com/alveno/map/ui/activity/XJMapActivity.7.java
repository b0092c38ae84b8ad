package com.alveno.map.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.ui.widget.CompassVerifyDialog;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.RegionPopup;
import com.alveno.map.ui.widget.ScanDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener, MapActionListener, SwipeRefreshLayout.OnRefreshListener {
    private FrameLayout mapContainer; //地图容器
    private RelativeLayout headerLayout, bottomBar2;
    private TextView titleText;
    private ImageView lockButton; //地图位置锁
    private ImageView zoomInIcon; //放大按钮
    private ImageView zoomOutIcon;
    private ImageView compassButton; //指南针
    private WheelPicker floorPicker;
    private ImageView searchIcon;
    private LinearLayout currentLocLayout;
    private EditText searchEdit;
    private TextView buildingNameText, floorNameText;
    private ImageView shareIcon;
    private RelativeLayout lockLayout;
    private LinearLayout bottomBar, eyeLocationLayout;
    private TextView floorStatusText;
    private RelativeLayout scaleLayout;
    private TextView scaleText;
    private ImageView eyeLocationIcon;
    private ImageView backPositionButton;
    private RelativeLayout backPositionLayout;
    private ProgressBar loadingBar;
    private FrameLayout container;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout bottomRouteLayout;
    private TextView floorTitleText, debugHelperText, otherText, exitDebugText;
    private SeekBar floorSeekBar;
    private Button startButton, actionButton;
    private TextView usedTimeText;
    private ImageView carActionIcon;
    private TextView findCarLabel;
    private RelativeLayout findCarLayout;
    private ImageView carHintIcon;
    private RelativeLayout findCarAction;
    private TextView signalStrengthText;
    private LinearLayout hintLayout;
    private RelativeLayout panelLayout;
    private ImageView closeSignalButton; //关闭信号提示框
    private LinearLayout bottomBarLayout;
    private Timer countdownTimer;
    private int savedBackgroundColor;
    private boolean isPlaying;
    private ArrayList<AndroidLSRData> lsrDataList;
    private CarCheckData carCheckData;
    private FindCarDialog findCarDialog;
    private ConfirmDialog carConfirmDialog;
    private ConfirmDialog stopConfirmDialog;
    private RegionPopup bottomMenu;
    private NavPreBottomPopup routePanel;
    private NavTopPanel navTopPanel;
    private NavBottomPopup navBottomPopup;
    private NavFinishTopPopup navFinishTopPopup;
    private NavFinishBottomDialog navFinishBottomDialog;
    private CompassVerifyDialog calibrationView;
    private LoadingDialog bleRestartDialog;
    private ScanDialog scanDialog;
    private SAILS sailsEngine;
    private PathRoutingManager routingManager;
    private LocationRegion startRegion;
    private LocationRegion targetRegion;
    private LocationRegionData friendRegion;
    private boolean cameraFollowing = false;
    private boolean routeReady = false;
    private boolean mapReady = false;
    private boolean carHidden = false;
    private int locationMode2 = 1;
    private int navState = 0;
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();
    private boolean skipResume = false;
    private boolean signalNoticeVisible = true;

    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            // Counting stops on its own once navigation state is back to 0 or 6, so a timer left
            // running after navigation ends cancels itself on its next tick; the tick that sees
            // the end state still counts one second first.
            if (navState == 6 || navState == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    private static class HandlerTickTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the timer thread, so it only posts message 2 and leaves all view work
            // to the handler on the main thread; the null check skips the tick when no handler is
            // set.
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        headerLayout = (RelativeLayout) findViewById(R.id.rl_top);
        bottomBar2 = (RelativeLayout) findViewById(R.id.rl_bottom);
        titleText= (TextView) findViewById(R.id.tv_title);
        mapContainer = (FrameLayout) findViewById(R.id.fl_map);
        lockButton = (ImageView) findViewById(R.id.iv_lock_center);
        zoomInIcon = (ImageView) findViewById(R.id.iv_zoom_in);
        ImageView splashView = (ImageView) findViewById(R.id.iv_start_splash);
        zoomOutIcon = (ImageView) findViewById(R.id.iv_zoom_out);
        compassButton = (ImageView) findViewById(R.id.iv_compass);
        floorPicker = (WheelPicker) findViewById(R.id.wheelPicker);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        currentLocLayout = (LinearLayout) findViewById(R.id.ll_logo);
        searchEdit = (EditText) findViewById(R.id.et_search);
        TextView noGroText = (TextView) findViewById(R.id.tv_nogro);
        buildingNameText = (TextView) findViewById(R.id.tv_building);
        floorNameText = (TextView) findViewById(R.id.tv_floor);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        lockLayout = (RelativeLayout) findViewById(R.id.rl_share);
        bottomBar = (LinearLayout) findViewById(R.id.ll_floor);
        eyeLocationLayout = (LinearLayout) findViewById(R.id.ll_eye_location_all);
        floorStatusText = (TextView) findViewById(R.id.tv_watch_floor);
        scaleLayout = (RelativeLayout) findViewById(R.id.rl_scale);
        scaleText = (TextView) findViewById(R.id.tv_scale);
        eyeLocationIcon = (ImageView) findViewById(R.id.iv_eye_location);
        backPositionButton = (ImageView) findViewById(R.id.iv_back_position);
        backPositionLayout = (RelativeLayout) findViewById(R.id.rl_back_position);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        container = (FrameLayout) findViewById(R.id.fl_LSR);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        bottomRouteLayout = (LinearLayout) findViewById(R.id.ll_set_param);
        floorTitleText = (TextView) findViewById(R.id.tv_select_content);
        debugHelperText = (TextView) findViewById(R.id.tv_debug_helper);
        EditText editText = (EditText) findViewById(R.id.et_param1);
        otherText = (TextView) findViewById(R.id.tv_other);
        exitDebugText = (TextView) findViewById(R.id.tv_exite_debug);
        floorSeekBar = (SeekBar) findViewById(R.id.sb_play_progress);
        startButton = (Button) findViewById(R.id.btn_start);
        actionButton = (Button) findViewById(R.id.btn_stop);
        usedTimeText = (TextView) findViewById(R.id.tv_used_time);
        carActionIcon = (ImageView) findViewById(R.id.iv_find_or_stop_car);
        findCarLabel = (TextView) findViewById(R.id.tv_find_or_stop_car);
        findCarLayout = (RelativeLayout) findViewById(R.id.rl_punch_card);
        carHintIcon = (ImageView) findViewById(R.id.iv_repunch_clock);
        findCarAction = (RelativeLayout) findViewById(R.id.rl_repunch_clock);
        TextView signalNotificationText = (TextView) findViewById(R.id.tv_signal_notification);
        signalStrengthText = (TextView) findViewById(R.id.tv_signal_strength);
        hintLayout = (LinearLayout) findViewById(R.id.ll_signal_strength);
        panelLayout = (RelativeLayout) findViewById(R.id.rl_signal_strength);
        closeSignalButton = (ImageView) findViewById(R.id.iv_close_signal);
        bottomBarLayout = (LinearLayout) findViewById(R.id.fl_search);
        closeSignalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手动隐藏信号提示
                panelLayout.setVisibility(View.GONE);
                // The flag records that the user closed the notice, so later signal updates can
                // keep it hidden.
                signalNoticeVisible = false;
            }
        });
        carHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking the car spot is offered only in navigation states 0 and 1; in any other
                // state the tap is ignored with no message.
                if(navState == 0||navState == 1){
                    carConfirmDialog = new ConfirmDialog(appContext, getString(R.string.ipsmap_dialog_content_car), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The location is checked when the user confirms, not when the dialog
                            // opens, because the position may change while the dialog is showing.
                            if (!isCurrentLocationInMap()) {
                                T.showShort(getString(R.string.ipsmap_toast_fail_location));
                                return;
                            }
                            // The nearest region is looked up before the dialog is dismissed and
                            // then sent as the new car location.
                            LocationRegionData data = findNearestRegionOnFloor();
                            carConfirmDialog.dismiss();
                            updateCarLocation(data);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            carConfirmDialog.dismiss();
                        }
                    });
                    carConfirmDialog.show();
                }

            }
        });
        carActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepareCarAction runs first because carCheckData is read right after it; the
                // branches below dereference it without a null check.
                prepareCarAction();

                // A stop already recorded and not finished leads to the find-car dialog; no stop
                // yet leads to the record-stop dialog; everything else, including any state other
                // than 0 or 1, only shows the "cannot click" toast.
                if (carCheckData.isHasStop() && !carCheckData.getFinish() && (navState == 0||navState == 1)) {
                    if (findCarDialog == null) {
                        showCarDialog(carCheckData);
                    } else {
                        showCarDialog(carCheckData);
                    }
                    findCarDialog.show();
                } else if (!carCheckData.isHasStop() && !carCheckData.getFinish() && (navState == 0||navState == 1)) {
                    if (!isCurrentLocationInMap()) {
                        T.showShort(getString(R.string.ipsmap_toast_fail_location));
                        return;
                    }
                    // The stop confirm dialog is built once and reused on later taps.
                    if (stopConfirmDialog == null) {
                        createStopDialog();
                    }
                    stopConfirmDialog.show();

                } else {
                    T.showShort(getString(R.string.ipsmap_toast_no_click));
                }
            }
        });
        container.setVisibility(View.GONE);
        floorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback position is sent to the engine only when the user lets go of the thumb,
                // not on every progress change, so dragging does not flood the engine with seeks.
                int per = seekBar.getProgress();
                sailsEngine.LSPSetPercentage(per);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying mirrors the engine's play state and the button text; both must change
                // together or the next tap sends the wrong command.
                if(!isPlaying) {
                    startButton.setText(R.string.ipsmap_pause);
                    sailsEngine.LSPPlay();
                    isPlaying = true;
                }else{
                    int cur = floorSeekBar.getProgress();
                    sailsEngine.LSPPause();
                    isPlaying=false;
                    startButton.setText(R.string.ipsmap_start);
                }
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop resets the seek bar to 0 and the button to "start", so the next tap plays
                // from the start.
                sailsEngine.LSPStop();
                floorSeekBar.setProgress(0);
                startButton.setText(R.string.ipsmap_start);
                isPlaying = false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // The refresh spinner starts 20 px above the top and stops 150 px down, so it stays hidden
        // until pulled.
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);
        exitDebugText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setBackgroundColor(savedBackgroundColor);
                debugHelperText.setVisibility(View.VISIBLE);
                bottomRouteLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
            }
        });
        debugHelperText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container's colour is saved before being painted white so the exit handler
                // can put it back; exiting before ever entering restores whatever value the field
                // already holds.
                savedBackgroundColor = container.getDrawingCacheBackgroundColor();
                container.setBackgroundColor(appContext.getResources().getColor(R.color.ipsmap_white));
                debugHelperText.setVisibility(View.GONE);
                bottomRouteLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        });
        floorTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setVisibility(View.VISIBLE);
                bottomRouteLayout.setVisibility(View.GONE);
                // The list title becomes the project name, so project must be loaded before this
                // view is tapped.
                floorTitleText.setText(project.getName());
                presenter.loadLsrData(lsrDataList,project.getBuildingId(),project.getName());
            }
        });
        // The search box cannot take focus or open the keyboard; taps go to the click listener,
        // which opens search elsewhere.
        searchEdit.setFocusable(false);
        searchEdit.setFocusableInTouchMode(false);
        searchEdit.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        zoomInIcon.setOnClickListener(this);
        zoomOutIcon.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_footprint).setOnClickListener(this);
        findViewById(R.id.iv_loc_share).setOnClickListener(this);
        backPositionButton.setOnClickListener(this);
        bottomMenu = new RegionPopup(appContext, v -> onNavigateClick(v), v -> shareLocRegion(v));
        routePanel = new NavPreBottomPopup(appContext, new NavPreBottomPopup.NavActionListener() {
            @Override public void onStartNavigation() {
                // Starting navigation needs both a start region and a computed route; either
                // missing shows a toast and leaves the state untouched.
                if(startRegion == null) {
                    T.showShort(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!routeReady) {
                    T.showShort(R.string.ipsmap_path_route_fail);
                    return;
                }
                // Navigation continues whether or not storage permission is already held; when it
                // is missing, a request with code 3 is sent and the steps below run without
                // waiting for the answer.
                if (hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                    onStoragePermissionGranted();
                } else {
                    requestPermissions2(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                }
                // Mode 1 by default, mode 2 when the project uses Wi-Fi; the basic start below
                // always uses mode 0.
                locationMode2 = 1;
                if (project != null && project.isWiFi()) {
                    locationMode2 = 2;
                }
                // State 4 must be set before applyNavigationState and the elapsed timer start,
                // because both read navState.
                navState = 4;
                applyNavigationState();
                startElapsedTimer();
                sdkConfig.speak(getString(R.string.ipsmap_go_along), true);
                enterNavigationMode();
            }
            @Override public void onStartBasicNavigation() {
                if(startRegion == null) {
                    T.showShort(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!routeReady) {
                    T.showShort(R.string.ipsmap_path_route_fail);
                    return;
                }
                if (hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                    onStoragePermissionGranted();
                } else {
                    requestPermissions2(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                }
                locationMode2 = 0;
                navState = 4;
                applyNavigationState();
                startElapsedTimer();
                sdkConfig.speak(getString(R.string.ipsmap_go_along), true);
                enterNavigationMode();
            }
        }, new NavPreBottomPopup.TransportSelectListener() {
            @Override public void onFirstRouteModeSelected() {
                // Route mode changes are dropped until the routing manager exists; enableHandler
                // follows each setRouteMode call so the new mode takes effect.
                if(routingManager != null) {
                    routingManager.setRouteMode(6);
                    routingManager.enableHandler();
                }
            }
            @Override public void onSecondRouteModeSelected() {
                if(routingManager != null) {
                    routingManager.setRouteMode(9);
                    routingManager.enableHandler();
                }
            }
            @Override public void onThirdRouteModeSelected() {
                if(routingManager != null) {
                    routingManager.setRouteMode(7);
                    routingManager.enableHandler();
                }
            }
        },new NavPreBottomPopup.RegionClickListener() {
            @Override
            public void onTargetClick() {   //选择终点
                // Picking a new end or start point is blocked while a friend region is set or the
                // car is hidden.
                if(!(friendRegion==null)||carHidden){
                    return;
                }
                // skipResume is set before the search screen opens so that coming back with a
                // result (request code 1) does not trigger the normal resume work.
                skipResume = true;
                setPanelVisible2(false);
                XJMapActivity.this.startActivityForResult
                        (XJSearchActivity.createIntent(appContext,project.getObjectId(), "target"),1);
            }

            @Override
            public void onStartClick() {   //选择起点
                if(!(friendRegion==null)||carHidden){
                    return;
                }
                skipResume = true;
                setPanelVisible2(false);
                XJMapActivity.this.startActivityForResult
                        (XJSearchActivity.createIntent(appContext,project.getObjectId(), "start"),1);
            }
        });

        navTopPanel = new NavTopPanel(appContext);
        navBottomPopup = new NavBottomPopup(appContext,
                checked -> onPanelSwitchChanged(checked), v -> onClickClose(v), v -> onClickNavigate(v));
        navFinishTopPopup = new NavFinishTopPopup(appContext);
        navFinishBottomDialog = new NavFinishBottomDialog(appContext, v -> onClickFeedbackSubmit(v), v -> onClickFeedbackSkip(v));
        calibrationView = new CompassVerifyDialog(appContext);
        // The loading dialog shown while Bluetooth restarts and the scan dialog are built once
        // here and reused.
        bleRestartDialog=new LoadingDialog(appContext,getString(R.string.ipsmap_restart_ble),true);
        scanDialog = new ScanDialog(appContext,v -> restartBle(v));
    }

    // 显示或隐藏导航面板，显示时带上终点所在建筑、楼层和名称
    private void setPanelVisible(boolean show) {
        if (show) {
            navTopPanel.show(mapContainer);
            navBottomPopup.show(mapContainer);
            String buildingText = "";
            // The building lookup is done twice with the same centre coordinates, once to test for
            // null and once to read the label; the building prefix is left empty when there is no
            // target or the point is in no building.
            if(targetRegion!=null&&sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(),targetRegion.getCenterLatitude())!=null){
                buildingText = buildingText + sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(),targetRegion.getCenterLatitude()).label;
            }
            String floorText = buildingText;
            if (targetRegion != null) {
                // Text is building label, then floor description, two spaces, region name, joined
                // with no separator between building and floor; with no target and no building the
                // panel gets an empty string.
                floorText = floorText + targetRegion.getFloorDescription() + "  " + targetRegion.getName();
            }
            navBottomPopup.setRegionText(floorText);
            // While the navigation panels are up the header is INVISIBLE rather than GONE, so it
            // still holds its space and the map layout does not shift.
            headerLayout.setVisibility(View.INVISIBLE);
        } else {
            navTopPanel.dismiss();
            navBottomPopup.dismiss();
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void cancelTimer() {
        // Safe to call more than once and before any timer was created; a cancelled Timer cannot
        // be scheduled again, so a new one has to be made to restart.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Reverse lookup from floor name to floor id by linear scan in insertion order; the first
     * floor whose name matches wins if names repeat. Returns 0 for a null map, a null name, or no
     * match, so callers cannot tell "not found" from a real floor id of 0.
     */
    private int findFloorIdByName(String floorName) {
        if(floorMap==null||floorName==null){
            return 0;
        }
        for (Integer floorId : floorMap.keySet()) {
            Floor currentFloor = floorMap.get(floorId);
            // Floors with a null entry or a null name are skipped rather than matched, so equals
            // is never called on a null name.
            if (currentFloor == null||currentFloor.getName()==null) {
                continue;
            }
            if (floorName.equals(currentFloor.getName())) {
                return floorId;
            }
        }
        return 0;
    }
}
