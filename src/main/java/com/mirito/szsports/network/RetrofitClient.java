package com.mirito.szsports.network;

import a.x;

import c.a.a.a_2;
import c.m;

import com.mirito.szsports.api.ApiClient;

import java.util.concurrent.TimeUnit;

public class RetrofitClient {

    static ApiService service;

    public static ApiService getService() {
        // Built once on the first call and reused afterwards. The null check takes no lock.
        if (service == null) {
            m retrofit = new m.a_2()
                    .a(ApiClient.apiUrl)
                    .a(a_2.a())
                    .a(createHttpClient())
                    .a();
            service = retrofit.a(ApiService.class);
        }
        return service;
    }

    private static x createHttpClient() {
        // Both 60-second settings use TimeUnit.SECONDS. Every request from this client passes
        // through LoggingInterceptor.
        return new x.a_2()
                .b(60, TimeUnit.SECONDS)
                .a(60, TimeUnit.SECONDS)
                .a(new LoggingInterceptor())
                .a();
    }
}
