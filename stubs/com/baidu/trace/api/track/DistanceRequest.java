/*
 * Replacement of Baidu's trace SDK (the track server, not served): a distance query.
 */
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseRequest;

public class DistanceRequest extends BaseRequest {

    public DistanceRequest() {
    }

    public DistanceRequest(int tag, long serviceId, String entityName) {
        setTag(tag);
        setServiceId(serviceId);
        setEntityName(entityName);
    }
}
