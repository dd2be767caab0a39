package com.mirito.szsports.network;

import a.aa;
import a.ac;
import a.u;

import com.lib.core.log.LogUtils;
import com.mirito.szsports.map.AppConstants;

import java.io.IOException;

/**
 * 为请求添加公共请求头，并打印请求与响应信息
 */
public class LoggingInterceptor implements u {

    static final String TAG = LoggingInterceptor.class.getSimpleName();

    @Override
    public ac a(u.a_2 chain) throws IOException {
        // The request with the added headers, not the incoming one, is passed on and logged.
        // Agent_version carries AppConstants.locationInterval as text.
        aa request = chain.a().e()
                .b("device", "Android")
                .b("agent_version", String.valueOf(AppConstants.locationInterval))
                .a();
        // Logging runs only after a response returns. If this call throws IOException, nothing is
        // logged and the exception propagates.
        ac response = chain.a(request);
        float time = (response.k() - response.j()) / 1000.0F;
        LogUtils.info(TAG, " ");
        LogUtils.info(TAG, " " );
        LogUtils.info(TAG, String.format("[%s] %s, %d in %.2f ms", request.b(), request.a(), response.b(), time));
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, "          Request Headers          ");
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, String.format("%s", request.c()));
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, "          Response Headers          ");
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, String.format("%s", response.f()));
        LogUtils.info(TAG, " ");
        LogUtils.info(TAG, " " );
        return response;
    }
}
