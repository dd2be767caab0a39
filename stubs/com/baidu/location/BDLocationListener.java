/*
 * Stand-in for Baidu's location SDK (a device, not served): receives the fixes.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
