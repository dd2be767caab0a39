/*
 * Holds the three shared marker bitmaps that MapController draws. The fields start null, so
 * initIcons must run before any marker or trace is drawn.
 */
package com.mirito.szsports.map;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.mirito.szsports.R;

public class MarkerIcons {
	public static BitmapDescriptor pointIcon = null;
    public static BitmapDescriptor startIcon = null;
    public static BitmapDescriptor endIcon = null;
    
    public static void initIcons() {
        pointIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_point);
        startIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_start);
        endIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_end);
    }
    
    /**
     * Expects initIcons to have run, since every field is dereferenced without a null check.
     */
    public static void recycleIcons() {
        pointIcon.recycle();
        startIcon.recycle();
        endIcon.recycle();
    }
}
