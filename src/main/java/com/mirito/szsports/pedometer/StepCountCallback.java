/*
 * Receives the running step total that StepCounter reports.
 */
package com.mirito.szsports.pedometer;

public interface StepCountCallback {
	void onStepCount(int stepCount);
}
