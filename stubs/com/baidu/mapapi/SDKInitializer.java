/*
 * Stand-in for Baidu's map SDK (a renderer, not served): start-up call only.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /**
     * Does nothing here. Baidu's SDK needs this call before any MapView is made.
     */
    public static void initialize(Context context) {
    }
}
