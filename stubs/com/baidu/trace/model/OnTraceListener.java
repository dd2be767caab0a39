/*
 * Replacement of Baidu's trace SDK (the track server, not served): the results of starting and stopping
 * the trace and the gathering, and pushed messages.
 */
package com.baidu.trace.model;

public interface OnTraceListener {

    void onBindServiceCallback(int errorNo, String message);

    void onInitBOSCallback(int errorNo, String message);

    void onPushCallback(byte messageNo, PushMessage message);

    void onStartGatherCallback(int errorNo, String message);

    void onStartTraceCallback(int errorNo, String message);

    void onStopGatherCallback(int errorNo, String message);

    void onStopTraceCallback(int errorNo, String message);
}
