/*
 * Refreshes the cached launch-screen ad in the background. doInBackground fetches the launch image
 * record and then saves or deletes the local copy. onPostExecute then runs on the UI thread,
 * parses the returned JSON and preloads the image through ImageCache. The returned string is the
 * only data passed between the two steps.
 */
package com.mirito.szsports.ad;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.hualong.framework.kit.FileOperation;
import com.hualong.framework.kit.StringKit;
import com.hualong.framework.log.Logger;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.bean.LaunchImage;
import com.mirito.szsports.bean.ResultInfo;
import com.mirito.szsports.data.ServiceCenter;
import com.mirito.szsports.tools.ImageCache;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRefreshTask extends AsyncTask<String, Integer, String> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Used as the file name under AdConstant.AD_PATH, so each ad id keeps its own saved record.
     */
    private String adId;

    public AdRefreshTask(String adId) {
        this.adId = adId;
    }

    @Override
    protected String doInBackground(String... params) {
        String fileContent = null;
        // When offline this returns null and leaves any saved file untouched, so a previous record
        // survives.
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            fileContent = null;
        } else {
            String filename = adId;
            ResultInfo<String> info = null;
            try {
                info = ServiceCenter.getLaunchImage();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed request, a caught JSONException or empty data all leave this empty, which
            // deletes the saved file below.
            fileContent = "";
            if (info != null && info.isRequestSuccess()) {
                fileContent = info.getData();
            }
            if (StringKit.isNotEmpty(fileContent)) {
                FileOperation.save(fileContent, AdConstant.AD_PATH, filename);
            } else {
                FileOperation.deleteFile(AdConstant.AD_PATH + filename);
            }
        }
        return fileContent;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (!StringKit.isEmpty(result)) {
                LaunchImage image = LaunchImage.fromJSON(new JSONObject(result));
                if (image != null) {
                    // This relative path is the ImageCache key while wholeUrl is what gets
                    // fetched, so a later load with the same path finds this image.
                    String url = image.getImage_5();
                    String wholeUrl = ServiceCenter.getImageLink(url);
                    ImageCache.load(url, wholeUrl, new ImageCache.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            Logger.d(TAG, "------Download Ad image finished.------");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }
}
