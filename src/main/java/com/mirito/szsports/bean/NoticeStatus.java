/*
 * Payload of getNewNoticeStatus. Gson fills newSum from new_sum and versionKey from version_key,
 * and missing keys leave zero and null.
 */
package com.mirito.szsports.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NoticeStatus implements Serializable {
    @SerializedName("new_sum")
    private int newSum;
    @SerializedName("version_key")
    private String versionKey;

    public int getNewSum() {
        return newSum;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public void setNewSum(int newSum) {
        this.newSum = newSum;
    }

    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }
}
