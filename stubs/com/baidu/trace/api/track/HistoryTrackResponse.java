/*
 * Replacement of Baidu's trace SDK (the track server, not served): one page of a history query and the
 * number of points in the whole window.
 */
package com.baidu.trace.api.track;

import java.util.List;

public class HistoryTrackResponse {

    private final int total;
    private final List<TrackPoint> trackPoints;

    public HistoryTrackResponse(int total, List<TrackPoint> trackPoints) {
        this.total = total;
        this.trackPoints = trackPoints;
    }

    /**
     * Always success here, whereas the real response reports the server's status and message.
     */
    public int getStatus() {
        return 0;
    }

    public String getMessage() {
        return "成功";
    }

    public int getTotal() {
        return total;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
