/*
 * Runs one online marathon tracking session: it waits for location permission and GPS, starts a
 * trace service session and, once the server accepts a start request, gathers points, shows a
 * countdown and then live time, distance and pace or speed. A task that reposts itself on the main
 * thread polls processed history track and distance every ten seconds while gathering, drawing the
 * route and checking the finish and twelve-hour limits. Progress is saved to MarathonCache every
 * four seconds so an interrupted kind-1 session can be resumed after the trace service starts.
 * Finishing uploads the result, stops gathering and then stops the trace, whose stop callback
 * closes the activity; screen, lock-screen and progress state go to other components through
 * broadcasts.
 */
package com.mirito.szsports.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.track.DistanceRequest;
import com.baidu.trace.api.track.DistanceResponse;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.SortType;
import com.baidu.trace.model.TransportMode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.core.log.LogUtils;
import com.common.core.ui.ToastUtils;
import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.CurrentLocation;
import com.mirito.szsports.bean.Marathon;
import com.mirito.szsports.bean.MarathonSingleCache;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.cache.MarathonCache;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.MapController;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.map.MarkerIcons;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.receiver.WakeLockReceiver;
import com.mirito.szsports.sensorimage.OrientationSensor;
import com.mirito.szsports.ui.base.BaseActivity;
import com.mirito.szsports.view.SlideToUnlockView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 马拉松在线轨迹追踪页面
 */
public class TracingActivity extends BaseActivity {

    /**
     * Set in onCreate and returned by getInstance; onDestroy clears it only when the trace had
     * reached the running state.
     */
    private static TracingActivity instance = null;

    private final String tag = getClass().getSimpleName();

    /**
     * Seconds shown on the timer: time since startTime plus totalTime carried over from earlier
     * segments, recomputed each second by timeTask.
     */
    private int elapsedTime = 0; //已耗时间
    /**
     * Distance shown and cached; starts at completedDistance and is replaced by each distance
     * query result plus completedDistance, capped at totalDistance when a target exists.
     */
    private double distance = 0;
    /**
     * Latest speed from the location listener, replaced only when a fix reports one; speedTask
     * turns it into pace or a one-decimal speed.
     */
    private double speed = 0;
    /**
     * Seconds per distance unit derived from speed, forced to zero when speed is at most 1.
     */
    private int pace = 0; //配速
    private double totalDistance = 0;
    private double completedDistance = 0; //断点以前走过的距离
    /**
     * Time already spent in earlier segments, taken from the server or cached record and added to
     * the live timer.
     */
    private int totalTime = 0;
    /**
     * One-based page of the history query; advanced while more points remain and reset to 1 after
     * the last page.
     */
    private int pageIndex = 1;
    /**
     * Epoch seconds when this session's timer started, or the cached start when resumed; stays
     * zero until the countdown ends, which keeps PeriodicTask from querying.
     */
    private int startTime = 0;
    /**
     * Lower bound of the next history window; moves to endTime after each complete history fetch
     * so only newer points are requested.
     */
    private int trackStartTime = 0;
    /**
     * Upper bound for both history and distance queries, set to the current epoch second in
     * queryTrackData.
     */
    private int endTime = 0;
    /**
     * A value of -1 means the item has no target: progress is hidden and no automatic finish at
     * totalDistance happens.
     */
    private double remainingDistance = 0;
    /**
     * 0 shows pace as mm:ss, any other value shows speed; set from the marathon info in
     * loadMarathon.
     */
    private int kind = 0;
    /**
     * True when the user chose to continue a cached session, so scheduleTimers reuses the cached
     * start time instead of now.
     */
    private boolean resumed = false;

    private NotificationManager notificationManager = null;
    /**
     * Post-incremented for every fence alarm, so each alarm gets its own notification id starting
     * at 1 instead of replacing the last one.
     */
    private int notificationId = 1;
    /**
     * Built in buildNotification and attached to the Trace so the trace service runs with a
     * foreground notification.
     */
    private Notification traceNotification = null;
    private PowerManager powerManager = null;
    /**
     * Partial wake lock created on the first receiver registration and handed to WakeLockReceiver.
     */
    private PowerManager.WakeLock wakeLock = null;

    private WakeLockReceiver screenReceiver = null;

    public LBSTraceClient traceClient = null;    //鹰眼轨迹服务  基础功能客户端入口类
    public Trace trace = null;                   //轨迹  基础类
    public String entityName = null;             //设备标识

    private MapController mapController = null;

    private OnTraceListener traceListener = null; //开启服务结果监听器
    private OnTrackListener trackListener = null; //查询数据结果监听器

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so its
     * posts run on the main thread; PeriodicTask is posted here.
     */
    private MainHandler uiHandler = new MainHandler();
    private PeriodicTask periodicTask = null;
    private Vibrator vibrator;
    private OrientationSensor sensorHelper;
    private AlertDialog gpsDialog; //提示开启GPS定位

    public LocationClient locationClient = null;

    /**
     * Reused across pages; queryHistoryTrack sets every field again before each call.
     */
    private HistoryTrackRequest historyRequest = new HistoryTrackRequest();    //历史轨迹请求实例
    /**
     * Route accumulated across all history fetches. Its size gates the first distance query and
     * decides whether the location listener moves the camera.
     */
    private List<LatLng> trackPoints = new ArrayList<>();
    private SortType sortType = SortType.asc;
    /**
     * Replaced with a fresh instance on every distance query.
     */
    private DistanceRequest distanceRequest = new DistanceRequest();    //里程计算请求实例

    /**
     * Stays true across all pages of one history fetch, so queryTrackData does not start a second
     * overlapping fetch.
     */
    private boolean historyQuerying = false;
    /**
     * Set before a distance query and cleared in its callback, so only one distance request is in
     * flight.
     */
    private boolean distanceQuerying = false;
    public boolean receiverRegistered = false; //屏幕状态广播是否已注册
    public boolean traceStarted = false;
    public boolean gathering = false;        //设备采集轨迹数据 标志位
    private boolean traceStarting = false;
    /**
     * True once the trace service start succeeded; blocks a second startTracing and gates the
     * mapController calls in the lifecycle methods.
     */
    private boolean traceRunning = false;
    /**
     * Guards uploadRecord against parallel uploads; cleared in both the response and failure
     * callbacks.
     */
    private boolean uploading = false;
    /**
     * Set after a successful upload so later finish triggers from the distance callback do
     * nothing.
     */
    private boolean finished = false;
    /**
     * True from the moment the countdown starts until finish or abandonment; while true, back and
     * the header button refuse to leave.
     */
    private boolean running = false;
    private boolean periodicActive = true; //周期获取点线程激活状态
    /**
     * Text for the final dialog and notification; replaced when the target distance is reached or
     * the time limit is hit.
     */
    private String finishMessage = "追踪结束！";

    private String userId; //我的id
    private String marathonId; //当前马拉松项目id
    private MarathonSingleRecord marathonRecord;
    /**
     * Persisted snapshot of the session; speedTask writes the latest distance into it and saves
     * it.
     */
    private MarathonSingleCache cache;

    /**
     * Updated by every location fix and passed to drawTrace with the route.
     */
    private LatLng currentLatLng; //当前位置的经纬度

    private TextView distanceView, distanceUnitView;
    private TextView timingView;
    private TextView speedView, speedUnitView;
    private Button switchButton; //开始按钮
    private SlideToUnlockView slideFinish; //右滑动结束采集
    private RelativeLayout countDownLayout; //倒计时容器
    private TextView countDownText;
    private LinearLayout progressLayout;
    private TextView progressText; //里程进度百分比
    private TextView setLockScreenText; //打开锁屏设置
    private LinearLayout lockSettingLayout, screenLockExtra;
    private CheckBox screenLockSwitch;
    private Button screenLockCheck;
    private ImageButton lockSettingBack;
    private TimerTask timeTask, speedTask;
    private Timer timer;

    private AtomicInteger requestCounter = new AtomicInteger(); //当前请求tag标签用来标记请求  可保持唯一标识

    /**
     * Passed to the Trace and to every history and distance request.
     */
    private final int serviceId = 165178;
    /**
     * Points per history page; the paging check compares the total with pageIndex * pageSize.
     */
    private final int pageSize = 1000;
    private final int packInterval = 10;
    /**
     * Passed to traceClient.setInterval as the gather interval, ahead of packInterval.
     */
    private final int gatherInterval = 2;
    /**
     * Seconds between PeriodicTask runs; multiplied by 1000 for postDelayed.
     */
    private final int checkInterval = 10;

    /**
     * Compared with the session length (elapsedTime minus totalTime) and with the age of a cached
     * record.
     */
    private final int maxDuration = 60 * 60 * 12; //大于12小时后强制结束
    /**
     * Number of route points required before distance queries start.
     */
    private final int minPointCount = 5;

    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their own
     * results apart.
     */
    private final int permissionRequestCode = 0x7f;
    private final int locationSettingsRequestCode = 0x80;

    /**
     * Called after the permission grant, after returning from location settings and on every
     * PeriodicTask run. With GPS on it starts tracing once, as the two flags block a repeat while
     * a start is pending or done; with GPS off it shows the blocking dialog, whose cancel button
     * leaves the activity.
     */
    private synchronized void checkLocationState() {
        if (MyApplication.getInstance().isGpsEnabled()) {
            if (!traceRunning && !traceStarting) {
                startTracing();
            }
            gpsDialog.dismiss();
        } else {
            if (!gpsDialog.isShowing()) {
                gpsDialog.show();
            }
        }
    }

    /**
     * Builds a fresh client with the shared locationListener; onStart and onStop start and stop
     * whichever client the field holds at that moment. Fixes are requested every 5000 ms.
     */
    private void initLocationClient() {
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式
        option.setCoorType("bd09ll");        //设置返回经纬度类型  bd09ll:百度加密经纬度坐标
        option.setScanSpan(5000);     //设置发起定位请求的间隔，单位ms
        option.setOpenGps(true);      //设置是否使用gps
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false); //设置是否需要过滤gps仿真结果
        locationClient.setLocOption(option);
    }

    /**
     * Returns null before onCreate and after a session that reached the running state is
     * destroyed.
     */
    public static TracingActivity getInstance() {
        return instance;
    }

    /**
     * Sends the finish request with the last known position. The guard makes repeat calls no-ops
     * while one is in flight or after success, since the distance callback can call this on every
     * poll once the target or time limit is passed. showProgress only controls showing the loading
     * view and hiding it on the response path.
     */
    private synchronized void uploadRecord(final boolean showProgress) {
        if (uploading || finished) return;
        uploading = true;
        if (showProgress) {
            showLoading();
        }
        // CurrentLocation is kept current by the location listener and by the last history point.
        RetrofitClient.getService().finishTrace(userId, marathonRecord.getToken(), CurrentLocation.latitude,
                CurrentLocation.longitude, entityName).enqueue(new Callback<CommonResult<Void>>() {
            @Override
            public void onResponse(Call<CommonResult<Void>> call, Response<CommonResult<Void>> response) {
                if (response.isSuccessful()) {
                    if (response.body().isSuccessful()) {
                        // Clearing running first makes the timer tasks skip their work even if a
                        // run is already queued on the UI thread.
                        running = false;
                        timeTask.cancel();
                        speedTask.cancel();
                        timer.cancel();
                        // Broadcasts the finish, posts the finish notification and removes the
                        // saved snapshot so it is not offered for resumption later.
                        sendBroadcast(new Intent(AppConstants.actionMarathonFinish));
                        showFinishNotification();
                        MarathonCache.removeMarathonRecord();
                        // The dialog cannot be cancelled, so it closes only through its button,
                        // which returns the result URL to the caller and stops the trace; the
                        // activity then finishes in onStopTraceCallback.
                        new AlertDialog.Builder(TracingActivity.this).setTitle("提示")
                                .setMessage(finishMessage)
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra(AppConstants.extraMarathonResultUrl,
                                                marathonRecord.getUrl());
                                        setResult(Activity.RESULT_OK, intent);
                                        stopTracing();
                                    }
                                }).show();
                        // Set before stopGather so any later distance callback returns at the
                        // guard.
                        finished = true;
                        traceClient.stopGather(traceListener);
                    } else {
                        // On a rejected request uploading is cleared below and the session keeps
                        // running, so the user can slide again.
                        ToastUtils.show(response.body().getErrorMessage());
                    }
                } else {
                    ToastUtils.show(R.string.msg_network_error);
                }
                if (showProgress) {
                    hideLoading();
                }
                uploading = false;
            }

            @Override
            public void onFailure(Call<CommonResult<Void>> call, Throwable error) {
                ToastUtils.show(R.string.msg_network_error);
                error.printStackTrace();
                hideLoading();
                uploading = false;
            }
        });

    }

    /**
     * Runs once GPS is on and permission is granted. The notification is built before the Trace so
     * it can be attached, and the listeners are created before startTrace passes traceListener.
     * traceStarting is cleared in onStartTraceCallback whatever its result.
     */
    private synchronized void startTracing() {
        if (traceStarting) return;
        traceStarting = true;
        showLoading();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        buildNotification();
        initListeners();
        // The client from onCreate is already started; its replacement takes over its updates.
        locationClient.stop();
        initLocationClient();
        locationClient.start();

        // entityName must be set before the Trace is built, and before startTrace and
        // finishTrace send it.
        entityName = MyApplication.getInstance().getUuid(); //手机唯一标识

        traceClient = new LBSTraceClient(this);
        traceClient.setInterval(gatherInterval, packInterval); //设置采集定位周期时间间隔 和  打包上传定位时间
        trace = new Trace(serviceId, entityName); //实例化轨迹服务
        trace.setNotification(traceNotification); //设置service运行状态，为前台状态

        // Icons and the map binding are prepared before the trace starts, because the history
        // callback draws through mapController.
        MarkerIcons.initIcons();
        mapController = MapController.getInstance();
        mapController.bindMapView((MapView) findViewById(R.id.tracing_mapView));
        mapController.moveToCurrentLocation();
        traceClient.startTrace(trace, traceListener);
        // Keeps the screen on while this window is visible during tracing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Binds views and wires every user control; gpsDialog is created here, so checkLocationState
     * must not run before this method.
     */
    private void initViews() {
        getHeader().setTitle(R.string.title_marathon_online);
        getHeader().getLeftView().setOnClickListener(new View.OnClickListener() {
            // The header back button follows the same rule as onBackPressed, except that it does
            // not close the lock settings panel.
            @Override
            public void onClick(View v) {
                if (running) {
                    ToastUtils.show(R.string.msg_finish_tracing_first);
                } else {
                    stopTracing();
                }
            }
        });
        getHeader().getRightView().setVisibility(View.VISIBLE);

        distanceView = (TextView) findViewById(R.id.distance);
        distanceUnitView = (TextView) findViewById(R.id.distance_unit);
        timingView = (TextView) findViewById(R.id.timing);
        speedView = (TextView) findViewById(R.id.speed);
        speedUnitView = (TextView) findViewById(R.id.speed_unit);
        switchButton = (Button) findViewById(R.id.switching);
        slideFinish = (SlideToUnlockView) findViewById(R.id.slide_finish);
        countDownLayout = (RelativeLayout) findViewById(R.id.count_down);
        countDownText = (TextView) findViewById(R.id.count_down_text);
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
        progressText = (TextView) findViewById(R.id.progress);
        setLockScreenText = (TextView) findViewById(R.id.set_lock_screen);
        lockSettingLayout = (LinearLayout) findViewById(R.id.lock_setting);
        screenLockSwitch = (CheckBox) findViewById(R.id.screen_lock_switch);
        screenLockCheck = (Button) findViewById(R.id.screen_lock_check);
        lockSettingBack = (ImageButton) findViewById(R.id.lock_setting_back);
        screenLockExtra = (LinearLayout) findViewById(R.id.screen_lock_extra);

        slideFinish.setOnSlideListener(new SlideToUnlockView.SlideListener() {
            @Override
            public void onSlideProgress(int progress) {

            }

            @Override
            public void onSlideComplete() {
                if (running) { //是否点击了开始按钮
                    String message;
                    // Only the message differs; both texts lead to the same actions. A distance of
                    // 1 or less counts as nothing run.
                    if (distance <= 1) {
                        message = "里程为0，是否确定结束并上传成绩?";
                    } else {
                        message = "是否确定结束并上传成绩?";
                    }
                    new AlertDialog.Builder(TracingActivity.this).setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("上传成绩", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!uploading) {
                                        // Passing true shows the loading view while the request
                                        // runs.
                                        uploadRecord(true);
                                    }
                                }
                            }).setNeutralButton("放弃成绩", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Abandoning needs a second confirmation; on OK the timers stop and
                            // the saved snapshot is deleted before the trace stops, and no finish
                            // request is sent.
                            new AlertDialog.Builder(TracingActivity.this).setTitle("提示")
                                    .setMessage("放弃成绩不会扣除参赛次数，确定要放弃吗？")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            running = false;
                                            timeTask.cancel();
                                            speedTask.cancel();
                                            timer.cancel();
                                            MarathonCache.removeMarathonRecord();
                                            stopTracing();
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                            // The first dialog closes as soon as the confirmation appears.
                            dialog.dismiss();
                        }
                    }).setNegativeButton("继续跑步", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
                // The slider is reset after every slide, whether the user confirms, abandons,
                // continues, or slid while not running.
                slideFinish.reset();
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while running; the button is also hidden once the countdown starts.
                if (!running) {
                    showLoading();
                    MarathonCache.hasMarathonRecord();
                    // Asks the server to open a record for this item with the current position and
                    // device id; the literal 3 is passed as is.
                    RetrofitClient.getService().startTrace(userId, marathonId, 3,
                            CurrentLocation.latitude, CurrentLocation.longitude, entityName
                    ).enqueue(new Callback<CommonResult<MarathonSingleRecord>>() {
                        @Override
                        public void onResponse(Call<CommonResult<MarathonSingleRecord>> call, Response<CommonResult<MarathonSingleRecord>> response) {
                            if (response.isSuccessful()) {
                                // The server message is toasted on every successful HTTP response,
                                // accepted or not.
                                ToastUtils.show(response.body().getErrorMessage());
                                if (response.body().isSuccessful()) {
                                    // Seeds the session from the record: distance starts at
                                    // completedDistance so this segment continues the earlier
                                    // total. The snapshot created here is saved by speedTask, and
                                    // its start time is set in scheduleTimers.
                                    marathonRecord = response.body().getInfo();
                                    remainingDistance = marathonRecord.getRemainingDistance();
                                    totalDistance = marathonRecord.getTotalDistance();
                                    completedDistance = marathonRecord.getCompletedDistance();
                                    totalTime = marathonRecord.getTotalTime();
                                    distance = completedDistance;
                                    cache = new MarathonSingleCache();
                                    cache.setMarathonSingleRecord(marathonRecord);
                                    cache.setUserId(userId);
                                    // Gathering starts only after the server accepted; its
                                    // callback starts the countdown.
                                    traceClient.startGather(traceListener);
                                    hideLoading();
                                } else {
                                    // A rejection, an HTTP error or a network failure stops the
                                    // trace and closes the activity.
                                    stopTracing();
                                }
                            } else {
                                ToastUtils.show(R.string.msg_network_error);
                                stopTracing();
                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResult<MarathonSingleRecord>> call, Throwable error) {
                            ToastUtils.show(R.string.msg_network_error);
                            error.printStackTrace();
                            hideLoading();
                            stopTracing();
                        }
                    });
                }
            }
        });
        setLockScreenText.setOnClickListener(clickListener);
        lockSettingBack.setOnClickListener(clickListener);
        screenLockCheck.setOnClickListener(clickListener);

        // The lock screen preference defaults to true; the extra section is shown only while it is
        // enabled.
        boolean showLockScreen = PreferenceUtils.getBoolean(this, AppConstants.showLockScreenPref, true);
        if (showLockScreen) {
            screenLockSwitch.setChecked(true);
            screenLockExtra.setVisibility(View.VISIBLE);
        } else {
            screenLockSwitch.setChecked(false);
            screenLockExtra.setVisibility(View.INVISIBLE);
        }
        // The permission-editor shortcut is offered only when AppUtils.isMiui() returns true.
        if (AppUtils.isMiui()) {
            screenLockCheck.setVisibility(View.VISIBLE);
        } else {
            screenLockCheck.setVisibility(View.GONE);
        }
        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    screenLockExtra.setVisibility(View.VISIBLE);
                } else {
                    // Turning the switch off also asks any open lock screen to close.
                    sendBroadcast(new Intent(AppConstants.actionFinishLock));
                    screenLockExtra.setVisibility(View.INVISIBLE);
                }
                PreferenceUtils.putBoolean(TracingActivity.this, AppConstants.showLockScreenPref, isChecked);
            }
        });

        // Not cancellable: the user either opens location settings, which re-checks the state in
        // onActivityResult, or cancels, which stops tracing.
        gpsDialog = new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.msg_gps_required)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTracing();
                    }
                })
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, locationSettingsRequestCode);
                        dialog.dismiss();
                    }
                }).setCancelable(false).create();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Orientation changes rotate the map; the null check covers angles arriving before
        // startTracing binds the map controller.
        sensorHelper = new OrientationSensor(this);
        sensorHelper.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onAngleChanged(float angle) {
                if (mapController != null) {
                    mapController.setRotation(angle);
                }
            }
        });
    }

    /**
     * Shared handler for the lock-setting link, the panel back button and the permission shortcut,
     * told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lock_setting_back:
                    toggleLockSettings(false);
                    break;
                case R.id.set_lock_screen:
                    toggleLockSettings(true);
                    break;
                case R.id.screen_lock_check:
                    if (AppUtils.isMiui()) {
                        // If no activity handles this action, startActivity throws and the user is
                        // told to open the setting by hand.
                        try {
                            Intent intent = new Intent();
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("extra_pkgname", getPackageName());
                            startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.show("暂不支持该机型跳转，请手动前往");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called from onStartGatherCallback. Shows 3 at once, ticks every 500 ms over 3000 ms and
     * shows Go at the end. startTimers runs right away, so running becomes true and the slider
     * replaces the start button during the countdown, while the timer tasks are scheduled only
     * when it ends.
     */
    private void startCountDown() {
        countDownLayout.setVisibility(View.VISIBLE);
        countDownText.setText(String.valueOf(3));
        ObjectAnimator.ofFloat(countDownText, "scaleY", new float[]{0, 1.3f, 1}).setDuration(400).start();
        new CountDownTimer(3000, 500) {
            long lastSecond = 3;

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to find which second is in progress and redraws only when it drops.
                // Example: at 1990 ms left, (1990 + 1000) / 1000 = 2 is below 3, so lastSecond
                // becomes 2 and the label shows (1990 + 500) / 1000 = 2; the tick near 1500 ms
                // also gives 2 and is skipped.
                long second = (millisUntilFinished + 1000) / 1000;
                if (second < lastSecond) {
                    lastSecond = second;
                    second = (millisUntilFinished + 500) / 1000;
                    countDownText.setText(String.valueOf(second));
                    ObjectAnimator.ofFloat(countDownText, "scaleY", new float[]{0, 1.3f, 1}).setDuration(400).start();
                }
            }

            @Override
            public void onFinish() {
                countDownText.setText("Go");
                AnimatorSet scaleAnimatorSet = new AnimatorSet();
                scaleAnimatorSet.playTogether(
                        ObjectAnimator.ofFloat(countDownText, "scaleY", new float[]{0, 1.3f, 1}),
                        ObjectAnimator.ofFloat(countDownText, "scaleX", new float[]{0, 1.3f, 1})
                );
                scaleAnimatorSet.setDuration(600).start();

                // Fades the overlay out and hides it at the end so it stops covering the screen.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(new Animator[]{
                        ObjectAnimator.ofFloat(countDownLayout, "alpha", new float[]{1, 0})
                });
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        countDownLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                animatorSet.setDuration(600).start();
                // The clock starts only after the countdown, so those three seconds are not
                // counted.
                scheduleTimers();
            }
        }.start();

        startTimers();
    }

    /**
     * Creates the timer and both tasks without scheduling them; scheduleTimers does that after the
     * countdown. Each task hops to the UI thread and checks running there, so a stopped session
     * stops updating even if a run is pending.
     */
    private void startTimers() {
        timer = new Timer();
        running = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timeTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            // Example: startTime 1000, now 1060 and totalTime 300 give 1060 - 1000
                            // + 300 = 360 seconds on screen.
                            elapsedTime = (int) (System.currentTimeMillis() / 1000);
                            elapsedTime = elapsedTime - startTime + totalTime;
                            timingView.setText(AppUtils.formatDuration(elapsedTime));
                        }
                    }
                });
            }
        };
        speedTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            String speedStr = null;
                            // Kind 0 shows pace. Example: speed 10 gives 1 / 10 * 3600 = 360
                            // seconds, shown as 06:00; a speed at or below 1 shows 00:00. Other
                            // kinds show speed with one decimal, such as 10.0.
                            if (kind == 0) {
                                if (speed <= 1) {
                                    pace = 0;
                                } else {
                                    pace = (int) (1 / speed * 3600);
                                }
                                String mm = String.valueOf(pace / 60);
                                if (mm.length() <= 1) mm = "0" + mm;
                                String ss = String.valueOf(pace % 60);
                                if (ss.length() <= 1) ss = "0" + ss;
                                speedStr = mm + ":" + ss;
                            } else {
                                speedStr = String.format("%.1f", speed);
                            }
                            speedView.setText(speedStr);
                            // The same text is broadcast for other screens, and the current
                            // distance is saved to the cache every four seconds;
                            // checkUnfinishedRecord reads this snapshot after an interrupted
                            // session.
                            Intent intent = new Intent(AppConstants.actionMarathonSpeed);
                            intent.putExtra("speed", speedStr);
                            sendBroadcast(intent);
                            cache.setDistance(distance);
                            MarathonCache.saveMarathonRecord(cache);
                        }
                    }
                });
            }
        };
        switchButton.setVisibility(View.GONE);
        slideFinish.setVisibility(View.VISIBLE);
        // Vibrates once with this pattern (index -1 means no repeat) to signal the start.
        long[] vibrationPattern = new long[]{150, 200, 150, 400};
        vibrator.vibrate(vibrationPattern, -1);
    }

    /**
     * A resumed session keeps the cached start time so the clock continues; a new one records now
     * in the cache. trackStartTime is aligned to startTime so the first history fetch covers the
     * whole session. The time task runs every second and the speed task every four seconds, both
     * starting at once.
     */
    private void scheduleTimers() {
        if (resumed) {
            startTime = cache.getStartTime();
        } else {
            startTime = (int) (System.currentTimeMillis() / 1000);
            cache.setStartTime(startTime);
        }
        // Opens the lock screen if the screen is already off at this point.
        showLockScreenActivity();
        trackStartTime = startTime;
        timer.schedule(timeTask, 0, 1000);
        timer.schedule(speedTask, 0, 4 * 1000);
        updateDisplay();
    }


    /**
     * Reads the user and item ids from the launching intent; without an item id nothing is
     * requested and kind stays 0. On success it applies the countdown background when an image URL
     * is given and picks the unit label matching kind.
     */
    private void loadMarathon() {
        userId = getIntent().getStringExtra(AppConstants.extraUserId);
        marathonId = getIntent().getStringExtra(AppConstants.extraMarathonItemId);
        if (TextUtils.isEmpty(marathonId)) return;
        RetrofitClient.getService().getMarathonInfo(marathonId).enqueue(new Callback<CommonResult<Marathon>>() {
            @Override
            public void onResponse(Call<CommonResult<Marathon>> call, Response<CommonResult<Marathon>> response) {
                if (response.isSuccessful()) {
                    if (response.body().isSuccessful()) {
                        Marathon marathon = response.body().getInfo();
                        String photo = marathon.getCountDownBg();
                        if (!TextUtils.isEmpty(photo)) {
                            Glide.with(TracingActivity.this).load(photo).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    countDownLayout.setBackgroundDrawable(resource);
                                }
                            });
                        }
                        kind = marathon.getKind();
                        if (kind == 0) {
                            speedUnitView.setText(R.string.time_per_km);
                        } else {
                            speedUnitView.setText(R.string.km_per_hour);
                        }
                    } else {
                        ToastUtils.show(response.body().getErrorMessage());
                    }
                } else {
                    ToastUtils.show(R.string.msg_network_error);
                }
            }

            @Override
            public void onFailure(Call<CommonResult<Marathon>> call, Throwable error) {
                ToastUtils.show(R.string.msg_network_error);
            }
        });
    }


    /**
     * Creates both SDK listeners; this must run before startTrace, startGather and any query,
     * since they all pass these fields.
     */
    private void initListeners() {
        trackListener = new OnTrackListener() {
            @Override
            public void onDistanceCallback(DistanceResponse response) {
                super.onDistanceCallback(response);
                // Status 0 means success. The returned distance covers only this session, from
                // startTime, so completedDistance from earlier segments is added.
                if (response.getStatus() == 0) {
                    distance = response.getDistance() + completedDistance;
                    // Example: totalDistance 42195 and a sum of 42300 cap the display at 42195 and
                    // upload with the completion message. Without a target (-1) only the
                    // twelve-hour check applies, as elapsedTime - totalTime is the current session
                    // length in seconds.
                    if (remainingDistance != -1 && distance > totalDistance) {
                        distance = totalDistance;
                        finishMessage = "比赛已完成，追踪结束！";
                        uploadRecord(true);
                    } else if (elapsedTime - totalTime >= maxDuration) {
                        finishMessage = "本次追踪超过12小时，强制结束！";
                        uploadRecord(true);
                    }
                    updateDisplay();
                } else {
                    ToastUtils.show(response.getMessage());
                }
                // Cleared on error too, so the next PeriodicTask run can ask again.
                distanceQuerying = false;
            }

            @Override
            public void onHistoryTrackCallback(final HistoryTrackResponse response) {
                int total = response.getTotal();
                // A non-zero status or a total of 0 ends the fetch at once and leaves
                // trackStartTime unchanged, so the same window is asked for again later.
                if (response.getStatus() != 0) {
                    ToastUtils.show(response.getMessage());
                } else if (total > 0) {
                    List<TrackPoint> points = response.getTrackPoints();
                    if (points != null) {
                        for (TrackPoint point : points) {
                            // Points for which AppUtils.bothZero returns true are left out of the
                            // route.
                            if (!AppUtils.bothZero(point.getLocation().getLatitude(),
                                    point.getLocation().getLongitude())) {
                                trackPoints.add(MapController.toLatLng(point.getLocation()));
                            }
                        }
                    }

                    // Paging example: with 2500 points, page 1 satisfies 2500 > 1000 and asks for
                    // page 2, page 2 satisfies 2500 > 2000 and asks for page 3, page 3 fails 2500
                    // > 3000 and falls through to drawing. historyQuerying stays true throughout
                    // because the early return skips its reset.
                    if (total > pageIndex * pageSize) {
                        historyRequest.setPageIndex(++pageIndex);
                        queryHistoryTrack();
                        return;
                    }

                    // The last point of the final page updates CurrentLocation, which the finish
                    // request sends.
                    if (points != null && points.size() > 0) {
                        TrackPoint point = points.get(points.size() - 1);
                        CurrentLocation.locTime = point.getLocTime();
                        CurrentLocation.latitude = point.getLocation().getLatitude();
                        CurrentLocation.longitude = point.getLocation().getLongitude();
                    }
                    // The whole accumulated route is redrawn on each completed fetch.
                    mapController.drawTrace(trackPoints, sortType, currentLatLng, false);

                    // The next fetch starts where this window ended, and paging restarts at 1.
                    trackStartTime = endTime;
                    pageIndex = 1;
                }
                historyQuerying = false;
            }
        };

        traceListener = new OnTraceListener() {
            @Override
            public void onBindServiceCallback(int errorNo, String message) {
                if (errorNo != 0) ToastUtils.show(message);
                LogUtils.info(tag, String.format("onBindServiceCallback, errorNo:%d, message:%s ", errorNo, message));
            }

            @Override
            public void onInitBOSCallback(int errorNo, String message) {
                ToastUtils.show(message);
                LogUtils.info(tag, String.format("onInitBOSCallback, errorNo:%d, message:%s ", errorNo, message));
            }

            // Only message numbers 3 and 4 are treated as fence alarms, 3 labelled cloud and 4
            // local; other numbers, or an alarm without details, are only toasted. The alarm time
            // is in seconds and multiplied by 1000L so the product is computed as a long.
            @Override
            public void onPushCallback(byte messageNo, PushMessage message) {
                if (messageNo < 0x03 || messageNo > 0x04) {
                    ToastUtils.show(message.getMessage());
                    return;
                }
                FenceAlarmPushInfo alarmPushInfo = message.getFenceAlarmPushInfo();
                if (null == alarmPushInfo) {
                    ToastUtils.show(message.getMessage());
                    return;
                }

                StringBuffer alarmInfo = new StringBuffer();
                alarmInfo.append("您于").append(AppUtils.formatTime(alarmPushInfo.getCurrentPoint().getLocTime() * 1000L))
                        .append(alarmPushInfo.getMonitoredAction() == MonitoredAction.enter ? "进入" : "离开")
                        .append(messageNo == 0x03 ? "云端" : "本地")
                        .append("围栏：").append(alarmPushInfo.getFenceName());

                // Alarm notifications are posted only above this API level; below it the alarm
                // text is not shown.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    Notification notification = new Notification.Builder(TracingActivity.this)
                            .setContentTitle(getResources().getString(R.string.alarm_push_title))
                            .setContentText(alarmInfo.toString())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setWhen(System.currentTimeMillis())
                            .build();
                    notificationManager.notify(notificationId++, notification);
                }
            }

            // Both 0 and 12003 count as gathering started, and only then does the countdown begin;
            // the loading view is hidden in every case.
            @Override
            public void onStartGatherCallback(int errorNo, String message) {
                if (errorNo == 0 || 12003 == errorNo) {
                    gathering = true;
                    ToastUtils.show("轨迹采集开始");
                    startCountDown();
                }
                LogUtils.info(tag, String.format("onStartGatherCallback, errorNo:%d, message:%s ", errorNo, message));
                hideLoading();
            }

            // Zero or any code of 10003 and above is handled as started: the screen receiver is
            // registered, a saved session is checked and polling begins. Any other code only shows
            // the message.
            @Override
            public void onStartTraceCallback(int errorNo, String message) {
                if (errorNo == 0 || 10003 <= errorNo) {
                    traceStarted = true;
                    registerScreenReceiver();
                    ToastUtils.show("轨迹追踪已启动");
                    traceRunning = true;
                    checkUnfinishedRecord();
                    startPeriodicTask(checkInterval);
                } else {
                    ToastUtils.show(message);
                }
                traceStarting = false;
                LogUtils.info(tag, String.format("onStartTraceCallback, errorNo:%d, message:%s ", errorNo, message));
                hideLoading();
            }

            // Both 0 and 13003 count as gathering stopped.
            @Override
            public void onStopGatherCallback(int errorNo, String message) {
                if (errorNo == 0 || 13003 == errorNo) {
                    gathering = false;
                    ToastUtils.show("轨迹采集停止");
                }
                LogUtils.info(tag, String.format("onStopGatherCallback, errorNo:%d, message:%s ", errorNo, message));
                hideLoading();
            }

            // Zero and 11004 count as stopped; only then is the receiver removed and the activity
            // finished, so stopTracing closes the screen through this callback.
            @Override
            public void onStopTraceCallback(int errorNo, String message) {
                LogUtils.info(tag, String.format("onStopTraceCallback, errorNo:%d, message:%s ", errorNo, message));
                if (errorNo == 0 || 11004 == errorNo) {
                    traceStarted = false;
                    gathering = false;
                    unregisterScreenReceiver();
                    ToastUtils.show("轨迹追踪已关闭");
                    finish();
                }
                hideLoading();
            }
        };
    }

    /**
     * Needs powerManager from onCreate. The flag prevents a second registration; the wake lock and
     * receiver are created once and reused. The filter also carries the trace SDK's GPS status
     * action.
     */
    private void registerScreenReceiver() {
        if (receiverRegistered) return;
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "track upload");
        }
        if (screenReceiver == null) {
            screenReceiver = new WakeLockReceiver(wakeLock);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.baidu.trace.action.GPS_STATUS");
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * flag avoids.
     */
    private void unregisterScreenReceiver() {
        if (!receiverRegistered) return;
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Builds the notification attached to the Trace; tapping it reopens this activity. On Android
     * O and later the channel is created first and its id set on the builder.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void buildNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        Intent intent = new Intent(this, TracingActivity.class);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(contentIntent).setLargeIcon(icon)
                .setContentTitle(getString(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher)
                .setContentText(getString(R.string.be_tracing)).setWhen(System.currentTimeMillis());

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder.setChannelId("com.mirito.szsports.ui.TracingActivity");
        }

        traceNotification = builder.build();
        traceNotification.defaults = Notification.DEFAULT_SOUND;
    }

    /**
     * Calling this again with the same id, as showFinishNotification does, is allowed and keeps
     * one channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("com.mirito.szsports.ui.TracingActivity", "新内容发布", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Adds no message handling; it is only used to post and remove PeriodicTask.
     */
    static class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Reposts itself after delaySeconds while periodicActive is true; stopPeriodicTask clears the
     * flag and removes any pending post, and either step alone ends the loop.
     */
    class PeriodicTask implements Runnable {
        private int delaySeconds = 0;

        public PeriodicTask(int seconds) {
            this.delaySeconds = seconds;
        }

        @Override
        public void run() {
            if (periodicActive) {
                // Queries only after gathering started and the countdown set startTime; GPS is
                // checked on every run.
                if (gathering && startTime > 0) {
                    queryTrackData();
                }
                checkLocationState();
                uiHandler.postDelayed(this, delaySeconds * 1000);
            }
        }
    }

    /**
     * Asks for processed points between trackStartTime and endTime for the current page, denoised,
     * not thinned, with radius threshold 100 and riding mode. The answer arrives in
     * onHistoryTrackCallback, which may call this again for the next page.
     */
    private void queryHistoryTrack() {
        historyRequest.setTag(nextRequestTag());
        historyRequest.setServiceId(serviceId);
        historyRequest.setEntityName(entityName);
        historyRequest.setStartTime(trackStartTime);
        historyRequest.setEndTime(endTime);
        historyRequest.setPageIndex(pageIndex);
        historyRequest.setPageSize(pageSize);
        historyRequest.setProcessed(true);
        ProcessOption processOption = new ProcessOption();
        processOption.setNeedDenoise(true);
        processOption.setNeedVacuate(false);
        processOption.setRadiusThreshold(100);

        processOption.setTransportMode(TransportMode.riding);
        historyRequest.setProcessOption(processOption);
        traceClient.queryHistoryTrack(historyRequest, trackListener);
    }

    /**
     * Uses the same processing options as the history query but spans from startTime, so the
     * result is the whole session's distance rather than only the new window.
     */
    private void queryDistance() {
        distanceRequest = new DistanceRequest(nextRequestTag(), serviceId, entityName);
        distanceRequest.setStartTime(startTime);
        distanceRequest.setEndTime(endTime);
        distanceRequest.setProcessed(true);
        ProcessOption processOption = new ProcessOption();
        processOption.setNeedDenoise(true);
        processOption.setNeedVacuate(false);
        processOption.setRadiusThreshold(100);
        processOption.setTransportMode(TransportMode.riding);
        distanceRequest.setProcessOption(processOption);
        traceClient.queryDistance(distanceRequest, trackListener);
    }

    /**
     * Called by PeriodicTask and onResume; both queries share the endTime set here. Each is
     * skipped while its own request is in flight, and distance is requested only once five route
     * points exist: with 4 points only the history fetch runs.
     */
    private synchronized void queryTrackData() {
        endTime = (int) (System.currentTimeMillis() / 1000);
        if (!historyQuerying) {
            historyQuerying = true;
            queryHistoryTrack();
        }
        if (trackPoints.size() >= minPointCount && !distanceQuerying) {
            distanceQuerying = true;
            queryDistance();
        }
    }

    /**
     * formatDistance returns the value and unit text. Progress example: 21097.5 of 42195 gives
     * (int) 50.0 = 50%. With no target (-1) the bar is hidden and 0 is broadcast; the same values
     * go out in a broadcast for other screens.
     */
    private void updateDisplay() {
        LogUtils.debug(tag, "distance=" + distance + "/completedDistance=" + completedDistance);
        String distanceStr[] = AppUtils.formatDistance(distance);
        distanceView.setText(distanceStr[0]);
        distanceUnitView.setText(distanceStr[1]);
        Intent intent = new Intent(AppConstants.actionMarathonInfo);
        intent.putExtra("distance", distanceStr[0]);
        intent.putExtra("distanceUnit", distanceStr[1]);
        int percentage = 0;
        if (remainingDistance != -1) {
            percentage = (int) (distance / totalDistance * 100);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(percentage + "%");
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        intent.putExtra("progress", percentage);
        sendBroadcast(intent);
    }

    /**
     * Fades the panel in over 300 ms, or out over 500 ms, then hides it and zeroes its bounds.
     */
    private void toggleLockSettings(boolean show) {
        if (show) {
            lockSettingLayout.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(lockSettingLayout, "alpha", new float[]{0, 1}).setDuration(300).start();
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(lockSettingLayout, "alpha", new float[]{1, 0}));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lockSettingLayout.setVisibility(View.GONE);
                    lockSettingLayout.layout(0, 0, 0, 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animatorSet.setDuration(500).start();
        }
    }

    /**
     * Called once the trace service started. Offers to resume only a cached snapshot for the same
     * user (ignoring case) and item, of kind 1, started less than twelve hours ago; any other
     * snapshot is deleted. Continue restores the record, distance and totals and starts gathering,
     * after which the countdown and the cached start time take over; giving up deletes it.
     */
    private void checkUnfinishedRecord() {
        if (TextUtils.isEmpty(userId)) return;
        cache = MarathonCache.getMarathonRecord();
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (cache != null && cache.getUserId().equalsIgnoreCase(userId)
                && cache.getMarathonSingleRecord().getMarathonItemId().equals(marathonId)
                && cache.getMarathonSingleRecord().getKind() == 1 && (currentTime - cache.getStartTime()) < maxDuration) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("检测到存在未完成的里程，可能是由于程序异常退出导致，是否继续进行?")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resumed = true;
                            marathonRecord = cache.getMarathonSingleRecord();
                            remainingDistance = marathonRecord.getRemainingDistance();
                            totalDistance = marathonRecord.getTotalDistance();
                            completedDistance = marathonRecord.getCompletedDistance();
                            totalTime = marathonRecord.getTotalTime();
                            distance = cache.getDistance();
                            traceClient.startGather(traceListener);
                        }
                    }).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MarathonCache.removeMarathonRecord();
                    dialog.cancel();
                }
            }).show();
        } else {
            MarathonCache.removeMarathonRecord();
        }
    }

    /**
     * When the trace is started, closing waits for onStopTraceCallback; otherwise the activity
     * finishes directly. The loading view stays up until then.
     */
    private void stopTracing() {
        showLoading();
        if (traceStarted) {
            traceClient.stopTrace(trace, traceListener);
        } else {
            finish();
        }
    }

    /**
     * Posts the first run immediately; later runs are posted by the task itself.
     */
    public void startPeriodicTask(int seconds) {
        periodicActive = true;
        periodicTask = new PeriodicTask(seconds);
        uiHandler.post(periodicTask);
    }

    /**
     * Acts only while the screen is off: brings this activity forward and, if the preference
     * allows, opens the lock screen with the start time, the carried total and kind so it can show
     * its own clock.
     */
    public void showLockScreenActivity() {
        if (!MyApplication.getInstance().isScreenOn()) {
            Intent traceIntent = new Intent(this, TracingActivity.class);
            traceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(traceIntent);

            boolean showLockScreen = PreferenceUtils.getBoolean(this, AppConstants.showLockScreenPref, true);
            if (showLockScreen) {
                Intent lockIntent = new Intent(this, ScreenLockActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                lockIntent.putExtra("startTime", startTime);
                lockIntent.putExtra("totalTime", totalTime);
                lockIntent.putExtra("kind", kind);
                startActivity(lockIntent);
            }
            updateDisplay();
        }
    }

    /**
     * Also works when nothing was ever posted, as both fields are checked.
     */
    public void stopPeriodicTask() {
        periodicActive = false;
        if (uiHandler != null && periodicTask != null) {
            uiHandler.removeCallbacks(periodicTask);
        }
    }

    /**
     * Unique increasing tags for SDK requests; the counter starts at 0, so the first tag is 1.
     */
    public int nextRequestTag() {
        return requestCounter.incrementAndGet();
    }

    /**
     * Posts with id 0, apart from fence alarms which start at 1, then vibrates with a longer
     * pattern than the start signal. Needs notificationManager from startTracing.
     */
    public void showFinishNotification() {
        Intent notificationIntent = new Intent(this, TracingActivity.class);//点击状态栏的图标出来的页面
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
        nBuilder.setContentText(finishMessage);
        nBuilder.setContentTitle(getString(R.string.app_name));
        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker("初始化……");
        nBuilder.setWhen(System.currentTimeMillis());
        nBuilder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            nBuilder.setChannelId("com.mirito.szsports.ui.TracingActivity");
        }
        Notification notification = nBuilder.build();
        notificationManager.notify(0, notification);
        long[] vibrationPattern = new long[]{150, 200, 150, 400, 150, 400};
        vibrator.vibrate(vibrationPattern, -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings re-runs the GPS check, which starts tracing or shows
        // the dialog again.
        if (requestCode == locationSettingsRequestCode) {
            checkLocationState();
        }
    }

    @Override
    public void onBackPressed() {
        // An open lock settings panel closes first; a running session then blocks leaving.
        if (lockSettingLayout.getVisibility() == View.VISIBLE) {
            toggleLockSettings(false);
        } else if (running) {
            ToastUtils.show(R.string.msg_finish_tracing_first);
        } else {
            stopTracing();
        }
    }

    /**
     * gpsDialog and the location client exist before the permission request, since its result
     * calls checkLocationState. The client built here is started in onStart and replaced in
     * startTracing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace);
        initViews();
        loadMarathon();
        initLocationClient();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        instance = this;
        // 权限结果里进行首次GPS检查并开启追踪
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
    }

    /**
     * Full cleanup runs only if the trace reached the running state, and it also deletes the saved
     * snapshot. The timer and vibrator are stopped in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (traceRunning) {
            if (traceStarted) {
                traceClient.stopTrace(trace, traceListener);
            }
            stopPeriodicTask();
            mapController.release();
            MarkerIcons.recycleIcons();
            notificationManager.cancelAll();
            sendBroadcast(new Intent(AppConstants.actionFinishLock));
            instance = null;
            MarathonCache.removeMarathonRecord();
        }
        if (timer != null) {
            running = false;
            timer.cancel();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (traceRunning) {
            mapController.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, as one permission is requested; a denial or an empty
        // result closes the screen.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationState();
            } else {
                ToastUtils.show(R.string.msg_trace_denied);
                stopTracing();
            }
        }
    }

    /**
     * From Android M, each resume while the app is still under battery optimisation opens the
     * system request to exempt it; a missing handler is caught. While gathering, a query runs at
     * once so the route catches up after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = MyApplication.getInstance().getPackageName();
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (traceRunning) {
            mapController.onResume();
            if (gathering) {
                queryTrackData();
            }
        }
    }

    @Override
    protected void onStart() {
        // The orientation sensor and location client run only while the activity is visible.
        super.onStart();
        if (sensorHelper != null) {
            sensorHelper.start();
        }
        if (locationClient != null) {
            locationClient.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    /**
     * 定位SDK监听函数
     */
    BDLocationListener locationListener = new BDLocationListener() {

        // Updates the shared CurrentLocation used by server calls. The camera follows the user
        // until the first route point arrives, or while the application reports no tracing. Speed
        // is only replaced when the fix carries one, otherwise the last value is kept.
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                CurrentLocation.locTime = AppUtils.parseTimestamp(location.getTime());
                CurrentLocation.latitude = location.getLatitude();
                CurrentLocation.longitude = location.getLongitude();
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                if ((trackPoints.size() <= 0 || !MyApplication.getInstance().isTracing())
                        && mapController != null) {
                    mapController.moveCamera(currentLatLng, true);
                }
                if (location.hasSpeed()) {
                    speed = location.getSpeed();
                }
            }
        }
    };

}
