/*
 * Handles screen broadcasts using a wake lock handed in by its creator. Screen off acquires the
 * lock and, while the application reports tracing, asks TracingActivity to show its lock screen.
 * Screen on or user present releases it.
 */
package com.mirito.szsports.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mirito.szsports.MyApplication;
import com.mirito.szsports.ui.TracingActivity;

/**
 * 屏幕关闭时持有唤醒锁，让轨迹采集继续，并在追踪中打开锁屏页；屏幕点亮或解锁时释放。
 */
public class WakeLockReceiver extends BroadcastReceiver {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockReceiver(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // The isHeld checks keep acquire and release paired, so repeated screen-off broadcasts
            // do not stack acquisitions on a reference-counted lock.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            if (MyApplication.getInstance().isTracing()) {
                TracingActivity.getInstance().showLockScreenActivity();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
