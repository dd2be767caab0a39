/*
 * Feeds a StepDetector made-up accelerometer events, spaced by advancing Robolectric's clock, and
 * records every count StepCounter reports. The test pins down the counting rules. The first nine
 * quick steps report nothing, and the tenth reports all ten at once. A gap over 3 s starts a new
 * run that again waits for ten, and a swing within 400 ms of the last step is not counted.
 */
package com.mirito.szsports.pedometer;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The detector's clock is Robolectric's, so the test sets the time between steps. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mirito.szsports.pedometer")
public class StepCounterTest {

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Every count the callback passes, in order; last() reads the newest one, or 0 if there is
     * none.
     */
    private final List<Integer> reported = new ArrayList<>();

    private void feed(StepDetector detector, float magnitude) {
        // Only z is set, so the magnitude is that value; the timestamp comes from the shadow
        // clock, which moves only when step advances it.
        detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{0, 0, magnitude}).build());
    }

    /** One swing of the phone: a rise over two samples, then the fall that marks the peak. */
    private void step(StepDetector detector, long gapMillis) {
        // The gap comes before the swing, so it is the time since the previous step's samples.
        ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis));
        feed(detector, 14f);
        feed(detector, 19f);
        feed(detector, 9f);
    }

    private int last() {
        return reported.isEmpty() ? 0 : reported.get(reported.size() - 1);
    }

    @Test
    public void countsFromTheTenthQuickStepAndStartsOverAfterAPause() {
        StepCounter counter = new StepCounter();
        counter.setStepCallback(reported::add);
        StepDetector detector = counter.getDetector();
        // A low first sample gives the first step's rise a baseline to climb from.
        feed(detector, 9f);

        for (int i = 1; i <= 9; i++) step(detector, 500);
        assertEquals("nine quick steps count nothing", 0, reported.size());
        step(detector, 500);
        assertEquals(10, last());
        step(detector, 500);
        step(detector, 500);
        assertEquals(12, last());

        // 3500 ms is over the 3 s pause, so this is step 1 of a new run; eight more quick steps
        // still report nothing, and the tenth takes the total from 12 to 12 + 10 = 22.
        step(detector, 3500);
        for (int i = 2; i <= 9; i++) step(detector, 500);
        assertEquals("a pause of over 3 s starts a new run", 12, last());
        step(detector, 500);
        assertEquals(22, last());

        // 100 ms after the last step is under the 400 ms minimum, so the count stays at 22.
        step(detector, 100);
        assertEquals("a swing within 400 ms is no step", 22, last());
    }
}
