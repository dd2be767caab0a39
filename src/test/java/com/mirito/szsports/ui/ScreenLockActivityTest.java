/*
 * Checks the lock screen shown during a run, which is fed by broadcasts and not by a bound
 * service. open() starts it with a start time 100 s in the past, a totalTime of 20 and kind 1. The
 * distance and progress then follow marathon info broadcasts until a finish broadcast arrives, and
 * info sent after that is ignored. The second test drives the unlock handle with raw touch events.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ScreenLockActivity open() {
        // Seconds since the epoch, not milliseconds, back-dated by 100.
        Intent intent = new Intent(app, ScreenLockActivity.class)
                .putExtra("startTime", (int) (System.currentTimeMillis() / 1000) - 100)
                .putExtra("totalTime", 20).putExtra("kind", 1);
        return Robolectric.buildActivity(ScreenLockActivity.class, intent).setup().get();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is drained before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ScreenLockActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void infoBroadcastFillsTheProgressAndTheFinishBroadcastStopsTheClock() throws Exception {
        ScreenLockActivity activity = open();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // 00:02:0 is 120 s, the 100 s since startTime plus totalTime 20; the last digit is left
        // open for the time the test itself takes.
        assertTrue(text(activity, R.id.timing).startsWith("00:02:0"));
        // Kind 1 shows the speed unit as kilometres per hour.
        assertEquals("公里/小时", text(activity, R.id.speed_unit));

        broadcast(new Intent(AppConstants.actionMarathonInfo).putExtra("distance", "1.50")
                .putExtra("distanceUnit", "km").putExtra("progress", 30));
        assertEquals("1.50", text(activity, R.id.distance));
        assertEquals("km", text(activity, R.id.distance_unit));
        assertEquals(30, ((CircleProgressBar) activity.findViewById(R.id.run_progress)).getProgress());

        broadcast(new Intent(AppConstants.actionMarathonFinish));
        assertEquals("比赛已完成", text(activity, R.id.current_time));
        broadcast(new Intent(AppConstants.actionMarathonInfo).putExtra("distance", "2.00"));
        // Info sent after the finish broadcast leaves the shown distance at 1.50.
        assertEquals("1.50", text(activity, R.id.distance));
    }

    @Test
    public void slidingThePanelAboveFortyPercentOfTheScreenClosesIt() {
        ScreenLockActivity activity = open();
        View handle = activity.findViewById(R.id.btn_unlock);
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // Each touch starts at 90% of the screen height: releasing at 60% keeps the screen and
        // releasing at 30%, above the 40% line, closes it. 0.6 must come first because finishing
        // can't be undone.
        for (float release : new float[]{0.6f, 0.3f}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height * 0.9f, 0));
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, height * release, 0));
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, height * release, 0));
            // Lets half a second of main-looper time pass before the finishing state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(release < 0.4f, activity.isFinishing());
        }
        assertTrue(activity.isFinishing());
    }
}
