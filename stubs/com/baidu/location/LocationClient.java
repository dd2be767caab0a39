/*
 * Stand-in for Baidu's location SDK (a device, not served): passes on the GPS fixes of Android's
 * LocationManager to its listeners, on the main thread, at most one every scan span.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements LocationListener {

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        try {
            // A scan span of 0, the default here, asks for every GPS fix. Baidu's client locates
            // only once when the span is under 1000 ms.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
                    this, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            // no location permission yet: no fixes, a later start tries again
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
        started = false;
    }

    @Override
    public void onLocationChanged(Location fix) {
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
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
