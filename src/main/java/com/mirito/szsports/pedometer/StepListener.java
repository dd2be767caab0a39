/*
 * Signals one detected step. StepDetector calls it and StepCounter implements it.
 */
package com.mirito.szsports.pedometer;

public interface StepListener {
	void onStep();
}
