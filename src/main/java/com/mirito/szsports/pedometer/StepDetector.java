/*
 * Turns accelerometer readings into step events. Each sample's magnitude goes to detectPeak. A
 * peak becomes a step when at least minStepInterval ms have passed since the last accepted peak
 * and the peak-to-valley swing reaches aboveMeanThreshold. That threshold adapts: swings of at
 * least 1.3 are fed to updateThreshold, which fills a four-slot history and then sets the
 * threshold from its mean. setStepListener must be called before the first step is detected, since
 * onStep is invoked with no null check.
 */
package com.mirito.szsports.pedometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class StepDetector implements SensorEventListener {

	final int windowSize = 4;

	/**
	 * The most recent swings, oldest first. historyCount counts the filled slots up to windowSize.
	 */
	float[] swingHistory = new float[windowSize];

	int historyCount = 0;

	// 步数监听器
	private StepListener stepListener;

	/**
	 * Starts at 2.0 and stays there until four swings are recorded.
	 */
	float aboveMeanThreshold = 2.0f; // 动态阈值

	boolean isRising = false; // 标记当前值点的状态

	boolean wasRising; // 标记上一个值点的状态

	float peak; // 记录波峰

	float valley; // 记录波谷

	long lastStepTime = 0;

	long previousStepTime = 0;

	long currentTime = 0;

	float magnitude;

	float previousMagnitude;

	final float minThresholdSwing = 1.3f; // 更新阈值所需的最小波峰波谷差

	int minStepInterval = 400; // 记步最小时间间隔，400ms

	float accelValues[] = new float[3];

	/**
	 * consecutiveRises counts the current run of non-falling samples. previousRiseCount keeps the
	 * length of the run that just ended, for the peak test.
	 */
	int consecutiveRises = 0;

	int previousRiseCount = 0;

	/**
	 * The sum is always divided by windowSize (4), whatever size is. Example: a mean of 5 gives 2.3.
	 */
	public float computeThreshold(float[] values, int size) {
		float sum = 0;
		for (int i = 0; i < size; i++) {
			sum += values[i];
		}
		float mean = sum / windowSize;

		float result;
		if (mean >= 8) {
			result = 4.3f;
		} else if (mean >= 7 && mean < 8) {
			result = 3.3f;
		} else if (mean >= 4 && mean < 7) {
			result = 2.3f;
		} else if (mean >= 3 && mean < 4) {
			result = 2.0f;
		} else {
			result = 1.3f;
		}

		return result;
	}

	public void processMagnitude(float newMagnitude) {
		if (previousMagnitude == 0) { // 初始化（即第一次加速度值）
			previousMagnitude = newMagnitude;
		} else {
			// 在算出平均值前都设定默认的阈值
			if (detectPeak(newMagnitude, previousMagnitude)) {
				// Saves the time of the last accepted peak before the checks, so both checks
				// measure the interval from it.
				previousStepTime = lastStepTime;
				currentTime = System.currentTimeMillis();
				if (currentTime - previousStepTime >= minStepInterval
						&& (peak - valley) >= aboveMeanThreshold) {
					lastStepTime = currentTime;

					stepListener.onStep();

				}

				// Uses the lower fixed 1.3 floor. A swing too small to be a step can still adapt
				// the threshold, and it also restarts the 400 ms interval. Example: with threshold
				// 2.3, a swing of 1.5 counts no step but updates lastStepTime and the history.
				if (currentTime - previousStepTime >= minStepInterval
						&& (peak - valley) >= minThresholdSwing) {
					lastStepTime = currentTime;
					aboveMeanThreshold = updateThreshold(peak - valley);
				}
			}
		}
		previousMagnitude = newMagnitude;
	}

	public void setStepListener(StepListener listener) {
		this.stepListener = listener;
	}

	/**
	 * 检测波峰
	 * 以下条件判断为波峰：
	 * 1、目前点为下降沿的开始位置。
	 * 2、之前的点处于上升沿
	 * 3、上升沿的持续次数不少于2，或上一个点的值不小于20
	 * 记录波谷值：
	 * 1、目前点为上升的起点。
	 * 2、之前的点处于下降沿
	 */
	public boolean detectPeak(float newValue, float oldValue) {
		wasRising = isRising;
		if (newValue >= oldValue) {
			isRising = true;
			consecutiveRises++;
		} else {
			previousRiseCount = consecutiveRises;
			consecutiveRises = 0;
			isRising = false;
		}

		// Example: samples 9, 10, 11, 10. Two rises end when 10 follows 11, so the peak is 11. A
		// single rise also counts if the old value is at least 20.
		if ((!isRising && wasRising) && (previousRiseCount >= 2 || oldValue >= 20)) {
			peak = oldValue;
			return true;
		} else if (!wasRising && isRising) {
			// The valley is the last value before a new rise starts. It is later subtracted from
			// the peak.
			valley = oldValue;
		}

		return false;
	}

	public float updateThreshold(float newSwing) {
		float result = aboveMeanThreshold;
		// The first four swings are only stored, and the current threshold is returned unchanged.
		if (historyCount < windowSize) {
			swingHistory[historyCount] = newSwing;
			++historyCount;
		} else {
			// 计算阀值
			result = computeThreshold(swingHistory, windowSize);
			// *********** 数组移位 ***********/
			for (int i = 1; i < windowSize; i++) {
				swingHistory[i - 1] = swingHistory[i];
			}
			// The threshold above was computed before this shift, so the newest swing first
			// affects the next call.
			swingHistory[windowSize - 1] = newSwing;
		}

		return result;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		for (int i = 0; i < 3; i++) {
			accelValues[i] = event.values[i];
		}

		// Vector length of the three axes. For the accelerometer this includes gravity.
		magnitude = (float) Math.sqrt(accelValues[0] * accelValues[0]
				+ accelValues[1] * accelValues[1] + accelValues[2]
				* accelValues[2]);
		processMagnitude(magnitude);
	}

}
