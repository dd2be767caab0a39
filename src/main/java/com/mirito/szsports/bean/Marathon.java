/*
 * Holds marathon details, which ApiService.getMarathonInfo returns as its payload. Gson fills
 * countDownBg and progressIcon from the snake_case keys count_down_bg and progress_icon. name and
 * kind have no annotation, so they are read from keys spelled like the fields and would change key
 * if renamed.
 */
package com.mirito.szsports.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Marathon implements Serializable {
    private String name;
    private int kind;
    @SerializedName("count_down_bg")
    private String countDownBg;
    @SerializedName("progress_icon")
    private String progressIcon;

    public String getCountDownBg() {
        return countDownBg;
    }
    
    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getProgressIcon() {
        return progressIcon;
    }

    public void setCountDownBg(String countDownBg) {
        this.countDownBg = countDownBg;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgressIcon(String progressIcon) {
        this.progressIcon = progressIcon;
    }
}
