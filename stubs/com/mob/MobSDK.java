/*
 * Stand-in for MobSDK (share service SDK, not served): start-up call only.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    /**
     * This does nothing, unlike MobSDK, whose init sets up the SDK for the share calls that
     * follow.
     */
    public static void init(Context context) {
    }
}
