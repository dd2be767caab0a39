/*
 * Builds the app's endpoint URLs from AppConstants.baseUrl and runs blocking GET requests through
 * HttpUtils, logging each URL and the response. getLaunchImage calls request with a path relative
 * to apiUrl, then wraps the reply in a CommonResult<String>. It returns null when there is no
 * response or the text is not valid JSON.
 */
package com.mirito.szsports.api;

import com.common.core.http.HttpUtils;
import com.common.core.log.LogUtils;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.map.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api 接口管理类
 */
public class ApiClient {
	
    private final static String TAG = ApiClient.class.getSimpleName();
	
    /** 服务根地址*/
    public static final String baseUrl = AppConstants.baseUrl;
	public static final String rootUrl = baseUrl;
	/**
	 * RetrofitClient also uses this as its Retrofit base URL, and Retrofit requires that base to
	 * end in a slash.
	 */
	public static final String apiUrl = baseUrl + "api/v1/";
	public static final String versionUrl = baseUrl + "ANDROID_NEWEST_VERSION.txt";
	
	/**
	 * 获取应用启动图片
	 */
	public static CommonResult<String> getLaunchImage() throws JSONException  {
		String result = request("get_launch_image");
		if (result != null) {
			CommonResult<String> commonResult = new CommonResult<String>();
			try {
				JSONObject json = new JSONObject(result);
				commonResult.setCode(json.optString("code", null));
				commonResult.setMessage(json.optString("message", null));
				// The info field holds the whole JSON object as text, not one of its fields.
				commonResult.setInfo(json.toString());
				return commonResult;
			} catch (JSONException e) {
				LogUtils.error(TAG, e.toString(), e);
			}
		}
		return null;
	}
	
	public static String request(String url) {

		// For example, "get_launch_image" becomes baseUrl + "api/v1/get_launch_image".
		url = apiUrl + url;
		LogUtils.debug(TAG, "[Http]URL: " + url);
		String response = HttpUtils.get(url);
		LogUtils.debug(TAG, "[Http]Response: " + response);

		return response;
	}
}
