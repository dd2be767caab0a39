package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.mirito.szsports.AppTest;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonWebActivityTest extends AppTest {

    private CommonWebActivity activity;
    private WebView webView;

    @Before
    public void openPage() {
        // The shared CookieManager keeps cookies across tests, so each test starts logged out.
        CookieManager.getInstance().removeAllCookie();
        Intent intent = new Intent().putExtra(AppConstants.extraUrl, AppConstants.baseUrl + "events/1");
        activity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        webView = activity.getWebView();
    }

    private boolean link(String url) {
        // Calls shouldOverrideUrlLoading directly, as the WebView would for a clicked link; true
        // means the activity handled the URL itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void logIn(String userId) {
        CookieManager.getInstance().setCookie(AppConstants.host, "user_id=" + userId);
    }

    private Intent nextStarted() {
        // Each call takes one intent off Robolectric's queue of started activities, so the next
        // call sees the following one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's handler may post work, and idling runs it before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void marathonAndPostLinksOpenTheirScreensAndAResultLoadsItsUrl() {
        logIn("u7");
        // The item id comes from the query string and the user id from the cookie; both must end
        // up in the started screen's extras.
        link("szsports://marathon/start_run?marathon_item_id=1");
        Intent run = nextStarted();
        assertEquals(PedometerActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("1", run.getStringExtra(AppConstants.extraMarathonItemId));
        assertEquals("u7", run.getStringExtra(AppConstants.extraUserId));
        link("szsports://marathon/start_trace?marathon_item_id=2");
        Intent trace = nextStarted();
        assertEquals(TracingActivity.class.getName(), trace.getComponent().getClassName());
        assertEquals("2", trace.getStringExtra(AppConstants.extraMarathonItemId));
        link("szsports://posts/new");
        Intent post = nextStarted();
        assertEquals(PostNewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("u7", post.getStringExtra(AppConstants.extraUserId));

        String resultUrl = AppConstants.baseUrl + "marathons/records/9";
        // A RESULT_OK from the trace screen that carries a result URL must make the page load that
        // URL.
        shadowOf(activity).receiveResult(trace, Activity.RESULT_OK,
                new Intent().putExtra(AppConstants.extraMarathonResultUrl, resultUrl));
        assertEquals(resultUrl, lastLoaded());
    }

    @Test
    public void marathonLinksNeedAUserAndAnItem() {
        // With no cookie the login toast shows; with a user but no marathon_item_id the
        // missing-competition toast shows, and neither case starts a screen.
        link("szsports://marathon/start_trace?marathon_item_id=2");
        assertEquals(activity.getString(R.string.msg_login_require), ShadowToast.getTextOfLatestToast());
        logIn("u7");
        link("szsports://marathon/start_run");
        assertEquals(activity.getString(R.string.msg_inexistent_competition), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void callMapPayCloseAndUnknownCommands() {
        link("szsports://call?phone=051288888888");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with the number filled in; it places no call.
        assertEquals("tel:051288888888", dial.getDataString());
        link("szsports://baiduMap?lat=31.3&lon=120.6");
        assertEquals("请先安装百度地图", ShadowToast.getTextOfLatestToast());
        // pay returns false, leaving the URL to the WebView, and only shows a toast.
        assertFalse(link("szsports://pay?order_id=5"));
        assertEquals("暂不支持支付宝支付", ShadowToast.getTextOfLatestToast());
        link("szsports://fly");
        // A command the activity does not know must end in the unsupported-command toast.
        assertEquals(activity.getString(R.string.msg_unsupported_command), ShadowToast.getTextOfLatestToast());
        link("szsports://close_page");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScannedSiteUrlLoadsInThePageAndAnyOtherOpensOutside() {
        link("szsports://scanQrCode");
        // Granting the permission on the application as well means a check of it agrees with the
        // granted result passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2005, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // A scanned URL on AppConstants.host must load in this page; one on any other host must go
        // out as ACTION_VIEW.
        String siteUrl = "http://" + AppConstants.host + "/events/12";
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(AppConstants.extraQrcodeResult, siteUrl));
        assertEquals(siteUrl, lastLoaded());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(AppConstants.extraQrcodeResult, "https://example.org/a"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/a", outside.getDataString());
    }

    @Test
    public void saveImageDownloadsThePictureIntoDownload() throws Exception {
        link("szsports://saveimage?url=uploads/launch_image.png");
        // The picture is fetched from the server and the toast comes later, so the test waits up
        // to 5 s for it.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片已保存至："));
        // The toast text after its fixed prefix is the saved file's path; its parent folder must
        // be Download and the file must not be empty.
        File saved = new File(toast.substring("图片已保存至：".length()));
        assertEquals("Download", saved.getParentFile().getName());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aCompletedPageShareEarnsTheShareCredit() throws Exception {
        logIn("u-share");
        link("szsports://sharepage");
        // Picks item 1 of the share dialog, which must be followed by the share credit request for
        // the user.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("u-share", awaitRequest("api/v1/credit_details/share_credit", 1).fields.get("user_id"));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        // The server keeps credits per user, and one share must be worth 1.
        assertEquals(1, server.getCredits("u-share"));
        assertEquals("分享成功，获得1积分", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageFunctionsSetADateAndLockPullToRefresh() {
        // A date field request opens a date picker, and the chosen date goes back to the page by
        // loading a javascript: URL.
        link("szsports://app_functions/set_value?id=birthday&type=date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2020, 2, 7) is March 7 and must reach the page as
        // 2020-03-07.
        picker.updateDate(2020, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setValueFromApp('birthday', '2020-03-07')", lastLoaded());

        link("szsports://app_functions/pull_to_refresh?enable=false");
        // enable=false must switch off the swipe-to-refresh container.
        assertFalse(activity.findViewById(R.id.swipe_container).isEnabled());
    }

    @Test
    public void confirmingTheLogOutQuestionClearsTheCookies() {
        logIn("u7");
        // The confirm text must open a native dialog; JsResult's listener is empty because only
        // the effect on cookies is checked.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, lastLoaded(), "确定退出登录？", new JsResult(result -> {
        }));
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming must remove every cookie, so none is left for the host.
        assertNull(CookieManager.getInstance().getCookie(AppConstants.host));
    }

    @Test
    public void anUntrustedCertificateIsRefusedAndAnUnansweredPickerAnswersThePage() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // No SslError is passed; the test checks only what the dialog's positive button does to
        // the handler.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button must cancel the load, never proceed past the certificate.
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());

        List<Uri> answers = new ArrayList<>();
        // Opens the picker for images; the callback records every Uri the page is given.
        shadowOf(webView).getWebChromeClient().openFileChooser(answers::add, "image/*", "filesystem");
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Empty arrays answer the permission request without a grant, which must count as denied.
        activity.onRequestPermissionsResult(request, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.msg_photo_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers.size());
        // The page must still get exactly one answer, null, so the pick ends without a file.
        assertNull(answers.get(0));
    }
}
