/*
 * Stand-in for Baidu's map SDK (a renderer, not served): a change of the map's status.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
