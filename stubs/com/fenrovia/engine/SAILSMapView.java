/*
 * Stand-in for the engine's map renderer: a plain View that keeps the floor shown, zoom, centre,
 * rotation, mode flags, overlays and markers, draws the floor's regions, the route and each
 * overlay as plain solid shapes, hit-tests regions for its click listeners, and hands out the
 * routing and marker managers.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextOverlay;

import java.util.ArrayList;
import java.util.List;

public class SAILSMapView extends View {
    public static final int GENERAL = 0;
    public static final int LOCATION_CENTER_LOCK = 1;
    public static final int FOLLOW_PHONE_HEADING = 2;

    public interface OnMapClickListener {
        boolean onClick(int x, int y);
    }

    public interface OnFloorChangedListener {
        void onFloorChangedBefore(String floorName);

        void onFloorChangedAfter(String floorName);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoomLevel);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface ViewChangedCallback {
        void onViewChanged();
    }

    public interface OnClickNothingListener {
        void onClick();
    }

    public interface OnRegionClickListener {
        void onClick(List<LocationRegion> regions);
    }

    public interface OnMoveListener {
        void onMove(int distanceX, int distanceY);
    }

    /** The centre and zoom of the view. */
    public class MapViewPosition {
        public GeoPoint getCenter() {
            return center;
        }

        public void setCenter(GeoPoint point) {
            center = point;
            changed();
        }

        public float getZoomLevel() {
            return zoom;
        }

        public void setZoomLevel(float level) {
            zoom = level;
            if (zoomListener != null) {
                zoomListener.onZoomChanged(level);
            }
            changed();
        }
    }

    private final MapViewPosition position = new MapViewPosition();
    private final List<ListOverlay> dynamicOverlays = new ArrayList<>();
    private final MarkerManager markerManager = new MarkerManager();
    private final Paint fill = new Paint();
    private SAILS sails;
    private PathRoutingManager routingManager;
    private String browseFloor;
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 19;
    private float rotation;
    private int mode = GENERAL;
    private boolean locatorVisible;
    private int locationMarkerResource;
    private double navigationYOffsetRatio;
    private String outsourcingPath;
    private float downX;
    private float downY;
    private boolean moved;
    private OnMapClickListener mapClickListener;
    private OnFloorChangedListener floorChangedListener;
    private OnZoomChangedListener zoomListener;
    private OnModeChangedListener modeListener;
    private ViewChangedCallback viewChangedCallback;
    private OnClickNothingListener clickNothingListener;
    private OnRegionClickListener regionClickListener;
    private OnMoveListener moveListener;

    public SAILSMapView(Context context) {
        super(context);
        ScreenDensity.density = context.getResources().getDisplayMetrics().density;
    }

    public void setSAILSEngine(SAILS sails) {
        this.sails = sails;
        sails.mapView = this;
        routingManager = new PathRoutingManager(sails);
    }

    public PathRoutingManager getRoutingManager() {
        return routingManager;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public MapViewPosition getMapViewPosition() {
        return position;
    }

    public List<ListOverlay> getDynamicOverlays() {
        return dynamicOverlays;
    }

    public boolean isInMap(GeoPoint point) {
        return sails != null && sails.building != null && sails.building.contains(point.longitude, point.latitude);
    }

    // ---------------------------------------------------------------- floor, view and mode

    public String getCurrentBrowseFloorName() {
        return browseFloor;
    }

    public void loadFloorMap(String floorName) {
        if (floorChangedListener != null) {
            floorChangedListener.onFloorChangedBefore(floorName);
        }
        browseFloor = floorName;
        if (floorChangedListener != null) {
            floorChangedListener.onFloorChangedAfter(floorName);
        }
        changed();
    }

    public void loadCurrentLocationFloorMap() {
        if (sails.getFloor() != null) {
            loadFloorMap(sails.getFloor());
        }
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if (modeListener != null) {
                modeListener.onModeChanged(mode);
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public boolean isCenterLock() {
        return (mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK;
    }

    public float getRotationAngle() {
        return rotation;
    }

    public void setRotationAngle(float angle) {
        rotation = angle;
        changed();
    }

    public void setAnimatingToRotationAngle(float angle) {
        setRotationAngle(angle);
    }

    public void setAnimationMoveMapTo(GeoPoint point) {
        position.setCenter(point);
    }

    public void setAnimationToZoom(float level) {
        position.setZoomLevel(level);
    }

    public void zoomIn() {
        position.setZoomLevel(zoom + 1);
    }

    public void zoomOut() {
        position.setZoomLevel(zoom - 1);
    }

    public void setNavigationModeYOffsetHeightRatio(double ratio) {
        navigationYOffsetRatio = ratio;
    }

    public void setOutsourcingPath(String path) {
        outsourcingPath = path;
    }

    /** Centres the nodes and zooms so that they span at most that many pixels. */
    public void autoSetMapZoomAndView(List<SAILS.GeoNode> nodes, int width) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (SAILS.GeoNode node : nodes) {
            minX = Math.min(minX, node.longitude);
            maxX = Math.max(maxX, node.longitude);
            minY = Math.min(minY, node.latitude);
            maxY = Math.max(maxY, node.latitude);
        }
        center = new GeoPoint((minY + maxY) / 2, (minX + maxX) / 2);
        double span = Math.max(MercatorProjection.longitudeToPixelX(maxX, 0) - MercatorProjection.longitudeToPixelX(minX, 0),
                MercatorProjection.latitudeToPixelY(minY, 0) - MercatorProjection.latitudeToPixelY(maxY, 0));
        position.setZoomLevel(span == 0 ? zoom : (float) Math.min(22, Math.log(Math.max(1, width) / span) / Math.log(2)));
    }

    public void setLocationMarker(int resource, int headingResource, Paint accuracyPaint, int size) {
        locationMarkerResource = resource;
    }

    public void setLocatorMarkerVisible(boolean visible) {
        locatorVisible = visible;
        changed();
    }

    /** Called by the engine on each fix: a locked view follows the user. */
    void onLocationUpdate() {
        if (isCenterLock()) {
            center = new GeoPoint(sails.getLatitude(), sails.getLongitude());
            if ((mode & FOLLOW_PHONE_HEADING) == FOLLOW_PHONE_HEADING) {
                rotation = (float) sails.getUserHeading();
            }
            changed();
        }
        routingManager.onLocationUpdate();
    }

    private void changed() {
        invalidate();
        if (viewChangedCallback != null) {
            viewChangedCallback.onViewChanged();
        }
    }

    // ---------------------------------------------------------------- listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnFloorChangedListener(OnFloorChangedListener listener) {
        floorChangedListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        modeListener = listener;
    }

    public void setViewChangedCallback(ViewChangedCallback callback) {
        viewChangedCallback = callback;
    }

    public void setOnClickNothingListener(OnClickNothingListener listener) {
        clickNothingListener = listener;
    }

    public void setOnRegionClickListener(OnRegionClickListener listener) {
        regionClickListener = listener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    // ---------------------------------------------------------------- projection, touch, drawing

    private PointF toScreen(double longitude, double latitude) {
        double scale = Math.pow(2, zoom);
        float x = (float) ((MercatorProjection.longitudeToPixelX(longitude, 0) - MercatorProjection.longitudeToPixelX(center.longitude, 0)) * scale);
        float y = (float) ((MercatorProjection.latitudeToPixelY(latitude, 0) - MercatorProjection.latitudeToPixelY(center.latitude, 0)) * scale);
        return new PointF(getWidth() / 2f + x, getHeight() / 2f + y);
    }

    private GeoPoint fromScreen(float x, float y) {
        double scale = Math.pow(2, zoom);
        double px = MercatorProjection.longitudeToPixelX(center.longitude, 0) + (x - getWidth() / 2f) / scale;
        double py = MercatorProjection.latitudeToPixelY(center.latitude, 0) + (y - getHeight() / 2f) / scale;
        return new GeoPoint(MercatorProjection.pixelYToLatitude(py, 0), MercatorProjection.pixelXToLongitude(px, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getX() - downX), dy = (int) (event.getY() - downY);
                if (Math.abs(dx) + Math.abs(dy) > 10) {
                    moved = true;
                    center = fromScreen(getWidth() / 2f - dx, getHeight() / 2f - dy);
                    downX = event.getX();
                    downY = event.getY();
                    setMode(mode & ~(LOCATION_CENTER_LOCK | FOLLOW_PHONE_HEADING));
                    if (moveListener != null) {
                        moveListener.onMove(dx, dy);
                    }
                    changed();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    tap((int) event.getX(), (int) event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(int x, int y) {
        placeMarkers();
        if (mapClickListener != null && mapClickListener.onClick(x, y)) {
            return;
        }
        GeoPoint point = fromScreen(x, y);
        List<LocationRegion> hits = new ArrayList<>();
        List<LocationRegion> regions = sails == null ? null : sails.getLocationRegionList(browseFloor);
        if (regions != null) {
            for (LocationRegion region : regions) {
                if (!"boundary".equals(region.type) && region.isInRegion(point.longitude, point.latitude)) {
                    hits.add(region);
                }
            }
        }
        if (!hits.isEmpty() && regionClickListener != null) {
            regionClickListener.onClick(hits);
        } else if (hits.isEmpty() && clickNothingListener != null) {
            clickNothingListener.onClick();
        }
    }

    /** Records each marker's place as an offset from the view's centre. */
    private void placeMarkers() {
        List<Marker> markers = new ArrayList<>(markerManager.markers);
        for (ListOverlay overlay : dynamicOverlays) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item instanceof Marker) {
                    markers.add((Marker) item);
                }
            }
        }
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getGeoPoint().longitude, marker.getGeoPoint().latitude);
            marker.offsetX = (int) (p.x - getWidth() / 2f);
            marker.offsetY = (int) (p.y - getHeight() / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(238, 238, 238));
        canvas.save();
        canvas.rotate(-rotation, getWidth() / 2f, getHeight() / 2f);
        List<LocationRegion> regions = sails == null ? null : sails.getLocationRegionList(browseFloor);
        if (regions != null) {
            for (LocationRegion region : regions) {
                if (region.polygon == null) {
                    continue;
                }
                Path outline = new Path();
                for (double[] corner : region.polygon) {
                    PointF p = toScreen(corner[0], corner[1]);
                    if (outline.isEmpty()) {
                        outline.moveTo(p.x, p.y);
                    } else {
                        outline.lineTo(p.x, p.y);
                    }
                }
                outline.close();
                fill.setColor("boundary".equals(region.type) ? Color.WHITE
                        : "transfer".equals(region.type) ? Color.rgb(144, 202, 249) : Color.rgb(200, 200, 200));
                canvas.drawPath(outline, fill);
            }
        }
        List<SAILS.GeoNode> route = routingManager == null ? null : routingManager.getCurrentFloorRoutingPathNodes();
        if (route != null && route.size() > 1) {
            Path line = new Path();
            for (SAILS.GeoNode node : route) {
                PointF p = toScreen(node.longitude, node.latitude);
                if (line.isEmpty()) {
                    line.moveTo(p.x, p.y);
                } else {
                    line.lineTo(p.x, p.y);
                }
            }
            canvas.drawPath(line, routingManager.getPathStrokePaint());
            canvas.drawPath(line, routingManager.getPathPaint());
        }
        placeMarkers();
        for (Marker marker : markerManager.markers) {
            drawMarker(canvas, marker);
        }
        for (ListOverlay overlay : dynamicOverlays) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item instanceof Marker) {
                    drawMarker(canvas, (Marker) item);
                } else if (item instanceof TextOverlay) {
                    TextOverlay text = (TextOverlay) item;
                    PointF p = toScreen(text.getGeoPoint().longitude, text.getGeoPoint().latitude);
                    canvas.drawText(text.text, p.x, p.y, text.paint);
                }
            }
        }
        if (locatorVisible && sails != null && sails.isLocationFix() && sails.getFloor().equals(browseFloor)) {
            PointF p = toScreen(sails.getLongitude(), sails.getLatitude());
            fill.setColor(Color.rgb(73, 144, 226));
            canvas.drawCircle(p.x, p.y, 8 * ScreenDensity.density, fill);
        }
        canvas.restore();
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        canvas.save();
        canvas.translate(getWidth() / 2f + marker.offsetX, getHeight() / 2f + marker.offsetY);
        marker.drawable.draw(canvas);
        canvas.restore();
    }
}
