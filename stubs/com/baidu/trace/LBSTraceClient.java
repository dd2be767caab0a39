/*
 * Replacement of Baidu's trace SDK (the track server, not served): while gathering, the GPS fixes of
 * Android's LocationManager, at most one every gather interval, are kept per entity; history
 * queries page through an entity's fixes in a time window, distance queries sum the great-circle
 * distance between them. Callbacks come on the main thread.
 */
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.api.track.DistanceRequest;
import com.baidu.trace.api.track.DistanceResponse;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.BaseRequest;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProcessOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBSTraceClient implements LocationListener {

    /** The server's store: each entity's fixes, oldest first. */
    private static final Map<String, List<TrackPoint>> tracks = new HashMap<>();

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int gatherInterval = 5;
    private Trace trace;
    private boolean gathering;

    public LBSTraceClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** In seconds; fixes are stored at once, so the pack interval does not apply. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    public void startTrace(Trace trace, final OnTraceListener listener) {
        this.trace = trace;
        mainHandler.post(() -> listener.onStartTraceCallback(0, "成功"));
    }

    public void stopTrace(Trace trace, final OnTraceListener listener) {
        final int code = this.trace == null ? 11004 : 0;
        stopGathering();
        this.trace = null;
        mainHandler.post(() -> listener.onStopTraceCallback(code, code == 0 ? "成功" : "服务未开启"));
    }

    public void startGather(final OnTraceListener listener) {
        int code = 0;
        if (trace == null) {
            code = 12002;
        } else if (gathering) {
            code = 12003;
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gatherInterval * 1000L, 0,
                        this, Looper.getMainLooper());
                gathering = true;
            } catch (SecurityException e) {
                code = 12001;
            }
        }
        final int result = code;
        final String message = code == 0 ? "成功" : code == 12001 ? "没有定位权限" : code == 12002 ? "服务未开启" : "已在采集";
        mainHandler.post(() -> listener.onStartGatherCallback(result, message));
    }

    public void stopGather(final OnTraceListener listener) {
        final int code = gathering ? 0 : 13003;
        stopGathering();
        mainHandler.post(() -> listener.onStopGatherCallback(code, code == 0 ? "成功" : "未在采集"));
    }

    private void stopGathering() {
        if (gathering) {
            locationManager.removeUpdates(this);
            gathering = false;
        }
    }

    public void queryHistoryTrack(HistoryTrackRequest request, final OnTrackListener listener) {
        List<TrackPoint> points = window(request);
        int from = Math.min(points.size(), (request.getPageIndex() - 1) * request.getPageSize());
        int to = Math.min(points.size(), from + request.getPageSize());
        final HistoryTrackResponse response = new HistoryTrackResponse(points.size(),
                new ArrayList<>(points.subList(from, to)));
        mainHandler.post(() -> listener.onHistoryTrackCallback(response));
    }

    public void queryDistance(DistanceRequest request, final OnTrackListener listener) {
        final DistanceResponse response = new DistanceResponse(distance(request));
        mainHandler.post(() -> listener.onDistanceCallback(response));
    }

    /** The great-circle distance over the request's window, in metres; the app's server reads a run's with it. */
    public static double distance(BaseRequest request) {
        List<TrackPoint> points = window(request);
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += greatCircle(points.get(i - 1).getLocation(), points.get(i).getLocation());
        }
        return distance;
    }

    /**
     * The entity's fixes from the start to the end time, both included; processed queries leave
     * out fixes less accurate than the radius threshold.
     */
    private static List<TrackPoint> window(BaseRequest request) {
        ProcessOption option = request.isProcessed() ? request.getProcessOption() : null;
        int threshold = option == null ? 0 : option.getRadiusThreshold();
        List<TrackPoint> found = new ArrayList<>();
        synchronized (tracks) {
            // The track is found by entity name alone and the request's service id is ignored,
            // whereas the real track service keeps entities apart per service.
            List<TrackPoint> track = tracks.get(request.getEntityName());
            for (TrackPoint point : track == null ? new ArrayList<TrackPoint>() : track) {
                if (point.getLocTime() >= request.getStartTime() && point.getLocTime() <= request.getEndTime()
                        && (threshold <= 0 || point.getRadius() <= threshold)) {
                    found.add(point);
                }
            }
        }
        return found;
    }

    /** Haversine, in metres. */
    private static double greatCircle(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(b.longitude - a.longitude) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (trace == null) return;
        TrackPoint point = new TrackPoint(new LatLng(fix.getLatitude(), fix.getLongitude()),
                fix.getTime() / 1000, fix.getAccuracy());
        // Fixes are held only in this static map in the app's memory, so they are gone when the
        // process ends, whereas the real track server keeps them.
        synchronized (tracks) {
            List<TrackPoint> track = tracks.get(trace.getEntityName());
            if (track == null) {
                track = new ArrayList<>();
                tracks.put(trace.getEntityName(), track);
            }
            track.add(point);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
