/*
 * Groups a user id, the server's MarathonSingleRecord, and step, distance and start-time totals
 * into one Serializable object, so the set can be stored or passed as a unit. Java serialization
 * of this object also serializes the nested record. MarathonSingleRecord must therefore stay
 * Serializable, or writing this object fails with NotSerializableException.
 */
package com.mirito.szsports.bean;

import java.io.Serializable;

public class MarathonSingleCache implements Serializable{
    private String userId;
    private MarathonSingleRecord marathonSingleRecord;
    private int totalStep;
    private double distance;
    private int startTime;
    
    public double getDistance() {
        return distance;
    }

    public MarathonSingleRecord getMarathonSingleRecord() {
        return marathonSingleRecord;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getTotalStep() {
        return totalStep;
    }

    public String getUserId() {
        return userId;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setMarathonSingleRecord(MarathonSingleRecord marathonSingleRecord) {
        this.marathonSingleRecord = marathonSingleRecord;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setTotalStep(int totalStep) {
        this.totalStep = totalStep;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
