/*
 * Runs NoticeService twice, as if the app were in the background with a logged-in user who has two
 * new notices. The first start must show a foreground notification on a channel that exists and
 * send the user id to the notice status endpoint. It must also broadcast a launcher badge of 2,
 * store "2" in preferences and schedule an alarm five minutes on. The second start must send that
 * stored "2" back as version_code and broadcast no new badge, so the same notices are announced
 * once.
 */
package com.mirito.szsports.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;

import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.AppTest;
import com.mirito.szsports.map.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class NoticeServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Integer> badges() {
        // Collects the badge_count of every badge broadcast so far, in order; -1 marks a broadcast
        // without that extra.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .map(i -> i.getIntExtra("badge_count", -1)).collect(Collectors.toList());
    }

    @Test
    public void inTheBackgroundALoggedInUserGetsTheNewNoticeCountOnce() throws Exception {
        // Lists the app's own process at background importance, so the run happens as if no screen
        // of the app is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // One resolve entry serves both as the home app and as the receiver of the badge action.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        // The service must take the user id from this cookie, since the request below must carry
        // u-notice.
        CookieManager.getInstance().setCookie(AppConstants.host, "user_id=u-notice");
        server.addNotice("u-notice");
        server.addNotice("u-notice");

        String path = "api/v1/users/get_new_notice_status";
        // Earlier tests in the sandbox may already have called the path, so the request counts
        // below are relative to this one.
        int asked = server.requests(path).size();
        long before = System.currentTimeMillis();
        // startCommand(0, 1) uses start id 1; the second run uses 2.
        NoticeService service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1).get();
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        assertEquals("u-notice", awaitRequest(path, asked + 1).fields.get("user_id"));
        // The reply is handled on the main looper after the request, so the test runs it for up to
        // 2 s until the badge appears.
        idleUntil(() -> badges().contains(2), 2000);
        // Only the newest badge is compared, since other tests in the sandbox may have sent badges
        // too.
        assertEquals(Collections.singletonList(2), badges().subList(badges().size() - 1, badges().size()));
        assertEquals("2", PreferenceUtils.getString(app, AppConstants.versionCodePref));
        long next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        // The alarm must be 300000 ms after some moment during this run: no earlier than from
        // before, no later than from now.
        assertTrue(next >= before + 300000L && next <= System.currentTimeMillis() + 300000L);

        int sent = badges().size();
        // A new service instance, so the 2 can only carry over through the stored preference.
        Robolectric.buildService(NoticeService.class).create().startCommand(0, 2);
        assertEquals("2", awaitRequest(path, asked + 2).fields.get("version_code"));
        // Extra looper time lets any late badge arrive before the count is compared.
        idleUntil(() -> false, 300);
        assertEquals(sent, badges().size());
    }
}
