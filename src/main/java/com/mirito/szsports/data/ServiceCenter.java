package com.mirito.szsports.data;

import com.hualong.framework.log.Logger;
import com.hualong.framework.net.HttpKit;
import com.mirito.szsports.bean.ResultInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCenter {
    private static final String TAG = ServiceCenter.class.getSimpleName();

    public static final String BASE_URL = "http://www.cityapp.example/";
    public static final String SERVER_BASE_URL = BASE_URL + "/api/v1";
    public static final String VERSION_URL = BASE_URL + "/ANDROID_NEWEST_VERSION.txt";
    public static final String IMAGE_BASE_URL = "http://www.cityapp.example/";

    /**
     * The uri is appended to IMAGE_BASE_URL as given.
     */
    public static final String getImageLink(String uri) {
        return IMAGE_BASE_URL + uri;
    }

    public static final String getLatestVersion() {
        String uri = "public/ANDROID_NEWEST_VERSION.txt";
        return excute(uri);
    }

    /**
     * The uri is appended to SERVER_BASE_URL, e.g. "/get_launch_image" gives BASE_URL +
     * "/api/v1/get_launch_image".
     */
    public static String excute(String uri) {
        String url = SERVER_BASE_URL + uri;
        Logger.d(TAG, "[Http]URL: " + url);
        String response = HttpKit.getStringResponse(url);
        Logger.d(TAG, "[Http]Response: " + response);
        return response;
    }

    /**
     * Returns null when there is no response or the body is not JSON; data holds the whole
     * response object as text, and code or message are null when absent.
     */
    public static ResultInfo<String> getLaunchImage() throws JSONException {
        String uri = "/get_launch_image";
        String response = excute(uri);
        if (response != null) {
            ResultInfo<String> info = new ResultInfo<String>();
            try {
                JSONObject obj = new JSONObject(response);
                info.setResultCode(obj.optString("code", null));
                info.setResultMessage(obj.optString("message", null));
                info.setData(obj.toString());
                return info;
            } catch (JSONException e) {
                Logger.e(TAG, e.toString(), e);
            }
        }
        return null;
    }
}
