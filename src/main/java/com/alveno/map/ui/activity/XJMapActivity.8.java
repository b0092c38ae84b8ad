package com.alveno.map.ui.activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.model.bean.Floor;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.PhotoData;
import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.presenter.MapQueryPresenter;
import com.alveno.map.presenter.contract.MapActionListener;
import com.alveno.map.adapter.AndroidLsrItemFactory;
import com.alveno.map.adapter.list.RegionListAdapter;
import com.alveno.map.base.BaseIpsMapActivity;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.model.bean.IpsUserInfo;
import com.alveno.map.service.NavigationData;
import com.alveno.map.ui.widget.ConfirmDialog;
import com.alveno.map.ui.widget.ConfirmDialog2;
import com.alveno.map.ui.widget.JoinGroupDialog;
import com.alveno.map.ui.widget.LocShareDialog;
import com.alveno.map.ui.widget.EditNameDialog;
import com.alveno.map.ui.widget.BottomSheetPanel;
import com.alveno.map.ui.widget.NavBottomPopup;
import com.alveno.map.ui.widget.NavFinishBottomDialog;
import com.alveno.map.ui.widget.NavPreBottomPopup;
import com.alveno.map.ui.widget.NavTopPanel;
import com.alveno.map.ui.widget.ShareDialog;
import com.alveno.map.ui.widget.StopCarDialog;
import com.alveno.map.ui.widget.wheelview.WheelPicker;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

public class XJMapActivity extends BaseIpsMapActivity<MapQueryPresenter> implements
     View.OnClickListener, MapActionListener, SwipeRefreshLayout.OnRefreshListener {
  private static MapHandler uiHandler;
  private NavFinishBottomDialog bottomPanel;
  private MarkerManager markerManager;
  private BottomSheetPanel bottomPanel2;
  private LocationRegion startRegion;
  private LocShareDialog optionsPopup;
  private LocationRegion targetRegion;
  private EditNameDialog menuPanel;
  private ListOverlay routeOverlay;
  private List<OverlayItem> overlayItems;
  private RelativeLayout findCarLayout;
  private ShareDialog bottomPanel3;
  private RelativeLayout findCarAction;
  private WheelPicker floorPicker;
  private List<PhotoData> photoList;
  private RelativeLayout lockLayout;
  private LocationShare locationShare;
  private ProgressBar loadingProgress;
  private ListOverlay guideOverlay;
  private List<OverlayItem> guideOverlayItems;
  private int locationMode;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView lsrRecyclerView;
  private String currentFloorName;
  private LinearLayout lsrDetailLayout;
  ArrayList<LocationRegionData> regionDataList;
  private TextView lsrNameText;
  private ListOverlay listOverlay;
  int selectedResultIndex;
  private List<OverlayItem> listOverlayItems;
  private Button startButton;
  private Marker startMarker2;
  private Button actionButton;
  private Marker endMarker;
  private ArrayList<AndroidLSRData> lsrDataList;
  private RegionListAdapter lsrAdapter;
  private TextView exitDebugText;
  private RelativeLayout headerLayout;
  private TextView debugHelperText;
  private RelativeLayout bottomBar2;
  private LinearLayout bottomRouteLayout;
  private FrameLayout mapContainer;
  private List<NavigationData> markerList;
  private TextView floorTitleText;
  private ArrayList<Marker> startMarkers;
  private ImageView carIcon;
  private ImageView carActionIcon;
  private ImageView carHintIcon;
  private int floorIndex;
  private StopCarDialog carInfoView;
  private ImageView backButton;
  private boolean isCarChecking;
  private ImageView floorIcon;
  private ConfirmDialog carConfirmDialog;
  private EditText searchEdit;
  private ListOverlay carOverlay;
  private List<OverlayItem> carOverlayItems;
  private NavPreBottomPopup routePanel;
  private int floorPosition;
  private NavTopPanel bottomPanel4;
  private SAILS sailsEngine;
  private NavBottomPopup countdownPanel;
  private SAILSMapView mapView;
  private boolean mapLoaded = false;
  private boolean carHidden = false;
  private int locationMode2 = 1;
  private int navState = 0;
  private String resultAction = "result_select_my_location";
  private String clickSource = "Region Click";
  LinkedHashMap<Integer, Floor> floorMap = new LinkedHashMap<>(); // key: floor id
  private boolean regionClickLocked = false;
  private int elapsedSeconds = 0;

  /**
   * Static so the timer thread does not hold a reference to the activity. It only posts to the
   * shared handler, and skips the post while the handler is still unset.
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
   * Same as HandlerZeroTask but posts message 2. The handler decides what each message code means.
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
   * Counts whole seconds of navigation for the feedback report
   * (IpsUtils.getDistanceTime(elapsedSeconds)). It stops its own timer once navState returns to 0
   * or reaches 6, so the count freezes at the end of a trip.
   */
  private class ElapsedTimeTask extends TimerTask {
    @Override
    public void run() {
      // Runs on the timer thread, one increment per scheduled tick. The seconds value assumes the
      // timer is scheduled at a one-second period.
      elapsedSeconds++;
      if (navState == 6 || navState == 0) {
        elapsedTimer.cancel();
      }
    }
  }

  /**
   * Builds the region list and overlays, then starts the project query. Every path that is not the
   * asynchronous query ends in finish(), so the activity never stays open without a project
   * source.
   */
  @Override
  protected void initData() {
    lsrDataList = new ArrayList<>();
    lsrAdapter = new RegionListAdapter(lsrDataList);
    // Tapping a list item swaps the pull-to-refresh list for the detail layout before its file
    // downloads. The name is set only when the download succeeds, so a failed fetch leaves the
    // detail view without new data.
    lsrAdapter.addItemFactory(new AndroidLsrItemFactory(appContext, new AndroidLsrItemFactory.OnItemClickListener() {
      @Override
      public void onItemClick(AndroidLSRData lsrData) {
        lsrDetailLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lsrData.getMyFile().getDataInBackground(new GetDataCallback() {
          @Override
          public void done(byte[] bytes, ParseException e) {
            if (e == null) {
              loadSignalData(bytes);
              lsrNameText.setText(lsrData.getName());
            }
          }
        });
      }
    }));
    lsrRecyclerView.setAdapter(lsrAdapter);
    // Shows the spinner straight away, since the list data arrives asynchronously.
    refreshLayout.setRefreshing(true);
    // Assigned before any timer task can run, because those tasks post to this static handler.
    uiHandler = new MapHandler(appContext);
    // Without a map configuration nothing else here can work. The method returns after finish() so
    // no overlays or queries are set up.
    if (XJMapSDK.mapConfig == null) {
      com.alveno.location.xunjimap.utils.T.showShort(R.string.ipsmap_init_ipsmap_fail);
      finish();
      return;
    }
    // Each overlay's item list is cached so later code can clear it and add markers without
    // looking it up again.
    guideOverlay = new ListOverlay();
    guideOverlayItems = guideOverlay.getOverlayItems();
    listOverlay = new ListOverlay();
    listOverlayItems = listOverlay.getOverlayItems();
    carOverlay = new ListOverlay();
    carOverlayItems = carOverlay.getOverlayItems();
    MixpanelEvent.timeKeepSDK();
    // keep the screen on
    getWindow().addFlags(128);
    final String mapId = getIntent().getStringExtra("map_id");
    L.e("ddd", "objectId " + mapId);
    App app = XJLocationSDK.app;
    if (app != null) {
      ParseQuery query = app.getProjects().getQuery();
      query.whereEqualTo("visible", Boolean.TRUE);
      if (!XJLocationSDK.debug) {
        query.whereEqualTo("isDebug", Boolean.FALSE);
      }
      // With CACHE_THEN_NETWORK, Parse can call the callback twice: first with cached results,
      // then with network results. onProjectsLoaded must handle being called repeatedly.
      query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
      query.findInBackground((FindCallback<ParseObject>) (projects, e) -> onProjectsLoaded(mapId, projects, e));
      if (project != null && !TextUtils.isEmpty(project.getBuildingId()) && !TextUtils.isEmpty(project.getName())) {
        presenter.loadLsrData(lsrDataList, project.getBuildingId(), project.getName());
      }
      // Returns so the failure path below runs only when no App instance exists.
      return;
    }
    L.e(getPackageName(), getString(R.string.ipsmap_init_ipsmap_fail));
    finish();
  }

  private StopCarDialog createCarInfoDialog(LocationRegionData carRegion) {
    return carInfoView = new StopCarDialog(
            appContext,
            carRegion.getName(),
            sailsEngine.getFloor(),
            "",
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // The parking spot can only be updated from a live position inside this map.
                // Otherwise the user just gets an error toast.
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
    LocShareDialog popup = optionsPopup;
    if (popup == null) {
      return;
    }

    // The header is hidden while the popup is shown and restored on dismiss, so the two never show
    // at the same time.
    if (show) {
      popup.showAtView(mapContainer);
      headerLayout.setVisibility(View.INVISIBLE);
    } else {
      popup.dismiss();
      floorIcon.setVisibility(View.GONE);
      lockLayout.setVisibility(View.GONE);
      headerLayout.setVisibility(View.VISIBLE);
    }
  }

  private void submitFeedback(boolean score) {
    // MY_LOCATION is a sentinel compared by identity and has no real name of its own, so a fixed
    // label is reported instead.
    String startName = startRegion == PathRoutingManager.MY_LOCATION ? "My Location" : startRegion.getName();
    // locationMode2 == 0 is reported as a boolean flag alongside the score and route endpoints.
    MixpanelEvent.updateFeedBack(bottomPanel.getScore(), bottomPanel.getComments(), bottomPanel.getCommentText(), locationMode2 == 0, startName, targetRegion.getName(), floorIndex,
            IpsUtils.getDistanceTime(elapsedSeconds), score);
  }

  private void onRegionClicked(final List<LocationRegion> regions) {

    // While the lock is set, every region tap only shows a toast.
    if (regionClickLocked) {
      com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_toast_canot_click));
      return;
    }

    LocationRegion region = regions.get(0);
    double lat = region.getCenterLatitude();
    double lng = region.getCenterLongitude();
    if (endMarker != null && startMarker2 != null) {
      GeoPoint target = endMarker.getGeoPoint();
      GeoPoint start = startMarker2.getGeoPoint();

      // A tap on the exact coordinates of the current target or start marker is ignored, so an
      // endpoint is never reselected onto itself. The check uses exact double equality with the
      // region centre.
      if (target.latitude == lat && target.longitude == lng) {
        return;
      }

      if (start.latitude == lat && start.longitude == lng) {
        return;
      }
    }

    if (regions != null && regions.size() > 0) {

      // States 0 and 1 are browsing states: a tap selects the region and moves to state 1.
      if (!carHidden && (navState == 0 || navState == 1)) {
        mapView.setMode(SAILSMapView.GENERAL);
        clickSource = "Region Click";
        showRegions(regions, false);
        navState = 1;
        applyNavigationState();
      } else if (!carHidden && navState == 3) {

        // Compared by reference with the current endpoints, so tapping either endpoint region is
        // ignored.
        if (regions.get(0) == targetRegion || (startRegion != null && regions.get(0) == startRegion)) {
          return;
        }

        String buildingNameOfRegion = (region != null && !TextUtils.isEmpty(region.getName())) ? region.getName() : getString(R.string.ipsmap_this_location);
        final ConfirmDialog2 dialog = new ConfirmDialog2(appContext, null,
                null, getString(R.string.ipsmap_set_content) + buildingNameOfRegion + getString(R.string.ipsmap_settting_at));

        dialog.setPositiveListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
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

        dialog.setNegativeListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            // Declining clears the tapped region's markers and redraws the existing route. The
            // floor picker then moves to the start floor, or to the target floor if no full route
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
            routePanel.setTargetName(getBuildingName(targetRegion));
            dialog.dismiss();
          }
        });

        dialog.show();

      } else if (carHidden) {
        if (bottomPanel3 != null) {
          bottomPanel3.dismiss();
        }
        // In this mode a tap in state 1 deselects and returns to state 0.
        if (navState == 1) {
          navState = 0;
          updateLocationInfo(false);
          animateSheetTranslation();

        } else if (navState == 0) {

          new JoinGroupDialog(appContext, getString(R.string.ipsmap_confirm_region_unclick), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
        }
      }

      if (targetRegion != null) {
        logRegionClick(targetRegion.getName());
      }
    }
  }

  private void saveSelectedRegion(String buildingName) {
    presenter.checkGroupId(project.getObjectId(), buildingName);
    if (bottomPanel2 != null)
      bottomPanel2.hide();
  }

  /**
   * Reacts to bottom-sheet state codes. Codes 3 and 4 only re-animate the sheet. Code 5 either
   * returns to browsing or, in route preview (navState 3), redraws both endpoints and the route
   * and reshows the panel.
   */
  private void onModeChanged2(int newState) {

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

  /**
   * State 4 is active navigation.
   */
  private void onStartConfirm(DialogInterface dialog, int which) {
    navState = 4;
    applyNavigationState();
  }

  @Override
  public void onShareListLoaded(final String shareId, List<LocationShare> lss) {
    // Takes the first share entry whose device ID matches this device. Without a match the user is
    // asked for a name, and a new share entry is created.
    for (LocationShare dd : lss) {
      if (IpsUtils.getDeviceID().equals(dd.getDeviceId())) {
        locationShare = dd;
        break;
      }
    }
    if (locationShare != null) {
      // An existing entry is reused by marking it as not quit, rather than by creating a
      // duplicate.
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
      menuPanel = new EditNameDialog(appContext, name, new EditNameDialog.OnNameEditListener() {
        @Override
        public void onConfirm(String name) {
          createLocationShare(shareId, name, false);
        }

        // Cancelling the name prompt abandons sharing and returns to the browsing state.
        @Override
        public void onCancel() {
          navState = 0;
          applyNavigationState();
        }
      });
      menuPanel.show();
    }
  }

  private String getFloorNameOf(LocationRegion region) {
    if (region == null) return null;
    // The user's own location has no stored floor, so the engine's current floor is used. A null
    // region gives a null floor name.
    return region == PathRoutingManager.MY_LOCATION ? sailsEngine.getFloor()
            : region.getFloorName();
  }

  private void startSearch(int index) {
    if (resultAction.equals("target")) {
      clickSource = "Search";
    }
    selectRegionAt(index, resultAction, false);
  }

  private void saveCarCheck(LocationRegionData carRegion) {
    CarCheckData carCheckData = new CarCheckData();
    carCheckData.setProject(project.getObjectId());
    carCheckData.setRegionName(carRegion.getName());
    carCheckData.setFloor(sailsEngine.getFloor());
    carCheckData.setFinish(false);
    carCheckData.setHasStop(true);
    carCheckData.setCreateAt(new Date());
    carCheckData.setUpdatedAt(new Date());
    if (carRegion != null) {
      carCheckData.setLatitude(carRegion.getLatitude());
      carCheckData.setLongitude(carRegion.getLongitude());
    } else {
      com.alveno.location.xunjimap.utils.T.showShort(getString(R.string.ipsmap_open_fial));
    }

    // Stored locally as JSON, keyed by project ID, so each project keeps its own parked-car
    // record.
    SpUtils.setCarCheckDatas(appContext, new Gson().toJson(carCheckData), project.getObjectId());
  }

  /**
   * The mode is a bit mask. Center lock plus heading follow shows the sector marker. Center lock
   * alone shows the arrow. Neither flag means free panning.
   */
  private void onLocationModeChanged(int mode) {
    locationMode = mode;
    showScaleBar(mode);

    if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK &&
            (mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING) {
      // During navigation (states 4 and 5) the location marker is left as navigation set it.
      if (navState != 4 && navState != 5) {
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);
      }
      carIcon.setImageResource(R.drawable.ipsmap_loc_lock_center3);

      if (isCurrentLocationInMap() && floorMap.size() > 1) {
        floorPicker.setSelectedItemPosition(findFloorIdByName(sailsEngine.getFloor()));
      }

      // Getting the lock back while off-centre in navigation (state 5) cancels the pending timer
      // and resumes state 4.
      if (navState == 5) {
        cancelTimer();
        navState = 4;
        applyNavigationState();
      }
    } else if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) {
      if (navState != 4 && navState != 5) {
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
      }
      carIcon.setImageResource(R.drawable.ipsmap_loc_lock_center2);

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
      carIcon.setImageResource(R.drawable.ipsmap_loc_lock_center1);
      // Panning away during navigation moves from state 4 to 5, which the lock branches above
      // undo.
      if (navState == 4) {
        navState = 5;
      }
    }
  }

  private void updateRegionViews(boolean show) {
    // Show or hide direction
    if (show) {
      // Navigation can start only when the start is the user's location and that location lies
      // inside the map. All four find-car controls are hidden while the route panel is shown.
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
      routePanel.setTargetName(getBuildingName(targetRegion));
      routePanel.show(mapContainer);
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

    if (regionDataList == null) {
      return;
    } else if (regionDataList.size() == 0) {
      return;
    } else {
      // Floor labels such as "2F" are stripped to "2" to match the floor names stored on region
      // data.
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

      // The selected result gets a distinct target marker on top of the plain search markers, but
      // only when it lies on the floor being shown.
      LocationRegionData data = regionDataList.get(selectedResultIndex);
      if (data != null && data.getFloorName().equals(floorName)) {
        GeoPoint targetPoint = new GeoPoint(data.getLatitude(), data.getLongitude());
        Drawable mker = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
        overlayItems.add(new Marker(targetPoint, Marker.boundCenterBottom(mker)));
      }

      // Removing before adding keeps exactly one copy of the route overlay and puts it last, so it
      // draws above the other dynamic overlays.
      if (mapView.getDynamicOverlays().contains(routeOverlay)) {
        mapView.getDynamicOverlays().remove(routeOverlay);
      }

      mapView.getDynamicOverlays().add(routeOverlay);
    }
  }

  /**
   * The navigation event is tracked only if navigation was actually running (state 4 or 5), and
   * before navState is reset.
   */
  private void onResetConfirm(DialogInterface dialog, int which) {
    if (navState == 4 || navState == 5) {
      trackNavigationEvent();
    }
    navState = 0;
    if (carHidden) {
      floorPicker.setVisibility(View.VISIBLE);
      bottomPanel4.hide();
      countdownPanel.dismiss();
      resetNavigation();
      animateSheetTranslation();
    } else {
      applyNavigationState();
    }
  }

  private void loadFloor(String floor) {
    GeoPoint currentCenter = mapView.getMapViewPosition().getCenter();
    double zoom = getRoundedZoomLevel();
    float rotAngle = mapView.getRotationAngle();
    // A null or zero centre means no view has been set up yet, so the project's default zoom and
    // angle are used and the map is centred on the building.
    if (currentCenter == null || currentCenter.latitude == 0 || currentCenter.longitude == 0) {

      mapView.loadFloorMap(floor);
      // Converts the project's navigation zoom to float through its string form.
      mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + project.getNavigationZoom()));
      mapView.setAnimatingToRotationAngle((float) project.getAngle());
      centerMapOnBuilding();
    } else {

      // Otherwise the current zoom, rotation and centre are carried over, so switching floors
      // keeps the user's viewpoint.
      mapView.loadFloorMap(floor);
      mapView.getMapViewPosition().setZoomLevel((float) zoom);
      mapView.setRotationAngle(rotAngle);
      mapView.getMapViewPosition().setCenter(currentCenter);
    }
  }

  /**
   * Same identity rule as getFloorNameOf: the description comes from the engine's current floor
   * for the user's own location, and null for a null region.
   */
  private String getFloorDescriptionOf(LocationRegion region) {
    if (region == null) return null;
    return region == PathRoutingManager.MY_LOCATION
            ? IpsUtils.getFloorDescription(sailsEngine, sailsEngine.getFloor())
            : region.getFloorDescription();
  }
}
