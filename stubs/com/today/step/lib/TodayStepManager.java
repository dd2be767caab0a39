/*
 * Replacement of TodayStepCounter (com.today.step.lib, no artifact): its set-up call. The app
 * starts and binds TodayStepService itself, so nothing more is needed here.
 */
package com.today.step.lib;

import android.app.Application;

public class TodayStepManager {

    /**
     * This does nothing, whereas the library's init starts its step service.
     */
    public static void init(Application application) {
    }
}
