/*
 * Wraps the indoor locating engine and its map view for one project. start() either resumes a
 * running setup or queries the visible projects in the background, picks the one whose object id
 * equals mapId, installs a location-change listener and loads that project's cloud building. The
 * building load callback then posts a message that starts the engine. All timing runs through
 * three handler messages: start the engine, report null if no fix arrives before TIME_OUT, and,
 * after a 500 ms delay, build an XJLocation from the engine's current position. Navigation reuses
 * the same engine, styles a routing manager, switches map modes and counts seconds on a Timer
 * until navStatus ends it.
 */
package com.alveno.location.xunjimap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alveno.location.R;
import com.alveno.location.uploadlocation.LocationDataUploader;
import com.alveno.location.uploadlocation.UserAllBackgroundDataListener;
import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.model.parse.Punch;
import com.alveno.location.xunjimap.utils.Constants;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.service.RouteGuide;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SwitchFloorInfo;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XJClient {
    //-------------------------字段属性----------------------------------------
    static final int MSG_START_ENGINE = 0;
    /**
     * Posted TIME_OUT ms after the engine starts. While it is pending, the location-change
     * listener treats the next fix as the first one to report, and start() ignores calls.
     */
    static final int MSG_LOCATION_WAIT = 1;
    /**
     * Always posted with a 500 ms delay, and only when a listener is registered, so sendLocation
     * can call the listener directly.
     */
    private static final int MSG_SEND_LOCATION = 2;
    /**
     * Package-visible so CloudBuildingCallback can post MSG_START_ENGINE or MSG_LOCATION_WAIT to
     * it. Handler() with no argument binds to the looper of the thread that runs the constructor,
     * so an XJClient must be built on a thread that has one.
     */
    MessageHandler  handler;
    /**
     * Static and in milliseconds, so setCallBackTimeOut changes it for every instance. The new
     * value applies to the next timeout that is armed.
     */
    private static int TIME_OUT = 10 * 1000;//定位回调超时时间
    private String userId;
    private SAILS sails;//定位 导航引擎
    private SAILSMapView sailsMapView;//地图中所有的展示效果的统一管理类
    /**
     * Static, so registering from any client replaces the listener for all of them.
     */
    public static UserAllBackgroundDataListener userAllBackgroundDataListener;
    private String mapId;//指定地图Id
    private Context context;
    private XJLocationListener ipsLocationListener;
    private UserToTargetLocationListener userToTargetLocationListener;
    private Project project;
    private App app;
    /**
     * The query uses CACHE_THEN_NETWORK and can deliver twice. This flag lets only the first
     * successful delivery select the project and load the building.
     */
    private boolean isFirstQueryMap = true;
    /**
     * Cleared once the first fix has been handled, so later location changes neither reload the
     * floor map nor post another send.
     */
    private boolean isFirstLocationFix = true;
    private PathRoutingManager pathRoutingManager;
    private int currentDistance;
    private int navStatus;
    private boolean isRouteSuccess;
    private List<SAILS.GeoNode> navGeoNodes;
    private ListOverlay listOverlay;
    private List<OverlayItem> overlayItems;
    private RouteGuide routeGuide;
    private String targetId = null;
    private MarkerManager markerManager;
    private int navMode;
    /**
     * Seconds elapsed since the last startNavTimerTask. It is incremented on the Timer thread.
     */
    private long countTime;
    private Timer timerNav;

    /**
     * Counts the seconds since navigation started, beginning after a one-second delay. The timer
     * cancels itself once navStatus is 6 or 0; stop() and the next navigation start cancel it too.
     */
    private final class NavTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs once per second on the Timer's thread. Ten ticks give countTime 10.
            countTime++;
            if(navStatus == 6 || navStatus == 0){
                timerNav.cancel();
            }
        }
    }

    /**
     * Dispatches the three MSG_ codes on the looper of the thread that created the handler.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_ENGINE:
                    startLocation();
                    break;
                case MSG_LOCATION_WAIT:
                    // 识别位置超时
                    if(ipsLocationListener != null){
                        // Reports null only if there is still no fix when the timeout fires. When
                        // loadCloudBuilding fails, CloudBuildingCallback posts this message at
                        // once, so the check happens immediately.
                        if(!sails.isLocationFix())
                            ipsLocationListener.onReceiveLocation(null);
                    }
                    break;
                case MSG_SEND_LOCATION:
                    sendLocation();
                    break;
            }

        }
    }


    /**
     * @desc SAILS识别结果回调
     */
    private void sendLocation() {
        // Reads floor and coordinates from the engine at the moment the delayed message runs, not
        // at the moment of the fix.
        XJLocation ipsLocation = new XJLocation();
        ipsLocation.setFloor(sails.getFloor());
        double latitude = sails.getLatitude();
        double longitude = sails.getLongitude();
        ipsLocation.setLatitude(latitude);
        ipsLocation.setLongitude(longitude);
        // Both values are truncated toward zero. For example, latitude 0.4 and longitude -0.7 both
        // become 0, and nothing is sent; latitude 1.2 with longitude 0.3 is still sent.
        if((int)latitude ==0 && (int)longitude== 0){
            return;
        }
        ipsLocation.setFloorDescription(sails.getFloorDescription(sails.getFloor()));
        // Records whether the point lies inside the loaded map's bounds, separately from whether
        // the engine has a fix.
        ipsLocation.setInThisMap(sailsMapView.isInMap(new GeoPoint(sails.getLatitude(),sails.getLongitude())));
        ipsLocationListener.onReceiveLocation(ipsLocation);

    }


    /**
     * @desc 开始定位
     */
    private void startLocation() {
        // Reads the GPS floor layer and thresholds from project, which callers set before posting
        // MSG_START_ENGINE or entering this path from start().
        if(sails !=null){
            sails.setGPSFloorLayer(project.getGpsFloorlayer()+"");
            sails.setGPSThresholdParameter(project.getInToOut(),project.getOutToIn(),project.getPowerThreshold());
            sails.setEnvironmentIsHighBeaconDensity(true);
            sails.setMode(2080);
            sails.startLocatingEngine();
            // Arms the timeout. The location-change listener removes it as soon as a fix arrives.
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT,TIME_OUT);
        }
    }


    /**
     * Leaves userId null, so uploadPunch stores no userId.
     */
    public XJClient(Context context,String mapId) {
        this.mapId = mapId;
        this.context = context;
        handler = new MessageHandler();
        sails = new SAILS(context);
        sails.setServerURL(context.getString(R.string.ips_building_server));
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }



    public XJClient(Context context, String mapId, String userId) {
        this.userId = userId;
        this.mapId = mapId;
        this.context = context;
        handler = new MessageHandler();
        sails = new SAILS(context);
        sails.setServerURL(context.getString(R.string.ips_building_server));
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }


    /**
     * Resets the flag so that the first result of this new query is used even after an earlier
     * load.
     */
    private void loadCloudBuilding(){
        isFirstQueryMap = true;
        // Requires XJLocationSDK.app to be set beforehand. Otherwise it shows a toast and loads
        // nothing.
        if(XJLocationSDK.app !=null){
            app = XJLocationSDK.app;
        }else{
            T.showShort(R.string.ips_location_init_ipsmap_fail);
            return;
        }
        ParseQuery<Project> query = app.getProjects().getQuery();
        // Only visible projects are returned. Debug projects are excluded unless
        // XJLocationSDK.debug is true.
        query.whereEqualTo("visible", true);
        if(!XJLocationSDK.debug) {
            query.whereEqualTo("isDebug", false);
        }
        // The callback can run first with cached data and then with network data.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground((projects, parseException)-> {
            if(parseException != null){
                parseException.printStackTrace();
                // A cache miss on the cache pass stays silent. Any other error shows a toast only
                // if no result has been used yet.
                if (parseException.getCode() != ParseException.CACHE_MISS) {
                        if (isFirstQueryMap) {
                            T.showShort(R.string.ips_location_no_permission_read_this_map);
                        }
                }
                return;
            }
            // Ignores the second delivery once the first has been used.
            if(!isFirstQueryMap){
                return;
            }
            isFirstQueryMap = false;//第一次加载完地图，默认不再加载地图
            // Linear search for the project whose object id equals mapId. If none matches, the
            // field keeps its previous value, so the null check below fires only if no project was
            // ever found.
            for (int i = 0; i < projects.size(); i++) {
                Project project = projects.get(i);
                if (project.getObjectId().equals(mapId)) {
                    this.project = project;
                    break;
                }
            }
            if (project == null) {
                T.showShort(R.string.ips_location_no_permission_read_this_map);
                return;
            }
            // Both a building id and a token are needed to load the cloud building.
            if (project.getBuildingId().isEmpty() || project.getToken().isEmpty()) {
                T.showShort(R.string.ips_lcoation_info_lack);
                return;
            }
            // Because the first branch clears isFirstLocationFix, the second branch runs only when
            // a fix arrives with no timeout pending, or with no listener registered. In that case
            // it loads the GPS floor layer map.
            sails.setOnLocationChangeEventListener(()-> {
                    if (sails.isLocationFix()&& handler.hasMessages(MSG_LOCATION_WAIT)) {
                        if(ipsLocationListener != null){
                            // Schedules the report and cancels the timeout, so the listener gets a
                            // location instead of null.
                            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION,500);
                            handler.removeMessages(MSG_LOCATION_WAIT);
                            isFirstLocationFix = false;
                        }
                    }
                    if (sails.isLocationFix() && this.isFirstLocationFix) {
                        this.isFirstLocationFix = false;
                        sailsMapView.loadFloorMap(project.getGpsFloorlayer()+"");
                        if(ipsLocationListener != null){
                            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION,500);
                        }
                    }
            });
            // CloudBuildingCallback posts MSG_START_ENGINE on success and MSG_LOCATION_WAIT on
            // failure.
            sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), new CloudBuildingCallback(this));
        });

    }


    public void setCallBackTimeOut(int timeOut){
        TIME_OUT = timeOut;
    }



    /**
     * Uses the label of the first current region, unless that region's type is freedom, boundary
     * or lock, or unless there are no current regions. In those cases it falls back to the region
     * nearest by path length. Returns "" when nothing qualifies.
     */
    public String getNearestLocationRegion(){
        String nearestLocationRegionName = "";
        List<LocationRegion> currentInRegionList = sails.getCurrentInRegions();
        if(currentInRegionList!=null &&  currentInRegionList.size() > 0) {
            String type = currentInRegionList.get(0).type;
                if(type!=null && (type.equals("freedom")
                        || type.equals("boundary")
                        || type.equals("lock"))){
                nearestLocationRegionName = getNearestLocationRegionFromAll();
            } else {
                nearestLocationRegionName = currentInRegionList.get(0).label;
            }
        } else {
            nearestLocationRegionName = getNearestLocationRegionFromAll();
        }
        return nearestLocationRegionName;
    }

    /**
     * Searches only while the user is inside this building, so it returns "" outside.
     */
    private  String getNearestLocationRegionFromAll() {
        String nearestLocationRegionName = "";
        ArrayList<LocationRegion> allRegionList = getAllRegionList();
        if(sails.isInThisBuilding() && allRegionList !=null){
            List<LocationRegion>  sortedList = sails.sortLocationRegionsByPathLength(allRegionList);
            if(sortedList != null && sortedList.size() > 0) {
                nearestLocationRegionName = sortedList.get(0).label;
            }
        }
        return nearestLocationRegionName;
    }

    /**
     * Gathers the regions of every floor, skipping types freedom, boundary and lock. Regions with
     * a null type are kept.
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        ArrayList<LocationRegion> locationRegionList = new ArrayList<>();
        List<String> floorNameList = sails.getFloorNameList();
        if(floorNameList != null) {
            for(String floorName: floorNameList) {
                List<LocationRegion> currentFloorRegionList = sails.getLocationRegionList(floorName);
                if(currentFloorRegionList != null) {
                    for(LocationRegion region: currentFloorRegionList) {
                        String type = region.type;
                        if(type!=null && (type.equals("freedom")
                                || type.equals("boundary")
                                || type.equals("lock"))){
                        } else {
                            locationRegionList.add(region);
                        }
                    }
                } 
            }
        }
        return locationRegionList;
    }


    /**
     * Requires both an engine fix and a position inside the map bounds.
     */
    public boolean isLocationFix() {
        return sails != null && sails.isLocationFix() && sailsMapView.isInMap(new GeoPoint(sails.getLatitude(),sails.getLongitude()));
    }

    /**
     * Calls made while a wait or send message is pending are ignored. If a project and a listener
     * are present, it starts the engine again after a stop() and either sends the current fix or
     * waits for one. Otherwise it reloads the cloud building first.
     */
    public void start() {
        if(handler.hasMessages(MSG_LOCATION_WAIT) || handler.hasMessages(MSG_SEND_LOCATION))
            return;
        if(sails != null && project !=null && sails.isLocationFix() && ipsLocationListener !=null){
            sails.startLocatingEngine();
            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION,500);
        }else if(sails != null && project !=null &&  !sails.isLocationFix() && ipsLocationListener !=null){
            startLocation();
        }else{
            // Also taken whenever no listener is registered, so each such call starts a new
            // project query.
            loadCloudBuilding();
        }
    }



    /**
     * A pending MSG_SEND_LOCATION is not removed and still delivers after the stop.
     */
    public void stop() {
        stopLocation();
        if(timerNav != null) timerNav.cancel();
        handler.removeMessages(MSG_START_ENGINE);
        handler.removeMessages(MSG_LOCATION_WAIT);

    }

    private void stopLocation(){
        if(sails !=null && sails.isLocationEngineStarted()){
            sails.stopLocatingEngine();
        }
    }


    /**
     * Replaces any earlier listener rather than adding one.
     */
    public void registerLocationListener(XJLocationListener ipsLocationListener) {
        this.ipsLocationListener = ipsLocationListener;
    }

    /**
     * initRoutingManager must run before showPathRoute, which uses the overlay list and routing
     * manager it creates. loadCloudBuilding runs asynchronously, so the steps after it do not wait
     * for the building to load.
     */
    public void startNavigation() {
        loadCloudBuilding();
        initRoutingManager();
        showPathRoute();
        navMode = 1;
        // Status 4 lets onTotalDistanceRefresh record distances. Statuses 0 and 6 stop the
        // navigation timer.
        navStatus = 4;
        updateNavMode();
        initNavigation();
        startNavTimerTask();
    }

    private void initNavigation() {
        sails.startLocatingEngine();
    }

    /**
     * 切换到导航模式：室内时地图跟随定位点与手机朝向
     */
    private void updateNavMode() {
        navMode = 1;
        if(sails != null && sailsMapView != null){
            sails.setMode(2080);
            sailsMapView.setLocatorMarkerVisible(true);
            // Indoors the map keeps the locator centred and turns with the phone heading. Outside
            // the building it uses the general mode.
            if(sails.isInThisBuilding()){
                sailsMapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
            }else{
                sailsMapView.setMode(SAILSMapView.GENERAL);
            }
        }
    }

    private void startNavTimerTask(){
        countTime = 0;
        // Cancels any earlier timer, so only one count runs at a time.
        if(timerNav != null) timerNav.cancel();
        timerNav = new Timer();
        TimerTask task = new NavTimerTask();
        // The first tick comes after 1 s, then one tick each second.
        timerNav.schedule(task, 1000, 1000);
    }

    private void initRoutingManager(){
        pathRoutingManager = sailsMapView.getRoutingManager();
        //绘制路径相关的内容的样式
         pathRoutingManager.getPathPaint().setColor(0xff4990e2);
         pathRoutingManager.getPathPaint().setStyle(Paint.Style.STROKE);
         pathRoutingManager.getPathPaint().setAlpha(255);
         // Widths scale with screen density. At density 3, the path is 24 px wide and its stroke
         // paint is 39 px wide.
         pathRoutingManager.getPathPaint().setStrokeWidth(8 * ScreenDensity.density);
         pathRoutingManager.getPathPaint().setStrokeJoin(Paint.Join.ROUND);
         pathRoutingManager.getPathPaint().setStrokeCap(Paint.Cap.ROUND);
         pathRoutingManager.getPathPaint().setFilterBitmap(true);
         pathRoutingManager.getPathPaint().setAntiAlias(true);
         // The colour carries zero alpha, so the setAlpha(200) that follows is what makes the
         // stroke visible. Keep the two calls in this order.
         pathRoutingManager.getPathStrokePaint().setColor(0xffffff);
         pathRoutingManager.getPathStrokePaint().setStyle(Paint.Style.STROKE);
         pathRoutingManager.getPathStrokePaint().setAlpha(200);
         pathRoutingManager.getPathStrokePaint().setStrokeWidth(13 * ScreenDensity.density);
         pathRoutingManager.getPathStrokePaint().setStrokeJoin(Paint.Join.ROUND);
         pathRoutingManager.getPathStrokePaint().setStrokeCap(Paint.Cap.ROUND);
         pathRoutingManager.getPathStrokePaint().setFilterBitmap(true);
         pathRoutingManager.getPathStrokePaint().setAntiAlias(true);
        //路径规划的模式
        pathRoutingManager.setRouteMode(6);
        //是否允许路径穿过标记点
         pathRoutingManager.locationRegionCrossable(true);
        // 标记马克
         markerManager = sailsMapView.getMarkerManager();
        listOverlay = new ListOverlay();
        // Live list of the overlay's items, which showPathRoute clears.
        overlayItems = listOverlay.getOverlayItems();
        pathRoutingManager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            @Override
            public void onRouteSuccess() {
                isRouteSuccess = true;
                // A Handler created here binds to the looper of the callback's thread.
                // prepareNavigation runs 100 ms later on that thread.
                new Handler().postDelayed(()->prepareNavigation(),100);
            }

            @Override
            public void onRouteFail() {
                isRouteSuccess = false;
            }

            @Override
            public void onPathDrawFinish() {

            }

            @Override
            public void onArrived(LocationRegion region) {

            }

            @Override
            public void onReachNearestTransferDistanceRefresh(int transferDistance, int nextNodeDistance) {

            }

            @Override
            public void onPathRearranged() {
                // Re-enables the routing handler only while navMode is non-zero.
                if(navMode != 0){
                    pathRoutingManager.enableHandler();
                    T.showShort("路径重新规划");
                }
            }

            @Override
            public void onTotalDistanceRefresh(int distance) {
                // Distances are recorded only in statuses 4 and 5. Distances above 10000 are
                // recorded but not formatted, and the text for status 4 is only logged.
                if(navStatus == 4
                        || navStatus == 5){
                    currentDistance = distance;
                    if(distance > 10000) return;
                    String stance;
                    if(navStatus == 4) {
                        stance = context.getString(R.string.ipsmap_left)
                                + distance
                                + context.getString(R.string.ipsmap_left2)
                                + IpsUtils.getDistanceTime(distance);
                        L.e("ddddd","stance"+stance);
                    }
                }
            }

            @Override
            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int totalDistance) {

            }

            private void prepareNavigation() {
                sailsMapView.setMode(SAILSMapView.GENERAL );
                // Fits the route into the screen width minus 160 dp. At 1080 px and density 3,
                // that is 1080 − 480 = 600 px.
                int width = DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context,160);
                sailsMapView.autoSetMapZoomAndView(pathRoutingManager.getCurrentFloorRoutingPathNodes(),width);
                sailsMapView.setAnimatingToRotationAngle((float) project.getAngle());

                if (routeGuide != null) {
                    routeGuide.clear();
                }
                List<SAILS.GeoNode> geoNodes = pathRoutingManager.getCurrentAllPathNodes();
                if(geoNodes ==null){
                    return;
                }

                // Builds a guide only for routes with fewer than 10000 nodes. Otherwise it sets
                // navStatus 0, which makes the timer cancel itself on its next tick.
                if(geoNodes.size()<10000){
                    routeGuide = new RouteGuide(sails,geoNodes);
                }else{
                    T.showShort(context.getString(R.string.ipsmap_loction_error2));
                    navStatus =  0;
                }

            }
        });

    }






    private void showPathRoute(){
                // Clears the drawn markers and the engine's cached route before re-enabling
                // routing, so a new route is computed.
                overlayItems.clear();
                sails.clearRouteCache();
                pathRoutingManager.enableHandler();
    }



    /**
     * Stores the target id and listener.
     */
    public void registerUserToTargetLocationListener(String userId, UserToTargetLocationListener userToTargetLocationListener) {
        this.targetId = userId;
        this.userToTargetLocationListener = userToTargetLocationListener;
    }

    /**
     * 获取用户周边的位置数据
     * @param userId 未使用
     * @param radius
     * @param mapId 为空时使用默认地图
     */
    public void getUserAllLocationData(String userId,int radius,String mapId) {
        // An empty or null mapId falls back to a fixed map id. userId is not used, and radius is
        // passed as the upload type.
        if(TextUtils.isEmpty(mapId)){
            mapId = "05rQwjfdSO";
        }
        LocationDataUploader locationDataUploader = new LocationDataUploader();
        locationDataUploader.setUploadType(radius);
        locationDataUploader.upload(mapId,IpsUtils.getDeviceID());
    }

    /**
     * Writes the static field, which is shared by every XJClient.
     */
    public void registerUserAllLocationDataListener(UserAllBackgroundDataListener userAllBackgroundDataListener){
        XJClient.userAllBackgroundDataListener = userAllBackgroundDataListener;
    }
    /**
     * 打卡功能 signIn
     * @param locationRegionName
     * @param markSelfLocation
     */
    private void uploadPunch(String locationRegionName,boolean markSelfLocation) {
        // Uploads only when asked to mark the user's own location and when a project and an app
        // were loaded.
        if(markSelfLocation && project != null && app !=null) {
            Punch punch = new Punch();
            punch.put("floor",sails.getFloor());
            if(!TextUtils.isEmpty(locationRegionName))
                punch.put("locationRegion",locationRegionName);
            // ParseGeoPoint takes latitude first and longitude second.
            punch.put("lonlat",new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));
            if(userId !=null)
                punch.put("userId",userId);
            punch.put("project",project);
            punch.put("app",app);
            punch.put("appName",Constants.getAppName(XJLocationSDK.context));
            // Saves asynchronously. Success and failure are only logged.
            punch.saveInBackground(e -> {
                if (e != null) {
                    L.e(context.getString(R.string.ipsmap_update_car_fail),e.getCause()+"  "+e.getMessage());
                } else {
                    L.e("eeee",context.getString(R.string.ipsmap_update_car_sucess));
                }
            });
        }
    }


}
