/*
 * Drives TracingActivity under Robolectric through whole runs. Each run opens the page with GPS on
 * and grants fine location. It then feeds fake GPS fixes through the shadow LocationManager and
 * moves the main looper's clock on so countdowns and periodic work fire. Server traffic is checked
 * through the requests the inherited server recorded, matched by path and user_id. The helpers
 * build on each other (open, then startTrace, then run), and every test relies on controller
 * holding the activity from the last open. Unfinished runs are written into MarathonCache before
 * opening, and the cache is checked to be empty after finishing or refusing.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.Polyline;
import com.mirito.szsports.AppTest;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.MarathonSingleCache;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.cache.MarathonCache;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.MapController;
import com.mirito.szsports.server.SportsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TracingActivityTest extends AppTest {

    /**
     * Robolectric's application. The shadow of its LocationManager is where providers are enabled,
     * fixes are simulated and registered listeners are inspected.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Replaced by every open. Later steps use it to pause, stop and destroy that same activity.
     */
    private ActivityController<TracingActivity> controller;

    /**
     * GPS is enabled before the build because setup() carries the activity through create, start
     * and resume in one call.
     */
    private TracingActivity open(String userId, String itemId) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app, TracingActivity.class)
                .putExtra(AppConstants.extraUserId, userId).putExtra(AppConstants.extraMarathonItemId, itemId);
        controller = Robolectric.buildActivity(TracingActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the page with GPS on, grants the permission it asks for and waits for the trace. */
    private TracingActivity startTrace(String userId, String itemId) throws Exception {
        TracingActivity activity = open(userId, itemId);
        // The page must ask for fine location as its last requested permission. The test answers
        // with that request's own code by calling onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Gives the page up to 2000 ms after the grant to set traceStarted.
        idleUntil(() -> activity.traceStarted, 2000);
        assertTrue(activity.traceStarted);
        return activity;
    }

    /**
     * Looks for a request to api/v1/marathons/<path> whose user_id equals userId exactly, and a
     * later match overwrites an earlier one. After 5000 ms without a match it throws an
     * AssertionError naming path and user. On a match it waits 300 ms more, so the activity can
     * handle the reply before the caller checks the screen.
     */
    private SportsServer.Request awaitFrom(String path, String userId) throws Exception {
        // One-slot array, because the lambda below can only write through an effectively final
        // holder.
        SportsServer.Request[] found = new SportsServer.Request[1];
        idleUntil(() -> {
            for (SportsServer.Request request : server.requests("api/v1/marathons/" + path)) {
                if (userId.equals(request.fields.get("user_id"))) found[0] = request;
            }
            return found[0] != null;
        }, 5000);
        if (found[0] == null) throw new AssertionError("no " + path + " from " + userId);
        idleUntil(() -> false, 300);
        return found[0];
    }

    /**
     * Moves the main looper's clock on by whole seconds and runs what falls due in that span, such
     * as the countdown and the periodic tasks.
     */
    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts a run, counts down, hands the gatherer five fixes 111 m apart and lets two periodic queries run. */
    private TracingActivity run(String userId, String itemId) throws Exception {
        TracingActivity activity = startTrace(userId, itemId);
        fix(31.300, 0);
        activity.findViewById(R.id.switching).performClick();
        SportsServer.Request start = awaitFrom("start_trace", userId);
        assertEquals(itemId, start.fields.get("marathon_item_id"));
        assertEquals(activity.entityName, start.fields.get("entity_name"));
        assertTrue(activity.gathering);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_down).getVisibility());
        // Four seconds of clock for the countdown that count_down shows. The five counted fixes
        // are sent only after it.
        advance(4);
        idleUntil(() -> false, 300);
        for (int i = 1; i <= 5; i++) fix(31.300 + i * 0.001, i);
        advance(10);
        advance(10);
        return activity;
    }

    /**
     * Builds a GPS fix at longitude 120.6 with 5 m accuracy and a speed of 10/3 m/s. That speed is
     * 12 km/h, or 1000 / (10/3) = 300 s per km.
     */
    private void fix(double latitude, int i) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(120.6);
        fix.setAccuracy(5);
        fix.setSpeed(10 / 3f);
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime is set i × 10 s ahead, so fixes 1 to 5 look 10 s apart although the
        // shadow clock does not move between them.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 10_000_000_000L);
        shadowOf(locationManager).simulateLocation(fix);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses at x = y = half the slider's height, drags to its full width and lifts, all within
     * 20 ms of event time, so slide_finish is swiped to its end.
     */
    private static void slideToFinish(Activity activity) {
        View slider = activity.findViewById(R.id.slide_finish);
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }

    /**
     * Clicks a button of the newest AlertDialog, then idles the main looper so work posted by the
     * click has run before the next check.
     */
    private static void clickLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tracedRunShowsTheTrackAndFinishesBySliderWithTheRecordsUrl() throws Exception {
        TracingActivity activity = run("u-trace", "1");
        // The route is read from MapController's singleton as a Polyline. Its last point equalling
        // the fifth fix shows the latitude reaches the map unchanged.
        Polyline line = (Polyline) MapController.getInstance().routeOverlay;
        assertTrue(line.getPoints().size() >= 5);
        assertEquals(31.305, line.getPoints().get(line.getPoints().size() - 1).latitude, 1e-9);
        // Four gaps of about 111 m between 31.301 and 31.305 give 444. The fix sent before the
        // switch is not counted, or the figure would be 555.
        assertEquals("444", text(activity, R.id.distance));
        assertEquals("m", text(activity, R.id.distance_unit));
        assertEquals("8%", text(activity, R.id.progress));
        // 10/3 m/s takes 300 s per km, shown as 05:00.
        assertEquals("05:00", text(activity, R.id.speed));

        // the screen goes off: the wake lock is held and the lock screen opens
        shadowOf(app.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0))
                .setState(Display.STATE_OFF);
        // The display is set off before the broadcast, so the screen state matches the broadcast
        // when it arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> false, 100);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started;
        // Skips other activities started along the way until the ScreenLockActivity intent, whose
        // startTime extra must be positive.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(ScreenLockActivity.class.getName()));
        assertTrue(started.getIntExtra("startTime", 0) > 0);
        shadowOf(app.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0))
                .setState(Display.STATE_ON);

        slideToFinish(activity);
        // The first positive button confirms finishing. finish_trace must then carry this run's
        // entity name, and the unfinished-run cache must be empty.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        SportsServer.Request finish = awaitFrom("finish_trace", "u-trace");
        assertEquals(activity.entityName, finish.fields.get("entity_name"));
        assertFalse(MarathonCache.hasMarathonRecord());
        // The second positive button closes the result. The page must then end with RESULT_OK and
        // a records URL under the test server's base URL.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing, 1000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(AppConstants.extraMarathonResultUrl)
                .startsWith(server.getBaseUrl() + "marathons/records/"));
    }

    @Test
    public void reachingTheTotalDistanceFinishesByItself() throws Exception {
        // Item 3 totals 300 m, less than the five fixes cover. The page must stop at 300 and 100%
        // and send finish_trace without the slider.
        server.addMarathonItem("3", "短程", 0, 300);
        TracingActivity activity = run("u-short", "3");
        awaitFrom("finish_trace", "u-short");
        assertEquals("300", text(activity, R.id.distance));
        assertEquals("100%", text(activity, R.id.progress));
        assertEquals("比赛已完成，追踪结束！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anUnfinishedRunIsOfferedOnlyForTheSameUserItemKindOneAndUnderTwelveHours() throws Exception {
        // Each row is user, item, kind and age in seconds, and each is off from the accepted case
        // in one way. The four rows are another user, item 1 instead of 2, kind 0, and 13 h =
        // 46800 s, which is past 12 h = 43200 s.
        Object[][] refused = {{"other", "2", 1, 60}, {"u-resume", "1", 1, 60}, {"u-resume", "2", 0, 60},
                {"u-resume", "2", 1, 13 * 3600}};
        for (Object[] cached : refused) {
            cache((String) cached[0], (String) cached[1], (Integer) cached[2], (Integer) cached[3]);
            // The page is opened as "U-Resume" against caches saved as "u-resume", so the user
            // match must ignore case for the accepted case below.
            startTrace("U-Resume", "2");
            assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .contains("未完成"));
            // A refused cache must be removed, so each row starts from an empty cache.
            assertFalse(MarathonCache.hasMarathonRecord());
        }
        cache("u-resume", "2", 1, 60);
        TracingActivity activity = startTrace("U-Resume", "2");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("未完成"));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> activity.gathering, 1000);
        assertTrue(activity.gathering);
        // After the countdown, the cached 1234 m shows as 1.23 km.
        advance(4);
        assertEquals("1.23", text(activity, R.id.distance));
        assertEquals("km", text(activity, R.id.distance_unit));

        // abandoning stops the clocks and closes the page without a result
        slideToFinish(activity);
        // Neutral chooses to abandon the run and positive confirms it. No finish_trace may then be
        // sent for this user.
        clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing, 1000);
        assertTrue(activity.isFinishing());
        assertEquals(0, server.requests("api/v1/marathons/finish_trace").stream()
                .filter(r -> "U-Resume".equals(r.fields.get("user_id"))).count());
    }

    @Test
    public void aRunClosedMidwayLeavesNoLocationClientOrClockBehind() throws Exception {
        run("u-gone", "1");
        // After pause and stop, no LocationClient may remain among the LocationManager's update
        // listeners.
        controller.pause().stop();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().stream()
                .anyMatch(listener -> listener instanceof LocationClient));
        controller.destroy();
        // Waits up to 4.5 s for a record to appear after destroy. A timer still running would save
        // one and fail the assert below.
        idleUntil(MarathonCache::hasMarathonRecord, 4500);
        assertFalse("no clock saves the closed run again", MarathonCache.hasMarathonRecord());
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsRefused() {
        TracingActivity activity = open("u-asked", "1");
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Android passes empty arrays when a permission request is interrupted. The page must
        // treat this as a refusal, show msg_trace_denied and finish.
        activity.onRequestPermissionsResult(request, new String[0], new int[0]);
        assertEquals(app.getString(R.string.msg_trace_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Saves an unfinished run for userId and itemId with a 10000 m total and 1234 m covered. Its
     * start time is age seconds before now, in whole epoch seconds cast to int.
     */
    private static void cache(String userId, String itemId, int kind, int age) {
        MarathonSingleRecord record = new MarathonSingleRecord();
        record.setMarathonItemId(itemId);
        record.setKind(kind);
        record.setTotalDistance(10000);
        MarathonSingleCache cache = new MarathonSingleCache();
        cache.setUserId(userId);
        cache.setMarathonSingleRecord(record);
        cache.setDistance(1234);
        cache.setStartTime((int) (System.currentTimeMillis() / 1000) - age);
        MarathonCache.saveMarathonRecord(cache);
    }
}
