/*
 * Payload returned by uploadDailySteps. Gson fills initialCounts and stepCounts from
 * initial_counts and step_counts, and leaves either at zero when its key is absent from the reply.
 */
package com.mirito.szsports.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StepRecord implements Serializable {
    @SerializedName("initial_counts")
    private int initialCounts;
    @SerializedName("step_counts")
    private int stepCounts;

    public int getInitialCounts() {
        return initialCounts;
    }

    public int getStepCounts() {
        return stepCounts;
    }

    public void setInitialCounts(int initialCounts) {
        this.initialCounts = initialCounts;
    }

    public void setStepCounts(int stepCounts) {
        this.stepCounts = stepCounts;
    }
}
