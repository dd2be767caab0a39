/*
 * Stand-in for Baidu's map SDK (a renderer, not served): the map keeps its overlays and its status;
 * its projection maps points to the map view's pixels.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus mapStatus;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    /** No animation here: the status is set at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    /** Null until a status is set, as before the map has loaded. */
    public Projection getProjection() {
        return mapStatus == null ? null : new Projection(mapStatus, view.getWidth(), view.getHeight());
    }
}
