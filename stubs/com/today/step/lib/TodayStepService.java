/*
 * Replacement of TodayStepCounter (com.today.step.lib, no artifact): a service that counts today's
 * steps from the step-counter sensor and answers them through ISportStepInterface. The
 * ACTION_STEP_RESET broadcast sets today's count to its RESET_INITIAL_STEP extra.
 */
package com.today.step.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TodayStepService extends Service implements SensorEventListener {

    /**
     * Today's count is kept only in memory and starts again from zero whenever the service is
     * created, whereas the library stores steps in a database that outlasts the service.
     */
    private int todaySteps;
    private int lastCounter = -1;
    private String day;

    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rollDay();
            todaySteps = intent.getIntExtra("RESET_INITIAL_STEP", 0);
        }
    };

    private final ISportStepInterface.Stub binder = new ISportStepInterface.Stub() {
        @Override
        public int getCurrentTimeSportStep() {
            rollDay();
            return todaySteps;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(getClass().getName(), "计步",
                    NotificationManager.IMPORTANCE_MIN));
            startForeground(1002, new Notification.Builder(this, getClass().getName())
                    .setSmallIcon(getApplicationInfo().icon).build());
        }
        registerReceiver(resetReceiver, new IntentFilter("ACTION_STEP_RESET"));
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Without a step-counter sensor this service counts nothing, whereas the library falls
        // back to the accelerometer.
        if (counter != null) {
            sensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onDestroy() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        unregisterReceiver(resetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The sensor reports the steps since the device started; each reading adds its rise over the
     * last one.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        rollDay();
        int counter = (int) event.values[0];
        if (lastCounter >= 0 && counter >= lastCounter) {
            todaySteps += counter - lastCounter;
        }
        lastCounter = counter;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void rollDay() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (!today.equals(day)) {
            day = today;
            todaySteps = 0;
        }
    }
}
