/*
 * Loads one launch-image ad off the main thread and hides or shows its view around the load.
 * onPreExecute hides the view and signals the listener. doInBackground delegates to fetchAd, which
 * in MODE_PRELOAD reads cached JSON from the ad directory and in MODE_REALTIME asks the server.
 * onPostExecute delegates to handleResult, which in preload mode starts an AdPreloadTask to
 * refresh the cache for the next load, passes the result to the listener and shows the view only
 * for a non-null result.
 */
package com.mirito.szsports.ad;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.common.core.log.LogUtils;
import com.common.core.util.FileUtils;
import com.mirito.szsports.api.ApiClient;
import com.mirito.szsports.bean.LaunchImage;
import com.mirito.szsports.bean.CommonResult;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

public class AdLoadTask extends AsyncTask<Void, Void, LaunchImage> {

    public enum AdLoadMode {
        MODE_PRELOAD,
        MODE_REALTIME
    }

    private final String logTag = getClass().getSimpleName();
    private String adId;
    private View adView;
    AdLoadListener listener;
    /**
     * Cache refresh started by handleResult; any previous one is cancelled before a new one
     * starts.
     */
    AdPreloadTask downloadTask = null;

    private AdLoadMode loadMode = AdLoadMode.MODE_PRELOAD;

    public AdLoadTask(ViewGroup adView, String adid) {
        super();
        this.adView = adView;
        this.adId = adid;
    }

    private void showAdView() {
        adView.setPadding(0, 0, 0, 0);
        adView.setVisibility(View.VISIBLE);
    }

    /**
     * Negative top padding equal to the height, plus GONE, collapses the view; showAdView resets
     * both.
     */
    private void hideAdView() {
        adView.setPadding(0, adView.getHeight() * -1, 0, 0);
        adView.setVisibility(View.GONE);
    }

    /**
     * Returns null on any failure, because exceptions, including bad JSON, are logged and
     * swallowed.
     */
    protected LaunchImage fetchAd(Void... params) {
        LaunchImage result = null;
        try {
            String adid = this.adId;
            if (loadMode == AdLoadMode.MODE_PRELOAD) {
                //本地缓存加载
                File cacheFile = new File(AdConfig.AD_PATH + adid);
                if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
                    long lastModified = cacheFile.lastModified();
                    // Cache files older than 120 hours (432,000,000 ms) are deleted before the
                    // read below.
                    if ((Calendar.getInstance().getTimeInMillis() - lastModified) > DateUtils.HOUR_IN_MILLIS * 120) {
                        cacheFile.delete();
                    }
                }
                String content = FileUtils.readFile(AdConfig.AD_PATH, adid);
                if (content == null) {
                    result = null;
                } else {
                    return LaunchImage.fromJSON(new JSONObject(content));
                }
            } else {
                //服务器请求
                CommonResult<String> data = ApiClient.getLaunchImage();
                // Only a successful response is parsed; otherwise null is returned.
                if (data != null && data.isSuccessful()) {
                    return LaunchImage.fromJSON(new JSONObject(data.getInfo()));
                }
            }
        } catch (Exception e) {
            LogUtils.error(logTag, e.getMessage(), e);
        }
        return result;
    }

    public void setLoadMode(AdLoadMode loadMode) {
        this.loadMode = loadMode;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    protected void handleResult(LaunchImage result) {
        super.onPostExecute(result);
        if (downloadTask != null) downloadTask.cancel(true);
        // Realtime mode skips the refresh, so only preload mode keeps the cache updated.
        if (loadMode == AdLoadMode.MODE_PRELOAD) {
            //预加载下一次广告
            downloadTask = new AdPreloadTask(adId);
            downloadTask.execute();
        }
        if (listener != null) listener.onAdLoaded(result);
        if (result != null) showAdView();
    }

    @Override
    protected LaunchImage doInBackground(Void... params) {
        return fetchAd(params);
    }

    @Override
    protected void onPostExecute(LaunchImage launchImage) {
        handleResult(launchImage);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        hideAdView();
        if (listener != null) listener.onAdLoadStart();
    }

    public interface AdLoadListener {
        public void onAdLoadStart();

        public void onAdLoaded(LaunchImage advertisement);
    }


}
