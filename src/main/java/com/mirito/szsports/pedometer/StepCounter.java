/*
 * Filters the step events from its own StepDetector into a counted total. Steps count only after a
 * run of ten in which no gap exceeds three seconds. Each change of the total is pushed to the
 * optional StepCountCallback.
 */
package com.mirito.szsports.pedometer;

/**
 * 步数计数器
 * 
 */
public class StepCounter implements StepListener {

	private StepCountCallback stepCallback;

	private StepDetector detector;

	private int consecutiveSteps = 0;

	private int stepCount = 0;

	private long previousStepTime = 0;

	private long lastStepTime = 0;

	public StepCounter() {
		super();
		detector = new StepDetector();
		detector.setStepListener(this);
	}

	public StepDetector getDetector() {
		return detector;
	}

	/**
	 * Resets the streak and both timestamps, so the next step starts a new run of ten. The new
	 * total is reported at once.
	 */
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
		this.consecutiveSteps = 0;
		this.previousStepTime = 0;
		this.lastStepTime = 0;
		notifyStepCallback();
	}

	public void setStepCallback(StepCountCallback stepCallback) {
		this.stepCallback = stepCallback;
	}

	/**
	 * 连续10步，开始计数<br/>
	 * 之后每走一步，步态检测小于3秒，计数加1<br/>
	 * 超过3秒不运动，重新开始连续计数<br/>
	 */
	@Override
	public void onStep() {
		previousStepTime = lastStepTime;
		lastStepTime = System.currentTimeMillis();

		// After a reset previousStepTime is 0, so the gap is huge and the streak restarts at 1. A
		// gap of exactly 3000 ms still continues the streak.
		if ((lastStepTime - previousStepTime) > 3000) {
			consecutiveSteps = 1;

		} else if (consecutiveSteps < 9) {
			consecutiveSteps++;

		} else if (consecutiveSteps == 9) {
			// The tenth step adds all ten at once. Example: a total of 50 becomes 60. Each later
			// step then adds 1.
			consecutiveSteps++;
			stepCount += consecutiveSteps;
			notifyStepCallback();

		} else {
			stepCount++;
			notifyStepCallback();
		}
	}

	public void notifyStepCallback() {
		if (stepCallback != null) {
			stepCallback.onStepCount(stepCount);
		}
	}

}
