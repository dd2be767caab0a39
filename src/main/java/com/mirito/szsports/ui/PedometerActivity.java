/*
 * Drives one online marathon run counted in steps. onCreate reads the user and item ids, fetches
 * the marathon's kind and countdown background, and offers to resume a cached run. The start
 * button, or a resume, gets a MarathonSingleRecord and starts and binds StepService. The binding
 * starts a three-second countdown, after which Timer tasks refresh the clock every second and the
 * speed every four seconds; the speed task also saves progress to MarathonCache. Step updates from
 * the service become distance and can end the run by themselves, while the slider finishes or
 * abandons it.
 */
package com.mirito.szsports.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.core.ui.ToastUtils;
import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.CurrentLocation;
import com.mirito.szsports.bean.Marathon;
import com.mirito.szsports.bean.MarathonSingleCache;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.cache.MarathonCache;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.pedometer.StepService;
import com.mirito.szsports.ui.base.BaseActivity;
import com.mirito.szsports.view.SlideToUnlockView;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 马拉松在线计步页面：TracingActivity 的流程，以 StepService 的步数代替轨迹
 */
public class PedometerActivity extends BaseActivity {

    private static PedometerActivity instance = null;

    /**
     * Metres covered so far, including completedDistance; it is updated from step counts and
     * restored from the cache on resume.
     */
    private double distance = 0;
    /**
     * Race target taken from the record; reaching it ends the run when a target exists.
     */
    private double totalDistance = 0;
    private double completedDistance = 0; //断点以前走过的距离
    private double remainingDistance = 0; // -1: 无里程目标
    /**
     * Seconds already run before startTime, added to the live clock.
     */
    private int totalTime = 0;
    /**
     * Epoch seconds when live timing began; it is kept in the cache so that a resumed run keeps
     * its clock.
     */
    private int startTime = 0;
    private int stepCount = 0;
    /**
     * Marathon kind from getMarathonInfo: 0 shows pace per km, and any other value shows km/h.
     */
    private int kind = 0;
    /**
     * True when this run continues a cached record rather than a fresh startRun.
     */
    private boolean resumed = false;
    private boolean uploading = false;
    private boolean finished = false;
    private boolean running = false;
    private String finishMessage = "计步结束！";

    /**
     * Twelve hours in seconds; older cached records are not offered for resumption.
     */
    private final int maxDuration = 60 * 60 * 12;

    private String userId; //我的id
    private String marathonId; //当前马拉松项目id
    private MarathonSingleRecord marathonRecord;
    private MarathonSingleCache cache;
    private StepService stepService;
    private Timer timer;

    private TextView distanceView, distanceUnitView, timingView, speedView, speedUnitView;
    private TextView progressText, countDownText;
    private View switchButton, countDownLayout, progressLayout;
    private SlideToUnlockView slideFinish;

    public static PedometerActivity getInstance() {
        return instance;
    }

    private StepService.StepUpdateListener stepListener = new StepService.StepUpdateListener() {
        @Override
        public void onStepUpdate(int steps, int baseStepCount) {
            stepCount = steps;
            // Distance adds this session's steps times the record's step length to the distance
            // done before. For example, 2000 steps at a step length of 0.7 after 5000 gives 6400.
            distance = completedDistance + steps * marathonRecord.getStepLength();
            // Without a target (remainingDistance -1) there is no automatic end. With a target,
            // distance is capped at totalDistance and the upload starts; later steps land here
            // again, but uploadRecord's flags keep this to one request.
            if (remainingDistance != -1 && distance >= totalDistance) {
                distance = totalDistance;
                finishMessage = "比赛已完成，计步结束！";
                uploadRecord();
            }
            updateDisplay();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The listener is set on bind, so step updates start only once the service is
            // connected.
            stepService = ((StepService.LocalBinder) binder).getService();
            stepService.setStepListener(stepListener);
            // 通知服务开启传感器
            sendBroadcast(new Intent("STEP_SERVICE_LAUNCH"));
            // The countdown starts only after binding, so the run cannot begin before StepService
            // exists.
            startCountDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stepService = null;
        }
    };

    /**
     * A resumed run hands its saved step count to the service, which counts on from it.
     */
    private void startStepService() {
        Intent intent = new Intent(this, StepService.class);
        if (resumed) {
            intent.putExtra("isRestart", true);
            intent.putExtra("hasRecord", true);
            intent.putExtra("currentStep", stepCount);
        }
        startService(intent);
        // startService keeps the service running independently of the binding, and bindService
        // delivers the binder to connection.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends finishRun with the step count and current location. The synchronized modifier plus the
     * uploading and finished flags allow one request at a time and none after a successful finish.
     */
    private synchronized void uploadRecord() {
        if (uploading || finished) return;
        uploading = true;
        showLoading();
        RetrofitClient.getService().finishRun(userId, marathonRecord.getToken(), stepCount, CurrentLocation.latitude,
                CurrentLocation.longitude).enqueue(new Callback<CommonResult<Void>>() {
            @Override
            public void onResponse(Call<CommonResult<Void>> call, Response<CommonResult<Void>> response) {
                // An HTTP failure only shows a toast: running stays true, so the user can slide
                // again to retry.
                if (!response.isSuccessful()) {
                    ToastUtils.show(R.string.msg_network_error);
                } else if (response.body().isSuccessful()) {
                    // Clearing running first makes the Timer tasks, the back key and
                    // onSlideComplete stop treating the run as live.
                    running = false;
                    timer.cancel();
                    sendBroadcast(new Intent(AppConstants.actionMarathonFinish));
                    stepService.showVibrateNotification(finishMessage);
                    // Removing the cached record here means a finished run is never offered for
                    // resumption.
                    MarathonCache.removeMarathonRecord();
                    new AlertDialog.Builder(PedometerActivity.this).setTitle("提示")
                            .setMessage(finishMessage)
                            .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra(AppConstants.extraMarathonResultUrl, marathonRecord.getUrl());
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }).show();
                    // finished is set on this same callback, right after the dialog is shown, so
                    // no later step update can start a second upload.
                    finished = true;
                } else {
                    ToastUtils.show(response.body().getErrorMessage());
                }
                // hideLoading and the flag reset run on every response branch, success or not.
                hideLoading();
                uploading = false;
            }

            @Override
            public void onFailure(Call<CommonResult<Void>> call, Throwable error) {
                ToastUtils.show(R.string.msg_network_error);
                hideLoading();
                uploading = false;
            }
        });
    }

    private void initViews() {
        getHeader().setTitle(R.string.title_marathon_online);
        getHeader().getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        distanceView = (TextView) findViewById(R.id.distance);
        distanceUnitView = (TextView) findViewById(R.id.distance_unit);
        timingView = (TextView) findViewById(R.id.timing);
        speedView = (TextView) findViewById(R.id.speed);
        speedUnitView = (TextView) findViewById(R.id.speed_unit);
        switchButton = findViewById(R.id.switching);
        slideFinish = (SlideToUnlockView) findViewById(R.id.slide_finish);
        countDownLayout = findViewById(R.id.count_down);
        countDownText = (TextView) findViewById(R.id.count_down_text);
        progressLayout = findViewById(R.id.ll_progress);
        progressText = (TextView) findViewById(R.id.progress);

        slideFinish.setOnSlideListener(new SlideToUnlockView.SlideListener() {
            @Override
            public void onSlideProgress(int progress) {
            }

            @Override
            public void onSlideComplete() {
                if (running) {
                    // The confirmation appears only while running, and a distance of 1 or less is
                    // presented as zero mileage. In every case the slider is reset afterwards, so
                    // the thumb returns to the left.
                    new AlertDialog.Builder(PedometerActivity.this).setTitle("提示")
                            .setMessage(distance <= 1 ? "里程为0，是否确定结束并上传成绩?" : "是否确定结束并上传成绩?")
                            .setPositiveButton("上传成绩", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadRecord();
                                }
                            }).setNeutralButton("放弃成绩", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(PedometerActivity.this).setTitle("提示")
                                    .setMessage("放弃成绩不会扣除参赛次数，确定要放弃吗？")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Abandoning stops the timers and drops the cached
                                            // record without calling finishRun, then closes the
                                            // screen.
                                            running = false;
                                            timer.cancel();
                                            MarathonCache.removeMarathonRecord();
                                            finish();
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).show();
                        }
                    }).setNegativeButton("继续跑步", null).show();
                }
                slideFinish.reset();
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start is ignored once a run is live, so repeated taps cannot request a second
                // startRun.
                if (running) return;
                showLoading();
                RetrofitClient.getService().startRun(userId, marathonId, kind, CurrentLocation.latitude,
                        CurrentLocation.longitude).enqueue(new Callback<CommonResult<MarathonSingleRecord>>() {
                    @Override
                    public void onResponse(Call<CommonResult<MarathonSingleRecord>> call, Response<CommonResult<MarathonSingleRecord>> response) {
                        hideLoading();
                        // Any failure to start, whether HTTP or server-side, closes the screen.
                        if (!response.isSuccessful()) {
                            ToastUtils.show(R.string.msg_network_error);
                            finish();
                            return;
                        }
                        // The server message is toasted whether or not the start succeeded.
                        ToastUtils.show(response.body().getErrorMessage());
                        if (response.body().isSuccessful()) {
                            setRecord(response.body().getInfo());
                            // Counting starts from the record's completedDistance rather than from
                            // zero.
                            distance = completedDistance;
                            // The new cache is saved only later, from updateSpeed, once timing has
                            // started.
                            cache = new MarathonSingleCache();
                            cache.setMarathonSingleRecord(marathonRecord);
                            cache.setUserId(userId);
                            startStepService();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResult<MarathonSingleRecord>> call, Throwable error) {
                        ToastUtils.show(R.string.msg_network_error);
                        hideLoading();
                        finish();
                    }
                });
            }
        });

        CheckBox screenLockSwitch = (CheckBox) findViewById(R.id.screen_lock_switch);
        // The lock-screen preference defaults to true, the same default that startScreenLock
        // reads.
        screenLockSwitch.setChecked(PreferenceUtils.getBoolean(this, AppConstants.showLockScreenPref, true));
        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off also broadcasts actionFinishLock, the same broadcast
                // onDestroy sends when a bound run ends.
                if (!isChecked) {
                    sendBroadcast(new Intent(AppConstants.actionFinishLock));
                }
                PreferenceUtils.putBoolean(PedometerActivity.this, AppConstants.showLockScreenPref, isChecked);
            }
        });
    }

    /**
     * Copies the distances and prior time out of the record; used both for a fresh start and for a
     * resumed cache.
     */
    private void setRecord(MarathonSingleRecord record) {
        marathonRecord = record;
        remainingDistance = record.getRemainingDistance();
        totalDistance = record.getTotalDistance();
        completedDistance = record.getCompletedDistance();
        totalTime = record.getTotalTime();
    }

    private void startCountDown() {
        countDownLayout.setVisibility(View.VISIBLE);
        countDownText.setText("3");
        // Runs 3000 ms with ticks every 500 ms; lastSecond makes each displayed number change only
        // once.
        new CountDownTimer(3000, 500) {
            long lastSecond = 3;

            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 1000 before dividing makes second drop below lastSecond as the remaining
                // time falls under 2000 and then 1000 ms. For example, 1990 gives second 2 and
                // shows (1990 + 500) / 1000 = 2; a later tick at 990 shows 1.
                long second = (millisUntilFinished + 1000) / 1000;
                if (second < lastSecond) {
                    lastSecond = second;
                    countDownText.setText(String.valueOf((millisUntilFinished + 500) / 1000));
                    ObjectAnimator.ofFloat(countDownText, "scaleY", new float[]{0, 1.3f, 1}).setDuration(400).start();
                }
            }

            @Override
            public void onFinish() {
                countDownText.setText("Go");
                countDownLayout.animate().alpha(0).setDuration(600).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        countDownLayout.setVisibility(View.GONE);
                    }
                });
                // 倒计时中放弃或完成则不再计时
                if (running) {
                    scheduleTimers();
                }
            }
        }.start();
        // The Timer and running are set right after start, before onFinish runs. That lets
        // onFinish schedule on this Timer and lets the abandon path cancel it during the
        // countdown; the running check keeps a cancelled Timer from being scheduled, which would
        // throw.
        timer = new Timer();
        running = true;
        switchButton.setVisibility(View.GONE);
        slideFinish.setVisibility(View.VISIBLE);
    }

    private void scheduleTimers() {
        // A resumed run reuses the cached start time so the clock counts on from when the run
        // first began; a new run stores the current epoch seconds in the cache.
        if (resumed) {
            startTime = cache.getStartTime();
        } else {
            startTime = (int) (System.currentTimeMillis() / 1000);
            cache.setStartTime(startTime);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            int now = (int) (System.currentTimeMillis() / 1000);
                            // Shown time is now minus startTime plus totalTime; for example, 600
                            // seconds since start with 300 before gives 900.
                            timingView.setText(AppUtils.formatDuration(now - startTime + totalTime));
                        }
                    }
                });
            }
        }, 0, 1000);
        // Both tasks fire immediately and then post to the UI thread, where the running check
        // drops ticks that arrive after the run ended.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            updateSpeed();
                        }
                    }
                });
            }
        }, 0, 4 * 1000);
        updateDisplay();
    }

    /**
     * Speed in km/h over this run's steps since startTime; kind 0 shows the pace per km instead.
     */
    private void updateSpeed() {
        int seconds = (int) (System.currentTimeMillis() / 1000) - startTime;
        // Only this session's distance counts, treated as metres. For example, 500 over 180
        // seconds gives 0.5 / 180 × 3600 = 10 km/h; zero or negative elapsed time gives 0.
        double speed = seconds <= 0 ? 0 : (distance - completedDistance) / 1000 / seconds * 3600;
        String speedStr;
        if (kind == 0) {
            // Pace is seconds per km, 3600 / speed, shown as mm:ss, so 10 km/h gives 360, or
            // 06:00. Any speed of 1 km/h or less shows 00:00.
            int pace = speed <= 1 ? 0 : (int) (1 / speed * 3600);
            speedStr = String.format("%02d:%02d", pace / 60, pace % 60);
        } else {
            speedStr = String.format("%.1f", speed);
        }
        speedView.setText(speedStr);
        // The formatted string shown here is also broadcast as actionMarathonSpeed.
        Intent intent = new Intent(AppConstants.actionMarathonSpeed);
        intent.putExtra("speed", speedStr);
        sendBroadcast(intent);
        // 定时保存，程序异常退出后可继续
        cache.setDistance(distance);
        cache.setTotalStep(stepCount);
        MarathonCache.saveMarathonRecord(cache);
    }

    private void updateDisplay() {
        // formatDistance yields the number and its unit as two strings, which are shown and
        // broadcast separately.
        String distanceStr[] = AppUtils.formatDistance(distance);
        distanceView.setText(distanceStr[0]);
        distanceUnitView.setText(distanceStr[1]);
        Intent intent = new Intent(AppConstants.actionMarathonInfo);
        intent.putExtra("distance", distanceStr[0]);
        intent.putExtra("distanceUnit", distanceStr[1]);
        int percentage = 0;
        if (remainingDistance != -1) {
            // Progress is truncated: 10550 of 21097.5 gives 50. Without a target it stays 0 and
            // the progress row is hidden.
            percentage = (int) (distance / totalDistance * 100);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(percentage + "%");
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        intent.putExtra("progress", percentage);
        sendBroadcast(intent);
        // The foreground notification is updated only while the service is bound.
        if (stepService != null) {
            stepService.startForegroundNotification(distanceStr[0] + distanceStr[1]);
        }
    }

    private void checkUnfinishedRecord() {
        // Without a user id no cached run can be matched, so the cache is left untouched.
        if (TextUtils.isEmpty(userId)) return;
        cache = MarathonCache.getMarathonRecord();
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // A cached run is offered only if three conditions hold: it belongs to this user (case
        // ignored), it is for this marathon item, and it started less than maxDuration seconds
        // ago. Any other cached run is deleted.
        if (cache != null && cache.getUserId().equalsIgnoreCase(userId)
                && cache.getMarathonSingleRecord().getMarathonItemId().equals(marathonId)
                && (currentTime - cache.getStartTime()) < maxDuration) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("检测到存在未完成的里程，可能是由于程序异常退出导致，是否继续进行?")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resuming restores distance and steps from the cache and starts the
                            // service with resumed set. This bypasses the start button and makes
                            // scheduleTimers reuse the cached start time.
                            resumed = true;
                            setRecord(cache.getMarathonSingleRecord());
                            distance = cache.getDistance();
                            stepCount = cache.getTotalStep();
                            startStepService();
                        }
                    }).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MarathonCache.removeMarathonRecord();
                }
            }).show();
        } else {
            MarathonCache.removeMarathonRecord();
        }
    }

    private void loadMarathon() {
        // userId and marathonId are read before any return, and checkUnfinishedRecord depends on
        // them, so onCreate must call this first.
        userId = getIntent().getStringExtra(AppConstants.extraUserId);
        marathonId = getIntent().getStringExtra(AppConstants.extraMarathonItemId);
        if (TextUtils.isEmpty(marathonId)) return;
        // The info request is asynchronous: kind stays 0, the pace display, until it answers, and
        // a failure is ignored.
        RetrofitClient.getService().getMarathonInfo(marathonId).enqueue(new Callback<CommonResult<Marathon>>() {
            @Override
            public void onResponse(Call<CommonResult<Marathon>> call, Response<CommonResult<Marathon>> response) {
                if (response.isSuccessful()) {
                    if (response.body().isSuccessful()) {
                        Marathon marathon = response.body().getInfo();
                        if (!TextUtils.isEmpty(marathon.getCountDownBg())) {
                            Glide.with(PedometerActivity.this).load(marathon.getCountDownBg()).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    countDownLayout.setBackgroundDrawable(resource);
                                }
                            });
                        }
                        kind = marathon.getKind();
                        speedUnitView.setText(kind == 0 ? R.string.time_per_km : R.string.km_per_hour);
                    } else {
                        ToastUtils.show(response.body().getErrorMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResult<Marathon>> call, Throwable error) {
            }
        });
    }

    /**
     * Called by StepService when the screen goes off: the lock screen opens if the preference,
     * which defaults to true, is on.
     */
    public void startScreenLock() {
        if (PreferenceUtils.getBoolean(this, AppConstants.showLockScreenPref, true)) {
            Intent lockIntent = new Intent(this, ScreenLockActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The lock screen gets the same startTime, totalTime and kind that the clock and speed
            // display here use.
            lockIntent.putExtra("startTime", startTime);
            lockIntent.putExtra("totalTime", totalTime);
            lockIntent.putExtra("kind", kind);
            startActivity(lockIntent);
        }
        // The display is refreshed whether or not the lock screen opens.
        updateDisplay();
    }

    @Override
    public void onBackPressed() {
        // While a run is live, back only shows a hint; the slider is the way out.
        if (running) {
            ToastUtils.show(R.string.msg_finish_tracing_first);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedometer);
        initViews();
        loadMarathon();
        // instance is set after initViews, so getInstance callers see an activity whose views
        // exist.
        instance = this;
        checkUnfinishedRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer is cancelled whenever it was created, even if it was cancelled before; a
        // repeat cancel has no effect.
        if (timer != null) {
            timer.cancel();
        }
        // stepService is non-null only while bound, that is, once a run was started. In that case
        // the service is unbound and stopped, actionFinishLock is broadcast and the cached record
        // is removed. As a result, checkUnfinishedRecord only ever offers runs whose process ended
        // without onDestroy.
        if (stepService != null) {
            unbindService(connection);
            stopService(new Intent(this, StepService.class));
            sendBroadcast(new Intent(AppConstants.actionFinishLock));
            MarathonCache.removeMarathonRecord();
        }
        // Clearing the static reference keeps getInstance from returning a destroyed activity.
        instance = null;
    }
}
