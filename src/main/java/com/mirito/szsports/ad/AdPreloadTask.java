/*
 * Refreshes the cached ad for one id in the background and then loads its image. fetchAndCacheAd
 * does nothing and returns null when the network is unavailable. Otherwise it requests the launch
 * image and writes the response text to the ad directory under the id, or deletes the cached file
 * when the request failed or came back empty. onPreloadResult then parses that text and asks
 * ImageLoader to load image_5, logging when it finishes.
 */
package com.mirito.szsports.ad;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.common.core.log.LogUtils;
import com.common.core.util.FileUtils;
import com.common.core.util.StringUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.api.ApiClient;
import com.mirito.szsports.bean.LaunchImage;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.sensorimage.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPreloadTask extends AsyncTask<String, Void, String> {

    private final String logTag = this.getClass().getSimpleName();
    private String adId;

    public AdPreloadTask(String adid) {
        this.adId = adid;
    }

    protected String fetchAndCacheAd(String... params) {
        String result = null;
        if (MyApplication.getInstance().isNetworkAvailable()) {
            String adid = this.adId;
            CommonResult<String> data = null;
            try {
                data = ApiClient.getLaunchImage();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null && data.isSuccessful()) {
                result = data.getInfo();
            } else result = "";
            if (StringUtils.isNotEmpty(result)) {
                FileUtils.writeFile(result, AdConfig.AD_PATH, adid);
            } else {
                //清除缓存
                FileUtils.deleteFile(AdConfig.AD_PATH + adid);
            }
        }
        return result;
    }

    protected void onPreloadResult(String result) {
        super.onPostExecute(result);
        try {
            // A null or empty result skips parsing; parse errors are logged.
            if (!StringUtils.isEmpty(result)) {
                LaunchImage launchImage = LaunchImage.fromJSON(new JSONObject(result));
                if (launchImage != null) {
                    ImageLoader.load(launchImage.getImage_5(), new ImageLoader.LoadCallback() {
                        @Override
                        public void onImageLoaded(Drawable drawable, String url) {
                            LogUtils.debug(logTag, "------Download Ad image finished.------");
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogUtils.error(logTag, e.getMessage(), e);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchAndCacheAd(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onPreloadResult(result);
    }
}
