/*
 * Replacement of Baidu's trace SDK (the track server, not served): a fence alarm; this server has no fences
 * and pushes none.
 */
package com.baidu.trace.api.fence;

public class FenceAlarmPushInfo {

    private String fenceName;
    private MonitoredAction monitoredAction;
    private AlarmPoint currentPoint;

    public String getFenceName() {
        return fenceName;
    }

    public MonitoredAction getMonitoredAction() {
        return monitoredAction;
    }

    public AlarmPoint getCurrentPoint() {
        return currentPoint;
    }
}
