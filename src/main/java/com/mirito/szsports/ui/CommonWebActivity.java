/*
 * Hosts a web page in a WebView and connects it to native features of the app. The WebViewClient
 * catches links with custom schemes and routes each one by host and path to a native action:
 * sharing, saving images, the pedometer or tracing screens, phone calls, map directions, QR
 * scanning, date pickers or pull-to-refresh control. A subclassed video chrome client supplies
 * native dialogs, file choosing and popup windows. Activity and permission results come back
 * through onActivityResult and onRequestPermissionsResult, which feed data to the page through
 * loadUrl or a pending file callback. The logged-in user is read from cookies, and a location
 * client keeps shared coordinates current for the page's script interface.
 */
package com.mirito.szsports.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.common.core.log.LogUtils;
import com.common.core.ui.ToastUtils;
import com.common.core.util.PreferenceUtils;
import com.common.core.util.StringUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.zxing.client.android.CaptureActivity;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.api.ApiClient;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.CurrentLocation;
import com.mirito.szsports.bean.PayResult;
import com.mirito.szsports.bean.StepRecord;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.ui.base.BaseActivity;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.map.MapNavigation;
import com.mirito.szsports.view.VideoChromeClient;
import com.mirito.szsports.view.VideoEnabledWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CommonWebActivity extends BaseActivity {

    /**
     * getClass() returns the runtime class, so a subclass gets its own simple name here. That name
     * is the log tag, and it also makes the close_page command finish only a plain
     * CommonWebActivity.
     */
    private final String className = getClass().getSimpleName();
    /**
     * Request code for the camera and storage permission request made before the image chooser
     * opens. onRequestPermissionsResult matches this code and calls openImageChooser again once
     * the permission is granted.
     */
    private final int storagePermissionRequest = 2004;
    /**
     * Request code for the camera permission asked before QR scanning. A grant in
     * onRequestPermissionsResult starts the scanner directly.
     */
    private final int cameraPermissionRequest = 2005;
    private final int openUrlRequest = 2006;

    /**
     * cameraImagePath is rewritten every time createCameraIntent builds a chooser.
     * onActivityResult reads it when the chooser returns no data URI, so it must outlive the trip
     * to the camera app. startUrl holds the first page, taken from the intent extra in onCreate.
     */
    private String cameraImagePath, startUrl, orderId;
    /**
     * The pending upload callback from the page. Every path that ends a chooser session calls it
     * once and then nulls it, so the next file request starts with no leftover callback.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Recomputed on every page start from the URL. While it is true, handleBack closes the
     * activity instead of stepping back through the WebView history.
     */
    private boolean isPaymentPage = false;
    /**
     * Created in initLocation, started in onStart and stopped in onStop. Fixes therefore arrive
     * only while the activity is visible.
     */
    public LocationClient locationClient = null;
    /**
     * Raw screen coordinates of the current gesture. The touch listener compares them to tell a
     * horizontal drag from a vertical one.
     */
    float touchDownX = 0, touchDownY = 0, touchMoveX = 0, touchMoveY = 0;

    private RotateAnimation refreshAnimation;
    private VideoChromeClient videoChromeClient;
    private VideoEnabledWebView webView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    private ImageButton leftButton, rightButton, errorRefreshButton;
    private TextView titleView;
    private RelativeLayout headerBg;
    private LinearLayout errorCover;

    /**
     * Type codes passed as the last argument to AppUtils.showShare. Image shares from the
     * shareimage command use the first one; page shares from the sharepage command and the header
     * button use the second.
     */
    private int shareImageType = 1, sharePageType = 2;
    /**
     * pedometerRequest is reused for both the pedometer and tracing screens, so the result
     * handling for the two is identical. scanRequest and postNewRequest are matched in
     * onActivityResult.
     */
    private final int pedometerRequest = 101, defaultRequest = 127, scanRequest = 108, postNewRequest = 109;
    /**
     * Set by the page through app_functions/pull_to_refresh. While it is true, setRefreshEnabled
     * keeps swipe refresh off whatever its caller asks for. onPageFinished clears it, so a lock
     * lasts only until the next load completes.
     */
    private boolean refreshLocked = false;
    /**
     * Name of a page JavaScript function, taken from the uploadDailySteps command. It is invoked
     * as "javascript:name()" after an upload succeeds or fails, or when no steps are available. It
     * is never cleared, so later uploads call it as well.
     */
    private String jsRefreshCallback = null;

    /**
     * Writes each non-null fix into the static CurrentLocation fields. The script interface and
     * the map direction command read the coordinates from there.
     */
    BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                CurrentLocation.locTime = AppUtils.parseTimestamp(location.getTime());
                CurrentLocation.latitude = location.getLatitude();
                CurrentLocation.longitude = location.getLongitude();
            }
        }
    };

    /**
     * Returns a bare ACTION_CHOOSER whose extra initial intents are listed next to the main
     * intent. The caller must add that main intent as EXTRA_INTENT; createImageChooserIntent does
     * this so the camera appears beside the gallery picker.
     */
    private Intent createChooserIntent(Intent... intents) {
        final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return chooser;
    }

    /**
     * Registered for page JavaScript as "AppFunctions" in onCreate. Both getters return whatever
     * CurrentLocation holds at call time, which is the last fix stored by locationListener, or the
     * field's prior value before any fix arrives.
     */
    public class LocationJsInterface {
        Context context;

        LocationJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public double getLatitude() {
            return CurrentLocation.latitude;
        }

        @JavascriptInterface
        public double getLongitude() {
            return CurrentLocation.longitude;
        }
    }

    /**
     * Downloads one image off the main thread into the Download folder of external storage.
     * doInBackground runs downloadImage, and onPostExecute shows the returned text as a toast on
     * the main thread. The AsyncTask is raw, so its parameters and result pass through Object and
     * are cast back.
     */
    private class ImageDownloadTask extends AsyncTask {

        private String imageUrl;

        public ImageDownloadTask(String url) {
            this.imageUrl = url;
        }

        /**
         * Reads the imageUrl field rather than its varargs. Every exception is turned into a
         * failure message for the toast, so nothing propagates to the task.
         */
        protected String downloadImage(String... urls) {
            try {
                String sdDir = Environment.getExternalStorageDirectory().toString();
                File dir = new File(sdDir + "/Download");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The extension is everything from the last dot. For example, ".../cert/1.png"
                // gives ".png", saved as "<current millis>.png". A URL without a dot makes
                // substring throw, which ends in the failure message.
                int index = imageUrl.lastIndexOf(".");
                String suffix = imageUrl.substring(index);
                File imgFile = new File(sdDir + "/Download/" + new Date().getTime() + suffix);

                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                InputStream inStream = null;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inStream = conn.getInputStream();
                }

                // Copies the body in 4 KB chunks. The finally block closes the file and the stream
                // and disconnects the connection even when the copy throws.
                byte[] buffer = new byte[4096];
                int len;
                FileOutputStream outStream = new FileOutputStream(imgFile);
                try {
                    while ((len = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                } finally {
                    outStream.close();
                    if (inStream != null) inStream.close();
                    conn.disconnect();
                }
                return "图片已保存至：" + imgFile.getAbsolutePath();
            } catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }

        protected void showResult(String msg) {
            ToastUtils.show(msg);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadImage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }
    }

    /**
     * The single gate for swipe-to-refresh. refreshLocked overrides any request to enable, so
     * neither the touch listener nor onPageFinished can turn refresh back on while the page holds
     * the lock.
     */
    private void setRefreshEnabled(boolean enable) {
        if (refreshLocked) {
            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(enable);
        }
    }

    /**
     * Drives the loading UI and intercepts navigation. onPageStarted shows progress and decides
     * the header and payment state, onReceivedError shows the error cover, and onPageFinished
     * hides the loading indicators again and syncs cookies.
     */
    WebViewClient webViewClient = new WebViewClient() {
        // Set to true by onPageStarted and to false by onReceivedError. onPageFinished still fires
        // after an error, and this flag keeps the error cover visible in that case.
        boolean loadStarted = false;

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // fix the situation when onReceivedError happened
            if (this.loadStarted) {
                errorCover.setVisibility(View.GONE);
            }

            errorRefreshButton.clearAnimation();
            swipeRefresh.setRefreshing(false);

            // The header title always mirrors the title of the page that just finished.
            titleView.setText(view.getTitle());

            // Persists cookies after each page so the user_id read by getCookieUserId survives
            // restarts. Lollipop and later flush directly; older versions use the
            // CookieSyncManager that onCreate creates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flushCookies();
            } else {
                CookieSyncManager.getInstance().sync();
            }

            AppUtils.hideWebViewBackLink(view);

            // Unlocks here because a page lock is meant to apply only until the next load
            // finishes. setRefreshEnabled(true) then succeeds.
            refreshLocked = false;
            setRefreshEnabled(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(true);

            // A plain substring check anywhere in the URL. For example, "…/orders/5?from=pay"
            // marks a payment page, and any later page without either marker clears the flag.
            if (url.contains("from=pay") || url.contains("from=tb")) {
                isPaymentPage = true;
            } else {
                isPaymentPage = false;
            }

            this.loadStarted = true;
            // The error refresh button stays disabled during a load. Only onReceivedError enables
            // it again.
            errorRefreshButton.setEnabled(false);

            // The native header is hidden on pages whose URL contains AppConstants.host and shown
            // for all other sites.
            if (url.contains(AppConstants.host)) {
                headerBg.setVisibility(View.GONE);
            } else {
                headerBg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorCover.setVisibility(View.VISIBLE);
            this.loadStarted = false;
            errorRefreshButton.setEnabled(true);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load. The dialog only informs the user and offers
            // no way to proceed.
            handler.cancel();
            new AlertDialog.Builder(CommonWebActivity.this)
                    .setMessage("该网站的安全证书不受信任，无法继续访问")
                    .setPositiveButton(android.R.string.ok, null).show();
        }

        // Returning true means the app handled the URL and the WebView must not load it.
        // Custom-scheme commands are dispatched by host and then path, and weixin URLs are handed
        // to the system. Any other URL goes through handleExitUrl, which returns false, so the
        // WebView loads it, unless the URL matches the exit pattern.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverrideUrl = true;

            Uri myUrl = Uri.parse(url);

            if ("szsports".equals(myUrl.getScheme())) {
                if ("shareimage".equals(myUrl.getHost())) {
                    String imagePath = myUrl.getQueryParameter("url");
                    if (StringUtils.isNotEmpty(imagePath)) {
                        String shareTitle;
                        // The share title depends only on whether the image path contains
                        // "certificate_image". The user id from the cookie may be an empty string.
                        if (imagePath.contains("certificate_image")) {
                            shareTitle = "参赛证书";
                        } else {
                            shareTitle = "苏体通图片";
                        }

                        AppUtils.showShare(CommonWebActivity.this, getCookieUserId(AppConstants.host), imagePath, "苏体通", shareTitle, shareImageType);
                    }
                } else if ("sharepage".equals(myUrl.getHost())) {
                    String pageUrl = webView.getUrl();
                    String pageTitle = webView.getTitle();
                    AppUtils.showShare(CommonWebActivity.this, getCookieUserId(AppConstants.host), pageUrl, pageTitle, pageUrl, sharePageType);
                } else if ("saveimage".equals(myUrl.getHost())) {
                    String imagePath = myUrl.getQueryParameter("url");
                    if (StringUtils.isNotEmpty(imagePath)) {
                        // The query value is a path relative to ApiClient.baseUrl. The empty
                        // String[] exists only to satisfy execute, since the task reads its URL
                        // from the constructor.
                        String imageUrl = ApiClient.baseUrl + imagePath;
                        new ImageDownloadTask(imageUrl).execute(new String[0]);
                    }
                } else if ("marathon".equals(myUrl.getHost())) {
                    // start_run and start_trace share the same checks: a cookie user id first,
                    // then marathon_item_id. Both return through pedometerRequest, whose result
                    // loads the marathon result URL.
                    if ("/start_run".equals(myUrl.getPath())) {
                        String marathonItemId = myUrl.getQueryParameter("marathon_item_id");
                        String userId = getCookieUserId(AppConstants.host);
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtils.show(R.string.msg_login_require);
                        } else if (TextUtils.isEmpty(marathonItemId)) {
                            ToastUtils.show(R.string.msg_inexistent_competition);
                        } else {
                            Intent intent = new Intent(CommonWebActivity.this, PedometerActivity.class);
                            intent.putExtra(AppConstants.extraMarathonItemId, marathonItemId);
                            intent.putExtra(AppConstants.extraUserId, userId);
                            startActivityForResult(intent, pedometerRequest);
                        }
                    } else if ("/start_trace".equals(myUrl.getPath())) {
                        String marathonItemId = myUrl.getQueryParameter("marathon_item_id");
                        String userId = getCookieUserId(AppConstants.host);
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtils.show(R.string.msg_login_require);
                        } else if (TextUtils.isEmpty(marathonItemId)) {
                            ToastUtils.show(R.string.msg_inexistent_competition);
                        } else {
                            Intent intent = new Intent(CommonWebActivity.this, TracingActivity.class);
                            intent.putExtra(AppConstants.extraMarathonItemId, marathonItemId);
                            intent.putExtra(AppConstants.extraUserId, userId);
                            startActivityForResult(intent, pedometerRequest);
                        }
                    }
                } else if ("pay".equals(myUrl.getHost())) {
                    // The only command that returns false, so after the toast the WebView still
                    // tries to load this URL itself.
                    ToastUtils.show("暂不支持支付宝支付");
                    shouldOverrideUrl = false;
                } else if ("call".equals(myUrl.getHost())) {
                    // make a phone call
                    String phoneNumber = myUrl.getQueryParameter("phone");
                    AppUtils.callPhone(CommonWebActivity.this, phoneNumber);
                } else if ("baiduMap".equals(myUrl.getHost())) {
                    // show directions on baiduMap
                    String destLat = myUrl.getQueryParameter("lat");
                    String destLon = myUrl.getQueryParameter("lon");

                    // Builds directions with the stored current coordinates as origin and the
                    // lat/lon query values as destination. Any failure in parsing or starting the
                    // intent is only printed.
                    if (MapNavigation.isBaiduMapInstalled()) {
                        try {
                            String directionUri = MapNavigation.buildDirectionUri(String.valueOf(CurrentLocation.latitude), String.valueOf(CurrentLocation.longitude),
                                    "", destLat, destLon, "", "", "");
                            Intent intent = Intent.parseUri(directionUri, 0);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.show("请先安装百度地图");
                    }
                } else if ("scanQrCode".equals(myUrl.getHost())) {
                    startQrScan();
                } else if ("web_view".equals(myUrl.getHost())) {
                    if ("/back".equals(myUrl.getPath())) {
                        // Uses the same back logic as the hardware back key and the header's left
                        // button.
                        handleBack();
                    }
                } else if ("uploadDailySteps".equals(myUrl.getHost())) {
                    // Stores the callback name first, because uploadDailySteps invokes it later
                    // from its response handlers. Passing false means no progress dialog is shown.
                    jsRefreshCallback = myUrl.getQueryParameter("callback");
                    uploadDailySteps(false);
                } else if ("app_functions".equals(myUrl.getHost())) {
                    if ("/set_value".equals(myUrl.getPath())) {
                        final String elementId = myUrl.getQueryParameter("id");
                        // Only type=date is handled. The picker opens on today's date. DatePicker
                        // months are zero-based, hence the +1: choosing March 5 passes (year, 3,
                        // 5) to AppUtils.formatDate. The result goes to the page's setValueFromApp
                        // together with the element id.
                        if ("date".equals(myUrl.getQueryParameter("type"))) {
                            Calendar calendar = Calendar.getInstance();
                            new DatePickerDialog(CommonWebActivity.this,
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            webView.loadUrl(String.format("javascript:setValueFromApp('%1s', '%2s')",
                                                    elementId, AppUtils.formatDate(year, monthOfYear + 1, dayOfMonth)));
                                        }
                                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    } else if ("/pull_to_refresh".equals(myUrl.getPath())) {
                        // A missing enable parameter counts as true. enable=false locks refresh
                        // until the next page finishes; enable=true unlocks it at once.
                        boolean isEnabled = myUrl.getBooleanQueryParameter("enable", true);
                        refreshLocked = !isEnabled;
                        setRefreshEnabled(isEnabled);
                    }
                } else if ("close_page".equals(myUrl.getHost())) {
                    // Because className is the runtime class name, a subclass ignores close_page.
                    if (className.equals("CommonWebActivity")) {
                        finish();
                    }
                } else if ("posts".equals(myUrl.getHost())) {
                    if ("/new".equals(myUrl.getPath())) {
                        String userId = getCookieUserId(AppConstants.host);
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtils.show(R.string.msg_login_require);
                        } else {
                            Intent intent = new Intent(CommonWebActivity.this, PostNewActivity.class);
                            intent.putExtra(AppConstants.extraUserId, userId);
                            startActivityForResult(intent, postNewRequest);
                        }
                    }
                } else {
                    // Unknown hosts still return true, so the WebView never tries to load an
                    // unsupported szsports URL.
                    ToastUtils.show(R.string.msg_unsupported_command);
                }
            } else if ("weixin".equals(myUrl.getScheme())) {
                if ("wap".equals(myUrl.getHost()) && "/pay".equals(myUrl.getPath())) {
                    try {
                        Intent wapPayIntent = new Intent();
                        wapPayIntent.setAction(Intent.ACTION_VIEW);
                        wapPayIntent.setData(Uri.parse(url));
                        startActivity(wapPayIntent);
                    } catch (Exception e) {
                        ToastUtils.show("启动失败，请确认是否安装微信");
                    }
                }
            } else {
                shouldOverrideUrl = handleExitUrl(url);
            }

            return shouldOverrideUrl;
        }
    };

    /**
     * Downloads are not saved by the WebView. The URL is handed to whichever app handles
     * ACTION_VIEW for it.
     */
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    /**
     * Needs a cookie user id and MainActivity's static step service, and returns silently or with
     * a toast if either is missing. A negative step count still fires the page callback so the
     * page can refresh. Otherwise it uploads today's count with the app uuid. Exceptions raised
     * before enqueue are only logged.
     */
    public void uploadDailySteps(final boolean needProgress) {
        final String userId = getCookieUserId(AppConstants.host);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (MainActivity.stepService == null) {
            ToastUtils.show(R.string.msg_pedometer_error);
            return;
        }

        try {
            int todaySteps = MainActivity.stepService.getCurrentTimeSportStep();
            if (todaySteps < 0) {
                if (!TextUtils.isEmpty(jsRefreshCallback)) {
                    webView.loadUrl(String.format("javascript:%s()", jsRefreshCallback));
                }
                ToastUtils.show(R.string.msg_none_steps);
                return;
            } else if (needProgress) {
                // The progress dialog is shown only once a valid count is known, so the early
                // returns above never leave it open.
                showLoading();
            }

            RetrofitClient.getService().uploadDailySteps(userId, todaySteps, MyApplication.getInstance().getUuid())
                    .enqueue(new Callback<CommonResult<StepRecord>>() {
                        @Override
                        public void onResponse(Call<CommonResult<StepRecord>> call,
                                      Response<CommonResult<StepRecord>> response) {
                            if (response.isSuccessful()) {
                                if (response.body().isSuccessful()) {
                                    LogUtils.debug(className, "upload steps successfully");
                                    // reset step counts
                                    StepRecord stepRecord = response.body().getInfo();
                                    // A positive initial count from the server is broadcast as
                                    // ACTION_STEP_RESET. For example, initialCounts 1200 sends
                                    // RESET_INITIAL_STEP=1200. A missing record or zero sends
                                    // nothing.
                                    if (stepRecord != null && stepRecord.getInitialCounts() > 0) {
                                        Intent stepsIntent = new Intent("ACTION_STEP_RESET");
                                        stepsIntent.putExtra("RESET_INITIAL_STEP", stepRecord.getInitialCounts());
                                        sendBroadcast(stepsIntent);
                                    }
                                } else {
                                    ToastUtils.show(response.body().getErrorMessage());
                                }
                            } else {
                                ToastUtils.show(R.string.msg_network_error);
                            }

                            // refresh this page after uploading is done
                            if (!TextUtils.isEmpty(jsRefreshCallback)) {
                                webView.loadUrl(String.format("javascript:%s()", jsRefreshCallback));
                            }

                            // The last-upload time is recorded after any server reply, including
                            // HTTP and business errors, but not in onFailure.
                            PreferenceUtils.putLong(CommonWebActivity.this, AppConstants.lastUpdateStepsPref, System.currentTimeMillis());

                            hideLoading();
                        }

                        @Override
                        public void onFailure(Call<CommonResult<StepRecord>> call, Throwable t) {
                            LogUtils.error(className, t.getMessage());

                            // refresh this page
                            if (!TextUtils.isEmpty(jsRefreshCallback)) {
                                // On a network failure the page is still refreshed and the dialog
                                // hidden, but no toast is shown; only the log gets the error.
                                webView.loadUrl(String.format("javascript:%s()", jsRefreshCallback));
                            }

                            hideLoading();
                        }
                    });
        } catch (Exception e) {
            LogUtils.error(className, e.getMessage());
        }
    }

    /**
     * Gives callers outside the class the same WebView that the clients and listeners here are
     * bound to.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Only stores the value and loads nothing. onCreate overwrites startUrl from the intent extra,
     * so a value set before onCreate is replaced.
     */
    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    /**
     * Back order: a fullscreen video exits first and consumes the action. A payment page then
     * closes the whole activity. Any other page steps back through history, or finishes when there
     * is none.
     */
    private void handleBack() {
        if (!videoChromeClient.handleBackPress()) {
            if (isPaymentPage) {
                finish();
            } else {
                goBackOrFinish();
            }
        }
    }

    /**
     * finish() runs only when the WebView has no history left, so back behaves like a browser
     * until the first page.
     */
    public void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // closes this page when the url matches the exit pattern
    public boolean handleExitUrl(String url) {
        // matches() requires the entire URL to fit AppConstants.allowedUrlPattern, not just a part
        // of it. The pattern is compiled on every call. This method is used both for link
        // navigation and for QR scan results.
        boolean shouldOverrideUrl = false;

        boolean closePage = Pattern.compile(AppConstants.allowedUrlPattern)
                .matcher(url).matches();

        if (closePage) {
            shouldOverrideUrl = true;
            finish();
        }

        return shouldOverrideUrl;
    }

    /**
     * Splits the cookie header on "; " and takes the first entry containing "user_id" anywhere,
     * then the text between the first and second '='. For example, "a=1; user_id=42" gives "42".
     * It returns "" when there is no cookie or no value, and callers treat "" as not logged in.
     */
    public String getCookieUserId(String url) {
        String user_id = "";

        String cookieString = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookieString)) {
            String[] cookies = cookieString.split("; ");
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].contains("user_id")) {
                    String[] keyValue = cookies[i].split("=");
                    if (keyValue != null && keyValue.length > 1) {
                        user_id = keyValue[1];
                    }

                    break;
                }
            }
        }

        return user_id;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void flushCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * Creates DCIM/browser-photos if needed and reserves a file named by the current millis. The
     * path is saved to cameraImagePath before the intent leaves, because the camera writes to
     * EXTRA_OUTPUT and returns no data URI for onActivityResult to use.
     */
    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(path.getAbsolutePath() + File.separator + "browser-photos");
        dir.mkdirs();
        cameraImagePath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
        return intent;
    }

    /**
     * The main intent picks any openable image; the camera intent sits beside it as an initial
     * intent. Each call creates a new camera file path.
     */
    private Intent createImageChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        Intent chooser = createChooserIntent(createCameraIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, intent);
        chooser.putExtra(Intent.EXTRA_TITLE, "请选择要上传的文件");

        return chooser;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.M)
    private void openImageChooser() {
        // On Marshmallow and later, any missing camera or storage permission is requested under
        // storagePermissionRequest, and onRequestPermissionsResult calls this method again after a
        // grant. Request code 1003 is what onActivityResult matches for the chooser result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissions = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.CAMERA);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (requestPermissions.size() > 0) {
                requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), storagePermissionRequest);
            } else {
                startActivityForResult(createImageChooserIntent(), 1003);
            }
        } else {
            startActivityForResult(createImageChooserIntent(), 1003);
        }
    }

    /**
     * The camera permission is checked before the scanner opens. A grant in
     * onRequestPermissionsResult starts the scanner directly under scanRequest.
     */
    private void startQrScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissions = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.CAMERA);
            }

            if (requestPermissions.size() > 0) {
                requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), cameraPermissionRequest);
            } else {
                startActivityForResult(new Intent(this, CaptureActivity.class), scanRequest);
            }
        } else {
            startActivityForResult(new Intent(this, CaptureActivity.class), scanRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Chooser result: a gallery pick arrives as the intent's data URI. With no URI, the code
        // falls back to the camera file at cameraImagePath, if it exists, and announces that file
        // to the media scanner. The value, possibly null, is delivered once and the callback is
        // cleared. A cancel delivers null so the page's file input is not left waiting.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                if (filePathCallback != null) {
                    Uri result = (intent == null) ? null : intent.getData();

                    if (result == null) {
                        File cameraFile = new File(cameraImagePath);
                        if (cameraFile.exists()) {
                            result = Uri.fromFile(cameraFile);
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                        }
                    }

                    try {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(result);
                            filePathCallback = null;
                        }
                    } catch (Exception e) {
                        LogUtils.error(className, e.getMessage());
                    }
                }
            } else {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == pedometerRequest) {
            // The pedometer and tracing screens return the marathon result page URL, which
            // replaces the current page.
            if (resultCode == RESULT_OK) {
                String url = intent.getStringExtra(AppConstants.extraMarathonResultUrl);
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                }
            }
        } else if (requestCode == scanRequest) {
            if (resultCode == RESULT_OK) {
                String qrResult = intent.getStringExtra(AppConstants.extraQrcodeResult);
                if (!TextUtils.isEmpty(qrResult)) {
                    // An exit URL closes the activity before any host check. For example, a
                    // scanned URL matching allowedUrlPattern finishes this screen instead of
                    // loading.
                    if (handleExitUrl(qrResult)) {
                        return;
                    }

                    // Scanned text that fully matches AppConstants.hostPattern loads inside this
                    // WebView. Anything else goes to AppUtils.openUrl.
                    boolean isSzsportUrl = Pattern.compile(AppConstants.hostPattern)
                            .matcher(qrResult).matches();

                    if (isSzsportUrl) {
                        webView.loadUrl(qrResult);
                    } else {
                        AppUtils.openUrl(this, qrResult);
                    }
                }
            }
        } else if (requestCode == postNewRequest) {
            if (resultCode == RESULT_OK) {
                // The page reloads after a successful new post so it shows the result.
                webView.reload();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);

        // The order matters: initViews assigns webView, and initWebView dereferences it straight
        // away. The location client is built first so onStart can start it.
        initLocation();
        initViews();
        initWebView();

        // Before Lollipop the CookieSyncManager must exist before the sync calls in onStart and
        // onPageFinished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager.getInstance().setAcceptCookie(true);

        startUrl = getIntent().getStringExtra(AppConstants.extraUrl);
        // With no URL extra nothing loads, and the location script interface is never registered.
        if (!TextUtils.isEmpty(startUrl)) {
            webView.loadUrl(startUrl);

            webView.addJavascriptInterface(new LocationJsInterface(this), "AppFunctions");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * High-accuracy mode in bd09ll coordinates, with a fix every 5000 ms. Starting and stopping
     * are left to onStart and onStop.
     */
    private void initLocation() {
        locationClient = new LocationClient(this.getApplicationContext());
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // dbPath becomes the app cache directory. The geolocation database goes under the files
        // directory instead.
        String dbPath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(this.getFilesDir().getPath());
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Appends an app marker and AppConstants.agentVersion to the default user agent so served
        // pages can detect this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " szsportsapp android/" + AppConstants.agentVersion);

        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(dbPath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Multiple windows must be supported for onCreateWindow below to be called on window.open
        // or target links.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setTextZoom(100);

        // config video chromeclient
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // Hands the WebView a throwaway child whose first navigation is intercepted and opened in
        // a new CommonWebActivity. Popups therefore become separate screens, and the child WebView
        // never renders anything.
        videoChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(CommonWebActivity.this, CommonWebActivity.class);
                        intent.putExtra(AppConstants.extraUrl, url);
                        startActivity(intent);
                        return true;
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // HTML5 location manipulation
                callback.invoke(origin, true, true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The native dialogs cannot be cancelled, so the page's JsResult always gets
                // exactly one confirm or cancel. Returning true tells the WebView the app handles
                // the dialog.
                new AlertDialog.Builder(CommonWebActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                new AlertDialog.Builder(CommonWebActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                        // When the confirm text equals one fixed message,
                                        // confirming also clears every cookie. After that,
                                        // getCookieUserId returns "" and the app treats the user
                                        // as logged out.
                                        if (message.equals("确定退出登录？")) {
                                            CookieManager.getInstance().removeAllCookie();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, final JsPromptResult result) {
                View promptView = View.inflate(CommonWebActivity.this, R.layout.prompt_dialog, null);
                final EditText input = (EditText) promptView.findViewById(R.id.prompt_input_field);

                new AlertDialog.Builder(CommonWebActivity.this)
                        .setTitle(message)
                        .setView(promptView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Trimmed text goes back to the page's prompt() call;
                                        // cancel sends no value.
                                        String value = input.getText().toString().trim();
                                        result.confirm(value);
                                    }
                                }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice what the page needs. For example, needing 4 MB raises the quota to
                // 8 MB.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallbacks,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                String acceptType = "";
                String[] types = fileChooserParams.getAcceptTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] != null && types[i].length() != 0) {
                        acceptType += types[i] + ";";
                    }
                }

                if (acceptType.length() == 0) acceptType = "*/*";

                // Adapts the single-Uri flow to the Uri[] callback this entry point expects. A
                // null stays null, which signals cancellation to the WebView.
                openFileChooser(new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        receiveUri(uri);
                    }

                    public void receiveUri(Uri uri) {
                        Uri[] values = (uri != null ? new Uri[]{uri} : null);
                        filePathCallbacks.onReceiveValue(values);
                    }
                }, acceptType, "filesystem");

                return true;
            }

            // All the overloads converge on the three-argument version. It stores the callback in
            // filePathCallback, replacing any earlier one, and starts the permission and chooser
            // flow.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, "", "filesystem");
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                filePathCallback = uploadMsg;
                openImageChooser();
            }
        };

        // Entering fullscreen video forces landscape, hides the status bar, keeps the screen on
        // and dims system UI. Leaving reverses each step and forces portrait.
        videoChromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChange(boolean isFullscreen) {
                if (isFullscreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        webView.setWebChromeClient(videoChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        // Records the touch-down point. On every move, a drag that is wider than it is tall
        // disables swipe refresh so horizontal gestures in the page are not taken as a pull. For
        // example, down at (100,200) and move to (160,220) gives 60 > 20, so refresh is off. Up or
        // cancel re-enables it unless the page has locked it.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        setRefreshEnabled(true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        touchMoveX = event.getRawX();
                        touchMoveY = event.getRawY();

                        // disable swipe refresh when it is horizontal scroll
                        if (Math.abs(touchDownX - touchMoveX) > Math.abs(touchDownY - touchMoveY)) {
                            setRefreshEnabled(false);
                        }

                        break;
                }

                // Returning false leaves the event for the WebView, so scrolling and taps still
                // work.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts location updates and persists cookies each time the activity becomes visible.
        if (locationClient != null) {
            locationClient.start();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flushCookies();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        progressBar = (ProgressBar) findViewById(R.id.webbrowser_proress);
        webView = (VideoEnabledWebView) findViewById(R.id.webview);
        errorRefreshButton = (ImageButton) findViewById(R.id.btn_web_error_refresh);
        errorCover = (LinearLayout) findViewById(R.id.web_error_cover);
        headerBg = (RelativeLayout) findViewById(R.id.header_bg);
        leftButton = (ImageButton) findViewById(R.id.header_btn_left);
        titleView = (TextView) findViewById(R.id.header_title);
        // The header's left button uses the same back logic as the hardware key.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        rightButton = (ImageButton) findViewById(R.id.header_btn_right);
        rightButton.setImageResource(R.drawable.icon_head_share);
        rightButton.setVisibility(View.VISIBLE);
        // The header share button shares the current page's URL and title with the cookie user id.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    String pageUrl = webView.getUrl();
                    String pageTitle = webView.getTitle();
                    AppUtils.showShare(CommonWebActivity.this, getCookieUserId(AppConstants.host), pageUrl, pageTitle, pageUrl, sharePageType);
                }
            }
        });

        // Spins the error refresh icon about its centre, 500 ms per turn, for up to 1000 repeats.
        // onPageFinished clears it.
        refreshAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        refreshAnimation.setDuration(500);
        refreshAnimation.setRepeatCount(1000);
        refreshAnimation.setRepeatMode(RotateAnimation.RESTART);

        errorRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                errorRefreshButton.startAnimation(refreshAnimation);
            }
        });

        // The spinner started here stops in onPageFinished once the reload completes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                webView.reload();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_red_light);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.dialog_please_wait));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and routed to handleBack; every other key keeps the
        // default handling.
        if ((KeyEvent.KEYCODE_BACK == keyCode)) {
            handleBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first grant result decides. A denial of the chooser permissions returns null to the
        // pending file callback so the page's file input does not hang. A camera denial for
        // scanning only shows a toast.
        if (requestCode == storagePermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImageChooser();
            } else {
                ToastUtils.show(R.string.msg_photo_denied);
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == cameraPermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, CaptureActivity.class), scanRequest);
            } else {
                ToastUtils.show(R.string.msg_camera_framework_bug);
            }
        }
    }

    private Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.show("支付成功");

                        progressDialog.show();
                        new CountDownTimer(3000, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                progressDialog.dismiss();
                                webView.loadUrl(ApiClient.baseUrl + "orders/" + orderId);
                            }
                        }.start();
                    } else {
                        ToastUtils.show("支付失败");
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            webView.loadUrl(startUrl);
                        }
                    }

                    break;
                }
            }
        }
    };
}
