/*
 * Polls the server for new content while the app is in the background and shows the result as a
 * launcher badge count or a notification. Each start command runs refreshNotices. That method
 * reads a user id from the WebView cookies and sends it to the server with the last stored version
 * key. When the returned key differs, the old badge is cleared, a new one is shown for a positive
 * count, and the key is saved. Every run ends by setting an alarm that starts the service again
 * five minutes later. A broadcast receiver clears the badge whenever the app asks for it.
 */
package com.mirito.szsports.push;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.CookieManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.common.core.log.LogUtils;
import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.NoticeStatus;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.ui.MainActivity;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NoticeService extends Service {

    private final String tag = getClass().getSimpleName();

    /**
     * Static, so every instance shares it; it is set again on each refresh before the alarm is
     * scheduled.
     */
    private static AlarmManager alarmManager = null;
    /**
     * Holds the key read from preferences just before a request, so the callback can compare the
     * server's key against it.
     */
    private String lastVersionKey;
    private NotificationManager notificationManager;
    /**
     * Used both for the foreground notification and for MIUI notices. showNotification increments
     * it, so with the start value the foreground notification uses 10001 and the first notice
     * cancels 10001, then posts as 10002.
     */
    private int notificationId = 10001;

    /**
     * Registered in onCreate and unregistered in onDestroy; MainActivity sends this action on
     * every onStart, so opening the app removes the badge.
     */
    public BroadcastReceiver badgeClearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_clear_badge")) {
                clearNotification();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and above, a service started with startForegroundService must call startForeground,
        // and the channel has to exist before a notification can use its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel();
            startForeground(notificationId, new NotificationCompat.Builder(this, NoticeService.class.getName()).build());
        }
        IntentFilter filter = new IntentFilter("action_clear_badge");
        registerReceiver(badgeClearReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(badgeClearReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug(tag, "=======================StartNoticeService=============================");
        // Fetched again on every start because onCreate only sets it on O and above, and the show
        // and clear helpers need it on every version.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        refreshNotices();
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    private void refreshNotices() {
        long lastRefresh = PreferenceUtils.getLong(this, "last_refresh_time", 0L);
        // If the stored refresh time is, for example, 3000 ms old, the server check is skipped,
        // but the alarm below is still set.
        if (Calendar.getInstance().getTimeInMillis() - lastRefresh < 5000L) {
            LogUtils.debug(tag, "Less than minimum interval.");
        } else if (MyApplication.isAppInBackground(MyApplication.getInstance().getApplicationContext())) {
            String userId = getUserIdFromCookie(AppConstants.host);
            // An empty id means there is no user_id cookie, so any badge left over is cleared.
            if (!TextUtils.isEmpty(userId)) {
                // Null when no key is stored, for example after MainActivity resets it on a user
                // change; equalsIgnoreCase(null) is false, so the next server key always counts as
                // new.
                lastVersionKey = PreferenceUtils.getString(this, AppConstants.versionCodePref, null);
                RetrofitClient.getService().getNewNoticeStatus(userId, lastVersionKey).enqueue(new Callback<CommonResult<NoticeStatus>>() {
                    @Override
                    public void onFailure(Call<CommonResult<NoticeStatus>> call, Throwable t) {

                    }

                    @Override
                    public void onResponse(Call<CommonResult<NoticeStatus>> call, Response<CommonResult<NoticeStatus>> response) {
                        // Two checks: the HTTP status, then the success flag in the body. A
                        // non-2xx response changes nothing.
                        if (response.isSuccessful()) {
                            if (response.body().isSuccessful()) {
                                String versionKey = response.body().getInfo().getVersionKey();
                                // An unchanged key leaves the current badge as it is, so the same
                                // content is never reported twice.
                                if (!versionKey.equalsIgnoreCase(lastVersionKey)) {
                                    clearNotification();
                                    if (response.body().getInfo().getNewSum() > 0) {
                                        showNotification(response.body().getInfo().getNewSum());
                                    }
                                    // The new key is stored only after the badge has been updated.
                                    PreferenceUtils.putString(NoticeService.this, AppConstants.versionCodePref, response.body().getInfo().getVersionKey());
                                }
                            } else {
                                // A failure reported by the server removes the badge.
                                clearNotification();
                            }
                        }
                    }
                });

            } else {
                clearNotification();
            }
        }

        // Schedule the next check in five minutes
        LogUtils.debug(tag, "Set new alarm.");
        long current = System.currentTimeMillis();
        Intent serviceIntent = new Intent(this, NoticeService.class);
        // The intent and request code are the same each time, so the PendingIntent is the same and
        // set replaces the earlier alarm instead of adding another.
        PendingIntent pIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; 300000 ms is five minutes.
        alarmManager.set(AlarmManager.RTC_WAKEUP, current + 300000L, pIntent);
    }

    private void showNotification(int newSum) {
        // On MIUI the count travels on a posted notification; elsewhere ShortcutBadger sets the
        // count directly with no notification.
        if (AppUtils.isMiui()) {
            // Cancels the previous notice before taking a new id, so at most one notice is
            // visible.
            notificationManager.cancel(notificationId);
            notificationId++;
            Intent mainIntent = new Intent(this, MainActivity.class);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name)).setContentText("苏体通发布了新内容，点击查看").setSmallIcon(R.drawable.ic_launcher).setContentIntent(mainPendingIntent)
                    .setAutoCancel(true).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            // Uses the same channel id as the foreground notification; creating a channel that
            // already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
                builder.setChannelId(NoticeService.class.getName());
            }
            Notification note = builder.build();
            // The count is attached to the notification before it is posted.
            ShortcutBadger.applyNotification(getApplicationContext(), note, newSum);
            notificationManager.notify(notificationId, note);
        } else {
            ShortcutBadger.applyCount(this, newSum);
        }
    }

    /**
     * Takes the same MIUI branch as showNotification, cancelling whatever id is current.
     */
    private void clearNotification() {
        if (AppUtils.isMiui()) {
            notificationManager.cancel(notificationId);
        } else {
            ShortcutBadger.removeCount(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The channel id is the class name; high importance allows sound and heads-up display for
        // these notices.
        NotificationChannel channel = new NotificationChannel(NoticeService.class.getName(), "新内容发布", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    // Reads the user_id value from the WebView cookies of the given url
    public String getUserIdFromCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns pairs in the form "name=value; name=value", or null or empty when no
        // cookies are set.
        String cookieStr = cookieManager.getCookie(url);
        if (TextUtils.isEmpty(cookieStr)) {
            return "";
        }
        String[] cookies = cookieStr.split("; ");
        for (int i = 0; i < cookies.length; i++) {
            // This is a substring test, and the first cookie that contains user_id decides the
            // result.
            if (cookies[i].contains("user_id")) {
                String[] userIdCookie = cookies[i].split("=");
                // For example, "user_id=42" splits into ["user_id","42"] and gives "42";
                // "user_id=" splits into one part and gives "".
                return userIdCookie != null && userIdCookie.length > 1 ? userIdCookie[1] : "";
            }
        }
        return "";
    }
}
