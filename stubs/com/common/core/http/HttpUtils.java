/*
 * Replacement of the app's helper toolkit (outside code, not served): plain GET requests, handed
 * on to OkHttp.
 */
package com.common.core.http;

import com.common.core.log.LogUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;

public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The body of a successful reply, or null when nothing or an error answers.
     */
    public static String get(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            LogUtils.error("HttpUtils", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The body of a successful reply as a stream, which the caller closes.
     */
    public static InputStream openStream(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        return response.body().byteStream();
    }
}
