/*
 * Stand-in for Baidu's location SDK (a device, not served): the client's settings. Only the scan
 * span, the time between fixes in ms, matters here: fixes come from GPS, coordinates as they are.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    int scanSpan;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Ignored, so fixes keep Android's coordinates. Baidu's SDK converts them to the type asked
     * for, such as bd09ll.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
