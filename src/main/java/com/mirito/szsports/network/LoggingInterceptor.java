/*
 * An OkHttp interceptor that copies every request with added device and agent_version headers and
 * forwards that copy down the chain. It then logs the method, URL, status, elapsed time and both
 * header sets, and returns the response unchanged. RetrofitClient installs it, so each ApiService
 * call passes through it.
 */
package com.mirito.szsports.network;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.common.core.log.LogUtils;
import com.mirito.szsports.map.AppConstants;

import java.io.IOException;

/**
 * 为请求添加公共请求头，并打印请求与响应信息
 */
public class LoggingInterceptor implements Interceptor {

    static final String TAG = LoggingInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The request with the added headers, not the incoming one, is passed on and logged.
        // Agent_version carries AppConstants.agentVersion as text.
        Request request = chain.request().newBuilder()
                .addHeader("device", "Android")
                .addHeader("agent_version", String.valueOf(AppConstants.agentVersion))
                .build();
        // If the call fails, proceed throws IOException, so nothing below is logged and the
        // exception reaches the caller.
        Response response = chain.proceed(request);
        // The difference of the two millisecond stamps is divided by 1000, so stamps of 1000 and
        // 1250 yield 0.25.
        float time = (response.receivedResponseAtMillis() - response.sentRequestAtMillis()) / 1000.0F;
        LogUtils.info(TAG, " ");
        LogUtils.info(TAG, " " );
        LogUtils.info(TAG, String.format("[%s] %s, %d in %.2f ms", request.method(), request.url(), response.code(), time));
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, "          Request Headers          ");
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, String.format("%s", request.headers()));
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, "          Response Headers          ");
        LogUtils.info(TAG, "-----------------------------------");
        LogUtils.info(TAG, String.format("%s", response.headers()));
        LogUtils.info(TAG, " ");
        LogUtils.info(TAG, " " );
        // The body is never read here, so callers can still consume it.
        return response;
    }
}
