/*
 * Stand-in for Baidu's map SDK (a renderer, not served): a marker icon, named by its drawable
 * resource; nothing is decoded since nothing is drawn.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private final int resourceId;
    private boolean recycled;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public void recycle() {
        recycled = true;
    }
}
