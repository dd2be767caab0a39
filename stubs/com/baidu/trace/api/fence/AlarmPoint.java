/*
 * Replacement of Baidu's trace SDK (the track server, not served): where and when (seconds) a fence alarm
 * went off.
 */
package com.baidu.trace.api.fence;

public class AlarmPoint {

    private long locTime;

    public long getLocTime() {
        return locTime;
    }
}
