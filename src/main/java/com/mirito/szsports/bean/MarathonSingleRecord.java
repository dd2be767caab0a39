/*
 * Describes one run as ApiService returns it from startRun and startTrace, holding its distances,
 * step length, total time, url and a token. finishRun and finishTrace take a token, which this
 * record also holds. Gson maps snake_case JSON keys onto the camelCase fields. Keys absent from
 * the reply leave numbers at zero and strings at null.
 */
package com.mirito.szsports.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarathonSingleRecord implements Serializable {

    @SerializedName("completed_distance")
    private double completedDistance;
    /**
     * This field has no annotation, so Gson reads the key "id" from the field name itself, and
     * renaming the field would change the expected key.
     */
    private String id;
    /**
     * The annotation repeats the field name, so the Java field can be renamed while the key stays
     * "kind".
     */
    @SerializedName("kind")
    private int kind;
    @SerializedName("marathon_item_id")
    private String marathonItemId;
    @SerializedName("remaining_distance")
    private double remainingDistance;
    @SerializedName("step_length")
    private float stepLength;
    /**
     * This field is unannotated, so it is bound to the key "token" by its name alone.
     */
    private String token;
    @SerializedName("total_distance")
    private double totalDistance;
    @SerializedName("total_time")
    private int totalTime;
    @SerializedName("url")
    private String url;

    public double getCompletedDistance() {
        return completedDistance;
    }

    public String getId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

    public String getMarathonItemId() {
        return marathonItemId;
    }

    public double getRemainingDistance() {
        return remainingDistance;
    }

    public float getStepLength() {
        return stepLength;
    }

    public String getToken() {
        return token;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public String getUrl() {
        return url;
    }

    public void setCompletedDistance(double completedDistance) {
        this.completedDistance = completedDistance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setMarathonItemId(String marathonItemId) {
        this.marathonItemId = marathonItemId;
    }

    public void setRemainingDistance(double remainingDistance) {
        this.remainingDistance = remainingDistance;
    }

    public void setStepLength(float stepLength) {
        this.stepLength = stepLength;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
