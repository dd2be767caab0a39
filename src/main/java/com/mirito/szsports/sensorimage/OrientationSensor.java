/*
 * Listens to the orientation sensor and passes its first value, the angle, to a listener when it
 * changes by more than one degree. start registers at UI rate. stop unregisters, and it needs
 * start to have run because sensorManager is only set there.
 */
package com.mirito.szsports.sensorimage;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float lastValue;
    private OrientationListener listener;

    public OrientationSensor(Context context) {
        this.context = context;

    }

    public void start() {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
        // On devices without this sensor nothing is registered, and the listener never fires.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float value = event.values[0];
            // lastValue starts at 0, and the comparison is with the previous reading rather than
            // the last reported one. Readings 10.0, 10.8, 11.6 are each under one degree apart, so
            // only 10.0 is reported.
            if((Math.abs(value - lastValue) > 1)) {
                if (listener != null) {
                    listener.onAngleChanged(value);
                }
            }
            lastValue = value;
        }
    }

    public static interface OrientationListener {
        public void onAngleChanged(float angle);
    }
}
