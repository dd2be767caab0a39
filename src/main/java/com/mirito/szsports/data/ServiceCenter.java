/*
 * Builds server URLs and runs synchronous HTTP GETs through HttpUtils, logging each URL and
 * response. getLaunchImage wraps the launch-image response in a CommonResult.
 */
package com.mirito.szsports.data;

import com.common.core.http.HttpUtils;
import com.common.core.log.LogUtils;
import com.mirito.szsports.bean.CommonResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCenter {
    private static final String TAG = ServiceCenter.class.getSimpleName();

    public static final String BASE_URL = "http://www.cityapp.example/";
    public static final String SERVER_BASE_URL = BASE_URL + "api/v1";
    public static final String VERSION_URL = BASE_URL + "ANDROID_NEWEST_VERSION.txt";
    public static final String IMAGE_BASE_URL = "http://www.cityapp.example/";

    /**
     * Plain concatenation with the relative path from the launch image record, e.g. "img/a.png"
     * becomes IMAGE_BASE_URL + "img/a.png".
     */
    public static final String getImageLink(String uri) {
        return IMAGE_BASE_URL + uri;
    }

    public static final String getLatestVersion() {
        // Passed through execute, so the request goes under SERVER_BASE_URL rather than to
        // VERSION_URL.
        String uri = "/public/ANDROID_NEWEST_VERSION.txt";
        return execute(uri);
    }

    /**
     * The uri is appended to SERVER_BASE_URL, e.g. "/get_launch_image" gives BASE_URL +
     * "api/v1/get_launch_image".
     */
    public static String execute(String uri) {
        String url = SERVER_BASE_URL + uri;
        LogUtils.debug(TAG, "[Http]URL: " + url);
        String response = HttpUtils.get(url);
        LogUtils.debug(TAG, "[Http]Response: " + response);
        return response;
    }

    public static CommonResult<String> getLaunchImage() throws JSONException {
        String uri = "/get_launch_image";
        String response = execute(uri);
        // A null response or unparseable JSON returns null; the JSONException is caught here and
        // not thrown to callers.
        if (response != null) {
            CommonResult<String> info = new CommonResult<String>();
            try {
                JSONObject obj = new JSONObject(response);
                info.setCode(obj.optString("code", null));
                info.setMessage(obj.optString("message", null));
                // The whole object is kept as text so callers can parse the payload themselves; a
                // missing code or message becomes null.
                info.setInfo(obj.toString());
                return info;
            } catch (JSONException e) {
                LogUtils.error(TAG, e.toString(), e);
            }
        }
        return null;
    }
}
