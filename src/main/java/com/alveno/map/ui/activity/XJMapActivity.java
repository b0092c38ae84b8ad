/*
 * Runs the indoor map screen. It loads the project named by the map_id extra, loads that building
 * into a SAILS engine and a SAILSMapView, then handles search results, route preview, real or
 * simulated navigation, the parking-spot record and group location sharing. Most branches read the
 * integer navState: callers set it and then call applyNavigationState, which rearranges panels,
 * markers and the engine mode for that state. Engine and map callbacks, presenter replies and four
 * java.util.Timer tasks all change that state. The share, simulation and countdown tasks reach the
 * activity only by posting to the static uiHandler, which holds it weakly. Start-up runs initViews
 * (project query), then onProjectsLoaded, then onLocationPermissionGranted; there initSailsMap
 * must run before loadCloudBuildingMap, whose load callback applies the map and creates the
 * routing manager.
 */
package com.alveno.map.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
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
import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.search.recycler.RegionListAdapter;
import com.alveno.map.adapter.RegionSearchAdapter;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.service.NavigationData;
import com.alveno.map.service.RouteGuide;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.RegionSheetPanel;
import com.alveno.map.ui.widget.CompassVerifyDialog;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.EditNameDialog;
import com.alveno.map.ui.widget.FindCarDialog;
import com.alveno.map.ui.widget.LoadingDialog;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavFinishTopPopup;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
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
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import com.alveno.location.xunjimap.model.parse.Project;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextPaint;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.L;
import com.parse.ParseException;
import com.fenrovia.engine.core.model.GeoPoint;
import java.lang.ref.WeakReference;
import android.graphics.Color;
import android.text.TextUtils;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.map.ui.widget.LocShareDialog;
import com.parse.ParseGeoPoint;
import com.google.gson.Gson;
import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.map.XJMapSDK;
import com.alveno.map.adapter.AndroidLsrItemFactory;
import com.alveno.map.model.bean.IpsUserInfo;
import com.alveno.map.ui.widget.ChoiceDialog;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import java.util.Date;
import android.app.Activity;
import com.alveno.location.uploadlocation.IntentWrapper;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.location.xunjimap.utils.DateUtils;
import com.alveno.location.xunjimap.utils.JsonToArrayListUtils;
import com.alveno.map.ui.utils.StatusBarUtils;
import com.fenrovia.engine.LocationSignalPlayerListener;
import com.fenrovia.engine.SensorElement;
import android.animation.Animator;
import android.content.ActivityNotFoundException;
import com.alveno.location.xunjimap.model.parse.FeedBack;
import java.util.Collections;
import com.alveno.map.ui.utils.DrawableTinter;
import com.alveno.map.ui.widget.JoinGroupDialog;
import android.graphics.Bitmap;
import com.alveno.location.xunjimap.utils.IpsConstants;
import com.fenrovia.engine.SwitchFloorInfo;
import com.fenrovia.engine.overlay.ScreenDensity;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import android.os.Environment;
import java.io.File;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements View.OnClickListener,
        MapActionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for XJSearchActivity; onActivityResult takes its search-result branch for this
     * value. onVoiceSearchResult reaches the same branch by passing Activity.RESULT_FIRST_USER,
     * which the platform defines as 1, the same number.
     */
    private static final int REQUEST_CODE_SEARCH = 1;

    /**
     * Request code for the speech recognizer. startVoiceRecognition passes the literal 2, which
     * equals this constant, so recognizer results land in the speech branch of onActivityResult.
     */
    private static final int REQUEST_CODE_SPEECH = 2;

    /**
     * Permission request code used when the voice-search button finds storage or audio permission
     * missing. The route panel asks with 3 and project start-up with 1.
     */
    private static final int REQ_PERMISSIONS = 2;

    /**
     * Static so the static TimerTask subclasses can post to it without holding the activity.
     * Created in initViews and set to null in onDestroy; after that the tasks' null checks make
     * every tick post nothing.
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
    private FindCarDialog findCarDialog;
    private LocationRegion targetRegion;
    private ImageView closeSignalButton;
    private EditNameDialog editNameDialog;
    private CompassVerifyDialog compassVerifyDialog;
    /**
     * Last signal status reported by the engine. dismissHint replays it into updateSignalTip once
     * the no-location hint is hidden, so a weak-signal tip held back by the hint can still appear.
     */
    private SAILS.SignalStatus signalStatus;
    /**
     * Backing item list of routeOverlay, obtained in initRoutingManager. It is null until the
     * building map has been applied, which is why the reset paths check it for null before
     * clearing.
     */
    private List<OverlayItem> overlayItems;
    private ConfirmDialog confirmExitDialog;
    private RouteGuide routeGuide;
    private TextView floorStatusText;
    private ShareDialog shareDialog;
    private RelativeLayout findCarLayout;
    private WheelPicker floorPicker;
    /**
     * Photos from presenter.loadPhotos. onRouteStatus picks the one whose selfId equals the route
     * guide's cached value for the user's floor; the field is null until the presenter answers.
     */
    private List<PhotoData> photoList;
    private RelativeLayout lockLayout;
    private LinearLayout floorBar;
    private RelativeLayout headerLayout;
    private TextView floorTitleText;
    private TextView findCarLabel;
    /**
     * This device's row in the current share group. saveLocationToParse writes the position into
     * it and onStopShareConfirm marks it quit. applyNavigationState(0) sets it to null, which
     * message 0 reads as "not in a group".
     */
    private LocationShare locationShare;
    private LinearLayout eyeLocationLayout;
    private ProgressBar loadingBar;
    /**
     * Overlay for the translucent "you are here" marker drawn when the user browses another floor,
     * and for the guidance items that RouteGuide.getGuidance receives together with it.
     */
    private ListOverlay guideOverlay;
    private LinearLayout bottomRouteLayout;
    private List<OverlayItem> guideOverlayItems;
    private RelativeLayout scaleLayout;
    /**
     * Counts navigation seconds through ElapsedTimeTask; elapsedSeconds then feeds the finish
     * summary, the feedback record and the navigation event.
     */
    private Timer elapsedTimer;
    private TextView scaleText;
    private TextView usedTimeText;
    /**
     * Drives the five-second resume countdown while navigation is paused (state 5); cancelTimer
     * stops only this timer.
     */
    private Timer countdownTimer;
    private long lastScaleTime;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Fires the share-group refresh every five seconds. The message 0 handler cancels it as soon
     * as a tick finds the activity outside a group.
     */
    private Timer refreshTimer;
    private TextOverlay textOverlay;
    /**
     * Search results from XJSearchActivity or voice search, reordered in onActivityResult.
     * selectRegionAt, showFloorMarkers and the region sheet all read it by index.
     */
    ArrayList<LocationRegionData> regionDataList;
    private TextView otherText;
    private ListOverlay routeOverlay;
    /**
     * Index into regionDataList of the result selected last. showFloorMarkers draws that entry
     * again with the target icon, so it must stay within the list's bounds.
     */
    int selectedResultIndex;
    private TextView buildingNameText;
    private SeekBar floorSeekBar;
    private Marker startMarker;
    private Button startButton;
    private Marker endMarker;
    private Button actionButton;
    private RelativeLayout backPositionLayout;
    private boolean isInForeground;
    /**
     * Interpolated route nodes for simulation. Each simulation step moves the simulated user to
     * the head node and removes it, so the list shrinks by one node per step.
     */
    private List<SAILS.GeoNode> routeNodes;
    private ArrayList<AndroidLSRData> lsrDataList;
    private RegionListAdapter lsrAdapter;
    private TextView exitDebugText;
    private RelativeLayout panelLayout;
    private TextView debugHelperText;
    private RelativeLayout bottomLayout;
    /**
     * Floor-change steps that leave the browsed floor. startMarkers holds one marker per entry at
     * the same index, and the map click handler relies on that pairing to find the tapped step.
     */
    private List<NavigationData> markerList;
    private FrameLayout mapContainer;
    private ImageView eyeLocationIcon;
    /**
     * Floor-change steps that arrive on the browsed floor, paired index by index with endMarkers
     * in the same way as markerList and startMarkers.
     */
    private List<NavigationData> endFloorMarkers;
    private TextView titleText;
    private ArrayList<Marker> startMarkers;
    private TextView floorNameText;
    private ArrayList<Marker> endMarkers;
    private ImageView zoomInIcon;
    private ImageView carHintIcon;
    private ImageView zoomOutIcon;
    private ImageView carActionIcon;
    private ImageView shareIcon;
    /**
     * Parking record, persisted as JSON through SpUtils under the project id. It is created in
     * onLocationPermissionGranted, so code that reads it assumes the building load path has
     * already started.
     */
    private CarCheckData carCheckData;
    private ImageView compassButton;
    /**
     * Zoom the user has picked while navigating, stored by onZoomChanged in states 4 and 5. State
     * 0 resets it to the project's navigation zoom, and the automatic zoom steps compare against
     * it so they do not override a manual choice.
     */
    private double navigationZoom;
    private BottomSheetPanel locationPanel;
    private String projectId;
    private ImageView lockButton;
    private EditText searchEdit;
    private ListOverlay listOverlay;
    private List<OverlayItem> listOverlayItems;
    private RegionSheetPanel regionSheet;
    private NavPreBottomPopup routePanel;
    private NavTopPanel navTopPanel;
    private SAILS sailsEngine;
    private ShareTickTask shareTickTask;
    private NavBottomPopup navBottomPopup;
    private SAILSMapView mapView;
    private LoadingDialog bleRestartDialog;
    /**
     * Recorded in onPause from whether the engine was running, so onResume restarts locating only
     * when it had been running before the pause.
     */
    private boolean wasLocating = false;
    /**
     * Voice guidance switch toggled from the navigation popup. Besides muting prompts, it gates
     * the distance-based arrival checks in onTotalDistanceRefresh; onArrived changes state without
     * it.
     */
    private boolean followEnabled = true;
    private boolean inMap = false;
    /**
     * Ensures at most one delayed turn hint is pending. It is cleared when a hint is scheduled and
     * set again by resumeTurnHint once the five-second delay has run.
     */
    private boolean canRemind = true;
    /**
     * True until the location listener has handled the first in-map fix. onPause, resetNavigation
     * and state 0 set it again so the next fix re-centres the map, zooms and re-selects the user's
     * floor.
     */
    private boolean firstFix = true;
    private boolean transferNeeded = false;
    private boolean isCarChecking = false;
    /**
     * Cleared when the user closes the signal panel. Nothing sets it back, so updateSignalTip
     * stays silent for the rest of this activity's life.
     */
    private boolean signalNoticeVisible = true;
    private boolean inShareGroup = false;
    /**
     * Positioning source. onSimulation sets 0 and feedback records 0 as a simulated run; 1 is the
     * default; 2 replaces 1 for projects whose isWiFi() is true. applyLocationMode turns each
     * value into an engine mode.
     */
    private int positioningMode = 1;
    /**
     * Screen state read by most branches: 0 browsing, 1 a region shown, 2 search results, 3 route
     * preview, 4 navigating, 5 navigating paused, 6 navigation finished (the names for 1 to 5
     * follow logRegionClick). Set it, then call applyNavigationState.
     */
    private int navState = 0;
    /**
     * The "type" extra of the last search result: "result_select_my_location", "target" or
     * "start". Later picks made from the region sheet reuse it to decide whether the pick sets the
     * start or the target.
     */
    private String resultAction = "result_select_my_location";
    private String currentBuildingName = "";
    private String currentFloorDesc = "";
    /**
     * Source label of the chosen target ("Region Click", "Search" or "Link"), sent with the
     * navigation event.
     */
    private String clickSource = "Region Click";
    /**
     * Picker position to Floor, filled by setupFloorSwitcher in the reversed order of the engine's
     * lists. Insertion order keeps the keys ascending, so findFloorIdByName meets them top to
     * bottom.
     */
    private LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>();
    /**
     * Set before this screen launches XJSearchActivity. The following onPause then leaves the
     * engine alone, and the next onResume clears the flag and returns at once.
     */
    private boolean skipResume = false;
    private String lastBuildingName = null;
    /**
     * Set while routing to the parked car. Region taps are refused, the route target marker is
     * left out, and reaching state 6 with real positioning outside a group clears the car record.
     */
    private boolean regionClickLocked = false;
    /**
     * Set once the engine reports calibration finished. Nothing resets it, so the calibration
     * dialog is not offered again while this activity lives.
     */
    private boolean calibrationFinished = false;
    /**
     * Incremented on the elapsed timer's thread and read on the main thread; startElapsedTimer
     * resets it to 0.
     */
    private int elapsedSeconds = 0;
    /**
     * Seconds left in the resume countdown; message 1 shows and decrements it, and resets it to 5
     * when it expires.
     */
    private int countdownSeconds = 5;
    /**
     * List handed to showShareGroupDialog. newRandomGroupId draws again whenever a generated id
     * equals one of its entries.
     */
    private List<String> recognizedTextList = new ArrayList<>();
    private ImageView searchIcon;
    private ImageView backPositionButton;
    private FrameLayout container;
    private RelativeLayout findCarAction;
    private int savedBackgroundColor;
    private boolean isPlaying;
    private ConfirmDialog stopNavDialog;
    /**
     * A group member used as the route target. While it is set, showRoute draws its marker and the
     * route panel refuses to open start or target search.
     */
    private LocationRegionData friendRegion;
    /**
     * Result of the last routing attempt. The route panel refuses both real and simulated
     * navigation while it is false.
     */
    private boolean routeReady = false;
    private Timer simulationTimer;
    /**
     * Holds the remaining path distance last reported during route preview (state 3), so when
     * navigation starts it is the whole route length. The finish text, feedback and the progress
     * ratio use it.
     */
    private int floorIndex;
    private boolean isDestroyed;
    /**
     * Ensures the location-fix timing event is sent only once per activity.
     */
    private boolean fixTracked = false;
    private LocShareDialog locShareDialog;
    private String currentFloorName;
    private ConfirmDialog carConfirmDialog;
    private ListOverlay carOverlay;
    private List<OverlayItem> carOverlayItems;
    private LinearLayout searchBarLayout;
  /**
   * Last mode flags reported by onLocationModeChanged. The zoom and move callbacks pass it to
   * showScaleBar so the position buttons match the current lock state.
   */
  private int locationMode;
  /**
   * Last marker created for a floor-leaving step. onRegionClicked ignores taps on a region centred
   * exactly on this marker's point.
   */
  private Marker stepStartMarker;

    /**
     * The project query uses CACHE_THEN_NETWORK and can answer twice. onProjectsLoaded clears this
     * on the first successful answer and ignores any later one.
     */
    private boolean projectPending = true;//标志Project "onProjectsLoaded"是否加载了


    /**
     * Other members of the share group, rebuilt by onLocationSharesLoaded. endRegionList holds the
     * same members with this device's entry inserted at index 0, so list position p maps to
     * pendingRegions index p - 1.
     */
    List<LocationRegionData> pendingRegions = new ArrayList<>();
    List<LocationRegionData> endRegionList = new ArrayList<>();
    private RelativeLayout whiteListLayout;
    /**
     * Timestamp paired with lastScaleTime in showScaleBar's fade check.
     */
    private long scaleTimeStamp;
    private ObjectAnimator scaleAnimator;

    /**
     * Padding appended to floor-change labels. At a screen density of 240 or below,
     * refreshRouteOverlays switches to shorter padding.
     */
    private static final String FLOOR_SEPARATOR_DASH = "  -  -  -  -  -  -  -  ";
    private static final String FLOOR_SEPARATOR_SHORT = "  -  -  -  -  -  ";
    /**
     * Remaining path distance while navigating (states 4 and 5). trackNavigationEvent reports 1 -
     * buildingIndex / floorIndex as the share of the route covered.
     */
    private int buildingIndex;
    private RegionPopup regionPopup;
    private ScanDialog scanDialog;
    private LinearLayout currentLocLayout;
    private LoadingDialog loadingDialog;
    /**
     * Building last announced by updateFloorDisplay, so the same building is not announced twice
     * in a row.
     */
    private String lastArrivedBuilding = null;
    /**
     * Throttle counter: onTotalDistanceRefresh acts on every fifth callback only.
     */
    private int distanceRefreshCount;
    private String distanceTimeText;
    /**
     * Counts location callbacks; the parking check runs on every 29th callback and resets it.
     */
    private int locationTicks;


    /**
     * Runs on the refresh Timer's thread every five seconds and only posts message 0, so the share
     * refresh itself runs on the main thread.
     */
    private static class ShareTickTask extends TimerTask {
        @Override
        public void run() {
            // onDestroy nulls the handler; a tick already running then posts nothing.
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Posts message 2 every 100 ms; each message advances the simulated position by at most one
     * route node.
     */
    private static class SimulationTickTask extends TimerTask {
        @Override
        public void run() {
            if (XJMapActivity.uiHandler != null) {
                XJMapActivity.uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * An inner class, so unlike the other tasks it holds the activity and changes elapsedSeconds
     * directly on the timer thread. It cancels its own timer within a second of navigation
     * finishing or resetting (state 6 or 0).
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

    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // 通过 uiHandler 发送消息
            if (uiHandler != null) {
                // Message 1 drives the resume countdown once per second.
                uiHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Custom Handler defined to avoid memory leak.
     */
    private static class ActivityHandler extends Handler {
        /**
         * Weak, so queued messages do not keep a destroyed activity alive; once the activity is
         * collected, every message is dropped.
         */
        private WeakReference<Context> activityRef;

        /**
         * handleMessage casts the referent to XJMapActivity, so the context passed here must be
         * this activity.
         */
        public ActivityHandler(Context context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Lets the delayed floor-change runnable step the simulation through the same method that
         * message 2 uses.
         */
        private static void refreshRouteFromHandler(XJMapActivity activity) {
            activity.simulateNextNode();
        }

        @Override
        public void handleMessage(Message msg) {
            XJMapActivity activity = (XJMapActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Share refresh. In states 0, 1 and 3 with an active group it uploads this
                    // device's position and reloads the member list; outside a group it stops the
                    // refresh timer. In states 2, 4, 5 and 6 a tick does nothing and the timer
                    // keeps running.
                    case 0:
                        if ((activity.navState == 0 ||
                                activity.navState == 1 ||
                                activity.navState == 3)) {
                            if (activity.inShareGroup && activity.locationShare != null) {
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
                    // Resume countdown. Starting from 5, the ticks at about 0.1, 1.1, 2.1, 3.1 and
                    // 4.1 s show 5, 4, 3, 2, 1. The tick at 5.1 s finds 0, resets it to 5 and
                    // resumes navigation (state 4). Re-locking the centre or leaving state 5
                    // cancels the timer instead.
                    case 1:
                        if (activity.mapView.isCenterLock() || activity.navState != 5) {
                            if (activity.countdownTimer != null) {
                                activity.countdownTimer.cancel();
                            }
                        } else {
                            if (activity.countdownSeconds == 0) {
                                activity.countdownSeconds = 5;
                                activity.navState = 4;
                                activity.applyNavigationState();
                            } else {
                                activity.navBottomPopup.showContinue(activity.countdownSeconds + "");
                                activity.countdownSeconds--;
                            }
                        }
                        break;
                    // Simulation step, only in state 4. When the first two remaining nodes lie on
                    // different floors, the step is scheduled 3 s later instead of now, giving the
                    // floor switch time before the position moves on.
                    case 2:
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
                            if (activity.simulationTimer != null) {
                                activity.simulationTimer.cancel();
                            }
                        }
                        break;
                    // Sent 30 s after onPause; it stops the engine for a screen left in the
                    // background unless the activity is already destroyed. onResume removes it
                    // when the user returns sooner.
                    case 3:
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

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Voice search enters here too, through onVoiceSearchResult with "type" set to "target".
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK) {
            if (data == null) {
                T.showShort(getString(R.string.ipsmap_no_query_result));
            } else {
                resultAction = data.getStringExtra("type");
                String query = data.getStringExtra("result_search_content");
                searchEdit.setText(query);

                final LocationRegionData result = data.getParcelableExtra("result_select_region");
                regionDataList = data.getParcelableArrayListExtra("result_search_result");

                // "My location" as the start needs a fix inside the map; without one the pick is
                // dropped without a message.
                if (resultAction.equals("result_select_my_location")) {
                    if (!isCurrentLocationInMap())
                        return;
                    overlayItems.clear();
                    markerManager.clear();

                    // Makes MY_LOCATION the start, draws the route if a target exists, then points
                    // the floor picker at the user's floor.
                    setStartRegion(PathRoutingManager.MY_LOCATION);
                    showRoute();

                    floorPicker.setSelectedItemPosition(findFloorIdByName(getFloorNameOf(startRegion)));

                    routePanel.setNavigationEnabled(true);
                    routePanel.setStartName(getString(R.string.ipsmap_my_location));
                    routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
                    routePanel.setStartBuilding(getBuildingName(startRegion));
                } else {
                    // A single picked region goes straight to selectRegion; a pick from the target
                    // field also tags the navigation event with "Search".
                    if (result != null) {
                        if (resultAction.equals("target")) {
                            clickSource = "Search";
                        }
                        selectRegion(result, resultAction, false);
                    } else {
                        if (regionDataList != null && regionDataList.size() > 0) {
                            // A result list is turned into engine regions so it can be sorted,
                            // grouped and handed to the region sheet.
                            List<LocationRegion> regions = new ArrayList<LocationRegion>();
                            for (LocationRegionData data1 : regionDataList) {
                                regions.add(new LocationRegion(data1.getName(),
                                        data1.getLongitude(), data1.getLatitude(),
                                        data1.getFloorName(), sailsEngine));
                            }

                            // Results are ordered: same building and floor, same building on another floor, the rest
                            List<LocationRegionData> sameFloorList = new ArrayList<LocationRegionData>();
                            List<LocationRegionData> otherBuildingList = new ArrayList<LocationRegionData>();
                            List<LocationRegionData> otherFloorList = new ArrayList<LocationRegionData>();

                            // With a fix, the engine sorts by path length from the user, and each
                            // result is grouped by comparing its building label with the user's
                            // building and its floor with the user's floor. Results outside the
                            // user's building all go to the last group.
                            if (isCurrentLocationInMap()) {
                                List<LocationRegion> sortedRegions = sailsEngine.sortLocationRegionsByPathLength(regions);
                                LocationRegion currentBuilding = sailsEngine.getInBuildingName(sailsEngine.getLongitude(), sailsEngine.getLatitude());
                                String buildingName = currentBuilding != null ? currentBuilding.label : null;
                                for (int i = 0; i < sortedRegions.size(); i++) {
                                    LocationRegion locationRegion = sortedRegions.get(i);
                                    LocationRegionData regionData = new LocationRegionData(
                                            locationRegion.getName(), locationRegion.getFloorName(),
                                            locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    // Keeps the path length worked out by the sort so the sheet
                                    // can show it.
                                    regionData.setDistanceTemp(locationRegion.updatedLength);

                                    LocationRegion inBuildingRegion =
                                            sailsEngine.getInBuildingName(locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    if (inBuildingRegion != null && inBuildingRegion.label != null) {
                                        regionData.setBuildingName(inBuildingRegion.label);
                                    }

                                    if (inBuildingRegion != null && inBuildingRegion.label != null && buildingName != null && buildingName.equals(inBuildingRegion.label)) {
                                        if (sailsEngine.getFloor().equals(regionData.getFloorName())) {
                                            sameFloorList.add(regionData);
                                        } else {
                                            otherFloorList.add(regionData);
                                        }
                                    } else {
                                        otherBuildingList.add(regionData);
                                    }
                                }
                            } else {
                                // Without a fix, every result falls into the last group and keeps
                                // the order the search screen returned.
                                for (int i = 0; i < regions.size(); i++) {
                                    LocationRegion locationRegion = regions.get(i);
                                    LocationRegionData regionData = new LocationRegionData(
                                            locationRegion.getName(), locationRegion.getFloorName(),
                                            locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());

                                    LocationRegion inBuildingRegion =
                                            sailsEngine.getInBuildingName(locationRegion.getCenterLongitude(), locationRegion.getCenterLatitude());
                                    if (inBuildingRegion != null && inBuildingRegion.label != null) {
                                        regionData.setBuildingName(inBuildingRegion.label);
                                    }

                                    otherBuildingList.add(regionData);
                                }
                            }
                            // Example: sorted results A (user's building and floor), C (another
                            // building) and B (user's building, other floor) end up as A, B, C.
                            // Within each group the sorted order is kept.
                            regionDataList.clear();
                            regionDataList.addAll(sameFloorList);
                            regionDataList.addAll(otherFloorList);
                            regionDataList.addAll(otherBuildingList);

                            // The first entry is flagged only when the user is located, and is
                            // also marked same-floor when it lies on the user's floor.
                            if (regionDataList.size() > 0 && isCurrentLocationInMap()) {
                                regionDataList.get(0).setFirst(true);
                                if (regionDataList.get(0).getFloorName().equals(sailsEngine.getFloor())) {
                                    regionDataList.get(0).setSameFloor(true);
                                }
                            }

                            // Highlights the first result on the map without setting a start or
                            // target (otherFlag false).
                            selectRegionAt(0, resultAction, false);
                            // Label for the sheet's action button: start-navigation text when
                            // picking a start, go-here text otherwise.
                            String actionText = resultAction.equals("start") ? RegionSearchAdapter.startNavigationText : RegionSearchAdapter.goHereText;
                            LinearLayout regionSearchLayout = findViewById(R.id.ll_region_search);
                            // A new sheet is built for each result list. Tapping an item calls
                            // startSearch, which only highlights; the action button calls
                            // showSearchRegion, which sets the start or target.
                            regionSheet =
                                    new RegionSheetPanel(appContext, sailsEngine,
                                            regionSearchLayout, regionDataList, actionText,
                                            index -> startSearch(index),
                                            index -> showSearchRegion(index));

                            regionSheet.setStateListener(state -> onRegionSheetStateChanged(state));
                            regionSheet.expand();

                            // In route preview the bottom bar is lifted above the sheet and the
                            // route panel hidden while state 3 is kept; in any other state the
                            // screen moves to search results (state 2).
                            if (navState == 3) {
                                ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -regionSheet.getPeekHeight()).setDuration(300L).start();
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
            // The recognizer's alternatives are joined without a separator, so ["a b", "c"]
            // becomes "a bc".
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String speech = "";
            for (int i = 0; i < results.size(); i++) {
                speech += results.get(i);
            }

            if (!speech.isEmpty()) {
                // The synonym search answers through onVoiceSearchResult, which feeds results back
                // into this method.
                String keyword = presenter.normalizeKeyword(speech);
                searchEdit.setText("");
                presenter.searchSynonym(project.getObjectId(), keyword);
            }

        }
    }

    @Override
    public void onBackPressed() {
        switch (navState) {
            // Inside a share group only the region popup is closed and the map reset, because
            // applyNavigationState(0) would also drop the group membership.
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
            // From search results, back goes to browsing.
            case 2: {
                navState = 0;
                applyNavigationState();
            }
            break;
            // Leaving route preview also releases the car-route region lock.
            case 3: {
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
            case 4:
            case 5: {
                // Simulation is paused first (state 5, countdown stopped) so the route does not
                // advance while the dialog is open. The first dialog action ends navigation
                // through onResetConfirm; the second resumes it through onStartConfirm.
                if (positioningMode == 0) {
                    cancelTimer();
                    navState = 5;
                    navBottomPopup.showPause();
                }
                String tips = getString(R.string.ipsmap_confirm_exit_navigation);
                confirmExitDialog = new ConfirmDialog(appContext, tips,
                        (dialog, which) -> onResetConfirm(dialog, which),
                        (dialog, which) -> onStartConfirm(dialog, which));
            }
            break;
            // From the finish screen: inside a group the finish panels are closed and the map
            // reset without leaving; outside, a full reset.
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
                // An open share dialog takes the back press. Next, a group member is asked whether
                // to leave the group; anyone else is asked whether to leave the map.
                if (shareDialog != null) {
                    if (shareDialog.isShowing()) {
                        shareDialog.dismiss();
                        return;
                    }
                }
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
        // Back works before the project and map are ready; every other button needs the project,
        // the engine and the map view.
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
            return;
        }
        if (project == null || sailsEngine == null || mapView == null) {
            return;
        }
        if (v.getId() == R.id.iv_compass) {
            // Compass turns the map north-up and switches to general mode, dropping center lock
            // and heading follow.
            mapView.setAnimatingToRotationAngle(0.0F);
            mapView.setMode(SAILSMapView.GENERAL);
        } else if (v.getId() == R.id.iv_zoom_in) {
            mapView.zoomIn();
        } else if (v.getId() == R.id.iv_zoom_out) {
            mapView.zoomOut();
        } else if (v.getId() == R.id.et_search) {

            // Search is refused inside a share group, and before routingManager exists, since
            // handling a result draws routes.
            if (inShareGroup) {
                return;
            }

            if (routingManager == null)
                return;

            // Resets to browsing by hand instead of through applyNavigationState, which would also
            // reset the location mode and camera. skipResume keeps the engine running while the
            // search screen covers this one.
            searchEdit.setText("");
            navState = 0;
            if (overlayItems != null) {
                overlayItems.clear();
            }
            if (markerManager != null) {
                markerManager.clear();
            }
            updateLocationInfo(false);

            setRegionSheetExpanded(false);

            animateSheetTranslation();
            skipResume = true;
            Intent intent = XJSearchActivity.createIntent(appContext, project.getObjectId(), "target");
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        } else if (v.getId() == R.id.iv_search) {

            if (inShareGroup) {
                return;
            }

            if (routingManager == null)
                return;

            // Voice search needs storage and audio permission; when either is missing, only the
            // request is made here.
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
            if (hasPermissions(permissions) == false) {
                askPermissions(REQ_PERMISSIONS, permissions);
            } else {
                startVoiceRecognition();
            }

        } else if (v.getId() == R.id.iv_lock_center || v.getId() == R.id.iv_back_position) {
            // The lock button and the back-to-position button both step the center-lock cycle in
            // toggleCenterLock.
            toggleCenterLock();
        } else if (v.getId() == R.id.iv_share) {
            // Only a group member can share the invite. The link carries the map id, group id, app
            // name, package name and scheme, and the bottom bar is lifted by the dialog's height
            // so it stays visible.
            if (inShareGroup) {
                String url = "https://share.example/share?map_id=" + project.getObjectId() + "&group_id=" +
                        locationShare.getGroupId() + "&app_name=" + Uri.encode(Constants.getAppName(appContext)) +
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

                ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -shareDialog.getPopupHeight()).setDuration(300L).start();
            }
        } else if (v.getId() == R.id.iv_footprint) {
            if (project != null) {
                XJFootprintActivity.start(appContext, project.getObjectId());
            }
        } else if (v.getId() == R.id.iv_loc_share) {
            // Joining a group is offered only while browsing. The entered name goes to
            // saveSelectedRegion, which passes it to checkGroupId; cancelling returns to browsing.
            if (navState == 0) {
                new JoinGroupDialog(appContext, name -> saveSelectedRegion(name),
                        dialog -> onShareCancelled(dialog)).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so anything still arriving during teardown, such as a queued background stop,
        // sees the activity as destroyed.
        isDestroyed = true;
        if (bleRestartDialog != null && bleRestartDialog.isShowing()) {
            bleRestartDialog.dismiss();
            bleRestartDialog = null;
        }
        // Drops every queued message and delayed post on the shared handler, including the
        // background stop and the hint dismissal, then nulls the static reference so timer ticks
        // stop posting.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        // Engine listeners are cleared before the reference is dropped so no engine callback
        // reaches a destroyed activity.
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
        // The region list shared through DataHolder belongs to this building and is cleared with
        // it.
        DataHolder.getInstance().clearLocationRegions();
        mapContainer.removeAllViews();

        // Undoes the keep-screen-on flag set in initViews.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The refresh timer and its task are both cancelled and released.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (shareTickTask != null) {
            shareTickTask.cancel();
            shareTickTask = null;
        }
        // The countdown and simulation timers would post to the next map screen's handler.
        cancelTimer();
        if (simulationTimer != null) {
            simulationTimer.cancel();
        }
        if (sdkConfig != null) {
            sdkConfig.release();
            sdkConfig = null;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (editNameDialog != null) {
            editNameDialog.dismiss();
        }
        // Dialogs and popups created in initData are closed without null checks, so initData must
        // have run before the activity is destroyed.
        setRegionPanelVisible(false);
        updateCarButton(false);
        setRegionSheetExpanded(false);
        compassVerifyDialog.dismiss();
        scanDialog.dismiss();
        navFinishTopPopup.dismiss();
        navFinishBottomDialog.reset();
        navTopPanel.hide();
        navBottomPopup.dismiss();
        routePanel.reset();
        regionPopup.dismiss();
        MixpanelEvent.timeKeepSDKTrack();
        // A navigation still running is reported before the event queue is flushed.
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
        // skipResume marks a search launched by this screen; the engine then keeps its state and
        // no background stop is scheduled.
        if (sailsEngine != null && !skipResume) {
            if (sailsEngine.isLocationEngineStarted()) {
                wasLocating = true;
            } else {
                wasLocating = false;
            }
            // The next fix is treated as the first, so the map re-centres and re-zooms after the
            // user comes back.
            firstFix = true;

            // Message 3 is handled after 30 seconds in the background
            if (uiHandler != null)
                uiHandler.sendEmptyMessageDelayed(3, 30000L);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped in onLsrDataLoaded once the presenter answers.
        refreshLayout.setRefreshing(true);
        presenter.loadLsrData(lsrDataList, project.getBuildingId(), project.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Back within 30 seconds: the background stop of the pause is not due any more.
        if (uiHandler != null)
            uiHandler.removeMessages(3);
        if (skipResume) {
            skipResume = false;
            return;
        }
        // Locating restarts only if it was running at the pause; in route preview the navigate
        // button is re-enabled once the user is located in the map.
        if (sailsEngine != null && wasLocating) {
            sailsEngine.startLocatingEngine();
            if (isCurrentLocationInMap() && (routePanel != null && routePanel.isShowing()))
                routePanel.setNavigationEnabled(true);
        }
    }

    private void updateCompassRotation() {
        // Called on every map view change so the compass icon turns with the map.
        float rotationAngle = mapView.getRotationAngle();
        compassButton.setRotation(rotationAngle);
    }

    private void onClickNothing() {
        // Taps on empty map close an open share dialog first; in state 1 they act like back.
        logRegionClick("Nothing");
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
            return;
        }
        if (navState == 1) {
            onBackPressed();
        }
    }

    private void setupMagneticCalibration() {
        // Installed from mapContainer.post in initSailsMap, since the dialog is shown on
        // mapContainer.
        sailsEngine.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            private void showCalibration() {
                compassVerifyDialog.showWithMode(mapContainer, navState);
            }

            @Override
            public void onCalibrationTiltAngleUpdated(float xAngle, float yAngle, List<Integer> list, int direction) {
                // Tilt updates reach the dialog only while browsing.
                if (navState == 0) {
                    compassVerifyDialog.updateCompass(xAngle, yAngle, list);
                }
            }

            @Override
            public void onFinishCalibration() {
                calibrationFinished = true;
                compassVerifyDialog.dismiss();
            }

            @Override
            public void onNeedCalibration(int type) {
                // A request shows the dialog after 500 ms, only while browsing and only if no
                // calibration has finished yet.
                if (navState == 0 && !calibrationFinished) {
                    new Handler().postDelayed(() -> showCalibration(), 500L);
                }
            }
        });
    }

    private void updateNavigationView() {
        // Runs on the main thread for each engine floor change through onFloorChange. The panel
        // text is the ipsmap_you_location string, the building name when known, then the floor
        // description.
        if (locationPanel != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.ipsmap_you_location));
            if (lastBuildingName != null) {
                sb.append(lastBuildingName);
            }

            sb.append(IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
            locationPanel.setLocationText(sb.toString());
            updateFloorStatus();
        }

        // The car marker is refreshed only while browsing or showing a region.
        if (navState == 0 || navState == 1) {
            updateCarMarker();
        }

        // With real positioning the routing handler is re-enabled after a floor change and the map
        // zooms back to the project's navigation zoom; simulation leaves both alone.
        if (navState == 4 || navState == 5) {
            navTopPanel.setHighlight(false);
            if (positioningMode != 0 && routingManager != null) {
                routingManager.enableHandler();
            }
            if (positioningMode != 0) {
                mapView.setAnimationToZoom(Float.parseFloat("" + project.getNavigationZoom()));
            }
        }

        // After the first fix, a center-locked map keeps the picker and floor bar on the user's
        // floor.
        if (mapView.isCenterLock() && !firstFix) {
            floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
            updateFloorDisplay();
        }
    }

    private void zoomToRoute() {
        mapView.setMode(SAILSMapView.GENERAL);
        // Fit padding is the screen width minus 240 dp: a 1080 px screen at density 3 gives 1080 -
        // 720 = 360 px. The map is then turned to the project's angle.
        int padding = DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240f);
        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
        mapView.setRotationAngle((float) project.getAngle());
    }

    private void startLocating() {
        // Closes the Bluetooth restart dialog before locating resumes; restartBle's timeout checks
        // that dialog to know whether this has already run.
        bleRestartDialog.dismiss();
        sailsEngine.startLocatingEngine();
    }

    private void startLocatingOnUiThread() {
        // runOnUiThread runs the call at once when already on the main thread and posts it
        // otherwise, since the reset callback touches a dialog.
        runOnUiThread(() -> this.startLocating());
    }

    private void dismissLoadingDialog() {
        loadingDialog.dismiss();
    }

    private void showLoadPictureToast() {
        T.showShort(getString(R.string.ipsmap_locad_pic));
    }

    private void resetRouteZoom() {
        // Same fit as zoomToRoute; used 500 ms after a new target's floor is loaded in route
        // preview.
        mapView.setMode(SAILSMapView.GENERAL);
        int padding = DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 240f);
        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
        mapView.setRotationAngle((float) project.getAngle());
    }

    //load new map
    private void loadCloudBuildingMap() {
        // A building not yet cached gets the dialog built with 100, which receives progress below,
        // and a load timer; a cached building gets the dialog built with false, which is only
        // closed.
        if (!sailsEngine.hasCached(project.getBuildingId())) {
            MixpanelEvent.timeLoadMap();
            loadingDialog = new LoadingDialog(appContext, getString(R.string.ipsmap_loadCloudBuilding), 100);
            loadingDialog.show();
        } else {
            loadingDialog = new LoadingDialog(appContext, getString(R.string.ipsmap_loadCloudBuilding), false);
            loadingDialog.show();
        }

        L.e("ddddd", "getBuildingId" + project.getBuildingId());

        // The callback handles two flows. Cache hit: onCacheLoaded shows the map at once, and
        // later network progress only drives the thin loadingBar. Cache miss: progress goes to the
        // dialog, and the map is applied when the download reports done.
        sailsEngine.loadCloudBuilding(project.getToken(), project.getBuildingId(),
            new SAILS.OnLoadStatusCallback() {
                // Whether the cached map is already on screen; decides where progress goes and
                // whether "done" applies the map again.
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

                @Override
                public void onCacheLoaded() {
                    cacheReady = true;
                    // On both flows the GPS floor layer is set before applyBuildingMap loads
                    // floors.
                    sailsEngine.setGPSFloorLayer("" + project.getGpsFloorlayer());
                    runOnUiThread(this::onCacheReadyUi);
                }

                @Override
                public void onNetworkLoadingFailed(String message) {
                    L.e("sails", "load map fail");
                    MixpanelEvent.timeLoadMapTrack(false);
                    runOnUiThread(() -> showLoadError(message));
                }

                @Override
                public void onNetworkLoadingProgress(boolean done, int overallProgress) {
                    // Example on a cache hit: progress 40 shows the bar at 40 and "done" hides it.
                    // Screens opened from a POI link (request_target_id) show no bar.
                    if (!cacheReady) {
                        loadingDialog.setProgress(overallProgress);
                    } else if (cacheReady) {
                        if (getIntent().getStringExtra("request_target_id") == null) {
                            runOnUiThread(() -> updateLoadingProgress(overallProgress));
                        }
                    }
                    if (done && cacheReady) {
                        if (getIntent().getStringExtra("request_target_id") == null) {
                            runOnUiThread(() -> hideLoadingBar());
                        }
                    } else if (done && !cacheReady) {
                        // Cache miss finished: the load time is recorded, the GPS floor layer set,
                        // and the map applied and locating started on the main thread.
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

                // A failure only reports the message and closes the dialog; the map stays
                // unapplied and locating is not started.
                private void showLoadError(String message) {
                    T.showShort(message);
                    dismissLoadingDialog();
                }
            });
    }


    private void refreshRouteOverlays() {
        // Rebuilds the floor-change markers and labels for the floor being browsed; the old
        // overlay is removed first so it is never added twice.
        listOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(listOverlay)) {
            mapView.getDynamicOverlays().remove(listOverlay);
        }


        // currentFloorName is read with Integer.parseInt, so floor names must be numeric once a
        // route guide exists.
        if (!TextUtils.isEmpty(currentFloorName) && routeGuide != null) {
            markerList = routeGuide.getFloorSteps(sailsEngine, Integer.parseInt(currentFloorName));
            // startMarkers is rebuilt in step with markerList; the map click handler maps a tapped
            // marker back to its step by index.
            startMarkers = new ArrayList<>();
            if (markerList != null) {
                for (int i = 0; i < markerList.size(); i++) {
                    NavigationData step = markerList.get(i);
                    // The label is ipsmap_look, the description of the floor the step comes from,
                    // then ipsmap_route, placed beside the ipsmap_switch_floor_first icon.
                    String lookText = getString(R.string.ipsmap_look) + IpsUtils
                        .getFloorDescription(sailsEngine, step.getPreFloor()) + getString(R.string.ipsmap_route);
                    L.e("ddd", "getPreFloor: " + lookText);
                    SAILS.GeoNode geoNode = step.getGeoNode();
                    Drawable drawable = getResources().getDrawable(R.drawable.ipsmap_switch_floor_first);
                    stepStartMarker = new Marker(
                        new GeoPoint(geoNode.latitude, geoNode.longitude),
                        Marker.boundCenter(drawable));
                    startMarkers.add(stepStartMarker);
                    listOverlayItems.add(stepStartMarker);
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint.setTextSize(DensityUtils.sp2px(appContext, 14f));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    TextOverlay textOverlay = new TextOverlay(
                        new GeoPoint(geoNode.latitude, geoNode.longitude),
                        lookText + FLOOR_SEPARATOR_DASH,
                        textPaint, textPaint);
                    // On screens of density 240 or less the label is rebuilt with shorter padding.
                    if (DensityUtils.getDensity(this) <= 240) {
                        textOverlay = new TextOverlay(
                            new GeoPoint(geoNode.latitude, geoNode.longitude),
                            lookText + "  -  -  -  -  ",
                            textPaint, textPaint);
                    }
                    listOverlayItems.add(textOverlay);

                }
            }
            // Steps arriving on this floor get the ipsmap_switch_floor_last icon and a label
            // naming the floor they lead to; endMarkers stays index-aligned with endFloorMarkers.
            endFloorMarkers = routeGuide.getStepsWithHint(Integer.parseInt(currentFloorName));
            endMarkers = new ArrayList<>();
            if (endFloorMarkers != null) {
                for (int i = 0; i < endFloorMarkers.size(); i++) {
                    NavigationData step = endFloorMarkers.get(i);
                    String toLookText = getString(R.string.ipsmap_look) + IpsUtils
                        .getFloorDescription(sailsEngine, step.getToFloor()) + " " + getString(R.string.ipsmap_route);
                    L.e("ddd", "toFloor: " + toLookText);
                    SAILS.GeoNode stepNode = step.getGeoNode();
                    Drawable drawable = getResources().getDrawable(R.drawable.ipsmap_switch_floor_last);
                    endMarker =
                        new Marker(new GeoPoint(stepNode.latitude, stepNode.longitude), Marker.boundCenter(drawable));
                    endMarkers.add(endMarker);
                    listOverlayItems.add(endMarker);
                    TextPaint floorTextPaint = new TextPaint();
                    floorTextPaint.setAntiAlias(true);
                    floorTextPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    floorTextPaint.setTextSize(DensityUtils.sp2px(appContext, 14f));
                    floorTextPaint.setTextAlign(Paint.Align.CENTER);
                    L.e("dddd", " toFloor" + toLookText);
                    TextOverlay textOverlay = new TextOverlay(
                        new GeoPoint(stepNode.latitude, stepNode.longitude),
                        toLookText + FLOOR_SEPARATOR_DASH, floorTextPaint, floorTextPaint);
                    if (DensityUtils.getDensity(this) <= 240) {
                        textOverlay = new TextOverlay(
                            new GeoPoint(stepNode.latitude, stepNode.longitude),
                            toLookText + FLOOR_SEPARATOR_SHORT, floorTextPaint, floorTextPaint);
                    }
                    listOverlayItems.add(textOverlay);
                }
            }
        }
        // The overlay is added back even when no steps exist, leaving an empty layer.
        mapView.getDynamicOverlays().add(listOverlay);
    }

    private void applyBuildingMap() {
        // Nothing is set up when the engine reports no floors; routingManager then stays null and
        // the search, voice-search and navigate actions return early.
        if (!sailsEngine.getFloorNameList().isEmpty()) {

            if (project.getFloorName() != null) {
                mapView.loadFloorMap(project.getFloorName());
            }

            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            // The camera starts at the project's zoom and angle, centred on the project's centre
            // point when one is set.
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getZoom()));
            mapView.setAnimatingToRotationAngle((float) project.getAngle());

            // Baseline that navigationZoom is compared with during navigation.
            navigationZoom = project.getNavigationZoom();
            centerMapOnBuilding();
            mapView.getMapViewPosition().getZoomLevel();
            setupFloorSwitcher();

            // Routing needs the loaded map view; the link handling below can only select targets
            // after this.
            initRoutingManager();


            String requestTargetId = getIntent().getStringExtra("request_target_id");
            // A POI link id makes the presenter load that POI; the result comes back through
            // onPoiSelected.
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
            // Group-invite extras (map_id and group_id) ask whether to join; a location-share link
            // (map_id, name, floor, lat, lng) selects that point as the target. lat and lng must
            // parse as doubles.
            if (!TextUtils.isEmpty(getmapId) && !TextUtils.isEmpty(getGroupId)) {
                new ConfirmDialog(appContext,
                    getString(R.string.ipsmap_join_group),
                    (dialogInterface, i) -> onShareStopConfirm(getGroupId, dialogInterface, i),
                    (dialogInterface, i) -> onConfirmDialogClick(dialogInterface, i));
            } else if (!TextUtils.isEmpty(getmapId) && !TextUtils.isEmpty(getLocName) &&
                !TextUtils.isEmpty(getLocFloor) && !TextUtils.isEmpty(getLocLat) && !TextUtils.isEmpty(getLocLng)) {
                LocationRegionData getTargetRegion = new LocationRegionData(getLocName, getLocFloor, Double.parseDouble(getLocLng), Double.parseDouble(getLocLat));
                // Passing true as otherFlag reaches setTargetRegion as "arrived", which with no
                // start set uses the ipsmap_loc_point_shank icon.
                selectRegion(getTargetRegion, "target", true);
                regionPopup.setBottomVisible(false);
            }
        }
    }


    private void centerMapOnBuilding() {
        ParseGeoPoint buildingCenter = project.getCenterPoint();
        // A zero latitude or longitude counts as "no centre", and the camera is left where it is.
        if (buildingCenter != null && buildingCenter.getLongitude() != 0
            && buildingCenter.getLatitude() != 0) {
            mapView.setAnimationMoveMapTo(
                new GeoPoint(buildingCenter.getLatitude(), buildingCenter.getLongitude()));
        }
    }

    private void createStopDialog() {
        // Confirm records the car at the region near the user and opens the car info dialog; it
        // needs a fix inside the map. The dialog is built once and reused.
        stopNavDialog = new ConfirmDialog(appContext, getString(R.string.ipsmap_dialog_content_stop_ok),
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isCurrentLocationInMap()) {
                        LocationRegionData data = findNearbyRegion();
                        isCarChecking = true;
                        stopNavDialog.dismiss();
                        updateRegionInfo(data);
                    } else {
                        T.showShort(R.string.ipsmap_toast_fail_location);
                    }
                }
            }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopNavDialog.dismiss();
            }
        });
    }

    private void toggleCenterLock() {
        // Clears the translucent "you are here" items first. The cycle is general, then center
        // lock, then center lock with heading, then center lock again. In search results (state 2)
        // heading follow is not added.
        guideOverlayItems.clear();
        // Outside the building no lock is possible, and the map drops to general mode.
        if (!sailsEngine.isInThisBuilding()) {
            T.showShort(R.string.ipsmap_not_in_this_building);
            mapView.setMode(SAILSMapView.GENERAL);
            return;
        }
        if (mapView.isCenterLock()) {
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

    private void simulateNextNode() {
        // Acts only in simulation while navigating, with the simulated position inside the map.
        if (isCurrentLocationInMap() && navState == 4 && positioningMode == 0) {
            if (routeNodes != null && routeNodes.size() > 0) {
                SAILS.GeoNode node = routeNodes.get(0);
                sailsEngine.setSimulationFloor("" + node.floornumber);
                sailsEngine.setSimulationLongitude(node.longitude);
                sailsEngine.setSimulationLatitude(node.latitude);
                SAILS.GeoNode targetNode;
                // The heading aims 14 nodes ahead, or at the last node on shorter lists: with 40
                // nodes left it aims at node 14, with 5 left at node 4. When that node is on
                // another floor, the previous heading is kept.
                if (routeNodes.size() >= 15) {
                    targetNode = routeNodes.get(14);
                } else {
                    targetNode = routeNodes.get(routeNodes.size() - 1);
                }
                if (targetNode != null && node != null && targetNode.floornumber == node.floornumber) {
                    double heading = SAILS.GetBearDegree(
                        node.longitude, node.latitude,
                        targetNode.longitude, targetNode.latitude);
                    sailsEngine.setSimulationUserHeading(heading);
                }
                // Removing the head is what moves the simulation along; at one step per 100 ms
                // tick the position passes ten nodes a second.
                routeNodes.remove(0);
            }
        }
    }

    private void trackNavigationEvent() {
        // Needs both ends of the route; otherwise nothing is sent.
        if (startRegion != null && targetRegion != null) {
            double progress = 0;
            // A finished route reports 1. Otherwise progress is the share covered: a route of 200
            // at the start with 50 remaining gives 1 - 50/200 = 0.75; if the remaining distance
            // exceeds the start length, progress stays 0.
            if (navState == 6) {
                progress = 1;
            } else {
                // share of the route already covered
                if (buildingIndex <= floorIndex) {
                    progress = 1 - buildingIndex / (double) floorIndex;
                }
            }
            String startName = startRegion.getName();
            // The event gets the fixed "My Location" name instead of the localised string.
            if (startRegion == PathRoutingManager.MY_LOCATION && isCurrentLocationInMap()) {
                startName = "My Location";
            }
            MixpanelEvent.navigation((positioningMode == 0), startName,
                targetRegion.getName(), floorIndex, IpsUtils.getDistanceTime(elapsedSeconds),
                progress, clickSource);
        }
    }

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

        // Positioning goes back to 1, or 2 for Wi-Fi projects, before the mode is applied.
        positioningMode = 1;
        if (project != null && project.isWiFi()) {
            positioningMode = 2;
        }
        applyLocationMode();
        firstFix = true;

        if (floorMap.size() > 1) {
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
        }

        // Without an in-map fix the camera returns to the project's floor, zoom, angle and centre.
        if (!isCurrentLocationInMap()) {
            mapView.loadFloorMap(project.getFloorName());
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getZoom()));
            mapView.setAnimatingToRotationAngle((float) project.getAngle());
            centerMapOnBuilding();
        }
        setRegionPanelVisible(true);
    }

    private void updateCarMarker() {
        // The previous car overlay is always removed. A new one is drawn only on the car's floor,
        // outside share groups, and when both coordinates are non-zero.
        String fourString = carCheckData.getFloor();
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        if (inShareGroup ||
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
        // Returns early when the floor has no description, leaving the bar as it was.
        String floorIndex = IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
        if (TextUtils.isEmpty(floorIndex)) {
            return;
        }
        eyeLocationLayout.setVisibility(View.GONE);

        floorBar.setVisibility(View.VISIBLE);
        floorNameText.setVisibility(View.VISIBLE);
        floorNameText.setText(floorIndex);
        if (sailsEngine.getCurrentInBuildingName() != null && sailsEngine.getCurrentInBuildingName().label != null) {
            // An arrival is spoken when the building differs from the last one shown (or none was
            // shown yet) and from the last one announced. Example: moving from A to B announces B;
            // staying in B says nothing.
            if (lastBuildingName == null || (!TextUtils.isEmpty(lastBuildingName) && !lastBuildingName
                .equals(sailsEngine.getCurrentInBuildingName().label))) {
                if (sdkConfig != null) {
                    String getBuilding = sailsEngine.getCurrentInBuildingName().label;
                    if (lastArrivedBuilding == null || !lastArrivedBuilding.equals(getBuilding)) {
                        lastArrivedBuilding = getBuilding;
                        sdkConfig
                            .speakThrottled(getString(R.string.ipsmap_arrive) + getBuilding, true);
                    }
                }
            }

            buildingNameText.setVisibility(View.VISIBLE);
            buildingNameText.setText(sailsEngine.getCurrentInBuildingName().label);
            lastBuildingName = sailsEngine.getCurrentInBuildingName().label;
        }

        // The bar fades over 4 s and is made visible again on the next call.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(floorBar, "alpha", 1.0f, 0.0f);
        objectAnimator.setDuration(4000);
        objectAnimator.start();
    }

    private void hideRecommendations() {
        // Removes the car marker and hides every car control; called when search results, a region
        // or a route take over the screen.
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
        // Runs after each browse-floor change. Browsing the user's floor shows
        // ipsmap_location_now; another floor shows ipsmap_look_over with that floor.
        eyeLocationLayout.setVisibility(View.VISIBLE);
        floorBar.setVisibility(View.VISIBLE);
        buildingNameText.setVisibility(View.GONE);
        floorNameText.setVisibility(View.GONE);
        guideOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(guideOverlay)) {
            mapView.getDynamicOverlays().remove(guideOverlay);
        }
        if (sailsEngine.getFloor().equals(currentFloorName)) {
            floorStatusText.setText(getString(R.string.ipsmap_location_now) + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
            eyeLocationIcon.setBackground(appContext.getResources().getDrawable(R.drawable.ipsmap_mylocation_black));
        } else {
            floorStatusText.setText(getString(R.string.ipsmap_look_over) + IpsUtils.getFloorDescription(sailsEngine, currentFloorName));
            // With real positioning on another floor, a translucent marker and label are placed at
            // the user's position. The marker is stored in startMarker, so the map click handler
            // toggles center lock when it is tapped.
            if(isCurrentLocationInMap() && positioningMode != 0) {
                Drawable translucentPoint = getResources().getDrawable(R.drawable.ipsmap_loc_point_translucent);
                startMarker = new Marker(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()), Marker.boundCenter(translucentPoint));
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
            eyeLocationIcon.setBackground(appContext.getResources().getDrawable(R.drawable.ipsmap_eyes));
        }
        // The eye layout fades over 4 s.
        ObjectAnimator animatorBouth = ObjectAnimator.ofFloat(eyeLocationLayout, "alpha", 1.0f, 0.0F);
        animatorBouth.setDuration(4000);
        animatorBouth.start();
    }

    private void updateRouteOverlay() {
        // Used when the target changes in a routed preview. Start and target markers are drawn
        // only on the browsed floor, the target also not while routing to the car; floor-change
        // overlays are rebuilt and the route overlay is added back last.
        overlayItems.clear();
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
        // Needs both ends; otherwise nothing changes. The engine's route cache is cleared so the
        // next routing uses the current endpoints.
        if (startRegion != null && targetRegion != null) {
            overlayItems.clear();
            sailsEngine.clearRouteCache();
            // A chosen group member is marked when on the browsed floor.
            if(friendRegion != null && mapView.getCurrentBrowseFloorName().equals(friendRegion.getFloorName())) {
                Marker marker = new Marker(new GeoPoint(friendRegion.getLatitude(), friendRegion.getLongitude()), Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_friend)));
                overlayItems.add(marker);
            }
            if (getFloorNameOf(startRegion) != null && getFloorNameOf(startRegion).equals(mapView.getCurrentBrowseFloorName())) {
                GeoPoint geoPoint = new GeoPoint(startRegion.getCenterLatitude(), startRegion.getCenterLongitude());
                Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_start)));
                overlayItems.add(marker);
            }
            // The target marker is added when it is on the start's floor, or on the user's floor
            // when starting from MY_LOCATION, and never while routing to the parked car.
            if (((getFloorNameOf(startRegion) != null && targetRegion.getFloorName().equals(getFloorNameOf(startRegion))) || (startRegion == PathRoutingManager.MY_LOCATION && targetRegion.getFloorName().equals(sailsEngine.getFloor()))) && !regionClickLocked) {
                GeoPoint geoPoint = new GeoPoint(targetRegion.getCenterLatitude(), targetRegion.getCenterLongitude());
                Marker marker = new Marker(geoPoint, Marker.boundCenterBottom(getResources().getDrawable(R.drawable.ipsmap_loc_point_target)));
                overlayItems.add(marker);
            }
            // Route mode 10 is set here, replacing any transport picked earlier in the route
            // panel; the listener from initRoutingManager handles what routing reports next.
            routingManager.setRouteMode(10);
            routingManager.enableHandler();
            if (mapView.getDynamicOverlays().contains(routeOverlay)) {
                mapView.getDynamicOverlays().remove(routeOverlay);
            }
            mapView.getDynamicOverlays().add(routeOverlay);
        }
    }

    private void animateSheetTranslation() {

        // Lifts the bottom button bar above whichever panel the state shows: 150 dp for the region
        // popup, the route or navigation panel's height, the sheet's peek height, the location
        // panel's current height while browsing, and 0 after finishing. State 5 hits the default,
        // so the bar stays where navigating left it.
        float startY = bottomLayout.getTranslationY();
        switch (navState) {
            case 1:
                ObjectAnimator animatorStart = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY, -DensityUtils.dp2px(appContext,150.0f));
                animatorStart.setDuration(300);
                animatorStart.start();
                return;
            case 3:
                ObjectAnimator routeAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY, (float) (-this.routePanel.getPopupHeight()));
                routeAnimator.setDuration(300);
                routeAnimator.start();
                return;
            case 4:
                ObjectAnimator navAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY, (float) (-this.navBottomPopup.getPopupHeight()));
                navAnimator.setDuration(300);
                navAnimator.start();
                return;
            case 0:
                BottomSheetPanel panel = locationPanel;
                float p = 0.0f;
                if (panel != null) {
                    p = -panel.getCurrentHeight();
                }
                ObjectAnimator browseAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY, p);
                browseAnimator.setDuration(300);
                browseAnimator.start();
                return;
            case 2:
                ObjectAnimator pathAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY,( -this.regionSheet.getPeekHeight()));
                pathAnimator.setDuration(300);
                pathAnimator.start();
                return;
            case 6:
                ObjectAnimator resetAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", startY, 0.0f);
                resetAnimator.setDuration(300);
                resetAnimator.start();
                return;
            default:
                return;
        }
    }

    private void startCountdownTimer() {
        // Restarts from 5 on every call, so each map drag while paused pushes the resumption back;
        // the first tick comes after 100 ms, then one per second.
        cancelTimer();
        countdownSeconds = 5;
        countdownTimer = new Timer();
        this.countdownTimer.schedule(new CountdownTask(), 100, 1000);
    }

    private void startPollTimer() {
        // Replaces any running simulation timer; ticks every 100 ms.
        if (simulationTimer != null) {
            simulationTimer.cancel();
        }
        this.simulationTimer = new Timer();
        simulationTimer.schedule(new SimulationTickTask(),100,100);
    }

    private void startElapsedTimer() {
        // Counting starts one second after navigation begins, from 0.
        elapsedSeconds = 0;
        this.elapsedTimer = new Timer();
        elapsedTimer.schedule(new ElapsedTimeTask(),1000,1000);
    }

    private void startRefreshTimer() {
        // The first refresh comes five seconds after joining, then one every five seconds.
        this.refreshTimer = new Timer();
        this.shareTickTask = new ShareTickTask();
        this.refreshTimer.schedule(shareTickTask,5000,5000);
    }

    /**
     * 清除车辆检查
     */
    private void clearCarCheck() {
        // Clears the record, stores an empty string (which loadCarCheckData skips, keeping the
        // in-memory object), closes the find-car dialog and refreshes the car controls.
        if(carCheckData != null) {
            carCheckData.clear();
            SpUtils.setCarCheckDatas(appContext, "", project.getObjectId());
            findCarDialog.dismiss();
            refreshFindCarState();
        }else{
            com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_query_error));
        }
    }

    /**
     * 保存位置到Parse
     */
    private void saveLocationToParse() {
        // Uploads only with a running engine and an in-map fix. isQuit false keeps this device
        // listed as active; save errors go to logParseError.
        if ((locationShare != null) && sailsEngine.isLocationEngineStarted() && isCurrentLocationInMap()) {
            ParseGeoPoint point = new ParseGeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
            String currentFloor = sailsEngine.getFloor();
            locationShare.put("floor", currentFloor);
            locationShare.put("location", point);
            locationShare.put("isQuit", false);
            locationShare.saveInBackground(XJMapActivity::logParseError);
        }
    }

    private void applyLocationMode() {
        // Called before startLocatingEngine in toggleLocating and wherever positioningMode
        // changes.
        if (sailsEngine == null || mapView == null) return;

        // positioningMode is 0, 1 or 2; any other value leaves the engine mode unchanged but still
        // updates the map mode below.
        switch (positioningMode) {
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

        // Inside the building the map locks onto the user and follows the phone heading; outside
        // it stays in general mode.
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


        // Callers set navState first; each case then reshapes panels, markers and engine for that
        // state.
        switch (navState) {
            case 6:
                // Finish: closes the exit dialog, reports the route, moves the bar back, stops
                // routing and shows the summary.
                if((confirmExitDialog != null)&&confirmExitDialog.isDialogShowing()){
                    confirmExitDialog.dismissDialog();
                }

                trackNavigationEvent();

                animateSheetTranslation();

                routingManager.disableHandler();
                overlayItems.clear();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                // This text is replaced by setFloorPanelVisible(true) below, which writes it again
                // with IpsUtils.getTimeStr for the time.
                navFinishTopPopup.setDistanceTime(getString(R.string.ipsmap_distance) + floorIndex + getString(R.string.ipsmap_left_mile) + IpsUtils.getDistanceTime(elapsedSeconds));
                String start;
                // Start label: "my location" with the building and floor captured by
                // setStartRegion, or else the region name with its building and floor.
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
                navFinishTopPopup.setStartRegion(start);
                String end;
                String endname = targetRegion.getName();
                if (sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude()) != null) {
                    endname = endname + "    " + sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude()).label;
                }
                end = endname + "(" + targetRegion.getFloorDescription() + ")";

                navFinishTopPopup.setTargetRegion(end);
                setFloorPanelVisible(true);
                // Arriving at the parked car with real positioning outside a group clears the car
                // record.
                if(regionClickLocked  && positioningMode == 1 && !inShareGroup) {
                    clearCarCheck();
                }
                vibrate();
                break;
            case 4:
                // Navigating: the picker and route panel go away; the navigation panels and
                // navigation marker appear.
                floorPicker.setVisibility(View.GONE);
                animateSheetTranslation();
                updateRegionViews(false);
                setPanelVisible(true);
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_nav, R.drawable.ipsmap_loc_point_nav, null, 75);
                // Simulation places the simulated user at the start and routes from MY_LOCATION,
                // so the route follows the simulated position.
                if (positioningMode == 0) {
                    sailsEngine.setSimulationLongitude(startRegion.getCenterLongitude());
                    sailsEngine.setSimulationLatitude(startRegion.getCenterLatitude());
                    sailsEngine.setSimulationFloor(startRegion.getFloorName());
                    routingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
                }
                applyLocationMode();
                // updateMapZoom starts the engine and, in simulation, the node feed.
                updateMapZoom();
                break;
            case 3:
                searchBarLayout.setVisibility(View.GONE);
                // Route preview defaults the start to the user's location when located and no
                // start is set.
                if (isCurrentLocationInMap() && startRegion == null) setStartRegion(PathRoutingManager.MY_LOCATION);
                showRoute();
                setRegionPanelVisible(false);
                updateLocationInfo(false);
                updateRegionViews(true);
                updateCarButton(false);
                animateSheetTranslation();
                break;
            case 2:
                setRegionSheetExpanded(true);
                updateCarButton(false);
                animateSheetTranslation();
                hideRecommendations();
                break;
            case 1:
                // Showing a region closes any share dialog; the popup appears only when a target
                // is set.
                if (shareDialog != null)
                    shareDialog.dismiss();
                if (targetRegion != null) {
                    mapView.setMode(SAILSMapView.GENERAL);
                    updateLocationInfo(true);
                    updateCarButton(false);
                    animateSheetTranslation();
                }
                break;
            case 0:
                // Full reset to browsing. It also drops the share group locally (row, dialog,
                // flag) without writing to the server. The refresh timer is left running; its next
                // tick cancels it because the group flag is now false.
                searchBarLayout.setVisibility(View.VISIBLE);
                setRegionPanelVisible(false);
                locationShare = null;
                locShareDialog = null;
                inShareGroup= false;
                searchEdit.setText("");

                startRegion = null;
                targetRegion = null;
                friendRegion= null;
                markerList = null;
                endFloorMarkers = null;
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
                // Positioning returns to 1, or 2 for Wi-Fi projects.
                positioningMode = 1;
                if ((project != null) && project.isWiFi()) {
                    positioningMode = 2;
                }
                applyLocationMode();
                firstFix = true;

                if(floorMap.size()>1){
                    floorPicker.setVisibility(View.VISIBLE);
                    floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
                }
                updateLocationInfo(false);

                setRegionSheetExpanded(false);
                updateRegionViews(false);
                setPanelVisible(false);

                setFloorPanelVisible(false);
                refreshFindCarState();

                // Without an in-map fix the camera returns to the project's defaults.
                if(!isCurrentLocationInMap()){
                    mapView.loadFloorMap(project.getFloorName());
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
        // Draws ids until one is absent from recognizedTextList, the list given to
        // showShareGroupDialog.
        String randomGroupId;
        do {
             randomGroupId = IpsUtils.getRadomGroupId();
        }while (isInSearchList(randomGroupId));
        return randomGroupId;
    }

    private void toggleLocating() {
        // Stops a running engine or starts a stopped one; the load callbacks call it right after
        // the building map is applied.
        if (sailsEngine != null) {
            if (sailsEngine.isLocationEngineStarted()) {
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                sailsEngine.stopLocatingEngine();
                mapView.setMode(SAILSMapView.GENERAL);

            } else {
                // Project thresholds and the high beacon density flag are set before the engine
                // starts.
                sailsEngine.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());
                sailsEngine.setEnvironmentIsHighBeaconDensity(true);
                // The mode must be applied before startLocatingEngine so the engine starts in the
                // mode matching positioningMode.
                applyLocationMode();
                sailsEngine.startLocatingEngine();
                // A GPS offset is applied only when both components are non-zero.
                if(project.getGpsoffsetLat() !=0 && project.getGpsoffsetLon() !=0) {
                    sailsEngine.setGPSOffset(new GeoPoint(project.getGpsoffsetLat(), project.getGpsoffsetLon()));
                }
                MixpanelEvent.timeLocationFix();
                MixpanelEvent.isInThisMap(inMap);
            }
            // Either way, the searchable region list is rebuilt on a background thread and stored
            // in DataHolder.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<LocationRegionData> locationRegionDataList = buildLocationRegionList();
                    DataHolder.getInstance().setLocationRegions(locationRegionDataList);
                }
            }).start();
        }
    }

    /**
     * 构建位置区域列表，为空时返回已缓存的列表
     * @return
     */
    private ArrayList<LocationRegionData>buildLocationRegionList(){
        // Walks every floor's regions, leaving out types freedom, boundary and lock and keeping
        // regions with no type. An empty result returns DataHolder's current list, so a build that
        // finds nothing keeps the earlier data.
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
        return locationRegionDataList.size() == 0 ? DataHolder.getInstance().getLocationRegions() : locationRegionDataList;
    }

    private LocationRegionData findNearbyRegion() {
        // Takes the first region the user is inside whose type is null or not parking, freedom,
        // boundary or lock. The name comes from the region, the coordinates from the user's
        // position.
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
        // When none qualifies, the nearest region on the user's floor is used; if that also finds
        // none, the result has no name or floor.
        if (TextUtils.isEmpty(regionData.getFloorName())) {
            regionData = findNearestRegionOnFloor();
        }
        return regionData;
    }

    private LocationRegionData findNearestRegionOnFloor() {
        // Same filter as findNearbyRegion, over all regions on the user's floor sorted by path
        // length, so the first one that passes is the nearest.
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
        return regionData;
    }

    /** Current map zoom level rounded to one decimal place. */
    private double getRoundedZoomLevel() {
        // US symbols keep the decimal point parseable in any locale. Example: 17.46 formats as
        // "17.5" and returns 17.5, so exact comparisons with the project's navigation zoom are not
        // upset by float noise.
        float rawZoom = mapView.getMapViewPosition().getZoomLevel();
        return Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US)).format(rawZoom));
    }

    /**
     * Starts locating, feeds the first route node to the simulation in simulation mode,
     * and keeps a center-locked map at the navigation zoom level.
     */
    private void updateMapZoom() {
        sailsEngine.startLocatingEngine();
        // In simulation mode (positioningMode 0) the route is interpolated and the simulation starts
        // at the first node's floor and coordinates; an empty list leaves the simulation and poll
        // timer untouched.
        if (positioningMode == 0) {
            routeNodes = routeGuide.interpolateNodes(sailsEngine);
        }
        if (routeNodes != null && positioningMode == 0) {
            if (routeNodes.size() > 0) {
                SAILS.GeoNode firstNode = routeNodes.get(0);
                sailsEngine.setSimulationFloor("" + firstNode.floornumber);
                sailsEngine.setSimulationLongitude(firstNode.longitude);
                sailsEngine.setSimulationLatitude(firstNode.latitude);
                startPollTimer();
            }
        }
        // Example with navigation zoom 20: outside any building a locked map goes to 19, inside
        // one to 20. A map already at that zoom, or not locked, is left alone.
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
        // The path paint is 8 px per density unit wide and the stroke paint 13; both are
        // round-capped and round-joined strokes.
        routingManager.getPathPaint().setColor(-11955998);
        routingManager.getPathPaint().setStyle(Paint.Style.STROKE);
        routingManager.getPathPaint().setAlpha(255);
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

        // Default route mode 10; showRoute sets it again before each routing.
        routingManager.setRouteMode(10);
        routingManager.locationRegionCrossable(true);

        markerManager = mapView.getMarkerManager();
        // routeOverlay and its item list are created here, so overlayItems is null until the map
        // has been applied.
        overlayItems = (routeOverlay = new ListOverlay()).getOverlayItems();

        routingManager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {

            /**
             * In preview, fits the route on screen and rebuilds the route guide;
             * while navigating, re-enters the navigating state.
             */
            private void refreshNavState() {
                if (navState != 4 && navState != 5) {
                    if (navState == 3) {
                        mapView.setMode(SAILSMapView.GENERAL);
                        int padding = DensityUtils.getScreenWidth(appContext)
                                - DensityUtils.dp2px(appContext, 240.0F);
                        mapView.autoSetMapZoomAndView(routingManager.getCurrentFloorRoutingPathNodes(), padding);
                        updateTransferHints();
                        if (routePanel.isShowing()) {
                            animateSheetTranslation();
                        }
                        if (routeGuide != null) {
                            routeGuide.clear();
                        }
                        // The old route guide is cleared before this null check, so a null path
                        // leaves routeGuide cleared and not rebuilt.
                        List<SAILS.GeoNode> routePath = routingManager.getCurrentAllPathNodes();
                        if (routePath == null) {
                            return;
                        }
                        // A path of 10000 nodes or more is treated as a location error, and the
                        // screen resets to browsing.
                        if (routePath.size() >= 10000) {
                            T.showShort(getString(R.string.ipsmap_location_error));
                            navState = 0;
                            applyNavigationState();
                            return;
                        }
                        routeGuide = new RouteGuide(sailsEngine, routePath);
                    }
                } else {
                    navState = 4;
                    applyNavigationState();
                }
            }

            @Override
            public void onRouteSuccess() {
                // routeReady gates the navigate and simulate buttons.
                routeReady = true;
                // The route view is refreshed after 100 ms, and the floor-change overlays after
                // 500 ms unless the screen is back to browsing.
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
                // Arrival counts only on the target's floor while navigating; real and simulated
                // runs speak different constants. Unlike the distance check, this path changes
                // state whatever followEnabled is.
                if (positioningMode != 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                        && (navState == 4 || navState == 5)) {
                    if (followEnabled) {
                        sdkConfig.speakThrottled(IpsConstants.NAV_REACH_REAL, true);
                    }
                    navState = 6;
                    applyNavigationState();
                }
                if (positioningMode == 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                        && (navState == 4 || navState == 5)) {
                    if (followEnabled) {
                        sdkConfig.speakThrottled(IpsConstants.NAV_REACH_SIMU, true);
                    }
                    navState = 6;
                    applyNavigationState();
                }
            }

            private void recenterMap() {
                // Checks again after the 500 ms delay that the user is outdoors, locked and at the
                // default zoom before stepping one level under the navigation zoom.
                if (sailsEngine.getCurrentInBuildingName() == null && mapView.isCenterLock() && navigationZoom == project.getNavigationZoom()
                        && getRoundedZoomLevel() != (project.getNavigationZoom() - 1.0)) {
                    mapView.clearAnimation();
                    mapView.setAnimationToZoom(Float.parseFloat("" + (project.getNavigationZoom() - 1.0)));
                }
            }

            private void resumeTurnHint(NavigationData navData) {
                // Runs 5 s after a type-three voice point; the hint is dropped when the user is
                // now on a different floor from the hint's node.
                canRemind = true;
                if (navData.getVoicePointIndex() == NavigationData.TYPE_THREE) {
                    SAILS.GeoNode hintNode = navData.getGeoNode();
                    // Skip the hint while the current floor differs from the hint node's floor.
                    if (isCurrentLocationInMap() && sailsEngine.getFloorNumber() != hintNode.floornumber) {
                        return;
                    }
                    navTopPanel.showNavStep(navData, sailsEngine);
                    if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                        sdkConfig.speakReplacingMinus(navData.getNavigationVoiceText(), false);
                        navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                        routeGuide.updateStep(navData);
                    }
                }
            }

            @Override
            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> floorInfoList, int remainingPathDistance) {
            }

            @Override
            public void onReachNearestTransferDistanceRefresh(int transferDistance, int nextTurnDistance) {
            }

            @Override
            public void onTotalDistanceRefresh(int remainingPathDistance) {
                // Example: callbacks 1 to 4 return at once, the fifth is handled and the counter
                // starts again.
                distanceRefreshCount++;
                if (distanceRefreshCount < 5) return;
                distanceRefreshCount = 0;
                // In preview the remaining distance is the whole route, kept for the finish
                // summary and the progress ratio.
                if (navState == 3) {
                    floorIndex = remainingPathDistance;
                    distanceTimeText = IpsUtils.getDistanceTime(remainingPathDistance);
                } else if (navState == 4 || navState == 5) {
                    // Remaining distances over 10000 are stored but nothing else is done with
                    // them.
                    buildingIndex = remainingPathDistance;
                    if (remainingPathDistance > 10000) {
                        return;
                    }
                    // The remaining-distance hint is shown only while moving (state 4), not while
                    // paused.
                    if (navState == 4) {
                        String desc = getString(R.string.ipsmap_left)
                                + remainingPathDistance + getString(R.string.ipsmap_need_time)
                                + IpsUtils.getDistanceTime(remainingPathDistance);
                        navBottomPopup.showHint(desc);
                    }
                    String floorLabel = "";
                    if (sailsEngine.getCurrentInBuildingName() != null) {
                        floorLabel = sailsEngine.getCurrentInBuildingName().label
                                + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    } else {
                        floorLabel += IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    }
                    navBottomPopup.setCurrentFloor(floorLabel);
                    SAILS.GeoNode currentPoint = new SAILS.GeoNode(
                            sailsEngine.getLongitude(), sailsEngine.getLatitude());
                    currentPoint.floornumber = sailsEngine.getFloorNumber();
                    // RouteGuide works out the step for the current position and may add items to
                    // guideOverlay.
                    NavigationData navData = routeGuide.getGuidance(currentPoint, sailsEngine,
                            routingManager.getCurrentAllPathNodes(),
                            guideOverlayItems, guideOverlay, mapView, appContext, positioningMode);
                    // Zoom follows the building: outdoors a delayed step to one level under
                    // navigation zoom, indoors straight to navigation zoom, both only while
                    // navigationZoom still matches a default.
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
                        // Steps whose text starts with the arrive string do not replace the top
                        // panel.
                        if (navData.getNavigationText() == null
                                || !navData.getNavigationText().startsWith(getString(R.string.ipsmap_arrive))) {
                            navTopPanel.showNavStep(navData, sailsEngine);
                        }
                        onRouteStatus(navData);
                        // Forced voice points play once each: MODE_ONE means not yet played, and
                        // the point moves to MODE_TWO after speaking and is written back to the
                        // guide.
                        if (navData.isForcePlay() && followEnabled) {
                            if (navData.getVoicePointIndex() == NavigationData.TYPE_TWO) {
                                if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                                    sdkConfig.speakReplacingMinus(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    routeGuide.updateStep(navData);
                                }
                            }
                            if (navData.getNaviDirection() == 10) {
                                if (navData.getVoicePoints().get(navData.getVoicePointIndex()).getPlayStatus() == NavigationData.MODE_ONE) {
                                    sdkConfig.speakThrottled(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    routeGuide.updateStep(navData);
                                }
                            }
                            if (navData.getVoicePointIndex() == NavigationData.DEFAULT_FLOOR_OFFSET_A) {
                                if (navData.getVoicePoints().get(NavigationData.DEFAULT_FLOOR_OFFSET_A).getPlayStatus() == NavigationData.MODE_ONE) {
                                    vibrate();
                                    sdkConfig.speakThrottled(navData.getNavigationVoiceText(), true);
                                    navData.getVoicePoints().get(navData.getVoicePointIndex()).setPlayStatus(NavigationData.MODE_TWO);
                                    routeGuide.updateStep(navData);
                                }
                            }
                        } else if (!navData.isForcePlay() && followEnabled
                                && navData.getVoicePointIndex() == NavigationData.TYPE_THREE) {
                            // canRemind lets only one delayed hint be pending at a time;
                            // resumeTurnHint sets it back to true when the delay has passed.
                            if (canRemind) {
                                canRemind = false;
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
                            // A throttled prompt that was not spoken is marked MODE_THREE instead
                            // of MODE_TWO.
                            boolean played = sdkConfig.speakThrottled(navData.getNavigationVoiceText(), false);
                            navData.getVoicePoints().get(navData.getVoicePointIndex())
                                    .setPlayStatus(played ? NavigationData.MODE_TWO : NavigationData.MODE_THREE);
                            routeGuide.updateStep(navData);
                        }
                    }

                    // Arrival by distance: real positioning under 6 with beacons or under 15 when
                    // the engine uses GPS; simulation under 2. Example: 12 remaining on GPS
                    // finishes, 12 on beacons does not. All need the target's floor and voice
                    // guidance on.
                    if (((remainingPathDistance < 6 && !sailsEngine.isUseGPS())
                            || (remainingPathDistance < 15 && sailsEngine.isUseGPS()))
                            && positioningMode != 0 && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                            && followEnabled) {
                        sdkConfig.speakThrottled(IpsConstants.NAV_REACH_REAL, true);
                        navState = 6;
                        applyNavigationState();
                    }
                    if (remainingPathDistance < 2 && positioningMode == 0
                            && sailsEngine.getFloorNumber() == targetRegion.getFloorNumber()
                            && followEnabled) {
                        sdkConfig.speakThrottled(IpsConstants.NAV_REACH_SIMU, true);
                        navState = 6;
                        applyNavigationState();
                    }
                } else if (navState == 6) {
                    // After finishing, the floor label keeps tracking the user.
                    String floorLabel = sailsEngine.getCurrentInBuildingName() != null
                            ? sailsEngine.getCurrentInBuildingName().label
                            + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor())
                            : "" + IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor());
                    navBottomPopup.setCurrentFloor(floorLabel);
                }
            }

            @Override
            public void onPathRearranged() {
                // Skipped in simulation mode.
                if (positioningMode == 0) {
                    return;
                }
                // Reached only with real positioning: routing resumes and the message is shown
                // and, when guidance is on, spoken.
                routingManager.enableHandler();
                String text = getString(R.string.ipsmap_rerange);
                T.showShort(text);
                if (followEnabled) {
                    sdkConfig.speakThrottled(text, true);
                }
            }

            @Override
            public void onPathDrawFinish() {
            }
        });
    }

    /**
     * 初始化 SAILS SDK 及地图视图
     */
    private void initSailsMap() {
        // Engine and map view use the SDK's application context; the view is added to
        // mapContainer.
        sailsEngine = new SAILS(XJMapSDK.appContext);
        sailsEngine.setServerURL(getString(R.string.ips_building_server));

        LocationRegion.FONT_LANGUAGE = 0;

        // 初始化地图视图
        mapView = new SAILSMapView(XJMapSDK.appContext);
        mapView.setSAILSEngine(sailsEngine);
        mapView.setOutsourcingPath(new File(Environment.getExternalStorageDirectory(), "ecsgroup").toString());
        mapContainer.addView(mapView);

        // 信号状态变化回调
        sailsEngine.setSignalStatusChangeCallback(new SAILS.SignalStatusChangeCallback() {
            @Override
            public void onStatusChange(SAILS.SignalStatus status) {
                // Signal changes go to the navigation top panel only in states 4 and 5 with
                // positioningMode 1. The status is always stored and shown in the tip.
                if ((navState == 4 || navState == 5) && navTopPanel != null && positioningMode == 1) {
                    navTopPanel.updateSignal(status);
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
            // Building seen at the previous callback, kept per listener instance.
            LocationRegion lastRegion;

            @Override
            public void OnLocationChange() {
                if (isCurrentLocationInMap()) {
                    LocationRegion currentInBuildingName = sailsEngine.getCurrentInBuildingName();

                    // 所在建筑变化时刷新
                    boolean regionChanged = currentInBuildingName != null
                            && lastRegion != null
                            && !lastRegion.label.equals(currentInBuildingName.label);
                    // The floor bar is refreshed on the first fix inside a building, on entering a
                    // building, and on moving between buildings.
                    boolean firstFixWithRegion = lastRegion == null && currentInBuildingName != null;
                    if (firstFix && currentInBuildingName != null) {
                        updateFloorDisplay();
                    } else if (regionChanged || firstFixWithRegion) {
                        updateFloorDisplay();
                    }
                    if (currentInBuildingName != null) {
                        lastRegion = currentInBuildingName;
                    }

                    // 车位检测
                    locationTicks++;
                    // Example: callbacks 1 to 28 only count; the 29th runs the parking check and
                    // resets the counter.
                    if (locationTicks == 29) {
                        locationTicks = 0;
                        // Not parked yet and inside a parking area: offer recording the spot.
                        // Already parked: offer finding the car. Both only while browsing outside
                        // a group.
                        if (!carCheckData.getFinish() && !carCheckData.isHasStop() && navState == 0 && !inShareGroup) {
                            if (sailsEngine.isInParkingArea(sailsEngine.getLongitude(), sailsEngine.getLatitude(), sailsEngine.getFloor()) != null) {
                                carActionIcon.setImageResource(R.drawable.ipsmap_stop_car);
                                carHintIcon.setVisibility(android.view.View.GONE);
                                findCarAction.setVisibility(android.view.View.GONE);
                                carActionIcon.setVisibility(android.view.View.VISIBLE);
                                findCarLabel.setText(R.string.ipsmap_punch_card);
                                findCarLayout.setVisibility(android.view.View.VISIBLE);
                            }
                        } else if (!carCheckData.getFinish() && carCheckData.isHasStop() && navState == 0 && !inShareGroup) {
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
                    // A locked map follows the user onto a new floor at navigation zoom.
                    mapView.loadCurrentLocationFloorMap();
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
                }

                // 判断是否在地图范围内
                if (isCurrentLocationInMap()) {
                    boolean nowInMap = mapView.isInMap(
                            new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
                    // Only changes of the in-map flag are reported.
                    if (nowInMap != XJMapActivity.this.inMap) {
                        XJMapActivity.this.inMap = nowInMap;
                        MixpanelEvent.isInThisMap(XJMapActivity.this.inMap);
                    }
                    if (!fixTracked) {
                        MixpanelEvent.timeLocationFixTrack();
                        fixTracked = true;
                    }

                    // 首次定位完成
                    if (firstFix) {
                        // First fix: lock and follow heading, zoom to navigation level, and select
                        // the user's floor in the picker.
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
                            // positioningMode is 0.
                            if (locationPanel == null && positioningMode != 0) {
                                locationPanel = new BottomSheetPanel(
                                        appContext,
                                        findViewById(R.id.ll_my_loc),
                                        finalStr,
                                        outMapView -> {
                                            // "Share my location" builds a link with the user's
                                            // floor and coordinates and opens a share dialog;
                                            // closing it resets to browsing.
                                            if (!isCurrentLocationInMap()) {
                                                T.showShort(R.string.ipsmap_not_in_this_building);
                                                return;
                                            }
                                            MixpanelEvent.locShareMyLocation();
                                            locationPanel.hide();
                                            animateSheetTranslation();
                                            String shareUrl, shareTitle;
                                            shareTitle = getString(R.string.ipsmap_firend_lcoation);
                                            String projectStr = project.getName() + "(" + IpsUtils.getFloorDescription(sailsEngine,
                                                    sailsEngine.getFloor()) + ")";

                                            shareUrl = "https://map.indoor-maps.example/share?map_id=" + project.getObjectId()
                                                    + "&loc_name=" + Uri.encode(shareTitle) + "&loc_floor=" + Uri.encode(sailsEngine.getFloor()) + "&lat=" + sailsEngine.getLatitude()
                                                    + "&lng=" + sailsEngine.getLongitude() + "&app_name=" + Uri.encode(Constants.getAppName(appContext))
                                                    + "&pkg_name=" + getPackageName() + "&scheme=" + XJLocationSDK.app.getScheme();

                                            // 底部弹窗
                                            shareDialog = new ShareDialog(
                                                    appContext,
                                                    shareUrl,
                                                    shareTitle,
                                                    projectStr,
                                                    null,
                                                    "myLocation",
                                                    inMapView -> {
                                                        // 分享弹窗关闭后回到浏览状态
                                                        navState = 0;
                                                        applyNavigationState();
                                                    });
                                            shareDialog.show(mapContainer);

                                            // 底部栏随分享弹窗上移
                                            ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -shareDialog.getPopupHeight())
                                                    .setDuration(300)
                                                    .start();
                                        },
                                        navView -> {
                                            // The second action creates a share group, again only
                                            // with an in-map fix.
                                            if (!isCurrentLocationInMap()) {
                                                T.showShort(R.string.ipsmap_not_in_this_building);
                                                return;
                                            }
                                            locationPanel.hide();
                                            animateSheetTranslation();
                                            createShareGroup();
                                        });

                                locationPanel.setStateListener(state -> onBubbleStep(state));
                            }
                            // The location panel expands only while browsing outside a group.
                            if (navState == 0 && !inShareGroup)
                                updateCarButton(true);

                        }

                        if (navState == 3) {
                            // 设置起点为当前位置

                            String startName = routePanel.getStartName();
                            // A manually chosen start is kept unless the user agrees to switch to
                            // "my location".
                            if (isCurrentLocationInMap() && !TextUtils.isEmpty(startName) && !getString(R.string.ipsmap_my_location).equals(startName)) {
                                //提示弹框
                                ChoiceDialog choiceDialog = new ChoiceDialog(appContext,
                                        getString(R.string.ipsmap_yes), getString(R.string.ipsmap_no),
                                        getString(R.string.ipsmap_dialog_content_start));
                                choiceDialog.setOnConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Also closes any loading dialog, such as the one from a
                                        // POI link.
                                        loadingDialog.dismiss();
                                        setStartRegion(PathRoutingManager.MY_LOCATION);
                                        showRoute();

                                        routePanel.setNavigationEnabled(true);
                                        routePanel.setStartName(getString(R.string.ipsmap_my_location));
                                        routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine,
                                                sailsEngine.getFloor()));
                                        routePanel.setStartBuilding(getBuildingName(startRegion));
                                        choiceDialog.dismiss();
                                    }
                                });
                                choiceDialog.setOnCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        choiceDialog.dismiss();
                                    }
                                });
                                choiceDialog.show();

                            } else {
                                // With no start yet, "my location" becomes the start.
                                if (TextUtils.isEmpty(startName)) {
                                    setStartRegion(PathRoutingManager.MY_LOCATION);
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
                        // When positioningMode is non-zero and the user's floor differs from the
                        // browsed floor, the mode is reset: 1 by default, or 2 for Wi-Fi projects.
                        // Then it is applied.
                        if (positioningMode != 0) {
                            if (!sailsEngine.getFloor().equals(mapView.getCurrentBrowseFloorName()) && resultAction == "result_select_my_location") {
                                positioningMode = 1;
                                if (project != null && project.isWiFi())
                                    positioningMode = 2;

                                applyLocationMode();
                            }
                        }

                        // Hides the no-location hint and ends first-fix handling.
                        hintLayout.setVisibility(android.view.View.GONE);
                        firstFix = false;
                    }

                } else if (!isCurrentLocationInMap() && firstFix && panelLayout.getVisibility() == View.GONE && hintLayout.getVisibility() == View.GONE && uiHandler != null) {
                    // Without an in-map fix, the hint appears when neither the hint nor the signal
                    // panel is showing, and is hidden after 10 s.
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
                // Clearing firstFix here means a fix arriving later skips the first-fix setup
                // block.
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
                // Marker hit tests take offsets from the map's centre, not raw screen coordinates.
                int offsetX = screenX - mapView.getWidth() / 2;
                int offsetY = screenY - mapView.getHeight() / 2;
                mapView.getCurrentBrowseFloorName();
                // 中心锁定切换
                if (startMarker != null
                        && startMarker.isInMarker(offsetX, offsetY)) {
                    // The translucent marker from updateFloorStatus acts as a button that toggles
                    // center lock.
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
                            // Tapping a floor-leaving marker shows the floor the step comes from;
                            // the route is fitted 500 ms later, after that floor loads.
                            int preFloorId = findFloorIdByName(navData.getPreFloor());
                            floorPicker.setSelectedItemPosition(preFloorId);
                            mapView.loadFloorMap(navData.getPreFloor());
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
                            // Tapping an arriving marker shows the floor the step leads to, fitted
                            // 500 ms later.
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

            // Same fit as zoomToRoute: screen width minus 240 dp of padding, then the project
            // angle.
            private void restoreRouteViewDelayed() {
                mapView.setMode(SAILSMapView.GENERAL);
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
                // Keeps the picker, currentFloorName and the status bar in step with the browsed
                // floor.
                XJMapActivity.this.floorPicker.setSelectedItemPosition(findFloorIdByName(floorName));
                L.e("change", "sails.onFloorChangedAfter");
                currentFloorName = floorName;
                updateFloorStatus();

                if (navState == 0 || navState == 1) {
                    updateCarMarker();
                }

                // 路由导航中切换楼层
                if (navState == 3 || navState == 4 || navState == 5) {
                    // During route preview and navigation, the picker is rebuilt 500 ms after a
                    // floor change.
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
        mapView.setOnClickNothingListener(() -> onClickNothing());

        // 区域点击
        mapView.setOnRegionClickListener(locationRegions -> {
            onRegionClicked(locationRegions);
        });

        // Queued on the container instead of run now; the calibration dialog is shown on that
        // container.
        mapContainer.post(() -> setupMagneticCalibration());

        // 地图拖动回调
        mapView.setOnMoveListener((distanceX, distanceY) -> onMapMoved(distanceX, distanceY));
    }

    private void setupFloorSwitcher() {
        // The engine lists are reversed before use. Example: names B1, 1F, 2F become 2F, 1F, B1,
        // so picker position 0 is 2F.
        List<String> floorDescs = sailsEngine.getFloorDescList();
        List<String> floorNames = sailsEngine.getFloorNameList();

        Collections.reverse(floorDescs);
        Collections.reverse(floorNames);

        // A building with one floor gets no picker and floorMap stays empty, so findFloorIdByName
        // returns 0.
        if (floorDescs.size() > 1 && floorNames.size() > 1) {
            for (int i = 0; i < floorDescs.size() && i < floorNames.size(); i++) {
                Floor floor = new Floor();
                floor.setName(floorNames.get(i));
                floor.setDescription(floorDescs.get(i));
                floorMap.put(i, floor);
            }
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setData(floorDescs);
            floorPicker.setSelectedItemPosition(findFloorIdByName(project.getFloorName()));
            floorPicker.setOnItemSelectedListener(this::onFloorPicked);
        }
    }



    private boolean isCurrentLocationInMap() {
        // True only with an engine, a fix, and the fix inside the map bounds; most actions tied to
        // the user's position check this first.
        return sailsEngine != null && sailsEngine.isLocationFix()
                && mapView.isInMap(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
    }

    private void updateTransferHints() {
        // A null start gives Integer.MAX_VALUE, so any target floor counts as a transfer.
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
                        // multi-floor hint. Both "stair" and "stairs" are accepted, here and in the
                        // counting below.
                        if ("transfer".equals(regionType) &&
                                ("stair".equals(regionSubtype) || "stairs".equals(regionSubtype)
                                        || "elevator".equals(regionSubtype) || "escalator".equals(regionSubtype))) {
                            // Both "stair" and "stairs" count, alongside elevator and escalator,
                            // but only for regions of type "transfer".
                            needHint = true;
                        }
                    }
                }
            }
        }
        routePanel.setMultiFloor(needHint);

        // Transfer kinds are counted per path node, and the most frequent preselects the
        // transport. Ties go to escalator, then elevator, then stair. Example: elevator 3, stair
        // 3, escalator 0 picks elevator (6); a route on one floor counts nothing and picks
        // escalator (7).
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
                                case "stairs":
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
            // Only the default mode 10 preselects; a route already in a chosen mode keeps its
            // selection.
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
        // Parked: find-car controls and the car marker. Not parked: only the record button. A
        // finished record leaves the controls' visibility as it was.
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

        // An empty stored string keeps the current object; the controls are refreshed either way.
        String s = SpUtils.getCarCheckDatas(appContext,project.getObjectId());
        if (!TextUtils.isEmpty(s)) {
            carCheckData = new Gson().fromJson(s,CarCheckData.class);
        }
        refreshFindCarState();
    }

    //启动语音识别
    public void startVoiceRecognition() {
        // The map is reset to browsing before the recognizer opens. Devices without a recognizer
        // get the not-supported message instead.
        navState = 0;
        overlayItems.clear();
        markerManager.clear();

        updateLocationInfo(false);
        setRegionSheetExpanded(false);
        animateSheetTranslation();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ipsmap_start_speak));
        try {
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            T.showShort(R.string.ipsmap_device_not_support_voice);
        }
    }

    private void onClickReset(View view) {
        // Share dialog close callback: the bar goes back to the position of the current state.
        animateSheetTranslation();
    }

    private void submitFeedback(final boolean withInfo) {
        // The event is sent before the save. The result message appears only on the skip path
        // (withInfo false).
        trackFeedback(withInfo);

        FeedBack feedback = new FeedBack();
        feedback.put("score", navFinishBottomDialog.getScore());
        feedback.put("comments", navFinishBottomDialog.getComments());
        feedback.put("content", navFinishBottomDialog.getCommentText());
        feedback.put("startName", navFinishTopPopup.getStartRegion());
        feedback.put("targetName", navFinishTopPopup.getTargetRegion());
        // positioningMode equal to 0 is recorded as a simulated run.
        feedback.put("isSimulation", positioningMode == 0);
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
        // Opens the group invite only when no share dialog is already open and the group has an
        // id.
        if (shareDialog != null && shareDialog.isShowing())
            return;

        if (locationShare == null || TextUtils.isEmpty(locationShare.getGroupId()))
            return;

        String app_name = Uri.encode(Constants.getAppName(appContext));
        String group_id = locationShare.getGroupId();
        String url = "https://maps.example/share?" + "map_id=" + project.getObjectId()
                + "&group_id=" + group_id + "&app_name=" + app_name + "&pkg_name="
                + getPackageName() + "&scheme=" + XJLocationSDK.app.getScheme();

        String text = "你的好友邀请你加入位置共享";
        String title = project.getName();
        final Bitmap imageName = null;
        shareDialog = new ShareDialog(appContext, url, text, title, imageName, "locShare", this::onClickReset);
        shareDialog.show(mapContainer);

        float y = bottomLayout.getTranslationY();
        ObjectAnimator.ofFloat(bottomLayout, "translationY", y, -shareDialog.getPopupHeight()).setDuration(300).start();

    }

    private void createShareGroup() {
        if (!isCurrentLocationInMap()) {// 没有当前位置;
            T.showShort(R.string.ipsmap_no_position_cannot_create_group);
            MixpanelEvent.locShareCreate("Fail","Name Page");
            return;
        }
        // Loads the project's existing shares; the presenter answers through this screen's view
        // callbacks.
        presenter.loadLocationShares(project.getObjectId());
    }

    private void onClickNavigate(View view) {
        // Continue from pause: cancels the countdown and resumes navigation.
        cancelTimer();
        navState = 4;
        applyNavigationState();
    }


    private void onClickFeedbackSubmit(View v) {
        // On the finish screen, back then resets to browsing.
        submitFeedback(true);
        onBackPressed();
    }

    private void onClickFeedbackSkip(View v) {
        submitFeedback(false);
        onBackPressed();
    }

    private void onClickCancelRoute(View v) {
        navState = 0;
        applyNavigationState();

    }

    private void setRegionSheetExpanded(boolean show) {
        // No sheet exists until the first result list arrives.
        if (regionSheet == null)
            return;
        if (show)
            regionSheet.expand();
        else
            regionSheet.collapse();
    }

    private void onClickBack(View v) {
        onBackPressed();
    }

    private void onClickClose(View v) {
        onBackPressed();
    }

    private void updateCarLocation(LocationRegionData data){
        // Needs an in-map fix. An open info dialog is updated too; then the record is saved and
        // reloaded.
        if (isCurrentLocationInMap()){
            if(stopCarDialog != null){
                stopCarDialog.setFloor(sailsEngine.getFloor());
                stopCarDialog.setRegion(data.getName());
                stopCarDialog.updateStopTime();
                stopCarDialog.showUpdateSuccess(getString(R.string.ipsmap_update_sucess));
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
        // Shows the scale and hides the position buttons while the fade runs.
        backPositionButton.setVisibility(View.INVISIBLE);
        backPositionLayout.setVisibility(View.INVISIBLE);
        currentLocLayout.setVisibility(View.INVISIBLE);
        scaleLayout.setVisibility(View.VISIBLE);
        double zoom = getRoundedZoomLevel();
        // The scale is 2.5 × 2^(22 − zoom), with the power truncated first. Zoom 20 gives 4 × 2.5
        // = 10.0, shown as "10"; zoom 19.5 gives 5 × 2.5 = 12.5.
        int s = (int) Math.pow(2.0d, 22.0d - zoom);
        double value = ((double) s) * 2.5d;
        String resScale = value + "";
        if (resScale.lastIndexOf(".0") != -1) {
            scaleText.setText(resScale.substring(0, resScale.lastIndexOf(".0")) + getString(R.string.ipsmap_mile));
        } else {
            scaleText.setText(value + getString(R.string.ipsmap_mile));
        }
        // One animator is reused; the listener below is replaced on each call.
        if (scaleAnimator == null) {
            scaleAnimator = ObjectAnimator.ofFloat(scaleLayout, "alpha", 1.0f, 0.0f).setDuration(2000);
        }
        // The animator is reused: the listener of the last call replaces the one before.
        scaleAnimator.removeAllListeners();
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // After the fade one control is shown: the current-location layout or the
            // back-to-position button, chosen from the mode captured when this fade began and
            // whether the user is in the map. Locked with a fix shows current location; unlocked
            // with a fix shows back-to-position.
            @Override
            public void onAnimationEnd(Animator animation) {
                backPositionButton.setVisibility(View.INVISIBLE);
                backPositionLayout.setVisibility(View.INVISIBLE);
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
                    } else {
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
        // Since scaleTimeStamp is zeroed just before this comparison, the difference is the
        // current time and the fade restarts on every call.
        if (lastScaleTime - scaleTimeStamp > 2500) {
            scaleTimeStamp = lastScaleTime;
            scaleAnimator.start();
            return;
        }
        scaleTimeStamp = lastScaleTime;
    }


    private void updateLocationInfo(boolean visible) {
        // Needs targetRegion when showing. The floor line is ipsmap_key_at, the building label
        // when known, then the floor description.
        if (visible) {
            regionPopup.setRegionName(targetRegion.getName());
            String locatedAt = getString(R.string.ipsmap_key_at);
            LocationRegion build = sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(), targetRegion.getCenterLatitude());
            if (build != null) {
                locatedAt += build.label;
            }
            locatedAt += targetRegion.getFloorDescription();
            regionPopup.setFloorName(locatedAt);
            regionPopup.show(mapContainer);
            return;
        }
        regionPopup.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_activity_map;
    }

    /**
     * Order matters: initSailsMap creates the engine and view that loadCloudBuildingMap uses. The
     * car record starts empty and is then filled from storage.
     */
    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        initSailsMap();
        loadCloudBuildingMap();
        initMapSdk();
        presenter.loadPhotos(project.getBuildingId());
        carCheckData = new CarCheckData();
        loadCarCheckData();
        L.e("lll7",carCheckData.getFinish()+"finish == false");
    }


    private void shareLocRegion(View view) {
        // Shares the target in the region popup as a link with its floor and coordinates, then
        // closes the popup.
        String locName = regionPopup.getRegionName();
        String title = project.getName()+"("+regionPopup.getFloorName()+")";

        String url = "https://maps.example/share?" + "map_id=" + project.getObjectId()
                + "&loc_name=" + Uri.encode(locName) + "&loc_floor=" + Uri.encode(targetRegion.getFloorName())
                + "&lat=" + targetRegion.getCenterLatitude() + "&lng=" + targetRegion.getCenterLongitude()
                + "&app_name=" + Uri.encode(Constants.getAppName(appContext)) + "&pkg_name=" + getPackageName()
                + "&scheme=" + XJLocationSDK.app.getScheme();

        final Bitmap imageName = null;
        shareDialog = new ShareDialog(appContext, url, locName, title, imageName, "locRegion", this::onClickCancelRoute);
        shareDialog.show(mapContainer);

        float y = bottomLayout.getTranslationY();
        ObjectAnimator.ofFloat(bottomLayout, "translationY", y, -shareDialog.getPopupHeight()).setDuration(300).start();
        regionPopup.dismiss();
        MixpanelEvent.locShareLocRegion(locName);
    }

    private void setStartRegion(LocationRegion region) {
        // For MY_LOCATION the user's floor and building are captured now for the finish summary.
        // routingManager and markerManager must exist.
        startRegion = region;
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
        // Restarts Bluetooth scanning behind a waiting dialog; the engine's callback resumes
        // locating. If the dialog is still open after 5 s, a message is shown and locating
        // restarts anyway.
        scanDialog.dismiss();
        bleRestartDialog.show();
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
        // Position 0 is this device; position p above 0 is pendingRegions[p - 1]. Example:
        // position 2 centres on pendingRegions[1] and targets it.
        if (position > 0) {
            LocationRegionData regionData = endRegionList.get(position);
            showRegionMarkers(pendingRegions, position - 1);

            String name = regionData.getName();
            // Offline members get a suffix on their name.
            if (!regionData.isActive()) {// 离线提示;
                name += getString(R.string.ipsmap_off_line);
            }
            targetRegion = new LocationRegion(name, regionData.getLongitude(), regionData.getLatitude(), regionData.getFloorName(), sailsEngine);
            routingManager.setTargetRegion(targetRegion);

            regionPopup.setBottomVisible(false);
            navState = 1;
            applyNavigationState();

        } else {
            // Choosing oneself closes the popup and re-locks on the user when located.
            if (isCurrentLocationInMap()) {
                updateLocationInfo(false);
                navState = 0;
                animateSheetTranslation();
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
            }
        }
    }

    private void onClickCancel(View view) {
        animateSheetTranslation();
    }

    @Override
    protected void initData(Bundle bundle) {
        // Binds views and creates listeners and popups; later code uses them without null checks.
        headerLayout = findViewById(R.id.rl_top);
        bottomLayout = findViewById(R.id.rl_bottom);
        titleText= findViewById(R.id.tv_title);
        mapContainer = findViewById(R.id.fl_map);
        lockButton = findViewById(R.id.iv_lock_center);
        zoomInIcon = findViewById(R.id.iv_zoom_in);
        ImageView splashView = findViewById(R.id.iv_start_splash);
        zoomOutIcon = findViewById(R.id.iv_zoom_out);
        compassButton = findViewById(R.id.iv_compass);
        floorPicker = findViewById(R.id.wheelPicker);
        searchIcon = findViewById(R.id.iv_search);
        currentLocLayout = findViewById(R.id.ll_logo);
        searchEdit = findViewById(R.id.et_search);
        TextView noGroText = findViewById(R.id.tv_nogro);
        buildingNameText = findViewById(R.id.tv_building);
        floorNameText = findViewById(R.id.tv_floor);
        shareIcon = findViewById(R.id.iv_share);
        lockLayout = findViewById(R.id.rl_share);
        floorBar = findViewById(R.id.ll_floor);
        eyeLocationLayout = findViewById(R.id.ll_eye_location_all);
        floorStatusText = findViewById(R.id.tv_watch_floor);
        scaleLayout = findViewById(R.id.rl_scale);
        scaleText = findViewById(R.id.tv_scale);
        eyeLocationIcon = findViewById(R.id.iv_eye_location);
        backPositionButton = findViewById(R.id.iv_back_position);
        backPositionLayout = findViewById(R.id.rl_back_position);
        loadingBar = findViewById(R.id.progressBar);
        container = findViewById(R.id.fl_LSR);
        refreshLayout = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recyclerView);
        bottomRouteLayout = findViewById(R.id.ll_set_param);
        floorTitleText = findViewById(R.id.tv_select_content);
        debugHelperText = findViewById(R.id.tv_debug_helper);
        EditText editText = findViewById(R.id.et_param1);
        otherText = findViewById(R.id.tv_other);
        exitDebugText = findViewById(R.id.tv_exite_debug);
        floorSeekBar = findViewById(R.id.sb_play_progress);
        startButton = findViewById(R.id.btn_start);
        actionButton = findViewById(R.id.btn_stop);
        usedTimeText = findViewById(R.id.tv_used_time);
        carActionIcon = findViewById(R.id.iv_find_or_stop_car);
        findCarLabel = findViewById(R.id.tv_find_or_stop_car);
        findCarLayout = findViewById(R.id.rl_punch_card);
        carHintIcon = findViewById(R.id.iv_repunch_clock);
        findCarAction = findViewById(R.id.rl_repunch_clock);
        TextView signalNotificationText = findViewById(R.id.tv_signal_notification);
        signalStrengthText = findViewById(R.id.tv_signal_strength);
        hintLayout = findViewById(R.id.ll_signal_strength);
        panelLayout = findViewById(R.id.rl_signal_strength);
        closeSignalButton = findViewById(R.id.iv_close_signal);
        searchBarLayout = findViewById(R.id.fl_search);
        whiteListLayout = findViewById(R.id.rl_white_list);
        closeSignalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手动隐藏信号提示
                panelLayout.setVisibility(View.GONE);
                signalNoticeVisible = false;
            }
        });
        carHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(navState == 0||navState == 1){
                    // Re-records the car: confirm stores the nearest region on the user's floor
                    // and needs a fix.
                    carConfirmDialog = new ConfirmDialog(appContext, getString(R.string.ipsmap_dialog_content_car), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isCurrentLocationInMap()) {
                                T.showShort(getString(R.string.ipsmap_toast_fail_location));
                                return;
                            }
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
                // Reloads the stored record so the branch reflects the latest save.
                loadCarCheckData();

                // Parked: find-car dialog. Not parked: the record dialog, with a fix. Finished, or
                // in other states: a refusal message.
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
                    if (stopNavDialog == null) {
                        createStopDialog();
                    }
                    stopNavDialog.show();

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
                // Releasing the bar seeks playback to that percentage.
                int per = seekBar.getProgress();
                sailsEngine.LSPSetPercentage(per);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles signal playback between play and pause.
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
                // Stop rewinds the bar to 0.
                sailsEngine.LSPStop();
                floorSeekBar.setProgress(0);
                startButton.setText(R.string.ipsmap_start);
                isPlaying = false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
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
                // Remembers the container colour so the exit button can restore it.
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
                // Loads the LSR list for the current building.
                refreshLayout.setVisibility(View.VISIBLE);
                bottomRouteLayout.setVisibility(View.GONE);
                floorTitleText.setText(project.getName());
                presenter.loadLsrData(lsrDataList,project.getBuildingId(),project.getName());
            }
        });
        // The field acts as a button: it is not focusable, and taps go to onClick, which opens the
        // search screen.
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
        regionPopup = new RegionPopup(appContext, v -> onNavigateClick(v), v -> shareLocRegion(v));
        routePanel = new NavPreBottomPopup(appContext, new NavPreBottomPopup.NavActionListener() {
            @Override public void onNavigation() {
                // Navigation needs a start and a successful route. Missing storage permission is
                // requested with code 3, but navigation starts anyway.
                if(startRegion == null) {
                    T.showShort(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!routeReady) {
                    T.showShort(R.string.ipsmap_path_route_fail);
                    return;
                }
                if (!hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                    askPermissions(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                }
                positioningMode = 1;
                if (project != null && project.isWiFi()) {
                    positioningMode = 2;
                }
                navState = 4;
                applyNavigationState();
                startElapsedTimer();
                sdkConfig.speakThrottled(getString(R.string.ipsmap_go_along), true);
            }
            // Simulation sets positioningMode 0 before the state change so applyNavigationState
            // seeds the simulated position.
            @Override public void onSimulation() {
                if(startRegion == null) {
                    T.showShort(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!routeReady) {
                    T.showShort(R.string.ipsmap_path_route_fail);
                    return;
                }
                if (!hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                    askPermissions(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                }
                positioningMode = 0;
                navState = 4;
                applyNavigationState();
                startElapsedTimer();
                sdkConfig.speakThrottled(getString(R.string.ipsmap_go_along), true);
            }
        }, new NavPreBottomPopup.TransportSelectListener() {
            // Transport buttons re-route with modes 6 (elevator), 9 (stair) and 7 (escalator), the
            // same values updateTransferHints preselects.
            @Override public void onElevator() {
                if(routingManager != null) {
                    routingManager.setRouteMode(6);
                    routingManager.enableHandler();
                }
            }
            @Override public void onStair() {
                if(routingManager != null) {
                    routingManager.setRouteMode(9);
                    routingManager.enableHandler();
                }
            }
            @Override public void onEscalator() {
                if(routingManager != null) {
                    routingManager.setRouteMode(7);
                    routingManager.enableHandler();
                }
            }
        },new NavPreBottomPopup.RegionClickListener() {
            @Override
            public void onTargetClick() {   //选择终点
                // Start and target search are refused while routing to a group member or inside a
                // group.
                if(!(friendRegion==null)||inShareGroup){
                    return;
                }
                skipResume = true;
                setRegionSheetExpanded(false);
                XJMapActivity.this.startActivityForResult
                        (XJSearchActivity.createIntent(appContext,project.getObjectId(), "target"),1);
            }

            @Override
            public void onStartClick() {   //选择起点
                if(!(friendRegion==null)||inShareGroup){
                    return;
                }
                skipResume = true;
                setRegionSheetExpanded(false);
                XJMapActivity.this.startActivityForResult
                        (XJSearchActivity.createIntent(appContext,project.getObjectId(), "start"),1);
            }
        });

        navTopPanel = new NavTopPanel(appContext);
        // The popup's switch toggles voice guidance; its two buttons close and continue.
        navBottomPopup = new NavBottomPopup(appContext,
                checked -> setModeEnabled(checked), v -> onClickClose(v), v -> onClickNavigate(v));
        navFinishTopPopup = new NavFinishTopPopup(appContext);
        navFinishBottomDialog = new NavFinishBottomDialog(appContext, v -> onClickFeedbackSubmit(v), v -> onClickFeedbackSkip(v));
        compassVerifyDialog = new CompassVerifyDialog(appContext);
        bleRestartDialog=new LoadingDialog(appContext,getString(R.string.ipsmap_restart_ble),true);
        scanDialog = new ScanDialog(appContext,v -> restartBle(v));
    }

    // 显示或隐藏导航面板，显示时带上终点所在建筑、楼层和名称
    private void setPanelVisible(boolean show) {
        if (show) {
            navTopPanel.show(mapContainer);
            navBottomPopup.showAtView(mapContainer);
            String buildingText = "";
            if(targetRegion!=null&&sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(),targetRegion.getCenterLatitude())!=null){
                buildingText = buildingText + sailsEngine.getInBuildingName(targetRegion.getCenterLongitude(),targetRegion.getCenterLatitude()).label;
            }
            String floorText = buildingText;
            if (targetRegion != null) {
                floorText = floorText + targetRegion.getFloorDescription() + "  " + targetRegion.getName();
            }
            navBottomPopup.setTargetName(floorText);
            // The header is hidden while the navigation panels cover it.
            headerLayout.setVisibility(View.INVISIBLE);
        } else {
            navTopPanel.hide();
            navBottomPopup.dismiss();
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void cancelTimer() {
        // Stops only the resume countdown; the other timers have their own cancels.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    private int findFloorIdByName(String floorName) {
        // Linear lookup; an unknown or null name yields 0, the first picker position.
        if(floorMap==null||floorName==null){
            return 0;
        }
        for (Integer floorId : floorMap.keySet()) {
            Floor currentFloor = floorMap.get(floorId);
            if (currentFloor == null||currentFloor.getName()==null) {
                continue;
            }
            if (floorName.equals(currentFloor.getName())) {
                return floorId;
            }
        }
        return 0;
    }

  @Override
  protected void initViews() {
    // lsrDataList is handed both to the adapter and to loadLsrData.
    lsrDataList = new ArrayList<>();
    lsrAdapter = new RegionListAdapter(lsrDataList);
    // Tapping a list item swaps the pull-to-refresh list for the detail layout before its file
    // downloads. The name is set only when the download succeeds; a failed fetch shows its error.
    lsrAdapter.addItemFactory(new AndroidLsrItemFactory(appContext, new AndroidLsrItemFactory.AndroidLsrItemListener() {
      @Override
      public void onItemClick(AndroidLSRData lsrData) {
        bottomRouteLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lsrData.getMyFile().getDataInBackground(new GetDataCallback() {
          @Override
          public void done(byte[] bytes, ParseException e) {
            if (e == null) {
              loadSignalData(bytes);
              floorTitleText.setText(lsrData.getName());
            } else {
              showError(new IpsException(e.getCode(), e.getMessage()));
            }
          }
        });
      }
    }));
    recyclerView.setAdapter(lsrAdapter);
    refreshLayout.setRefreshing(true);
    // Created before the config check so the timer tasks always have a handler.
    uiHandler = new ActivityHandler(appContext);
    // Without map config the screen closes at once.
    if (XJMapSDK.mapConfig == null) {
      com.alveno.location.xunjimap.utils.T.showShort(R.string.ipsmap_init_ipsmap_fail);
      finish();
      return;
    }
    // Guide, floor-change and car overlays are created here with their item lists, before any map
    // is loaded.
    guideOverlay = new ListOverlay();
    guideOverlayItems = guideOverlay.getOverlayItems();
    listOverlay = new ListOverlay();
    listOverlayItems = listOverlay.getOverlayItems();
    carOverlay = new ListOverlay();
    carOverlayItems = carOverlay.getOverlayItems();
    MixpanelEvent.timeKeepSDK();
    // keep the screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    final String mapId = getIntent().getStringExtra("map_id");
    L.e("ddd", "objectId " + mapId);
    App app = XJLocationSDK.app;
    if (app != null) {
      // Visible projects only; outside debug mode, debug projects are left out too.
      ParseQuery query = app.getProjects().getQuery();
      query.whereEqualTo("visible", Boolean.TRUE);
      if (!XJLocationSDK.debug) {
        query.whereEqualTo("isDebug", Boolean.FALSE);
      }
      // Cache then network can answer twice; projectPending makes onProjectsLoaded act once.
      query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
      query.findInBackground((FindCallback<ParseObject>) (projects, e) -> onProjectsLoaded(mapId, projects, e));
      // project is usually still unset here, since the query answers later.
      if (project != null && !TextUtils.isEmpty(project.getBuildingId()) && !TextUtils.isEmpty(project.getName())) {
        presenter.loadLsrData(lsrDataList, project.getBuildingId(), project.getName());
      }
      return;
    }
    // Without an app object the screen closes.
    L.e(getPackageName(), getString(R.string.ipsmap_init_ipsmap_fail));
    finish();
  }

  private StopCarDialog createCarInfoDialog(LocationRegionData carRegion) {
    // Stores the dialog in stopCarDialog and returns it. Its update button re-records at the
    // nearby region; the other button takes no action.
    return stopCarDialog = new StopCarDialog(
            appContext,
            carRegion.getName(),
            sailsEngine.getFloor(),
            "",
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (isCurrentLocationInMap()) {
                  LocationRegionData nearestRegion = findNearbyRegion();
                  updateCarLocation(nearestRegion);
                } else {
                  com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_update_car_error));
                }
              }
            },
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
              }
            }
    );
  }

  private void setRegionPanelVisible(boolean show) {
    // Nothing happens outside a share group, since the dialog exists only after joining. Hiding
    // also hides the share icon and its layout.
    LocShareDialog popup = locShareDialog;
    if (popup == null) {
      return;
    }

    if (show) {
      popup.showAtView(mapContainer);
      headerLayout.setVisibility(View.INVISIBLE);
    } else {
      popup.dismiss();
      shareIcon.setVisibility(View.GONE);
      lockLayout.setVisibility(View.GONE);
      headerLayout.setVisibility(View.VISIBLE);
    }
  }

  private void trackFeedback(boolean withInfo) {
    // startRegion and targetRegion must be set, as they are on the finish screen.
    String startName = startRegion == PathRoutingManager.MY_LOCATION ? "My Location" : startRegion.getName();
    // positioningMode == 0 is reported as a boolean flag alongside the score and route endpoints.
    MixpanelEvent.updateFeedBack(navFinishBottomDialog.getScore(), navFinishBottomDialog.getComments(), navFinishBottomDialog.getCommentText(), positioningMode == 0, startName, targetRegion.getName(), floorIndex,
            IpsUtils.getDistanceTime(elapsedSeconds), withInfo);
  }

  private void onRegionClicked(final List<LocationRegion> regions) {

    // Routing to the car locks region taps.
    if (regionClickLocked) {
      com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_toast_canot_click));
      return;
    }

    LocationRegion region = regions.get(0);
    double lat = region.getCenterLatitude();
    double lng = region.getCenterLongitude();
    // A tap on a region centred exactly on a floor-change marker is ignored so the marker's own
    // handler acts.
    if (endMarker != null && stepStartMarker != null) {
      GeoPoint target = endMarker.getGeoPoint();
      GeoPoint start = stepStartMarker.getGeoPoint();

      if (target.latitude == lat && target.longitude == lng) {
        return;
      }

      if (start.latitude == lat && start.longitude == lng) {
        return;
      }
    }

    if (regions != null && regions.size() > 0) {

      if (!inShareGroup && (navState == 0 || navState == 1)) {
        // Browsing: the tapped region becomes the target and its popup shows.
        mapView.setMode(SAILSMapView.GENERAL);
        clickSource = "Region Click";
        showRegions(regions, false);
        navState = 1;
        applyNavigationState();
      } else if (!inShareGroup && navState == 3) {

        // In preview, tapping the current start or target is ignored; any other region asks to
        // become the start.
        if (regions.get(0) == targetRegion || (startRegion != null && regions.get(0) == startRegion)) {
          return;
        }

        String buildingNameOfRegion = (region != null && !TextUtils.isEmpty(region.getName())) ? region.getName() : getString(R.string.ipsmap_this_location);
        final ChoiceDialog dialog = new ChoiceDialog(appContext, null,
                null, getString(R.string.ipsmap_set_content) + buildingNameOfRegion + getString(R.string.ipsmap_settting_at));

        dialog.setOnConfirmListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Confirm makes the region the start; navigation is enabled only when its name is the
            // my-location string.
            listOverlayItems.clear();
            overlayItems.clear();
            setStartRegion(regions.get(0));
            showRoute();
            routePanel.setStartFloor(getFloorDescriptionOf(startRegion));
            // Auto enable button when start with my location
            if (startRegion.getName().equals(getString(R.string.ipsmap_my_location))){
              routePanel.setNavigationEnabled(true);
            } else {
              routePanel.setNavigationEnabled(false);
            }
            routePanel.setStartName(startRegion.getName());
            routePanel.setStartBuilding(getBuildingName(startRegion));
            dialog.dismiss();
          }
        });

        dialog.setOnCancelListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            // Cancel makes the tapped region the new target and redraws the route when a start
            // exists.
            listOverlayItems.clear();
            overlayItems.clear();
            markerManager.clear();
            showRegions(regions, false);
            if (targetRegion != null && startRegion != null) {
              showRoute();
              String floor = getFloorNameOf(startRegion);
              floorPicker.setSelectedItemPosition(findFloorIdByName(floor));
            } else {
              String floor = getFloorNameOf(targetRegion);
              int destFloorIndex = findFloorIdByName(floor);

              floorPicker.setSelectedItemPosition(destFloorIndex);
            }
            routePanel.setTargetRegion(targetRegion);
            routePanel.setTargetBuilding(getBuildingName(targetRegion));
            dialog.dismiss();
          }
        });

        dialog.show();

      } else if (inShareGroup) {
        // In a group a tap closes the share dialog; in state 1 it returns to browsing without
        // leaving the group, in state 0 it only shows a notice.
        if (shareDialog != null) {
          shareDialog.dismiss();
        }
        if (navState == 1) {
          navState = 0;
          updateLocationInfo(false);
          animateSheetTranslation();

        } else if (navState == 0) {

          new ConfirmDialog(appContext, getString(R.string.ipsmap_confirm_region_unclick), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
        }
      }

      // The target is recorded after the tap.
      if (targetRegion != null) {
        logRegionClick(targetRegion.getName());
      }
    }
  }

  private void saveSelectedRegion(String buildingName) {
    // The name from JoinGroupDialog is sent to checkGroupId as the group to look up.
    presenter.checkGroupId(project.getObjectId(), buildingName);
    if (locationPanel != null)
      locationPanel.hide();
  }

  private void onRegionSheetStateChanged(int newState) {

    // States 3 and 4 move the bar. State 5 ends search results, or in preview restores target,
    // start and route and shows the route panel again.
    switch (newState) {
      case 3:
      case 4:
        animateSheetTranslation();
        break;
      case 5:
        if (navState == 0 || navState == 2 || navState == 1) {
          navState = 0;
          applyNavigationState();
        } else if (navState == 3) {
          animateSheetTranslation();
          overlayItems.clear();
          markerManager.clear();
          if (targetRegion != null) {
            List<LocationRegion> tempList = new ArrayList<>();
            tempList.add(targetRegion);
            showRegions(tempList, false);
          }
          if (startRegion != null) {
            setStartRegion(startRegion);
          }
          showRoute();
          routePanel.show(mapContainer);
        }
        break;
    }
  }

  @Override
  public void onPhotosLoaded(List<PhotoData> photos) {
    photoList = photos;
  }

  private void onStartConfirm(DialogInterface dialog, int which) {
    // Resumes navigation from the exit dialog.
    navState = 4;
    applyNavigationState();
  }

  @Override
  public void onShareListLoaded(final String shareId, List<LocationShare> shares) {
    // This device's row is found by device id. An existing row is marked not quit and reused;
    // otherwise a name is asked and a non-owner row is created.
    locationShare = null;
    for (LocationShare share : shares) {
      if (IpsUtils.getDeviceID().equals(share.getDeviceId())) {
        locationShare = share;
        break;
      }
    }
    if (locationShare != null) {
      locationShare.put("isQuit", Boolean.FALSE);
      locationShare.saveInBackground(new SaveCallback() {
        @Override
        public void done(ParseException e) {
          onShareUpdated(shareId, e);
        }
      });
    } else {
      IpsUserInfo userInfo = XJMapSDK.userInfo;
      String name = "";
      if (userInfo != null && userInfo.getName() != null) {
        name = userInfo.getName();
      }
      editNameDialog = new EditNameDialog(appContext, name, new EditNameDialog.OnNameEditListener() {
        @Override
        public void onConfirm(String name) {
          createLocationShare(shareId, name, false);
        }

        @Override
        public void onCancel() {
          navState = 0;
          applyNavigationState();
        }
      });
      editNameDialog.show();
    }
  }

  private String getFloorNameOf(LocationRegion region) {
    // MY_LOCATION resolves to the user's current floor; null gives null.
    if (region == null) return null;
    return region == PathRoutingManager.MY_LOCATION ? sailsEngine.getFloor()
            : region.getFloorName();
  }

  private void startSearch(int index) {
    // Sheet item tap: highlights the result only (otherFlag false); showSearchRegion is the one
    // that sets the start or target.
    if (resultAction.equals("target")) {
      clickSource = "Search";
    }
    selectRegionAt(index, resultAction, false);
  }

  private void saveCarCheck(LocationRegionData carRegion) {
    // Builds a fresh record (the local shadows the field), marked parked and not finished, on the
    // user's floor. Callers load it into the field with loadCarCheckData. A null region saves it
    // without name or coordinates.
    CarCheckData carCheckData = new CarCheckData();
    carCheckData.setProject(project.getObjectId());
    carCheckData.setFloor(sailsEngine.getFloor());
    carCheckData.setFinish(false);
    carCheckData.setHasStop(true);
    carCheckData.setCreateAt(new Date());
    carCheckData.setUpdatedAt(new Date());
    if (carRegion != null) {
      carCheckData.setRegionName(carRegion.getName());
      carCheckData.setLatitude(carRegion.getLatitude());
      carCheckData.setLongitude(carRegion.getLongitude());
    } else {
      com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_open_fial));
    }

    SpUtils.setCarCheckDatas(appContext, new Gson().toJson(carCheckData), project.getObjectId());
  }

  private void onLocationModeChanged(int mode) {
    // The mode is kept for later scale-bar updates.
    locationMode = mode;
    showScaleBar(mode);

    // Re-locking the map while paused resumes navigation; unlocking while navigating pauses it
    // (state 5), and the next drag then starts the countdown.
    if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK &&
            (mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING) {
      if (navState != 4 && navState != 5) {
        // The sector marker is used outside navigation while heading follows; the arrow when only
        // locked, or when browsing the user's floor.
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);
      }
      lockButton.setImageResource(R.drawable.ipsmap_loc_lock_center3);

      if (isCurrentLocationInMap() && floorMap.size() > 1) {
        floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
      }

      if (navState == 5) {
        cancelTimer();
        navState = 4;
        applyNavigationState();
      }
    } else if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) {
      if (navState != 4 && navState != 5) {
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
      }
      lockButton.setImageResource(R.drawable.ipsmap_loc_lock_center2);

      if (sailsEngine != null && isCurrentLocationInMap() && floorMap.size() > 1 && floorMap != null && floorPicker != null) {
        floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
      }

      if (navState == 5) {
        cancelTimer();
        navState = 4;
        applyNavigationState();
      }
    } else {
      if (isCurrentLocationInMap() && sailsEngine.getFloor().equals(currentFloorName)) {
        if (navState != 4 && navState != 5) {
          mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
        }
      }
      lockButton.setImageResource(R.drawable.ipsmap_loc_lock_center1);
      if (navState == 4) {
        navState = 5;
      }
    }
  }

  private void updateRegionViews(boolean show) {
    // Show or hide direction
    if (show) {
      // Navigation is enabled only when starting from a located "my location".
      if (startRegion == PathRoutingManager.MY_LOCATION && isCurrentLocationInMap()) {
        routePanel.setNavigationEnabled(true);
        routePanel.setStartName(getString(R.string.ipsmap_my_location));
        routePanel.setStartFloor(IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor()));
      } else {
        routePanel.setNavigationEnabled(false);
        if (startRegion != null) {
          routePanel.setStartRegion(startRegion);
        }
      }
      routePanel.setStartBuilding(getBuildingName(startRegion));
      routePanel.setTargetRegion(targetRegion);
      routePanel.setTargetBuilding(getBuildingName(targetRegion));
      routePanel.show(mapContainer);
      // The car controls are hidden while the route panel is up.
      carActionIcon.setVisibility(View.GONE);
      findCarLayout.setVisibility(View.GONE);
      carHintIcon.setVisibility(View.GONE);
      findCarAction.setVisibility(View.GONE);
    } else {
      routePanel.reset();
    }
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  private void showFloorMarkers(String floorName) {

    // Nothing is drawn without results.
    if (regionDataList == null) {
      return;
    } else if (regionDataList.size() == 0) {
      return;
    } else {
      // The picker description may carry an F suffix; "2F" becomes "2" to match result floor
      // names.
      if (floorName.contains("F")) {
        floorName = floorName.replace("F", "");
      }

      if (overlayItems != null)
        overlayItems.clear();

      if (markerManager != null)
        markerManager.clear();

      for (int i = 0; i < regionDataList.size(); i++) {
        LocationRegionData item = regionDataList.get(i);
        if (item.getFloorName().equals(floorName)) {
          GeoPoint markerCoordinates = new GeoPoint(item.getLatitude(), item.getLongitude());
          Drawable ico = getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
          Marker marker = new Marker(markerCoordinates, Marker.boundCenterBottom(ico));
          overlayItems.add(marker);
        }
      }

      // The selected result is drawn again with the target icon on its floor; selectedResultIndex
      // must be valid here.
      LocationRegionData data = regionDataList.get(selectedResultIndex);
      if (data != null && data.getFloorName().equals(floorName)) {
        GeoPoint targetPoint = new GeoPoint(data.getLatitude(), data.getLongitude());
        Drawable mker = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
        overlayItems.add(new Marker(targetPoint, Marker.boundCenterBottom(mker)));
      }

      if (mapView.getDynamicOverlays().contains(routeOverlay)) {
        mapView.getDynamicOverlays().remove(routeOverlay);
      }

      mapView.getDynamicOverlays().add(routeOverlay);
    }
  }

  private void onResetConfirm(DialogInterface dialog, int which) {
    // Ends navigation after confirmation, reporting it first if it was running. Inside a group the
    // navigation panels are closed by hand and membership kept.
    if (navState == 4 || navState == 5) {
      trackNavigationEvent();
    }
    navState = 0;
    if (inShareGroup) {
      floorPicker.setVisibility(View.VISIBLE);
      navTopPanel.hide();
      navBottomPopup.dismiss();
      resetNavigation();
      animateSheetTranslation();
    } else {
      applyNavigationState();
    }
  }

  private void loadFloor(String floor) {
    // Keeps zoom, rotation and centre across the floor switch; with no valid centre it falls back
    // to the project's defaults.
    GeoPoint currentCenter = mapView.getMapViewPosition().getCenter();
    double zoom = getRoundedZoomLevel();
    float rotAngle = mapView.getRotationAngle();
    if (currentCenter == null || currentCenter.latitude == 0 || currentCenter.longitude == 0) {

      mapView.loadFloorMap(floor);
      mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
      mapView.setAnimatingToRotationAngle((float) project.getAngle());
      centerMapOnBuilding();
    } else {

      mapView.loadFloorMap(floor);
      mapView.getMapViewPosition().setZoomLevel((float) zoom);
      mapView.setRotationAngle(rotAngle);
      mapView.getMapViewPosition().setCenter(currentCenter);
    }
  }

  private String getFloorDescriptionOf(LocationRegion region) {
    // MY_LOCATION describes the user's current floor.
    if (region == null) return null;
    return region == PathRoutingManager.MY_LOCATION
            ? IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor())
            : region.getFloorDescription();
  }

    private boolean isInSearchList(String regionName) {
        // Exact string match against each entry.
        boolean isInSearchList = false;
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
        // Engine floor listener; the view work is moved to the main thread.
        L.e("change", "sails.setOnFloorChangeListener");
        runOnUiThread(this::updateNavigationView);
    }

    private void setFloorPanelVisible(boolean visible) {
        // Shows the finish panels in place of the navigation ones and hides the compass.
        if (visible) {
            setPanelVisible(false);
            headerLayout.setVisibility(View.INVISIBLE);
            navFinishTopPopup.show(mapContainer);
            navFinishBottomDialog.show();
            compassButton.setVisibility(View.GONE);
            navFinishTopPopup.setDistanceTime(getString(R.string.ipsmap_distance) + floorIndex + getString(R.string.ipsmap_left_mile) + IpsUtils.getTimeStr(elapsedSeconds));
        } else {
            navFinishTopPopup.dismiss();
            navFinishBottomDialog.reset();
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateCarButton(boolean isFirst) {
        // Expands the location panel only for isFirst with an in-map fix; otherwise it is hidden.
        if (locationPanel == null)
            return;
        if (!isCurrentLocationInMap()) {
            locationPanel.hide();
        } else if (isFirst) {
            locationPanel.expand();
        } else {
            locationPanel.hide();
        }
    }

    private void onQuitConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void onStopShareConfirm(DialogInterface dialog, int which) {
        // Marks this device as quit; onShareError runs after the save whether or not it failed,
        // resetting to browsing.
        if (locationShare != null) {
            locationShare.put("isQuit", true);
            locationShare.saveInBackground((SaveCallback) (ParseException error) -> onShareError(error));
        } else {
            T.showShort(R.string.ipsmap_stop_loc_share);
            navState = 0;
            applyNavigationState();
        }
    }

    private int getRegionFloor(LocationRegion region) {
        // Integer.MAX_VALUE for null, so comparing it with any real floor number finds a
        // difference.
        return region == null ? Integer.MAX_VALUE :
                region == PathRoutingManager.MY_LOCATION ? sailsEngine.getFloorNumber() : region.getFloorNumber();
    }

    private void showSearchRegion(int position) {
        // Action button of the sheet: sets the result as start or target (otherFlag true).
        if (resultAction.equals("target")) {
            clickSource = "Search";
        }
        selectRegionAt(position, resultAction, true);
    }


    private void onNavigateClick(View view) {
        if (sailsEngine == null || routingManager == null) return;//未初始化完成不接受点击事件
        // Hides the car controls and enters route preview.
        hideRecommendations();
        navState = 3;
        applyNavigationState();
    }

    private void setModeEnabled(boolean enable) {
        // Turning guidance off also calls onPermissionsReady.
        followEnabled = enable;
        if (!enable) {
            onPermissionsReady();
        }
    }

    private void showCarDialog(CarCheckData data) {
        // Navigate: with zero coordinates the list stays empty, showRegions shows its not-found
        // message, and the screen still enters route preview with region taps locked. The other
        // button deletes the record.
        findCarDialog = new FindCarDialog(appContext,
                data, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data != null) {
                    List<LocationRegion> regions = new ArrayList<>();
                    if (data.getLongitude() == 0 || data.getLatitude() == 0) {
                        L.e("ddd", "location == null");
                    } else {
                        LocationRegion region = new LocationRegion(getString(R.string.ipsmap_car_location),
                                data.getLongitude(), data.getLatitude(), data.getFloor(), sailsEngine);
                        regions.add(region);
                    }
                    regionClickLocked = true;
                    showRegions(regions, false);
                    navState = 3;
                    applyNavigationState();
                    animateSheetTranslation();
                    findCarDialog.dismiss();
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

        // The dialog must be created first, because the lines below use stopCarDialog.
        createCarInfoDialog(myRegion);
        saveCarCheck(myRegion);

        stopCarDialog.setFloor(sailsEngine.getFloor());

        stopCarDialog.setRegion(myRegion.getName());
        stopCarDialog.updateStopTime();

        stopCarDialog.showUpdateSuccess(getString(R.string.ipsmap_update_sucess));

        loadCarCheckData();
        stopCarDialog.show();
    }

    void loadSignalData(byte[] signalJsonData) {

        // The bytes are decoded with the platform default charset, parsed into sensor elements and
        // loaded into the engine's player.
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
                        // Progress arrives as a fraction: 0.42 sets the bar to 42.
                        float percent = progress * 100;
                        floorSeekBar.setProgress((int) percent);
                        floorSeekBar.refreshDrawableState();
                        usedTimeText.setText(getString(R.string.ipsmap_use) + (int) elapsed + "s");
                        otherText.setText(getString(R.string.ipsmap_total_time) + (int) (elapsed + remaining) + "s");
                    }
                });
            }
        });
        // Playback starts paused until Start is pressed.
        isPlaying = false;
        System.currentTimeMillis();
    }

    private void onProjectsLoaded(String projectId,
                                  List parseObjects, ParseException e) {
        // An error closes the screen unless its code is 120 or a project has already been handled.
        if (e != null) {
            e.printStackTrace();
            if (e.getCode() != 120 && projectPending)
                finish();
            return;
        } else if (!projectPending) return;
        projectPending = false;
        for (int i = 0; i < parseObjects.size(); i++) {
            Project p = (Project) parseObjects.get(i);
            // The project is matched by object id from the map_id extra; no match means no access,
            // and the screen closes.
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
        // The white-list guide is shown for projects with a background building id, when the check
        // reports pending items and the stored guide count is 0.
        if (project.getBuildingIdBg() != null) {
            if (list.size() > 0) {
                list.clear();
                int num = SpUtils.getGuideWhiteList(appContext);
                if (num == 0) {
                    whiteListLayout.setVisibility(View.VISIBLE);
                    StatusBarUtils.setStatusBarColor(this, appContext.getResources().getColor(R.color.ipsmap_tvBlack9));
                }
            }

        }

        // A missing building id or token closes the screen; otherwise granted location and storage
        // permissions lead to onLocationPermissionGranted.
        if (project.getBuildingId().isEmpty() || project.getToken().isEmpty()) {
            T.showShort(R.string.ipsmap_info_lack);
            finish();
        } else {
            if (hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                onLocationPermissionGranted();
            } else
                askPermissions(1,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    @Override
    public void onVoiceSearchResult(String voiceString, ArrayList<LocationRegionData> voiceResultList) {
        // An empty list reports no results; otherwise the list goes through onActivityResult as a
        // search result of type "target".
        MixpanelEvent.search(voiceString, voiceResultList.size(), "Map Voice");
        if (voiceResultList.size() == 0) {
            T.showShort(getString(R.string.ipsmap_no_search_result, voiceString));
        } else {
            Intent data = new Intent();
            data.putExtra("result_search_content", voiceString);
            data.putExtra("result_search_result", voiceResultList);
            data.putExtra("type", "target");
            onActivityResult(Activity.RESULT_FIRST_USER, RESULT_OK, data);
        }
    }

    /**
     * 当用户从链接打开POI后
     * 展示该POI数据
     */
    @Override
    public void onPoiSelected(POI poi) {
        // POI link: the loading dialog closes after at most 10 s, and the POI becomes the target
        // in route preview.
        if (poi != null) {
            clickSource = "Link";
            MixpanelEvent.enterSDKMode("Navigation Page", poi.getName(), poi.getLink());
            loadingDialog = new LoadingDialog(appContext,
                    getString(R.string.ipsmap_positioning), true);
            loadingDialog.show();
            Handler handler = new Handler();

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
        // The list is kept so newRandomGroupId avoids its entries; confirming creates this
        // device's row as owner.
        recognizedTextList = list;
        final String groupId = newRandomGroupId();
        String username = "";
        IpsUserInfo userInfo = XJMapSDK.userInfo;
        if (userInfo != null && userInfo.getName() != null) {
            username = userInfo.getName();
        }
        //弹出对话窗,由用户自定义名字
        editNameDialog = new EditNameDialog(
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
        editNameDialog.show();

    }

    private void createLocationShare(
            final String groupId,
            final String shareName, boolean share) {
        // Without an in-map fix the row is saved with floor "1" and no location.
        ParseObject parseObject = ParseObject.createWithoutData("MappingProject", project.getObjectId());
        LocationShare locationShare = new LocationShare();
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
        locationShare.put("owner", share);
        locationShare.saveInBackground((SaveCallback) (ParseException e) -> onShareSaved(share, groupId, e));
    }

    private void onShareSaved(boolean owner, String groupId, ParseException e) {
        // On success both cases reload the group members; owners also get the share icon when user
        // info exists.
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
                presenter.loadGroupMembers(project.getObjectId(), groupId, true);
                if (XJMapSDK.getUserInfo() != null) {
                    shareIcon.setVisibility(View.VISIBLE);
                    lockLayout.setVisibility(View.VISIBLE);
                }
            } else {
                //已进入一个共享组
                presenter.loadGroupMembers(project.getObjectId(), groupId, true);
            }
        }
    }

    private void onShareUpdated(String groupId, ParseException e) {
        // After rejoining, the member list is reloaded.
        if (e != null) {
            e.printStackTrace();
            T.showShort(e.getMessage());
        } else {
            presenter.loadGroupMembers(project.getObjectId(), groupId, true);
        }
    }

    @Override
    public void onLocationSharesLoaded(String groupId,
                                       List<LocationShare> parseObjects) {
        // Rebuilds member entries; the row with this device's id becomes locationShare and is
        // marked as "me".
        LocationShare myShare;
        pendingRegions = new ArrayList<>();
        LocationRegionData myRegion = null;
        for (LocationShare share : parseObjects) {
            LocationRegionData region = new LocationRegionData();
            region.setObjectId(share.getObjectId());
            region.setName(share.getUserName());
            region.setDeviceId(share.getDeviceId());
            if (share.getLocation() != null) {

                GeoPoint geopoint = new GeoPoint(share.getLocation().getLatitude(),
                        share.getLocation().getLongitude());
                region.setLongitude(geopoint.longitude);
                region.setLatitude(geopoint.latitude);

                LocationRegion locationRegion = sailsEngine.getInBuildingName(geopoint.longitude, geopoint.latitude);
                if (locationRegion != null) {
                    region.setBuildingName(locationRegion.label);
                }
            }
            region.setFloorName(share.getFloor());
            region.setUpdatedAt(share.getUpdatedAt());
            region.setCreateAt(share.getCreatedAt());
            region.setSelected(false);

            if (share.getDeviceId().equals(IpsUtils.getDeviceID())) {
                myShare = share;
                //创建共享数据
                myRegion = region;
                myRegion.setMe(true);
                locationShare = myShare;
            } else {
                if (friendRegion != null) {
                    if (friendRegion.getObjectId().equals(region.getObjectId())) {
                        friendRegion = region;
                    }
                }
                pendingRegions.add(region);

            }
        }
        if (pendingRegions.size() > 0) {
            // Once anyone else has joined, the invite icon is hidden.
            shareIcon.setVisibility(View.GONE);
            lockLayout.setVisibility(View.GONE);
        }
        // A member is offline without coordinates, or when minutesBetween reports one minute or
        // more since its last update.
        for (int i = 0; i < pendingRegions.size(); i++) {
            LocationRegionData regionData = pendingRegions.get(i);
            if (regionData.getLatitude() == 0 || regionData.getLongitude() == 0) {
                regionData.setActive(false);
            } else {

                if (DateUtils.minutesBetween(new Date(), regionData.getUpdatedAt()) >= 1) {
                    regionData.setActive(false);
                }
            }
        }
        // This device's entry goes first, matching selectTargetRegion's offset.
        endRegionList = new ArrayList<>();
        endRegionList.addAll(pendingRegions);
        endRegionList.add(0, myRegion);
        // The first load opens the group panel, joins the group and starts the five-second
        // refresh; later loads only update the list.
        if (locShareDialog == null) {//创建分享信息对话框
            mapView.setMode(SAILSMapView.GENERAL);
            if (isCurrentLocationInMap()) {
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
            }
            locShareDialog = new LocShareDialog(appContext,
                    sailsEngine, endRegionList,
                    view -> onClickBack(view),
                    view -> shareRoute(view),
                    this::selectTargetRegion);
            setRegionPanelVisible(true);
            inShareGroup = true;
            if (locationPanel != null) {
                locationPanel.hide();
            }
            hideRecommendations();
            animateSheetTranslation();
            startRefreshTimer();
        } else {
            inShareGroup = true;
            locShareDialog.updateRegions(endRegionList);//重复的数据更新即可
        }
        // Member markers are redrawn without moving the camera.
        showRegionMarkers(pendingRegions, -1);

    }

    @Override
    public void onLsrDataLoaded(ArrayList<AndroidLSRData> parseObjects) {

        // Stops the spinner and redraws the list.
        refreshLayout.setRefreshing(false);
        lsrAdapter.notifyDataSetChanged();
    }

    private void onZoomChanged(float zoomLevel) {
        // The user's zoom during navigation is remembered so the automatic zoom stops overriding
        // it.
        if (navState == 4 || navState == 5) {
            navigationZoom = getRoundedZoomLevel();
        }
        showScaleBar(locationMode);
        mapView.getMapViewPosition().getZoomLevel();

    }

    private void onBleScanFailed(int mode) {
        // The scan-failure dialog appears only while browsing.
        if (navState == 0)
            scanDialog.showAtBottom(mapContainer, navState);
    }

    private void onMapMoved(int distanceX, int distanceY) {
        // Each drag while paused restarts the five-second countdown.
        showScaleBar(locationMode);
        if (navState == 5) {
            startCountdownTimer();
        }
    }

    private void updateSignalTip(SAILS.SignalStatus status) {
        // Tips are off globally or once closed by the user. Strong signal hides the panel; weak
        // signal or GPS inside the map shows the weak text; GPS outside the map or no status shows
        // the no-signal text. Non-strong tips wait while the no-location hint is showing.
        if (!XJLocationSDK.showSignalStrengthTip)
            return;//禁用时不显示
        if (!signalNoticeVisible) return;
        if (status == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {//信号良好,不显示提示
            panelLayout.setVisibility(View.GONE);
            signalStrengthText.setText(R.string.ipsmap_signal_weak);
        } else if (status == SAILS.SignalStatus.WEAK_BEACON_SIGNAL) {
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
        MixpanelEvent.clickRegion(regionName, inShareGroup ? "Location Share" : stateName);
    }

    private void onShareStopConfirm(String groupId, DialogInterface dialog, int which) {
        // Joins the invited group by the id from the link and closes the location panel.
        presenter.checkGroupId(project.getObjectId(),
                groupId);
        if (locationPanel != null)
            locationPanel.hide();
        animateSheetTranslation();
    }

    private void onFloorPicked(WheelPicker picker, Object data, int position) {
        // In a routed preview, floors on the route are loaded and fitted after 500 ms while others
        // keep the camera. In search results the floor's markers are drawn from the picker's
        // description. Elsewhere the camera is kept.
        String floorName = floorMap.get(position).getName();
        if (navState == 3
                && routingManager.isRoutingSuccess()) {
            if (routeGuide.hasFloor(Integer.parseInt(floorName))) {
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
        // Icon: shank when arrived with no start, target when a start exists, mark otherwise.
        this.targetRegion = targetRegion;
        routingManager.setTargetRegion(this.targetRegion);
        int resId = R.drawable.ipsmap_loc_point_mark;
        if (startRegion == null && arrived) //到达目的地
            resId = R.drawable.ipsmap_loc_point_shank;
        else if (startRegion != null) /*已选好目的地*/
            resId = R.drawable.ipsmap_loc_point_target;
        markerManager.setLocationRegionMarker(this.targetRegion, Marker.boundCenterBottom(
                getResources().getDrawable(resId)));
    }

    @Override
    public void onStoragePermissionGranted() {
        startVoiceRecognition();
    }

    /**
     * Draws group members, only inside a group while browsing or showing a region. firstIndex 0 or
     * above moves to that member's floor and position; -1 leaves the camera.
     */
    private void showRegionMarkers(List<LocationRegionData> regionList, int firstIndex) {
        /*
         if navState == 0 or 1, show search results at floor
         */
        if ((navState == 0 || navState == 1) && inShareGroup
                && regionList != null) {
            if (regionList.size() <= 0) {
                return;
            }
            overlayItems.clear();//清空原来的所有点 // clear the points
            markerManager.clear();

            /**
             * search put the clicked point in the center of map
             */
            if (firstIndex >= 0) {
                LocationRegionData region = regionList.get(firstIndex);
                mapView.setMode(SAILSMapView.GENERAL);

                if (!region.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    floorPicker.setSelectedItemPosition(findFloorIdByName(region.getFloorName()));
                    mapView.loadFloorMap(region.getFloorName());
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
                }

                mapView.setAnimationMoveMapTo(new GeoPoint(region.getLatitude(), region.getLongitude()));
            }

            /**
             * show search results at the floor and add marker text
             */
            for (int i = 0; i < regionList.size(); i++) {
                LocationRegionData region = regionList.get(i);

                // Members without coordinates get no marker.
                if (region.getLatitude() == 0 || region.getLongitude() == 0) {
                    continue;
                }

                Drawable icon = this.getResources().getDrawable(R.drawable.ipsmap_loc_point_other);
                int textColor = this.getResources().getColor(R.color.ipsmap_tvOrg1);

                // Icon and colour follow activity and floor: active here normal, active elsewhere
                // translucent, offline here grey, offline elsewhere grey translucent.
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
                textPaint.setTextSize(DensityUtils.dp2px(appContext, 12.0F));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(textColor);

                String markerName = region.getName();
                // Names over 4 characters become their first 3 plus "...", for example "Alexander"
                // becomes "Ale..."; the label adds the floor with an F.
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

    /**
     * Three paths: highlight only, replace an endpoint of a routed preview, or set an endpoint
     * directly (otherFlag).
     */
    private void selectRegionAt(int index, String startOrEnd, boolean otherFlag) {
        if (regionDataList == null || regionDataList.size() == 0) {
            return;
        }
        selectedResultIndex = index;// select result
        LocationRegionData selectedRegion = regionDataList.get(index);

        // user cannot select same poi
        if (startOrEnd.equals("start") && targetRegion != null
                && selectedRegion.getLatitude() == targetRegion.getCenterLatitude() &&
                selectedRegion.getLongitude() == targetRegion.getCenterLongitude()) {
            // Picking the target's coordinates as the start, or the reverse, is refused.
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

        // Highlight path: results on the browsed floor are drawn, the existing other endpoint
        // kept, the selected one marked as start or target, and the map pans. Neither endpoint
        // changes.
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

        // Routed preview: a new start re-routes from it; a new target loads its floor and fits the
        // route after 500 ms.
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
                routePanel.setTargetBuilding(getBuildingName(targetRegion));

                floorPicker.setSelectedItemPosition(findFloorIdByName(targetRegion.getFloorName()));
                mapView.loadFloorMap(targetRegion.getFloorName());

                new Handler().postDelayed(() -> resetRouteZoom(), 500);

                updateRouteOverlay();
            }

        } else if (otherFlag) {
            // Direct pick: a start re-routes from it; a target enters route preview.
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
                routePanel.setTargetBuilding(getBuildingName(targetRegion));

                navState = 3;
                applyNavigationState();
                animateSheetTranslation();
            }
        }
    }

    private void selectRegion(LocationRegionData selectedRegion, String startOrEnd, boolean otherFlag) {
        // Same duplicate check as selectRegionAt. A new target re-applies the existing start so
        // routing uses both ends, and state 1 or 3 is re-applied to refresh the panels.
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

            if (startRegion != null) {
                setStartRegion(startRegion);
            }

            routePanel.setTargetRegion(targetRegion);
            routePanel.setTargetBuilding(getBuildingName(targetRegion));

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
        // Only the first region is used, as the target; isTarget is passed on as the arrived flag.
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
            // An empty list only shows the not-found message.
            T.showShort(R.string.ipsmap_cannot_find_target_region);
        }
    }

    private void onRouteStatus(NavigationData proximityAlert) {
        // For floor-change text, loads the photo matching the route guide's cached value for the
        // user's floor; no match loads an empty url. Any exception, such as photos not yet loaded,
        // shows the picture message instead.
        try {
            int transferSelfId = routeGuide.getCachedFloorValue(sailsEngine.getFloorNumber());
            String navText = proximityAlert.getNavigationText();
            if (navText != null && navText.contains(getString(R.string.ipsmap_floor)) && transferSelfId != 0) {
                String url = "";
                for (PhotoData photo : photoList) {
                    if (photo.getSelfId() == transferSelfId) {
                        url = photo.getUrl();
                        break;
                    }
                }
                navTopPanel.loadImage(url);
            } else if (navText != null && !navText.contains(getString(R.string.ipsmap_floor))) {
                navTopPanel.setHighlight(false);
            }
        } catch (Exception ex) {
            L.e("ddd", ex.toString());
            ex.printStackTrace();
            runOnUiThread(() -> showLoadPictureToast());
        }
    }

    // returns the label of the building containing the region, or of the user's position for MY_LOCATION
    private String getBuildingName(LocationRegion region) {
        // Empty when no building contains the point, or for MY_LOCATION without a fix.
        String bname = "";
        if (region != null) {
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

    private void onShareError(ParseException e) {
        // Resets to browsing whatever the exception.
        T.showShort(R.string.ipsmap_stop_loc_share);
        navState = 0;
        applyNavigationState();
    }

    private void onShareCancelled(DialogInterface dialogInterface) {
        // Cancelling the join dialog returns to browsing.
        navState = 0;
        applyNavigationState();
    }

    /**
     * Button handler that takes no action.
     */
    private static void onConfirmDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Button handler that takes no action.
     */
    private static void onCancelDialogClick(DialogInterface dialog, int which) {

    }
}
