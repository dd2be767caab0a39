/*
 * Lazily builds one Retrofit ApiService on ApiClient.apiUrl, using Gson to convert bodies and an
 * OkHttp client with 60-second timeouts and LoggingInterceptor. Later calls return the cached
 * instance.
 */
package com.mirito.szsports.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.mirito.szsports.api.ApiClient;

import java.util.concurrent.TimeUnit;

public class RetrofitClient {

    static ApiService service;

    public static ApiService getService() {
        if (service == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ApiClient.apiUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createHttpClient())
                    .build();
            service = retrofit.create(ApiService.class);
        }
        return service;
    }

    /**
     * This runs only while service is still null, so normally one client is built and shared by
     * every call.
     */
    private static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }
}
