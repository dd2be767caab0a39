/*
 * A single shared controller drives one Baidu map view. It binds the view, positions the camera,
 * draws a recorded trace with start and end markers and a polyline, and keeps one current-position
 * marker moved and rotated. bindMapView must run before anything that touches baiduMap, and
 * release tears everything down again. The methods coordinate through shared fields. mapStatus
 * stays null until the camera has been placed. rotation is negative while no heading is known.
 * lastPosition and currentMarker hold the marker's last placement.
 */
package com.mirito.szsports.map;

import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.model.SortType;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.CurrentLocation;

import java.util.List;

public class MapController {
    private static MapController instance = new MapController();
    /**
     * Null means the camera has not been placed yet. moveCamera uses that to force the first
     * recentring.
     */
    private MapStatus mapStatus = null;
    public MapView mapView = null;
    public BaiduMap baiduMap = null;
    public LatLng lastPosition = null;
    /**
     * -1 means no heading is known, so markers are oriented by the bearing between points.
     * setRotation replaces it with 360 minus the reading.
     */
    public float rotation = -1;
    public Overlay routeOverlay = null;
    private Marker currentMarker = null;

    private MapController() {
    }

    public static MapController getInstance() {
        return instance;
    }

    public static LatLng toLatLng(com.baidu.trace.model.LatLng latLng) {
        return new LatLng(latLng.latitude, latLng.longitude);
    }

    /**
     * Requires bindMapView first, since baiduMap is dereferenced without a check. The marker is
     * centred on the point, drawn at z-index 9, and rotated only when a heading has been set.
     */
    public Marker addMarker(LatLng position, BitmapDescriptor icon,
            Bundle extraInfo) {
        MarkerOptions option = new MarkerOptions()
                .position(position).icon(icon).zIndex(9).draggable(false)
                .anchor(0.5f, 0.5f);
        Marker marker = (Marker) baiduMap.addOverlay(option);
        if (rotation >= 0) {
            marker.setRotate(rotation);
        }
        if (extraInfo != null) {
            marker.setExtraInfo(extraInfo);
        }
        return marker;
    }

    /**
     * Synchronized with release and with drawTrace's marker-clearing block. For example, a reading
     * of 30 gives 330 and a reading of 0 gives 360.
     */
    public synchronized void setRotation(float rotate) {
        rotation = 360 - rotate;

        if (currentMarker != null) {
            currentMarker.setRotate(rotation);
        }
    }

    public void bindMapView(MapView view) {
        mapView = view;
        baiduMap = mapView.getMap();
        mapView.showZoomControls(false);
    }

    /**
     * There are three stages. The first call creates the marker without recording lastPosition.
     * The second call only jumps the marker and records the position. From the third call on,
     * animateMarker moves it from lastPosition.
     */
    public void moveMarker(com.baidu.mapapi.model.LatLng currentPosition) {
        if (currentMarker == null) {
            currentMarker = addMarker(currentPosition,
                    MarkerIcons.pointIcon, null);
        } else if (lastPosition != null) {
            animateMarker(currentPosition);
            lastPosition = currentPosition;
        } else {
            lastPosition = currentPosition;
            currentMarker.setPosition(lastPosition);
        }
    }

    /**
     * Also stores the new status, so mapStatus is no longer null afterwards.
     */
    public void animateToZoom(LatLng currentPosition, float zoom) {
        mapStatus = new MapStatus.Builder().target(currentPosition)
                .zoom(zoom).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(mapStatus));
    }

    /**
     * With a projection available, the camera animates to zoom 18 in three cases: the point is
     * within 200 px of the top, left or right edge; it is within 500 px of the bottom; or no
     * status exists yet. On a 1080×1920 screen, y = 1500 exceeds 1420 and triggers a recentre.
     * Without a projection, the camera jumps only the first time.
     */
    public void moveCamera(com.baidu.mapapi.model.LatLng currentPosition, boolean needMark) {
        if (baiduMap == null || currentPosition == null) {
            return;
        }

        if(null != baiduMap.getProjection()) {
            // 位置的屏幕坐标
            Point mapCenterPoint = baiduMap.getProjection().toScreenLocation(
                    currentPosition);
            // 位置靠近屏幕边缘或尚无地图状态时移动地图
            if (mapCenterPoint.y < 200
                    || mapCenterPoint.y > MyApplication.getDisplayMetrics().heightPixels - 500
                    || mapCenterPoint.x < 200
                    || mapCenterPoint.x > MyApplication.getDisplayMetrics().widthPixels - 200
                    || mapStatus == null) {

                // 动画效果
                animateToZoom(currentPosition, 18);
            }
        } else if (mapStatus == null) {
            setMapZoom(currentPosition, 18);
        }
        if (needMark) {
            moveMarker(currentPosition);
        }
    }

    /**
     * Every overlay is cleared first, then the point count selects one of three cases.
     * currentPosition is used only when the list is empty. In the other cases the camera follows
     * the trace itself.
     */
    public void drawTrace(List<LatLng> listPoints, SortType sortType, LatLng currentPosition, boolean showEndMarker) {
        // 绘制新覆盖物前，清空之前的覆盖物
        baiduMap.clear();
        if (null == listPoints || listPoints.size() == 0) {
            // not started
            if (routeOverlay != null) {
                // The overlay was already wiped by clear(); these calls drop the stale references.
                routeOverlay.remove();
                routeOverlay = null;
            }
            synchronized(this) {
                if (currentMarker != null) {
                    currentMarker.remove();
                    currentMarker = null;
                }
            }
            // currentMarker is now null, so moveMarker creates a fresh marker at currentPosition.
            moveCamera(currentPosition, true);
        } else if (listPoints.size() == 1) {
            // only starting point
            OverlayOptions markerOptions = new MarkerOptions()
                    .position(listPoints.get(0))
                    .icon(MarkerIcons.startIcon).zIndex(9).draggable(true);
            baiduMap.addOverlay(markerOptions);
            if (currentMarker != null) {
                currentMarker.remove();
                currentMarker = null;
            }
            // The marker was nulled above, so moveCamera places a new point marker on the starting
            // point.
            moveCamera(listPoints.get(0), true);
        } else {
            // draw trace and move marker
            // 设置起始点图标与轨迹图标
            LatLng startPoint = null;
            LatLng endPoint = null;
            // With asc the list runs oldest first. Five points in asc give start index 0 and end
            // index 4; any other order gives start 4 and end 0.
            if (sortType == SortType.asc) {
                startPoint = listPoints.get(0);
                endPoint = listPoints.get(listPoints.size() - 1);
            } else {
                startPoint = listPoints.get(listPoints.size() - 1);
                endPoint = listPoints.get(0);
            }

            // 起始图标
            OverlayOptions startOptions = new MarkerOptions()
                    .position(startPoint).icon(MarkerIcons.startIcon)
                    .zIndex(9).draggable(true);

            OverlayOptions endOptions = new MarkerOptions().position(endPoint)
                    .icon(MarkerIcons.endIcon).zIndex(9)
                    .draggable(true);

            // 轨迹线
            int color = MyApplication.getInstance().getResources().getColor(R.color.map_line);
            OverlayOptions polyline = new PolylineOptions().width(10).color(color).points(
                    listPoints);

            // 添加起终点图标
            baiduMap.addOverlay(startOptions);
            // The end flag is optional, but the current-position marker below is always placed on
            // the newest point.
            if (showEndMarker) {
                baiduMap.addOverlay(endOptions);
            }
            // 添加路线（轨迹）
            routeOverlay = baiduMap.addOverlay(polyline);

            // Built as a flat marker centred on the point. lastPosition is not updated here.
            MarkerOptions current = new MarkerOptions().flat(true)
                    .anchor(0.5f, 0.5f).icon(MarkerIcons.pointIcon)
                    .position(endPoint);
            currentMarker = (Marker) baiduMap.addOverlay(current);
            // Without a heading the marker points along the last segment; this branch has at least
            // two points, so the point before the newest is valid in either order.
            if (rotation < 0) {
                currentMarker.setRotate((float) AppUtils.getBearing(
                        listPoints.get(sortType == SortType.asc ? listPoints.size() - 2 : 1),
                        endPoint));
            } else {
                currentMarker.setRotate(rotation);
            }
            // The camera always animates to the newest point, regardless of where it is on screen.
            animateToZoom(endPoint, 18);
        }
    }

    /**
     * Forwards to the view only if one is bound.
     */
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Needs currentMarker and lastPosition to be non-null. latitudeDecreasing is true when latitude
     * decreases, and the loop steps latitude by latitudeStep while it stays on lastPosition's side
     * of the target latitude.
     */
    public void animateMarker(com.baidu.mapapi.model.LatLng currentPosition) {
        // The marker first returns to the previous point, so the walk below starts from there.
        currentMarker.setPosition(lastPosition);
        if (rotation < 0) {
            currentMarker.setRotate((float) AppUtils.getBearing(lastPosition,
                    currentPosition));
        } else {
            currentMarker.setRotate(rotation);
        }
        // 求解斜率
        double slope = AppUtils.getSlope(lastPosition, currentPosition);

        // 求解截距
        // latitudeDecreasing true: +
        // latitudeDecreasing false: -
        boolean latitudeDecreasing = lastPosition.latitude > currentPosition.latitude;
        // The midpoint longitude below is (latitude - intercept) / slope. That matches a line with
        // latitude = slope × longitude + intercept.
        double intercept = AppUtils.getLineIntercept(slope, lastPosition);
        // The sign is flipped when latitude rises, so subtracting the step moves latitude in the
        // direction of travel.
        double latitudeStep = latitudeDecreasing ? AppUtils.getSlopeFactor(slope) : -1.0 * AppUtils.getSlopeFactor(slope);
        double latitude = lastPosition.latitude;
        // Along a parallel (slope 0) the latitude does not change, so there is nothing to step.
        while (slope != 0 && (latitude > currentPosition.latitude ? latitudeDecreasing : !latitudeDecreasing)) {
            LatLng mid = null;
            // Double.MAX_VALUE marks a north–south line. Longitude then stays at the starting
            // value.
            if(slope != Double.MAX_VALUE) {
                mid = new LatLng(latitude, (latitude - intercept) / slope);
            } else {
                // the max slope get the same longitude
                mid = new LatLng(latitude, lastPosition.longitude);
            }
            currentMarker.setPosition(mid);
            latitude = latitude - latitudeStep;
        }
        // The marker always ends on the exact target, whatever the last stepped latitude was.
        currentMarker.setPosition(currentPosition);
    }

    /**
     * Jumps without animation and records the status, just as animateToZoom does.
     */
    public void setMapZoom(LatLng position, float zoom) {
        mapStatus = new MapStatus.Builder().target(position).zoom(zoom).build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Resetting lastPosition and mapStatus makes the next updates start fresh: the marker is
     * recreated and the camera recentres. bindMapView is needed again before further drawing.
     */
    public synchronized void release() {
        lastPosition = null;
        if (currentMarker != null) {
            currentMarker.remove();
            currentMarker = null;
        }
        if (routeOverlay != null) {
            routeOverlay.remove();
            routeOverlay = null;
        }
        if (baiduMap != null) {
            baiduMap.clear();
            baiduMap = null;
        }
        mapStatus = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * Recentres without touching the marker. Nothing happens when AppUtils.bothZero reports the
     * stored coordinates as zero.
     */
    public void moveToCurrentLocation() {
        if (!AppUtils.bothZero(CurrentLocation.latitude, CurrentLocation.longitude)) {
            moveCamera(new com.baidu.mapapi.model.LatLng(CurrentLocation.latitude, CurrentLocation.longitude), false);
        }
    }
}
