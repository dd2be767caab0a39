/*
 * Replacement of Baidu's trace SDK (the track server, not served): the answers to track queries.
 */
package com.baidu.trace.api.track;

public abstract class OnTrackListener {

    public void onHistoryTrackCallback(HistoryTrackResponse response) {
    }

    public void onDistanceCallback(DistanceResponse response) {
    }
}
