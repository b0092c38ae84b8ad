package com.fenrovia.engine;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans routes between two regions of a building, or from the user's position, and follows the
 * user along the route while its handler is enabled.
 */
public class PathRoutingManager {
    /** The start or target region that stands for the user's own position. */
    public static final LocationRegion MY_LOCATION = new LocationRegion();
    /** The route mode that the route search prices and blocks floor transfers by. */
    static int routingMode = 0;
    /** Metres off the route before a route from the user's position is planned again. */
    static float defaultPathLockRange = 10;
    /** Metres from the route's end that count as arrived. */
    private static final double ARRIVAL_RANGE = 3;

    public interface OnRoutingUpdateListener {
        void onRouteSuccess();

        void onRouteFail();

        void onPathDrawFinish();

        void onArrived(LocationRegion region);

        void onReachNearestTransferDistanceRefresh(int transferDistance, int nextNodeDistance);

        void onPathRearranged();

        void onTotalDistanceRefresh(int distance);

        void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int totalDistance);
    }

    boolean isSetPathLockRange;
    /**
     * Copies the default at construction. Later changes to the default leave existing managers as
     * they are.
     */
    float pathLockRange = defaultPathLockRange;
    private final SAILS sails;
    private final Paint pathPaint = new Paint();
    private final Paint pathStrokePaint = new Paint();
    private LocationRegion startRegion;
    private LocationRegion targetRegion;
    private OnRoutingUpdateListener listener;
    private boolean handlerEnabled;
    private boolean routingSuccess;
    private List<SAILS.GeoNode> pathNodes;
    private int remainingDistance;

    PathRoutingManager(SAILS sails) {
        this.sails = sails;
    }

    public void setStartRegion(LocationRegion region) {
        startRegion = region;
    }

    public void setTargetRegion(LocationRegion region) {
        targetRegion = region;
    }

    public void setRouteMode(int mode) {
        // routingMode is static, so this sets the mode for every manager.
        routingMode = mode;
    }

    public int getRouteMode() {
        return routingMode;
    }

    /** Whether routes may cross regions: then only "not_cross" regions are avoided. */
    public void locationRegionCrossable(boolean crossable) {
        // Static, so this setting applies to every search.
        PathSearch.invertCross = crossable;
    }

    public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener) {
        this.listener = listener;
    }

    public Paint getPathPaint() {
        return pathPaint;
    }

    public Paint getPathStrokePaint() {
        return pathStrokePaint;
    }

    public boolean isRoutingSuccess() {
        return routingSuccess;
    }

    /** Plans the route now and follows the user along it. */
    public void enableHandler() {
        handlerEnabled = true;
        // Planning and its callbacks run at once, so set the listener and regions first.
        route();
    }

    public void disableHandler() {
        handlerEnabled = false;
    }

    void clearRoute() {
        pathNodes = null;
        routingSuccess = false;
    }

    public List<SAILS.GeoNode> getCurrentAllPathNodes() {
        return pathNodes;
    }

    /** The route's nodes on the floor that the map shows. */
    public List<SAILS.GeoNode> getCurrentFloorRoutingPathNodes() {
        if (pathNodes == null) {
            return null;
        }
        // Falls back to the user's floor when there is no map view or no browsed floor.
        String floorName = sails.mapView != null && sails.mapView.getCurrentBrowseFloorName() != null
                ? sails.mapView.getCurrentBrowseFloorName() : sails.getFloor();
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        for (SAILS.GeoNode node : pathNodes) {
            // Nodes are matched by floor name.
            if (node.floorname.equals(floorName)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private PathSearch.PathNode nodeOf(Building building, LocationRegion region) {
        if (region != MY_LOCATION) {
            return building.nodeOf(region);
        }
        Floor floor = sails.findFloor(sails.getFloor());
        // Null without a fix or on an unknown floor, and planning then fails.
        return sails.isLocationFix() && floor != null ? building.nearestNode(floor, sails.getLongitude(), sails.getLatitude()) : null;
    }

    /**
     * Searches the route into pathNodes. A route from the user's position begins at that
     * position itself, then runs from the mesh node nearest to it.
     */
    private boolean plan() {
        Building building = sails.building;
        PathSearch.PathNode src = null;
        PathSearch.PathNode end = null;
        if (building != null && startRegion != null && targetRegion != null) {
            src = nodeOf(building, startRegion);
            end = nodeOf(building, targetRegion);
        }
        // When src is end, this counts as a route without a search. Otherwise the search must
        // succeed and reach end, which needs end.cost to differ from -1.
        routingSuccess = src != null && end != null
                && (src == end || PathSearch.findRoute(building.mesh, src, end, true) && end.cost != -1);
        if (!routingSuccess) {
            pathNodes = null;
            return false;
        }
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        // Walks the parents from end back to src, prepending each node, so the list runs start to
        // end. The walk stops at src itself.
        for (PathSearch.PathNode node = end; node != null; node = node == src ? null : node.parent) {
            NodeSpec spec = building.nodes.get(node.nodeId);
            nodes.add(0, geoNode(spec.longitude, spec.latitude, spec.floor, spec.region));
        }
        if (startRegion == MY_LOCATION) {
            // A user already past the first node, towards the second, walks on from where they are.
            if (nodes.size() > 1 && nodes.get(1).floornumber == nodes.get(0).floornumber
                    && (sails.getLongitude() - nodes.get(0).longitude) * (nodes.get(1).longitude - nodes.get(0).longitude)
                    + (sails.getLatitude() - nodes.get(0).latitude) * (nodes.get(1).latitude - nodes.get(0).latitude) > 0) {
                nodes.remove(0);
            }
            // The user's own position becomes the first node, on src's floor, with no region.
            nodes.add(0, geoNode(sails.getLongitude(), sails.getLatitude(), src.floor, null));
        }
        pathNodes = nodes;
        return true;
    }

    private static SAILS.GeoNode geoNode(double longitude, double latitude, Floor floor, LocationRegion region) {
        SAILS.GeoNode geoNode = new SAILS.GeoNode(longitude, latitude);
        // The floor must not be null, so every node needs a floor name that was known at load.
        geoNode.floornumber = floor.floorNumber;
        geoNode.floorname = floor.name;
        geoNode.BelongsRegion = region;
        return geoNode;
    }

    private void route() {
        if (!plan()) {
            if (listener != null) {
                listener.onRouteFail();
            }
            return;
        }
        List<SwitchFloorInfo> switches = new ArrayList<>();
        // A switch is recorded for each pair of consecutive nodes on different floors. It carries
        // the region of the node before the change.
        for (int i = 0; i + 1 < pathNodes.size(); i++) {
            if (pathNodes.get(i).floornumber != pathNodes.get(i + 1).floornumber) {
                switches.add(new SwitchFloorInfo(pathNodes.get(i).floorname, pathNodes.get(i + 1).floorname, pathNodes.get(i).BelongsRegion));
            }
        }
        if (listener != null) {
            // remainingDistance is set only when there is a listener. The total leaves out floor
            // changes.
            int total = remainingDistance = lengthFrom(0);
            listener.onRouteSuccess();
            listener.onPathDrawFinish();
            listener.onTotalDistanceRefresh(total);
            listener.onSwitchFloorInfoRefresh(switches, total);
        }
    }

    /** Metres along the route from node index to its end; floor changes add nothing. */
    private int lengthFrom(int index) {
        double length = 0;
        for (int i = index; i + 1 < pathNodes.size(); i++) {
            SAILS.GeoNode a = pathNodes.get(i);
            SAILS.GeoNode b = pathNodes.get(i + 1);
            if (a.floornumber == b.floornumber) {
                length += SAILS.distanceMeters(a.longitude, a.latitude, b.longitude, b.latitude);
            }
        }
        // Truncated to whole metres, so 12.9 gives 12.
        return (int) length;
    }

    /**
     * Called by the engine on each fix: reports arrival; else a route from the user's position
     * is planned again from where the user now is (reporting it as re-planned when the user had
     * left it), the distance that remains is noted for the next tick and the distances to the
     * next node and transfer are reported.
     */
    void onLocationUpdate() {
        if (!handlerEnabled || !routingSuccess || listener == null) {
            return;
        }
        double lon = sails.getLongitude();
        double lat = sails.getLatitude();
        SAILS.GeoNode last = pathNodes.get(pathNodes.size() - 1);
        // Arrival needs the last node's floor and a distance within 3 m. The handler is then
        // disabled, so updates stop until enableHandler.
        if (sails.getFloorNumber() == last.floornumber
                && SAILS.distanceMeters(lon, lat, last.longitude, last.latitude) <= ARRIVAL_RANGE) {
            handlerEnabled = false;
            listener.onArrived(targetRegion);
            return;
        }
        int segment = nearestSegment(lon, lat);
        if (startRegion == MY_LOCATION) {
            // Taken before plan replaces pathNodes, since it tells whether the user had left the
            // old route.
            boolean left = segment == -1;
            if (!plan()) {
                listener.onRouteFail();
                return;
            }
            if (left) {
                listener.onPathRearranged();
            }
            // Measured again on the new route.
            segment = nearestSegment(lon, lat);
        }
        if (segment == -1) {
            // Off the route, beyond the lock range or on another floor, nothing is reported.
            return;
        }
        SAILS.GeoNode next = pathNodes.get(segment + 1);
        int toNext = (int) SAILS.distanceMeters(lon, lat, next.longitude, next.latitude);
        // Stays -1 when no floor change lies ahead.
        int transfer = -1;
        for (int i = segment + 1; i + 1 < pathNodes.size(); i++) {
            if (pathNodes.get(i).floornumber != pathNodes.get(i + 1).floornumber) {
                // The distance to the first floor change ahead: to the next node, then along the
                // route to node i. With toNext 5, lengthFrom(segment + 1) 40 and lengthFrom(i) 25,
                // it gives 20.
                transfer = toNext + lengthFrom(segment + 1) - lengthFrom(i);
                break;
            }
        }
        // Kept for onLocatingTick, which reports it on every tick.
        remainingDistance = toNext + lengthFrom(segment + 1);
        listener.onReachNearestTransferDistanceRefresh(transfer, toNext);
    }

    /** Called by the engine on each tick of its locating loop, fix or not: reports the distance that remains. */
    void onLocatingTick() {
        if (handlerEnabled && routingSuccess && listener != null) {
            listener.onTotalDistanceRefresh(remainingDistance);
        }
    }

    /** The route segment on the user's floor that is nearest the point, or -1 beyond the lock range. */
    private int nearestSegment(double lon, double lat) {
        int segment = -1;
        // Only segments within pathLockRange metres count. With <=, a tie goes to the later
        // segment.
        double best = pathLockRange;
        for (int i = 0; i + 1 < pathNodes.size(); i++) {
            SAILS.GeoNode a = pathNodes.get(i);
            SAILS.GeoNode b = pathNodes.get(i + 1);
            // Both ends must be on the user's floor.
            if (a.floornumber == sails.getFloorNumber() && b.floornumber == a.floornumber) {
                double d = distanceToSegment(lon, lat, a, b);
                if (d <= best) {
                    best = d;
                    segment = i;
                }
            }
        }
        return segment;
    }

    /** Metres from the point to the segment, on a local plane. */
    private static double distanceToSegment(double lon, double lat, SAILS.GeoNode a, SAILS.GeoNode b) {
        // Longitude differences are scaled by cos(latitude) so both axes use the same degree
        // length. The constant below turns degrees into metres.
        double scale = Math.cos(Math.toRadians(lat));
        double ax = (a.longitude - lon) * scale, ay = a.latitude - lat;
        double bx = (b.longitude - lon) * scale, by = b.latitude - lat;
        double dx = bx - ax, dy = by - ay;
        // t is the point's projection on the segment, clamped to 0..1 so the nearest point stays
        // on the segment. A zero-length segment uses a.
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
        return Math.hypot(ax + t * dx, ay + t * dy) * 111195;
    }
}
