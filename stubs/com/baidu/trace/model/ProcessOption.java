/*
 * Replacement of Baidu's trace SDK (the track server, not served): how a query processes the track. Of
 * these, the radius threshold (m) is applied: fixes less accurate than it are left out.
 */
package com.baidu.trace.model;

public class ProcessOption {

    private int radiusThreshold;

    public int getRadiusThreshold() {
        return radiusThreshold;
    }

    public void setRadiusThreshold(int radiusThreshold) {
        this.radiusThreshold = radiusThreshold;
    }

    /**
     * Ignored here, like the two setters below, while the real service applies them.
     */
    public void setNeedDenoise(boolean needDenoise) {
    }

    public void setNeedVacuate(boolean needVacuate) {
    }

    public void setTransportMode(TransportMode transportMode) {
    }
}
