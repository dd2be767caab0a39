/*
 * Runs the pedometer screen and its step service under Robolectric with fake sensors. service()
 * adds a sensor of the chosen type to the shadow sensor manager, creates StepService and routes
 * the activity's bind to it. send() then delivers readings to every registered listener; it reads
 * the sensor field that service() sets, so service() must run first. The tests follow a run from
 * the start request through live distance and notifications to the slide-to-finish dialogs, ending
 * in either a finish request or an abandoned run. A last test checks the accelerometer fallback,
 * advancing the clock between steps.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirito.szsports.AppTest;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.MarathonSingleCache;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.cache.MarathonCache;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.pedometer.StepService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** StepService's clock is Robolectric's, so the test sets the time between accelerometer steps. */
@Config(instrumentedPackages = "com.mirito.szsports.pedometer")
public class PedometerActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private Sensor sensor;

    /** A created StepService that the activity's bindService reaches, on a device with the given sensor. */
    private StepService service(int sensorType) {
        sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(sensors).addSensor(sensor);
        StepService service = Robolectric.buildService(StepService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
                service.new LocalBinder());
        return service;
    }

    private PedometerActivity open(String userId) {
        Intent intent = new Intent(app, PedometerActivity.class)
                .putExtra(AppConstants.extraUserId, userId).putExtra(AppConstants.extraMarathonItemId, "2");
        return Robolectric.buildActivity(PedometerActivity.class, intent).setup().get();
    }

    private void send(float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(values).build());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void slideAndClick(Activity activity, int... buttons) {
        View slider = activity.findViewById(R.id.slide_finish);
        // The drag starts half the slider's height in from the left edge and ends at its full
        // width, a full slide to the right.
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        for (int button : buttons) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Each click can open the next dialog, so the looper is drained before the loop looks
            // up the latest dialog again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void stepRunCountsStepLengthsAndFinishesWithTheRecordsUrl() throws Exception {
        StepService service = service(Sensor.TYPE_STEP_COUNTER);
        PedometerActivity activity = open("u-steps");
        activity.findViewById(R.id.switching).performClick();
        // Counting only begins after the start_run request is sent and the service reports that it
        // is running.
        awaitRequest("api/v1/marathons/start_run", 1);
        idleUntil(() -> StepService.isRunning, 2000);
        // The first total, 100, is the baseline: 110 adds 10 steps, shown as 7 m, and 120 makes 20
        // steps and 14 m, which fits 0.7 m per step.
        send(100);
        send(110);
        assertEquals("7", text(activity, R.id.distance));
        send(120);
        assertEquals("14", text(activity, R.id.distance));
        assertEquals("0%", text(activity, R.id.progress));
        // The running notification, id 1, repeats the same 14 m.
        assertEquals("线上路跑，已跑14m", notificationText(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        slideAndClick(activity, AlertDialog.BUTTON_POSITIVE);
        // The finish request reports the 20 steps counted since the baseline; the notification
        // with id 0 then shows the end message.
        assertEquals("20", awaitRequest("api/v1/marathons/finish_run", 1).fields.get("step_number"));
        assertEquals("计步结束！", notificationText(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing, 1000);
        // Confirming the result dialog finishes with RESULT_OK and a URL under the server's
        // marathons/records/ path.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(AppConstants.extraMarathonResultUrl)
                .startsWith(server.getBaseUrl() + "marathons/records/"));
        // Destroyed by hand because the test, not the activity, created the service.
        service.onDestroy();
    }

    @Test
    public void aResumedRunCountsOnFromItsSavedStepsAndCanBeAbandoned() throws Exception {
        // A saved run for u-resume: 20 steps already counted, 0.7 m per step, a 10,000 m target
        // and a start 60 s ago, so opening the screen offers to resume it.
        MarathonSingleRecord record = new MarathonSingleRecord();
        record.setMarathonItemId("2");
        record.setTotalDistance(10000);
        record.setStepLength(0.7f);
        MarathonSingleCache cache = new MarathonSingleCache();
        cache.setUserId("u-resume");
        cache.setMarathonSingleRecord(record);
        cache.setTotalStep(20);
        cache.setStartTime((int) (System.currentTimeMillis() / 1000) - 60);
        MarathonCache.saveMarathonRecord(cache);
        StepService service = service(Sensor.TYPE_STEP_COUNTER);
        PedometerActivity activity = open("u-resume");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> StepService.isRunning, 2000);
        // Binds again with the intent the activity used to start the service.
        service.onBind(shadowOf(app).getNextStartedService());
        send(500);
        send(510);
        // 500 is the new baseline and 510 adds 10, so 20 saved + 10 = 30 steps × 0.7 m = 21 m.
        assertEquals("21", text(activity, R.id.distance));

        // Neutral abandons the run and positive confirms it, so the screen closes and no
        // finish_run is posted for this user.
        slideAndClick(activity, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, server.requests("api/v1/marathons/finish_run").stream()
                .filter(r -> "u-resume".equals(r.fields.get("user_id"))).count());
        service.onDestroy();
    }

    @Test
    public void withoutStepSensorsTheServiceCountsAccelerometerStepsFromTheTenth() throws Exception {
        StepService service = service(Sensor.TYPE_ACCELEROMETER);
        List<Integer> counts = new ArrayList<>();
        // Records each step count the service reports, so the list shows exactly how often and
        // with what value it reports.
        service.setStepListener((steps, base) -> counts.add(steps));
        // This broadcast starts the service counting without the activity.
        app.sendBroadcast(new Intent("STEP_SERVICE_LAUNCH"));
        idleUntil(() -> StepService.isRunning, 2000);
        // Vertical acceleration goes 9, 14, 19, 9 in each cycle, one step per cycle, with 500 ms
        // of clock between cycles.
        send(0, 0, 9);
        for (int i = 1; i <= 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            send(0, 0, 14);
            send(0, 0, 19);
            send(0, 0, 9);
        }
        // Ten cycles give ten steps, yet only one report arrives, carrying 10: the first nine are
        // held back and counted once the tenth comes.
        assertEquals(Arrays.asList(10), counts);

        // the screen going off restarts the sensors in place of the old detector
        List<SensorEventListener> before = new ArrayList<>(shadowOf(sensors).getListeners());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> !before.containsAll(shadowOf(sensors).getListeners()), 2000);
        // Exactly one listener replaces the old detector instead of joining it, and onDestroy
        // removes it.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.onDestroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
