/*
 * Application subclass that records itself as a static singleton in onCreate and offers
 * device-state helpers: whether the package is in front, a persistent device identifier, screen
 * and GPS state, and whether tracking runs. getInstance returns null until onCreate has run, so
 * static callers such as the ad and cache classes depend on the process having created this
 * application first.
 */
package com.mirito.szsports;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import com.common.core.AppConfig;
import com.common.core.BaseApplication;
import com.common.core.log.LogUtils;
import com.common.core.util.PreferenceUtils;
import com.baidu.mapapi.SDKInitializer;
import com.mob.MobSDK;
import com.mirito.szsports.ui.TracingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyApplication extends BaseApplication {

    private static MyApplication instance;
    /**
     * getActivities hands out this same list, so whatever callers add is what finishAllActivities
     * walks.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * On Lollipop and later only the first running-process entry is checked, and its process name
     * is used only when it has foreground importance. Earlier releases use the top activity's
     * package instead. Any mismatch with the package name reports background, including a first
     * entry that is not foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String currentPackageName = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo appInfo = appProcesses.get(0);
            if (appInfo != null && appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                currentPackageName = appInfo.processName;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            currentPackageName = componentInfo.getPackageName();
        }
        return !context.getPackageName().equals(currentPackageName);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public String getUuid() {
        // Returns one stable identifier per installation. A stored value wins; otherwise a
        // name-based UUID from the telephony device id bytes is tried, with any exception logged,
        // and a random UUID is the fallback. The result is saved under UUID_KEY so later calls
        // return the same string.
        final String UUID_KEY = "UUID_KEY";
        String id = PreferenceUtils.getString(this, UUID_KEY);
        if (TextUtils.isEmpty(id)) {
            try {
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                String tmDevice = tm.getDeviceId();
                if (!TextUtils.isEmpty(tmDevice)) {
                    id = UUID.nameUUIDFromBytes(tmDevice.getBytes()).toString();
                }
            } catch (Exception e) {
                LogUtils.error("uuid", e.getMessage());
            }
            id = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
            PreferenceUtils.putString(this, UUID_KEY, id);
        }
        LogUtils.debug("uuid", id);
        return id;
    }

    public boolean isScreenOn() {
        boolean isScreenOn = false;
        // Any display in STATE_ON or STATE_UNKNOWN counts as on, so one lit display among several
        // is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                    isScreenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }

    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True while a TracingActivity is gathering track points.
     */
    public boolean isTracing() {
        TracingActivity tracing = TracingActivity.getInstance();
        return tracing != null && tracing.gathering;
    }

    public List<Activity> getActivities() {
        return activities;
    }


    /**
     * Calls finish on every tracked activity but leaves them in the list.
     */
    public void finishAllActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate; static helpers elsewhere read it through
        // getInstance and see null before this point.
        instance = this;

        AppConfig.setDebug(false);
        AppConfig.setAppDirName(".ExampleApp");

        MobSDK.init(this);

        SDKInitializer.initialize(this);
    }
}
