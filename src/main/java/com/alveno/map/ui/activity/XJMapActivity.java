package com.alveno.map.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.PhotoData;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.utils.Constants;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.adapter.region.RegionListAdapter;
import com.alveno.map.adapter.RegionSearchAdapter;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.service.RouteGuide;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.BottomSheetPanel2;
import com.alveno.map.ui.widget.CompassVerifyDialog;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.EditNameDialog;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.JoinGroupDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.MapTipView;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.RegionInfoView;
import com.alveno.map.ui.widget.RegionPopup;
import com.alveno.map.ui.widget.ScanDialog;
import com.alveno.map.ui.widget.ShareDialog;
import com.alveno.map.ui.widget.StopCarDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.TextOverlay;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener,
        MapActionListener, SwipeRefreshLayout.OnRefreshListener {
    private static final int REQUEST_CODE_SEARCH = 1;

    private static final int REQUEST_CODE_SPEECH = 2;

    private static final int REQ_PERMISSIONS = 2;

    /**
     * Timer task that posts message 0 to the shared static handler; the null check lets it run
     * harmlessly after onDestroy has cleared the handler.
     */
    private static class HandlerZeroTask extends TimerTask {
        @Override
        public void run() {
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Timer task that posts message 2 to the shared static handler; it stops posting once
     * onDestroy has nulled the handler, but the timer keeps firing until cancelled.
     */
    private static class HandlerTickTask extends TimerTask {
        @Override
        public void run() {
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Counts navigation seconds once per tick and cancels its own timer when the state returns to
     * 0 or reaches 6, so elapsedSeconds stops growing outside an active route.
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
     * Static so the static timer tasks can reach it without holding the activity; onDestroy clears
     * it, and every user must check for null first.
     */
    private static ActivityHandler uiHandler;
    private NavFinishTopPopup navFinishTopPopup;
    private PathRoutingManager routingManager;
    private TextView signalStrengthText;
    private NavFinishBottomDialog navFinishBottomDialog;
    private MarkerManager markerManager;
    private LinearLayout hintLayout;
    private StopCarDialog stopCarDialog;
    private LocationRegion startRegion;
    private RelativeLayout currentLocLayout;
    private FindCarDialog findCarDialog;
    private LocationRegion endRegion;
    private ImageView closeSignalButton;
    private EditNameDialog editNameDialog;
    private LocationRegionData selectedRegionData;
    private CompassVerifyDialog calibrationView;
    private ListOverlay regionOverlay;
    private SAILS.SignalStatus signalStatus;
    private ScanDialog scanDialog;
    private List<OverlayItem> overlayItems;
    private RelativeLayout navigationLayout;
    private ConfirmDialog confirmExitDialog;
    private RouteGuide floorResolver;
    private TextView floorStatusText;
    private ShareDialog shareDialog;
    private RelativeLayout findCarLayout;
    private WheelPicker floorPicker;
    private List<PhotoData> photoList;
    private RelativeLayout lockLayout;
    private LinearLayout bottomBar;
    private RelativeLayout headerLayout;
    private TextView floorTitleText;
    private boolean routeShown;
    private TextView findCarLabel;
    private LocationShare locationShare;
    private LinearLayout eyeLocationLayout;
    private ProgressBar loadingBar;
    private ListOverlay guideOverlay;
    private LinearLayout bottomRouteLayout;
    private List<OverlayItem> guideOverlayItems;
    private RelativeLayout scaleLayout;
    private Timer elapsedTimer;
    private TextView scaleText;
    private int currentFloorIndex;
    private TextView usedTimeText;
    private long navStartTime;
    private Timer countdownTimer;
    private FrameLayout popupContainer;
    private long lastScaleTime;
    private SwipeRefreshLayout refreshLayout;
    private ObjectAnimator rotateAnimator;
    private Timer tickTimer;
    private RecyclerView recyclerView;
    private String lastFloorName;
    private Timer refreshTimer;
    private LinearLayout infoLayout;
    private TextOverlay textOverlay;
    ArrayList<LocationRegionData> regionDataList;
    private TextView otherText;
    private ListOverlay routeOverlay;
    int selectedResultIndex;
    private TextView buildingNameText;
    private List<OverlayItem> routeOverlayItems;
    private SeekBar floorSeekBar;
    private Marker startMarker;
    private Button startButton;
    private Marker endMarker;
    private Button actionButton;
    private Marker carMarker;
    private RelativeLayout backPositionLayout;
    private boolean isInForeground;
    private List<SAILS.GeoNode> routeNodes;
    private ArrayList<AndroidLSRData> lsrDataList;
    private RegionListAdapter regionListAdapter;
    private TextView exitDebugText;
    private RelativeLayout panelLayout;
    private TextView debugHelperText;
    private RelativeLayout bottomControlLayout;
    private int floorCount;
    private LinearLayout bottomBarLayout;
    private boolean mapLoaded;
    private List<NavigationData> navigationDataList;
    private FrameLayout mapContainer;
    private ImageView backButton;
    private List<NavigationData> endFloorMarkers;
    private TextView titleText;
    private ArrayList<Marker> floorMarkers;
    private TextView floorNameText;
    private ArrayList<Marker> carMarkers;
    private ImageView zoomInIcon;
    private ImageView carHintIcon;
    private ImageView zoomOutIcon;
    private ImageView carActionIcon;
    private ImageView locateIcon;
    private int startFloorIndex;
    private RegionInfoView regionInfoView;
    private ImageView shareIcon;
    private int endFloorIndex;
    private CarCheckData carCheckData;
    private ImageView compassIcon;
    private double navigationZoom;
    private BottomSheetPanel bottomSheetPanel;
    private ImageView floorIcon;
    private String projectId;
    private boolean findingCar;
    private ImageView carIcon;
    private MapTipView firstTipView;
    private EditText searchEdit;
    private MapTipView secondTipView;
    private LoadingDialog loadingDialog;
    private ListOverlay listOverlay;
    private RegionPopup regionPopup;
    private List<OverlayItem> listOverlayItems;
    private BottomSheetPanel2 pathPanel;
    private NavPreBottomPopup routePanel;
    private String buildingId;
    private int retryCount;
    private NavTopPanel navTopPanel;
    private SAILS sailsEngine;
    private HandlerZeroTask pollTask;
    private NavBottomPopup countdownPanel;
    private SAILSMapView mapView;
    private LoadingDialog bleRestartDialog;
    private boolean wasLocating = false;
    private boolean followEnabled = true;
    private boolean inMap = false;
    private boolean canRemind = true;
    private boolean firstFix = true;
    private boolean transferNeeded = false;
    private boolean isCarChecking = false;
    private boolean signalNoticeVisible = true;
    private boolean inShareGroup = false;
    /**
     * Route mode 0 is the only mode where going back during navigation cancels the timer and shows
     * the pause state.
     */
    private int routeMode = 1;
    /**
     * Navigation state drives back handling and panel layout; the states used here run from 0
     * (idle) to 6, with 4 and 5 counting as an active navigation.
     */
    private int navState = 0;
    /**
     * Holds the "type" extra from the search result; it starts as the my-location action so the
     * comparison in onActivityResult never sees null before a search.
     */
    private String resultAction = "result_select_my_location";
    private String currentBuildingName = "";
    private String currentFloorDesc = "";
    private String clickSource = "Region Click";
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();
    /**
     * Set just before launching the search screen so the following onPause and onResume leave the
     * locating engine and the wasLocating flag untouched.
     */
    private boolean skipResume = false;
    private String lastBuildingName = null;
    private boolean regionClickLocked = false;
    private boolean signalTipsVisible = true;
    private boolean calibrationFinished = false;
    List<LocationRegionData> startCandidates = new ArrayList<>();
    List<LocationRegionData> endCandidates = new ArrayList<>();
    private int elapsedSeconds = 0;
    /**
     * Seconds for the countdown shown by the countdown panel; it starts at 5.
     */
    private int countdownSeconds = 5;
    private List<String> recognizedTextList = new ArrayList<>();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK) {
            // A RESULT_OK with no intent has nothing to show, so it reports "no query result"
            // instead of reading extras.
            if (data == null) {
                T.showShort(getString(R.string.ipsmap_no_query_result));
            } else {
                resultAction = data.getStringExtra("type");
                String query = data.getStringExtra("result_search_content");
                searchEdit.setText(query);

                final LocationRegionData result = data.getParcelableExtra("result_select_region");
                regionDataList = data.getParcelableArrayListExtra("result_search_result");

                // For the my-location choice the route starts at the current position, so nothing
                // happens unless the user is inside the map.
                if (resultAction.equals("result_select_my_location")) {
                    if (!isCurrentLocationInMap())
                        return;
                    // Earlier overlays and markers are cleared before the route is drawn so no
                    // stale route remains.
                    overlayItems.clear();
                    markerManager.clear();

                    onModeChanged2(PathRoutingManager.MY_LOCATION);
                    showRoute();

                    // Moves the floor picker to the start region's floor so the picker matches the
                    // drawn route.
                    floorPicker.setSelectedItemPosition(findFloorIdByName(getFloorNameOf(startRegion)));

                    routePanel.setNavigationEnabled(true);
                    routePanel.setStartName(getString(R.string.ipsmap_my_location));
                    routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
                    routePanel.setStartBuilding(getBuildingName(startRegion));
                } else {
                    // A single selected region goes straight to selection; only when no region
                    // comes back is the candidate list built.
                    if (result != null) {
                        if (resultAction.equals("target")) {
                            // Records "Search" as the click source only for a target picked from
                            // search, and this value goes to analytics.
                            clickSource = "Search";
                        }
                        selectRegion(result, resultAction, false);
                    } else {
                        // An empty or missing list leaves the screen unchanged.
                        if (regionDataList != null && regionDataList.size() > 0) {
                            List<LocationRegion> data_list = new ArrayList<LocationRegion>();
                            for (LocationRegionData data1 : regionDataList) {
                                data_list.add(new LocationRegion(data1.getName(),
                                        data1.getLongitude(), data1.getLatitude(),
                                        data1.getFloorName(), sailsEngine));
                            }

                            // Results are ordered: same building and floor, same building on another floor, the rest
                            List<LocationRegionData> sameFloorList = new ArrayList<LocationRegionData>();
                            List<LocationRegionData> otherBuildingList = new ArrayList<LocationRegionData>();
                            List<LocationRegionData> otherFloorList = new ArrayList<LocationRegionData>();

                            // With a position fix the candidates are sorted by path length from
                            // the user and split by building and floor; without one, every
                            // candidate goes into the other-buildings group in its incoming order.
                            if (isCurrentLocationInMap()) {
                                List<LocationRegion> data_list_new = sailsEngine.sortLocationRegionsByPathLength(data_list);
                                LocationRegion currentBuilding = sailsEngine.getInBuildingName(sailsEngine.getLongitude(), sailsEngine.getLatitude());
                                String buildingName = currentBuilding != null ? currentBuilding.label : null;
                                for (int i = 0; i < data_list_new.size(); i++) {
                                    LocationRegion locationRegion = data_list_new.get(i);
                                    LocationRegionData locationRegion1 = new LocationRegionData(
                                            locationRegion.getName(), locationRegion.getFloorName(),
                                            locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    // Keeps the path length the engine computed while sorting, so
                                    // the list can show distances.
                                    locationRegion1.setDistanceTemp(locationRegion.updatedLength);

                                    LocationRegion inBuildingRegion =
                                            sailsEngine.getInBuildingName(locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    if (inBuildingRegion != null && inBuildingRegion.label != null) {
                                        locationRegion1.setBuildingName(inBuildingRegion.label);
                                    }

                                    // A region counts as local only if both it and the user
                                    // resolve to a labelled building with the same label; an
                                    // unlabelled building falls into the other-buildings group.
                                    if (inBuildingRegion != null && inBuildingRegion.label != null && buildingName != null && buildingName.equals(inBuildingRegion.label)) {
                                        if (sailsEngine.getFloor().equals(locationRegion1.getFloorName())) {
                                            sameFloorList.add(locationRegion1);
                                        } else {
                                            otherFloorList.add(locationRegion1);
                                        }
                                    } else {
                                        otherBuildingList.add(locationRegion1);
                                    }
                                }
                            } else {
                                for (int i = 0; i < data_list.size(); i++) {
                                    LocationRegion locationRegion = data_list.get(i);
                                    LocationRegionData locationRegion1 = new LocationRegionData(
                                            locationRegion.getName(), locationRegion.getFloorName(),
                                            locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());

                                    LocationRegion inBuildingRegion =
                                            sailsEngine.getInBuildingName(locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    if (inBuildingRegion != null && inBuildingRegion.label != null) {
                                        locationRegion1.setBuildingName(inBuildingRegion.label);
                                    }

                                    otherBuildingList.add(locationRegion1);
                                }
                            }
                            // Rebuilds the list in place so the three groups appear in order: same
                            // floor first, then other floors in the same building, then other
                            // buildings, each keeping the path-length order.
                            regionDataList.clear();
                            regionDataList.addAll(sameFloorList);
                            regionDataList.addAll(otherFloorList);
                            regionDataList.addAll(otherBuildingList);

                            // The first entry is flagged as nearest only when a position fix
                            // exists, and as same-floor only when its floor matches the current
                            // one.
                            if (regionDataList.size() > 0 && isCurrentLocationInMap()) {
                                regionDataList.get(0).setFirst(true);
                                if (regionDataList.get(0).getFloorName().equals(sailsEngine.getFloor())) {
                                    regionDataList.get(0).setSameFloor(true);
                                }
                            }

                            // Preselects the first, nearest candidate before the sheet opens, so
                            // the map and list agree from the start.
                            selectRegionAt(0, resultAction, false);
                            String actionText = resultAction.equals("start") ? RegionSearchAdapter.startNavigationText : RegionSearchAdapter.goHereText;
                            LinearLayout regionSearchLayout = (LinearLayout) findViewById(R.id.ll_region_search);
                            pathPanel =
                                    new BottomSheetPanel2(appContext, sailsEngine,
                                            regionSearchLayout, regionDataList, actionText,
                                            index -> startSearch(index),
                                            index -> showSearchRegion(index));

                            pathPanel.setStateListener(state -> onModeChanged2(state));
                            pathPanel.expand();

                            // In state 3 the route panel is already up, so the controls are lifted
                            // above the sheet's peek height and the route panel is dismissed;
                            // otherwise the state moves to 2 and the layout is redone.
                            if (navState == 3) {
                                ObjectAnimator.ofFloat(bottomControlLayout, "translationY", bottomControlLayout.getTranslationY(), -pathPanel.getPeekHeight()).setDuration(300L).start();
                                routePanel.dismiss();
                            } else {
                                navState = 2;
                                applyNavigationState();
                            }

                        }
                    }
                }
            }

        } else if (requestCode == REQUEST_CODE_SPEECH && resultCode == RESULT_OK) {
            // Joins all recognition alternatives into one string before searching; this assumes a
            // RESULT_OK intent always carries EXTRA_RESULTS.
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String speech = "";
            for (int i = 0; i < results.size(); i++) {
                speech += results.get(i);
            }

            // An empty recognition result triggers no search.
            if (!speech.isEmpty()) {
                String keyword = presenter.toSearchKeyword(speech);
                searchEdit.setText("");
                presenter.searchSynonym(project.getObjectId(), keyword);
            }

        }
    }

    @Override
    public void onBackPressed() {
        switch (navState) {
            case 1: {
                navState = 0;
                if (inShareGroup) {
                    updateLocationInfo(false);
                    resetNavigation();
                    animateSheetTranslation();
                } else {
                    applyNavigationState();
                }
            }
            break;
            case 2: {
                navState = 0;
                applyNavigationState();
            }
            break;
            case 3: {
                // Releases the region-click lock when leaving state 3, so region clicks work
                // again.
                if (regionClickLocked) {
                    regionClickLocked = false;
                }
                navState = 0;
                if (inShareGroup) {
                    updateRegionViews(false);
                    resetNavigation();
                    animateSheetTranslation();
                } else {
                    applyNavigationState();
                }
            }
            break;
            // During navigation back only asks for confirmation; in route mode 0 the countdown is
            // paused first by moving to state 5.
            case 4:
            case 5: {
                if (routeMode == 0) {
                    cancelTimer();
                    navState = 5;
                    countdownPanel.showPause();
                }
                String tips = getString(R.string.ipsmap_confirm_exit_navigation);
                confirmExitDialog = new ConfirmDialog(appContext, tips,
                        (dialog, which) -> onResetConfirm(dialog, which),
                        (dialog, which) -> onStartConfirm(dialog, which));
            }
            break;
            case 6: {
                navState = 0;
                if (inShareGroup) {
                    floorPicker.setVisibility(View.VISIBLE);
                    setFloorPanelVisible(false);
                    resetNavigation();
                    animateSheetTranslation();
                } else {
                    applyNavigationState();
                }
            }
            break;
            default: {
                // An open share dialog takes back first and is only closed, without leaving the
                // map.
                if (shareDialog != null) {
                    if (shareDialog.isShowing()) {
                        shareDialog.dismiss();
                        return;
                    }
                }
                // While sharing a location, back asks to leave the group rather than to leave the
                // map.
                if (inShareGroup) {
                    String title = getString(R.string.ipsmap_confirm_exit_group);
                    new ConfirmDialog(appContext, title,
                            (dialog, which) -> onStopShareConfirm(dialog, which),
                            (dialog, which) -> onCancelDialogClick(dialog, which));
                    return;
                }
                String title = getString(R.string.ipsmap_confirm_exit_map);
                new ConfirmDialog(appContext, title,
                        (dialog, which) -> onQuitConfirm(dialog, which),
                        (dialog, which) -> dismissDialog(dialog, which));
                break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Back is checked before the null guard so the user can still leave before the map and
        // engine exist.
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
            return;
        }
        // All other controls need the project, engine and map view, and do nothing until all three
        // are ready.
        if (project == null || sailsEngine == null || mapView == null) {
            return;
        }
        if (v.getId() == R.id.iv_compass) {
            // The compass button turns the map back to north and leaves follow or rotation mode.
            mapView.setAnimatingToRotationAngle(0.0F);
            mapView.setMode(SAILSMapView.GENERAL);
        } else if (v.getId() == R.id.iv_zoom_in) {
            mapView.zoomIn();
        } else if (v.getId() == R.id.iv_zoom_out) {
            mapView.zoomOut();
        } else if (v.getId() == R.id.et_search) {

            if (inShareGroup) {
                return;
            }

            // Search needs a routing manager, because its results are used to plan routes.
            if (routingManager == null)
                return;

            searchEdit.setText("");
            navState = 0;
            if (overlayItems != null) {
                overlayItems.clear();
            }
            if (markerManager != null) {
                markerManager.clear();
            }
            updateLocationInfo(false);

            setBottomPanelVisible(false);

            animateSheetTranslation();
            // The search screen is an expected pause, so onPause and onResume should leave the
            // locating state alone.
            skipResume = true;
            Intent intent = XJSearchActivity.createIntent(appContext, project.getObjectId(), "target");
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        } else if (v.getId() == R.id.iv_search) {

            if (inShareGroup) {
                return;
            }

            if (routingManager == null)
                return;

            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
            // Voice search needs storage and microphone permissions; without them it asks for
            // permission and does not start recognition now.
            if (hasPermissions(permissions) == false) {
                requestAppPermissions(REQ_PERMISSIONS, permissions);
            } else {
                startVoiceRecognition();
            }

        } else if (v.getId() == R.id.iv_lock_center || v.getId() == R.id.iv_back_position) {
            toggleCenterLock();
        } else if (v.getId() == R.id.iv_share) {
            // Sharing an invite is only possible after joining a group, since the link carries the
            // group id.
            if (inShareGroup) {
                String url = "https://share.example/share?map_id=" + project.getObjectId() + "&group_id=" +
                        locationShare.getGroupId() + "&app_name=" + Constants.getAppName(appContext) +
                        "&pkg_name=" + getPackageName() + "&scheme=" + XJLocationSDK.app.getScheme();
                String text = project.getName();

                String title = "你的好友邀请你加入位置共享";
                shareDialog = new ShareDialog(
                        appContext,
                        url,
                        title,
                        text,
                        null,
                        "locShare", cancelView -> onClickCancel(cancelView)
                );

                shareDialog.show(mapContainer);

                // Lifts the bottom controls by the share popup's height so the popup does not
                // cover them.
                ObjectAnimator.ofFloat(bottomControlLayout, "translationY", bottomControlLayout.getTranslationY(), -shareDialog.getPopupHeight()).setDuration(300L).start();
            }
        } else if (v.getId() == R.id.iv_footprint) {
            if (project != null) {
                XJFootprintActivity.start(appContext, project.getObjectId());
            }
        } else if (v.getId() == R.id.iv_loc_share) {
            // Joining a location-share group is only offered when no route or search is active.
            if (navState == 0) {
                new JoinGroupDialog(appContext, name -> saveSelectedRegion(name),
                        dialog -> onShareCancelled(dialog)).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (bleRestartDialog != null && bleRestartDialog.isShowing()) {
            bleRestartDialog.dismiss();
            bleRestartDialog = null;
        }
        // Copies the static handler into a local before clearing, so pending messages are removed
        // before timer tasks see null and stop posting.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (sailsEngine != null) {
            sailsEngine.stopLocatingEngine();
            sailsEngine.cancelLoadingBuilding();
            sailsEngine.setOnLocationChangeEventListener(null);
            sailsEngine.setOnFloorChangeListener(null);
            sailsEngine.setBLEScanFailCallback(null);
            sailsEngine.setMagneticCalibrationCallback(null);
            sailsEngine.setSignalStatusChangeCallback(null);
            sailsEngine = null;
        }
        if (mapView != null) {
            mapView.setOnMoveListener(null);
            mapView.setOnFloorChangedListener(null);
            mapView.setOnZoomChangedListener(null);
            mapView.setOnModeChangedListener(null);
            mapView.setOnRegionClickListener(null);
            mapView.setOnClickNothingListener(null);
            mapView.setOnMapClickListener(null);
            mapView.setViewChangedCallback(null);
        }
        if (routingManager != null) {
            routingManager.setOnRoutingUpdateListener(null);
        }
        DataHolder.getInstance().clearLocationRegions();
        mapContainer.removeAllViews();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (ttsSpeaker != null) {
            ttsSpeaker.release();
            ttsSpeaker = null;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (editNameDialog != null) {
            editNameDialog.dismiss();
        }
        setRegionPanelVisible(false);
        updateCarButton(false);
        setBottomPanelVisible(false);
        // These widgets are dismissed without null checks, so they must have been created in setup
        // before any path can destroy the activity.
        calibrationView.dismiss();
        scanDialog.dismiss();
        navFinishTopPopup.dismiss();
        navFinishBottomDialog.reset();
        navTopPanel.hide();
        countdownPanel.dismiss();
        routePanel.reset();
        regionPopup.dismiss();
        MixpanelEvent.timeKeepSDKTrack();
        // A navigation still running at destroy is reported before the analytics flush, so the
        // event is sent.
        if (navState == 4 || navState == 5) {
            trackNavigationEvent();
        }
        MixpanelEvent.Mixpanel().flush();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        // Remembers whether locating was on so onResume restarts it only then; this is skipped for
        // the search-screen pause.
        if (sailsEngine != null && !skipResume) {
            if (sailsEngine.isLocationEngineStarted()) {
                wasLocating = true;
            } else {
                wasLocating = false;
            }
            // Resets first-fix handling so the next position after returning counts as a first fix
            // again.
            firstFix = true;

            // Message 3 is handled after 30 seconds in the background
            if (uiHandler != null)
                uiHandler.sendEmptyMessageDelayed(3, 30000L);
        }
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        presenter.loadLsrData(lsrDataList, project.getBuildingId(), project.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Restarts locating only if it was running before the pause; a pause for search clears the
        // skip flag and returns without restarting.
        if (sailsEngine != null && wasLocating) {
            if (skipResume) {
                skipResume = false;
                return;
            }

            sailsEngine.startLocatingEngine();
            // The route panel's navigate button depends on having a current position in the map,
            // so it is turned back on after resuming.
            if (isCurrentLocationInMap() && (routePanel != null && routePanel.isShowing()))
                routePanel.setNavigationEnabled(true);
        }
    }

    private void updateCompassRotation() {
        float rotationAngle = mapView.getRotationAngle();
        compassIcon.setRotation(rotationAngle);
    }

    private void onClickNothing() {
        trackMapClick("Nothing");
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
            return;
        }
        // Tapping empty map in state 1 acts like back, and closing an open share dialog takes
        // priority.
        if (navState == 1) {
            onBackPressed();
        }
    }

    /**
     * Shows the tilt calibration only in the idle state and only until one calibration has
     * finished; after that, requests are ignored for the rest of the activity's life.
     */
    private void setupMagneticCalibration() {
        sailsEngine.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            private void showCalibration() {
                calibrationView.show(mapContainer, navState);
            }

            @Override
            public void onCalibrationTiltAngleUpdated(float xAngle, float yAngle, List<Integer> list, int direction) {
                if (navState == 0) {
                    calibrationView.updateTiltAngle(xAngle, yAngle, list);
                }
            }

            @Override
            public void onFinishCalibration() {
                calibrationFinished = true;
                calibrationView.dismiss();
            }

            @Override
            public void onNeedCalibration(int type) {
                if (navState == 0 && !calibrationFinished) {
                    // Shows the calibration view after 500 ms on a new main-looper Handler, so it
                    // is posted to the UI thread.
                    new Handler().postDelayed(() -> showCalibration(), 500L);
                }
            }
        });
    }
}
