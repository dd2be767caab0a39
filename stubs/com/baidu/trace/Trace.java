/*
 * Replacement of Baidu's trace SDK (the track server, not served): the trace of one entity
 * (device) of a service.
 */
package com.baidu.trace;

import android.app.Notification;

public class Trace {

    private final long serviceId;
    private final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The notification of the foreground service that gathers; gathering here runs in the app. */
    public void setNotification(Notification notification) {
    }
}
