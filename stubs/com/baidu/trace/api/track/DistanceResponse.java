/*
 * Replacement of Baidu's trace SDK (the track server, not served): the answer to a distance query, in
 * metres.
 */
package com.baidu.trace.api.track;

public class DistanceResponse {

    private final double distance;

    public DistanceResponse(double distance) {
        this.distance = distance;
    }

    /**
     * Always success here, unlike the server's real status.
     */
    public int getStatus() {
        return 0;
    }

    public String getMessage() {
        return "成功";
    }

    public double getDistance() {
        return distance;
    }
}
