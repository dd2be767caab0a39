/*
 * Stand-in for Baidu's location SDK (a device, not served): a fix from Android's LocationManager,
 * its coordinates passed on as they are.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

    private final Location fix;

    BDLocation(Location fix) {
        this.fix = fix;
    }

    /** The fix's time as "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(fix.getTime()));
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public boolean hasSpeed() {
        return fix.hasSpeed();
    }

    /** In km/h (Android gives m/s). */
    public float getSpeed() {
        return fix.getSpeed() * 3.6f;
    }
}
