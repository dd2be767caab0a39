/*
 * Saves, checks, removes and reads one marathon record through ObjectCacheUtils under a single
 * fixed key, using the application context from MyApplication.getInstance, which must already be
 * set. A null record is not saved, and getMarathonRecord returns null when the stored object is
 * not readable.
 */
package com.mirito.szsports.cache;

import com.common.core.util.ObjectCacheUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.bean.MarathonSingleCache;

public class MarathonCache {

    public static void saveMarathonRecord(MarathonSingleCache record) {
        if (record != null) {
            ObjectCacheUtils.saveObject(MyApplication.getInstance().getApplicationContext(), record, "MARATHON_RECORD_KEY");
        }
    }

    public static boolean hasMarathonRecord() {
        return ObjectCacheUtils.hasObject(MyApplication.getInstance().getApplicationContext(), "MARATHON_RECORD_KEY");
    }

    public static void removeMarathonRecord() {
        ObjectCacheUtils.removeObject(MyApplication.getInstance().getApplicationContext(), "MARATHON_RECORD_KEY");
    }

    public static MarathonSingleCache getMarathonRecord() {
        if (ObjectCacheUtils.isObjectReadable(MyApplication.getInstance().getApplicationContext(), "MARATHON_RECORD_KEY")) {
            return (MarathonSingleCache) ObjectCacheUtils.readObject(MyApplication.getInstance().getApplicationContext(), "MARATHON_RECORD_KEY");
        }
        return null;
    }

}
