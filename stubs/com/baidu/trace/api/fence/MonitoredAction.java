/*
 * Replacement of Baidu's trace SDK (the track server, not served): entering or leaving a fence.
 */
package com.baidu.trace.api.fence;

public enum MonitoredAction {
    enter, exit
}
