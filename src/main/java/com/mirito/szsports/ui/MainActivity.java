/*
 * Hosts the app's WebView behind a bottom tab bar, loading one page per tab and opening disallowed
 * links in a separate CommonWebActivity. On create it loads the home page, exposes a location
 * bridge to JavaScript, checks the server for a newer version, starts NoticeService, and starts
 * and binds the step service, whose binder is kept in a static field. On each start it compares
 * the cookie user id with the last one seen. A changed user resets steps, the home tab and cached
 * notice and step state. The same logged-in user gets steps uploaded when the last upload is over
 * five minutes old. Each start then broadcasts the badge-clear action.
 */
package com.mirito.szsports.ui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.core.log.LogUtils;
import com.common.core.ui.ToastUtils;
import com.common.core.util.PreferenceUtils;
import com.common.core.util.StorageUtils;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.api.ApiClient;
import com.mirito.szsports.bean.VersionBean;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.push.NoticeService;
import com.today.step.lib.ISportStepInterface;
import com.today.step.lib.TodayStepManager;
import com.today.step.lib.TodayStepService;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends CommonWebActivity {

    private final String tag = getClass().getSimpleName();

    /**
     * Null until the step service connection delivers its binder; static, so other classes can
     * read it.
     */
    public static ISportStepInterface stepService = null;

    private RadioGroup tabsGroup;
    private RadioButton dailyStepTab;

    /**
     * Starts as the base URL; handleExitUrl replaces it with the https root of the host the page
     * moves to.
     */
    private String homeUrl;
    /**
     * Starts empty, so a first start with no cookie counts as unchanged. A first start with a
     * logged-in user counts as changed but resets nothing, because initialized is still false.
     */
    private String lastUserId = "";

    /**
     * False until the first onStart has finished, so that start only records the user id.
     */
    private boolean initialized = false;
    /**
     * Time of the last back press on the home tab, used for the two-press exit.
     */
    private long lastBackPressTime = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStartUrl(AppConstants.baseUrl);
        homeUrl = AppConstants.baseUrl;
        initViews();
        getWebView().loadUrl(homeUrl);
        // Pages reach this bridge under the JavaScript name AppFunctions.
        getWebView().addJavascriptInterface(new LocationJsInterface(this), "AppFunctions");
        AllenVersionChecker
                .getInstance()
                .requestVersion()
                .setRequestUrl(ApiClient.versionUrl)
                .request(new RequestVersionListener() {

                    @Override
                    public void onRequestVersionFailure(String message) {

                    }

                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        // A missing key or a versioncode that is not a number throws; the error is
                        // logged and null is returned, so no dialog is shown.
                        try {
                            VersionBean version = new VersionBean();
                            JSONObject json = new JSONObject(result);
                            version.versioncode = json.getString("versioncode");
                            version.desc = json.getString("desc");
                            version.url = json.getString("url");
                            PackageInfo currentPackage = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // For example, server "12" against installed 11 gives 12.0 > 11.0, so
                            // the update dialog opens; an equal or lower value returns null.
                            if (version.versioncode != null && Float.valueOf(version.versioncode) > Float.valueOf(currentPackage.versionCode)) {
                                return UIData.create()
                                        .setTitle("版本更新")
                                        .setContent("发现新版本，是否现在更新?" + (TextUtils.isEmpty(version.desc) ? "" : "\n\n" + version.desc))
                                        .setDownloadUrl(version.url);
                            }
                        } catch (Exception e) {
                            LogUtils.error(tag, e.getMessage());
                        }
                        return null;
                    }
                })
                .setDownloadAPKPath(StorageUtils.getDownloadDir())
                .setForceRedownload(true)
                .executeMission(this);
        // On O and above NoticeService must be started as a foreground service, which its onCreate
        // does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, NoticeService.class));
        } else {
            startService(new Intent(this, NoticeService.class));
        }
        startStepService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService in startStepService; all other app activities are then finished
        // too.
        unbindService(stepServiceConnection);
        MyApplication.getInstance().finishAllActivities();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String userId = getCookieUserId(AppConstants.host);
        if (!userId.equals(lastUserId)) {
            // Logged-in user changed: reset steps and cached state
            lastUserId = userId;
            // Runs only after the first start, so a user change seen later clears the old user's
            // steps and shows the home page again.
            if (getWebView() != null && initialized) {
                Intent intent = new Intent("ACTION_STEP_RESET");
                intent.putExtra("RESET_INITIAL_STEP", 0);
                sendBroadcast(intent);
                selectHomeTab(true);
                // Clearing the stored key makes NoticeService treat the next server version as new
                // for this user.
                PreferenceUtils.putString(this, AppConstants.versionCodePref, null);
                PreferenceUtils.putLong(this, AppConstants.lastUpdateStepsPref, 0L);
            }
        } else if (!TextUtils.isEmpty(userId) && getWebView() != null && initialized) {
            long lastUpdate = PreferenceUtils.getLong(this, AppConstants.lastUpdateStepsPref, 0L);
            long current = System.currentTimeMillis();
            // 1000 * 60 * 5 is 300000 ms; for example, a last upload six minutes ago causes a new
            // upload.
            if (current - lastUpdate > 1000 * 60 * 5) {
                uploadDailySteps(false);
            }
        }
        // Set after the checks so the first start after onCreate only records the user.
        initialized = true;
        sendBroadcast(new Intent("action_clear_badge"));
    }

    private void selectHomeTab(boolean refreshHome) {
        // The listener is removed while checking so the programmatic selection does not run the
        // tab's load; refreshHome alone decides whether home reloads.
        tabsGroup.setOnCheckedChangeListener(null);
        tabsGroup.check(R.id.tab_home);
        if (refreshHome) {
            getWebView().loadUrl(homeUrl);
        }
        tabsGroup.setOnCheckedChangeListener(tabCheckListener);
        // Returns the step tab to its gray running icon, since the home tab is now selected.
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.running_gray);
        dailyStepTab.setCompoundDrawablesWithIntrinsicBounds(null, anim, null, null);
        anim.start();
    }

    private void initViews() {
        tabsGroup = (RadioGroup) findViewById(R.id.tabs_group);
        tabsGroup.setVisibility(View.VISIBLE);
        // Attached before any tab is checked, so every later user tap loads its page.
        tabsGroup.setOnCheckedChangeListener(tabCheckListener);
        findViewById(R.id.tabs_group_stone).setVisibility(View.VISIBLE);
        dailyStepTab = (RadioButton) findViewById(R.id.tab_daily_step);
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.running_gray);
        dailyStepTab.setCompoundDrawablesWithIntrinsicBounds(null, anim, null, null);
        anim.start();
    }

    private void startStepService() {
        // The manager is set up before the service starts. Starting the service keeps it running
        // apart from this activity, and binding supplies the step interface.
        TodayStepManager.init(getApplication());
        Intent intent = new Intent(this, TodayStepService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, stepServiceConnection, BIND_AUTO_CREATE);
    }

    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Every tab change resets the step icon to gray; only the daily step case switches it
            // to yellow.
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.running_gray);
            dailyStepTab.setCompoundDrawablesWithIntrinsicBounds(null, anim, null, null);
            anim.start();
            switch (checkedId) {
                case R.id.tab_home:
                    getWebView().loadUrl(homeUrl);
                    break;
                case R.id.tab_sports_map:
                    getWebView().loadUrl(AppConstants.sportMapsUrl);
                    break;
                case R.id.tab_sports_group:
                    getWebView().loadUrl(AppConstants.postsUrl);
                    break;
                case R.id.tab_daily_step:
                    AnimationDrawable runningAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.running_yellow);
                    dailyStepTab.setCompoundDrawablesWithIntrinsicBounds(null, runningAnim, null, null);
                    runningAnim.start();
                    getWebView().loadUrl(AppConstants.dailyStepsUrl);
                    break;
                case R.id.tab_user_center:
                    // Built from the current homeUrl, so it follows host changes made in
                    // handleExitUrl.
                    getWebView().loadUrl(homeUrl + AppConstants.usersHomePath);
                    break;
            }
        }
    };

    @Override
    public void goBackOrFinish() {
        // On home, the first back press shows a toast and a second one within 2000 ms finishes.
        // For example, presses at 0 and 1500 ms close the screen, while 0 and 2500 ms show two
        // toasts. On other tabs, back returns to home and reloads it.
        if (tabsGroup.getCheckedRadioButtonId() == R.id.tab_home) {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime > 2000) {
                ToastUtils.show(R.string.msg_double_click_finish);
                lastBackPressTime = current;
            } else {
                finish();
            }
        } else {
            selectHomeTab(true);
        }
    }

    @Override
    public boolean handleExitUrl(String url) {
        // Returns false for URLs that match the allowed pattern. Any other URL is opened in a new
        // CommonWebActivity and true is returned.
        if (Pattern.compile(AppConstants.allowedUrlPattern).matcher(url).matches()) {
            // On a host root the home tab is checked without a reload. homeUrl is then rebuilt
            // with an https scheme, whatever scheme the URL had.
            if (Pattern.compile(AppConstants.hostRootPattern).matcher(url).matches()) {
                if (tabsGroup.getCheckedRadioButtonId() != R.id.tab_home) {
                    selectHomeTab(false);
                }
                Uri uri = Uri.parse(url);
                homeUrl = "https://" + uri.getHost() + "/";
            }
            return false;
        }
        Intent intent = new Intent(this, CommonWebActivity.class);
        intent.putExtra(AppConstants.extraUrl, url);
        startActivity(intent);
        return true;
    }

    private ServiceConnection stepServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName componentName, IBinder iBinder) {
            // asInterface turns the raw binder into the ISportStepInterface used by other code
            // through the static field.
            MainActivity.stepService = ISportStepInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName componentName) {

        }
    };
}
