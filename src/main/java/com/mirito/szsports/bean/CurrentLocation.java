/*
 * Static fields share one latest latitude, longitude and time app-wide.
 */
package com.mirito.szsports.bean;

public class CurrentLocation {
    public static double latitude;
    public static double longitude;
    public static long locTime;
}
