/*
 * Foreground service that counts steps and holds a partial wake lock from onCreate to onDestroy.
 * On API 19 and later it uses the hardware step counter, else the step detector. Otherwise, or
 * when neither exists, it uses the accelerometer through StepCounter. Sensors are registered only
 * when screenReceiver gets a screen-off broadcast while isRunning is true, or the
 * "STEP_SERVICE_LAUNCH" broadcast while it is false. Bound clients get the instance through
 * LocalBinder and set a StepUpdateListener. That listener then receives stepCount and
 * baseStepCount on each change.
 */
package com.mirito.szsports.pedometer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.common.core.log.LogUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.ui.PedometerActivity;

/**
 * 计步器
 */
public class StepService extends Service implements SensorEventListener {

	public interface StepUpdateListener {
		void onStepUpdate(int stepCount, int baseStepCount);
	}

	/**
	 * Static and shared by every instance. startSensors sets it true and onDestroy sets it false.
	 * It gates listener updates and decides which broadcast screenReceiver acts on.
	 */
	public static Boolean isRunning = false;

	private PowerManager powerManager;
	private SensorManager sensorManager;
	private NotificationManager notificationManager;
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;

	private StepCounter stepCounter;

	/**
	 * Static, so the sensor type picked by an earlier instance persists. It stays -1 until
	 * registerStepSensor finds a step sensor. The accelerometer path leaves it unchanged.
	 */
	private static int sensorType = -1;
	private int stepCount;

	/**
	 * 标志位：是否有累计的步数
	 */
	private boolean hasRecord = false;
	
	/**
	 * 计步传感器的初始步数
	 */
	private int baseStepCount = -1;

	/**
	 * Receives updates only while isRunning is true.
	 */
	private StepUpdateListener stepListener;

	@Override
	public IBinder onBind(Intent intent) {
		// A restart restores state from the extras "hasRecord", "hasStepCount" (the base) and
		// "currentStep". A fresh bind vibrates instead.
		boolean isRestart = intent.getBooleanExtra("isRestart", false);
		if (isRestart) {
	    	hasRecord = intent.getBooleanExtra("hasRecord", false);			    	
	    	if (hasRecord) {
		    	baseStepCount = intent.getIntExtra("hasStepCount", -1);
		    	
		    	// With no stored base, the count falls back to "currentStep", and hasRecord is
		    	// cleared so the next counter reading rebases. Example: currentStep 120 and a
		    	// first reading of 5000 give base 4880, so a reading of 5010 shows 130.
		    	if (baseStepCount == -1) {
			    	stepCount = intent.getIntExtra("currentStep", 0);
			    	hasRecord = false;
		    	}			    			    		
	    	}
			LogUtils.debug(logTag, "stepService is restarted");			
		} else {
			// Pattern: off 150 ms, on 200, off 150, on 400. -1 means no repeat.
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] { 150, 200, 150, 400 }, -1);
		}
		LogUtils.debug(logTag, "stepService onBind");
		return binder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	private final IBinder binder = new LocalBinder();
	
	private final String logTag = getClass().getSimpleName();
	
	public class LocalBinder extends Binder {
		public StepService getService() {
			return StepService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// A single receiver handles screen-off and the app's own launch action.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction("STEP_SERVICE_LAUNCH");
		registerReceiver(screenReceiver, filter);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A null text makes startForegroundNotification call startForeground with id 1. Later
		// calls with text update the same id.
		startForegroundNotification(null);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. It is released in
		// onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
		wakeLock.acquire();
		LogUtils.debug(logTag, "stepService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		isRunning = false;
		// Removes both the foreground notification (id 1) and the vibration notification (id 0).
		notificationManager.cancelAll();
		unregisterReceiver(screenReceiver);
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			// The detector, not the service, is the accelerometer's listener, so it must be
			// unregistered separately.
			if (stepCounter != null) sensorManager.unregisterListener(stepCounter.getDetector());
		}
		wakeLock.release();
		
		if (vibrator != null) {
			vibrator.cancel();
		}		
		
		stepListener = null;
		
		LogUtils.debug(logTag, "service 退出了");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The step counter reports a running total. The first reading sets the base below it by
		// stepCount (restored on restart), so later readings go on counting from there.
		if (sensorType == Sensor.TYPE_STEP_COUNTER) {
			// TYPE_STEP_COUNTER reports the total steps since the device booted, not per event.
			int tempStep = (int) event.values[0];
			if (!hasRecord) {
				hasRecord = true;
				baseStepCount = tempStep - stepCount;
				
			} else {
				stepCount = tempStep - baseStepCount;
			}
			LogUtils.info(logTag, "tempStep" + tempStep);
		}else if(sensorType == Sensor.TYPE_STEP_DETECTOR) {
	    	float value = event.values[0];  
	        // The step detector sends 1.0 for each detected step.
	        if(value == 1.0)
	        	stepCount++;
	    }
		LogUtils.debug(logTag, "onSensorChanged 触发" + event.toString());
		notifyStepChanged();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
		
	
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While running, only screen-off starts sensors. While stopped, only the launch action
			// does. The other combinations are ignored.
			if (isRunning) {
			    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				    // Sensors are registered on a new thread, while the activity launch runs on
				    // the receiver's thread.
				    new Thread(new Runnable() {
					    @Override
					    public void run() {
						    startSensors();
					    }
				    }).start();		    
				    
				    launchPedometerActivity();
			    }						
			} else if (intent.getAction().equals("STEP_SERVICE_LAUNCH")) {
			    new Thread(new Runnable() {
					@Override
					public void run() {
					    startSensors();
					}
			    }).start();		    
			    
				launchPedometerActivity();	
			}		    
		}
    };		

    /**
     * Unregisters first so that repeated screen-off events do not stack registrations of this
     * service or of the accelerometer's detector.
     */
    private void startSensors () {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);    
			if (stepCounter != null) sensorManager.unregisterListener(stepCounter.getDetector());
			sensorManager = null;		    
		}
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// The step counter and step detector sensors exist only from API 19 (KitKat).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			registerStepSensor();
			
		} else {
			registerAccelerometer();			
		}
		isRunning = true;		
    }
    
    private void registerStepSensor() {
    	//注册计步传感器 
    	Sensor counterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

    	Sensor detectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    	
    	// The counter is preferred over the detector. Only one of them is registered.
    	if (counterSensor != null) {
    		sensorType = Sensor.TYPE_STEP_COUNTER;
    		LogUtils.debug(logTag, "Sensor.TYPE_STEP_COUNTER");
    		sensorManager.registerListener(this, counterSensor, SensorManager.SENSOR_DELAY_UI);
    	} else if (detectorSensor != null) {
    		sensorType = Sensor.TYPE_STEP_DETECTOR;
    		LogUtils.debug(logTag, "Sensor.TYPE_STEP_DETECTOR");
    		sensorManager.registerListener(this, detectorSensor, SensorManager.SENSOR_DELAY_UI);
    	}else {
        	LogUtils.debug(logTag, "Count sensor not available!");
        	registerAccelerometer();
    	}
	}
		
	private void registerAccelerometer() {
		// A fresh counter and detector are built on every registration and seeded with the current
		// total. The count carries on, but the streak of ten restarts.
		stepCounter = new StepCounter();
		stepCounter.setStepCount(stepCount);		
		        
        // 获得传感器的类型，这里获得的类型是加速度传感器
        // 此方法用来注册，只有注册过才会生效，参数：SensorEventListener的实例，Sensor的实例，更新速率
        Sensor sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Returns false when the device has no accelerometer. The outcome is only logged.
        boolean registered = sensorManager.registerListener(stepCounter.getDetector(),
                sensor, SensorManager.SENSOR_DELAY_UI);
        
		// Until this callback is set, StepCounter's null check drops updates. Once set, each total
		// replaces stepCount.
		stepCounter.setStepCallback(new StepCountCallback() {
			@Override
			public void onStepCount(int stepCount) {
				StepService.this.stepCount = stepCount;
				notifyStepChanged();
			}
		});
        
		if (registered) {
            LogUtils.debug(logTag, "加速度传感器可以使用");
        } else {
            LogUtils.debug(logTag, "加速度传感器无法使用");
        }
	}
	
	private void notifyStepChanged() {
		if (isRunning && stepListener != null) {
			stepListener.onStepUpdate(stepCount, baseStepCount);
		}
	}
		
	/**
	 * Runs only when isScreenOn() returns false. A Service must use FLAG_ACTIVITY_NEW_TASK to
	 * start an activity.
	 */
	private void launchPedometerActivity() {
		if (!MyApplication.getInstance().isScreenOn()) {
			Intent intent = new Intent(this, PedometerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
					
			// startScreenLock is called only when a PedometerActivity instance already exists.
			if (PedometerActivity.getInstance() != null) {
				PedometerActivity.getInstance().startScreenLock();
			}
		}		
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		// 唯一的渠道ID
		String channelId = StepService.class.getName();
		// 渠道名称
		String channelName = "新内容发布";
		// 导入级别
		int importance = NotificationManager.IMPORTANCE_HIGH;
		// Uses the same channel id as startForegroundNotification. It is created again on each
		// call of that method.
		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		notificationManager.createNotificationChannel(channel);
	}

	@SuppressWarnings("deprecation")
	public void setStepListener(StepUpdateListener stepListener) {
		this.stepListener = stepListener;
	}
		
	@SuppressWarnings("deprecation")	
	public void startForegroundNotification(String text) {
		String ticker = "初始化……";
		String contentText;
		// null and "" both show the default text. Only null takes the startForeground path below.
		if (TextUtils.isEmpty(text)) {
			contentText = "线上路跑，计步中……";
		} else {
			contentText = "线上路跑，已跑" + text;
		}
		// Tapping opens PedometerActivity. Request code 0 and the same intent are also used in
		// showVibrateNotification, so both notifications share one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PedometerActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentText(contentText);
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setTicker(ticker);
		mBuilder.setAutoCancel(false);
		mBuilder.setOngoing(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = StepService.class.getName();
			createNotificationChannel();
			mBuilder.setChannelId(channelId);
		}

		Notification notification = mBuilder.build();
		// Only the first, null-text call starts the foreground state. Calls with text reuse id 1
		// to update the shown notification.
		if (text == null) {
			startForeground(1, notification);
		} else {
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * 使用通知和震动进行提醒
	 */
	@SuppressWarnings("deprecation")
	public void showVibrateNotification(String message) {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PedometerActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder mBuilder = new Notification.Builder(this);
		mBuilder.setContentText(message).setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher).setTicker("初始化……")
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);

		Notification notification = mBuilder.getNotification();

		// Id 0 keeps this notification apart from the foreground one with id 1.
		notificationManager.notify(0, notification);		
		 
		// Replaces the vibrator field, which onDestroy cancels.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		long[] pattern = { 150, 200, 150, 400, 150, 400 }; // OFF/ON/OFF/ON...
		vibrator.vibrate(pattern, -1); // -1 表示不重复
	}
	
}
