/*
 * Exercises the main web shell under Robolectric: its tab bar, back key handling, link routing,
 * update check and daily step upload. start() builds a fresh step-counter service and routes the
 * activity's bind to it before the activity is set up. This lets a test feed sensor events to the
 * same service the activity talks to, and the controller is kept for lifecycle steps. The
 * inherited test server serves pages and records requests. After each test, reset() clears cookies
 * and restores the newest version, so the next test sees no logged-in user and no pending update.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.core.util.StorageUtils;
import com.mirito.szsports.AppTest;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.server.SportsServer;
import com.today.step.lib.TodayStepService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); the daily steps test sends step counter events straight to it.
     */
    private TodayStepService stepService;
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // Registered before the activity is built, so any bind the activity makes to
        // TodayStepService reaches this instance.
        stepService = Robolectric.buildService(TodayStepService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TodayStepService.class), stepService.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Drains the tasks that setup posted on the main looper before any assertion reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void reset() {
        CookieManager.getInstance().removeAllCookie();
        // Version "1" is the value for which the first update check must offer nothing.
        server.setNewestVersion("1", "");
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private static boolean link(MainActivity activity, String url) {
        WebView webView = activity.getWebView();
        // Returns the client's decision: true means the app handles the URL itself, false lets the
        // WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsLoadTheirPagesAndBackReturnsHomeThenCloses() {
        MainActivity activity = start();
        assertEquals(AppConstants.baseUrl, lastLoaded(activity));
        RadioGroup tabs = activity.findViewById(R.id.tabs_group);
        tabs.check(R.id.tab_sports_map);
        assertEquals(AppConstants.sportMapsUrl, lastLoaded(activity));
        tabs.check(R.id.tab_sports_group);
        assertEquals(AppConstants.postsUrl, lastLoaded(activity));
        tabs.check(R.id.tab_user_center);
        assertEquals(AppConstants.baseUrl + AppConstants.usersHomePath, lastLoaded(activity));
        tabs.check(R.id.tab_daily_step);
        assertEquals(AppConstants.dailyStepsUrl, lastLoaded(activity));
        RadioButton dailyStep = activity.findViewById(R.id.tab_daily_step);
        // Index 1 of the compound drawables is the top icon: yellow while the daily step tab is
        // selected, gray after back.
        assertEquals(R.drawable.running_yellow, shadowOf(dailyStep.getCompoundDrawables()[1]).getCreatedFromResId());

        // From a tab other than home, back returns to home and reloads baseUrl; from home the
        // first back only shows a toast and the second one finishes.
        back(activity);
        assertEquals(R.id.tab_home, tabs.getCheckedRadioButtonId());
        assertEquals(AppConstants.baseUrl, lastLoaded(activity));
        assertEquals(R.drawable.running_gray, shadowOf(dailyStep.getCompoundDrawables()[1]).getCreatedFromResId());
        back(activity);
        assertEquals(activity.getString(R.string.msg_double_click_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksOpenANewPageAndASiteRootBecomesHome() {
        MainActivity activity = start();
        assertTrue(link(activity, "https://example.org/news"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/news", page.getStringExtra(AppConstants.extraUrl));

        // A link to the site root on the app's host is not overridden; after it, the home tab
        // loads the https form of that root instead of baseUrl.
        assertFalse(link(activity, "http://" + AppConstants.host + "/"));
        RadioGroup tabs = activity.findViewById(R.id.tabs_group);
        tabs.check(R.id.tab_sports_map);
        tabs.check(R.id.tab_home);
        assertEquals("https://" + AppConstants.host + "/", lastLoaded(activity));
    }

    @Test
    public void aHigherVersionOffersTheApkAndTheSameVersionNothing() throws Exception {
        start();
        // The condition is never true, so this idles through the whole limit, giving the version
        // check time to answer before checking that no dialog appeared.
        idleUntil(() -> false, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.setNewestVersion("2", "修复已知问题");
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("发现新版本，是否现在更新?\n\n修复已知问题", shadowOf(dialog).getMessage().toString());
        File apk = new File(StorageUtils.getDownloadDir(), "szsports.apk");
        // Deleted first, so a non-empty file afterwards can only come from the download that the
        // positive button starts.
        apk.delete();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> apk.length() > 0, 5000);
        assertTrue(apk.length() > 0);
    }

    @Test
    public void dailyStepsAreUploadedWithTheDeviceIdAndTheServersCountResetsThem() throws Exception {
        MainActivity activity = start();
        String path = "api/v1/pedometer/upload_daily_steps";
        link(activity, "szsports://uploadDailySteps?callback=refresh");
        // Without a user_id cookie the upload request is never sent.
        assertEquals("no user, nothing posted", 0, server.requests(path).size());

        CookieManager.getInstance().setCookie(AppConstants.host, "user_id=u-steps");
        server.setDailySteps("u-steps", 5000);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The counter reports a running total: 100 then 350 gives 350 − 100 = 250 steps for the
        // upload below.
        for (float total : new float[]{100, 350}) {
            stepService.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(counter)
                    .setValues(new float[]{total}).build());
        }
        link(activity, "szsports://uploadDailySteps?callback=refresh");
        SportsServer.Request upload = awaitRequest(path, 1);
        assertEquals("250", upload.fields.get("step_counts"));
        assertEquals(MyApplication.getInstance().getUuid(), upload.fields.get("device_id"));
        // After the upload, the callback named in the link's query runs as javascript:refresh().
        idleUntil(() -> "javascript:refresh()".equals(lastLoaded(activity)), 2000);
        assertEquals("javascript:refresh()", lastLoaded(activity));
        // The server's count for u-steps, 5000, replaces the local 250.
        assertEquals(5000, MainActivity.stepService.getCurrentTimeSportStep());
    }

    @Test
    public void aUserWhoLogsInOnTheMainPageHasTheStepsResetOnReturn() {
        start();
        CookieManager.getInstance().setCookie(AppConstants.host, "user_id=u-new");
        // A full stop-and-return cycle after a new user_id cookie appears is what sends the
        // ACTION_STEP_RESET broadcast.
        controller.pause().stop().restart().start().resume();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_STEP_RESET".equals(i.getAction())));
    }
}
