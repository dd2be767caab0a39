/*
 * Full-screen lock panel shown over the keyguard during a run, with elapsed time, the clock,
 * distance, progress and speed. A broadcast receiver registered in onCreate supplies distance,
 * progress and speed, and closes the screen on unlock or on request. On the finish action it stops
 * the timer and marks the run over. A Timer posts a UI update once per second that derives elapsed
 * time from the start and total times in the launching intent. The back key is ignored; the user
 * leaves by dragging the unlock button upward past a threshold.
 */
package com.mirito.szsports.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lock screen shown while a run is in progress
 */
public class ScreenLockActivity extends Activity {
    private final String tag = getClass().getSimpleName();

    private TextView currentTimeText;
    private LinearLayout lockBg;
    private LinearLayout currentTimeBg;
    private CircleProgressBar runProgress;
    private TextView distanceText;
    private TextView distanceUnitText;
    private TextView timingText;
    private TextView speedText;
    private TextView speedUnitText;
    private Button unlockButton;

    /**
     * Touch state carried between events of one drag: the last raw Y seen, and the change since
     * the previous move, which is positive when the finger moves up.
     */
    int lastTouchY = 0;
    int touchDeltaY = 0;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * startTime, totalTime and kind come from the launching intent in onCreate; the timer task
     * shows how the first two combine.
     */
    private int startTime = 0;
    private int totalTime = 0;
    private int kind = 0; // 0 : time, 1: speed
    /**
     * Cleared by the finish broadcast; while false, progress updates and timer ticks leave the
     * views unchanged.
     */
    private boolean running = true;

    /**
     * Every action handled here is added to the filter in onCreate, and onDestroy unregisters the
     * receiver.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlocking the device, which sends user-present, closes this screen.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                finish();
            } else if (intent.getAction().equals(AppConstants.actionMarathonInfo)) {
                updateProgress(intent);
            } else if (intent.getAction().equals(AppConstants.actionMarathonSpeed)) {
                speedText.setText(intent.getStringExtra("speed"));
            } else if (intent.getAction().equals(AppConstants.actionFinishLock)) {
                finish();
            } else if (intent.getAction().equals(AppConstants.actionMarathonFinish)) {
                // Freezes the display: stops both timer pieces and replaces the clock with the
                // finish message at full opacity on a yellow background.
                running = false;
                timerTask.cancel();
                timer.cancel();
                currentTimeText.setText(R.string.msg_competition_finish);
                currentTimeText.setAlpha(1.0f);
                currentTimeBg.setBackgroundColor(getResources().getColor(R.color.lock_finish_yellow));
            }
        }
    };

    /**
     * Splits a second count into hours, minutes and seconds, each padded to two digits; e.g. 3725
     * gives 01:02:05. Hours never wrap, so 90000 gives 25:00:00.
     */
    private String formatTime(int seconds) {
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        int second = seconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Lets the window show over the keyguard, keep and turn the screen on, and hide the system
     * bars. API 12 to 18 get hide-navigation plus fullscreen; 19 and up also get sticky immersive
     * mode, so bars revealed by a swipe hide again; 11 and below get neither.
     */
    private void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void updateProgress(Intent intent) {
        if (running) {
            String distanceStr = intent.getStringExtra("distance");
            String distanceUnitStr = intent.getStringExtra("distanceUnit");

            // progress falls back to 0 when the extra is absent.
            int progress = intent.getIntExtra("progress", 0);
            distanceText.setText(distanceStr);
            distanceUnitText.setText(distanceUnitStr);
            runProgress.setProgress(progress);
        }
    }

    /**
     * Animates the panel's translationY over 200 ms from its current value to its bottom margin.
     */
    private void resetPosition(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        ViewAnimator.animate(view)
                .translationY(ViewHelper.getTranslationY(view), lp.bottomMargin)
                .interpolator(new AccelerateInterpolator())
                .duration(200L)
                .start();
    }

    private void initViews() {
        lockBg = (LinearLayout) findViewById(R.id.lock_bg);
        currentTimeBg = (LinearLayout) findViewById(R.id.current_time_bg);
        currentTimeText = (TextView) findViewById(R.id.current_time);
        runProgress = (CircleProgressBar) findViewById(R.id.run_progress);
        distanceText = (TextView) findViewById(R.id.distance);
        distanceUnitText = (TextView) findViewById(R.id.distance_unit);
        timingText = (TextView) findViewById(R.id.timing);
        speedText = (TextView) findViewById(R.id.speed);
        unlockButton = (Button) findViewById(R.id.btn_unlock);
        speedUnitText = (TextView) findViewById(R.id.speed_unit);

        // kind only chooses the speed unit label: 0 gives time per km, any other value km per
        // hour.
        if (kind == 0) {
            speedUnitText.setText(R.string.time_per_km);
        } else {
            speedUnitText.setText(R.string.km_per_hour);
        }

        unlockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // E.g. a last Y of 1000 and a new Y of 950 give a delta of 50, so the top
                        // margin drops by 50 and the bottom margin grows by 50, moving the panel
                        // up.
                        touchDeltaY = lastTouchY - (int) event.getRawY();
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lockBg.getLayoutParams();
                        int newTopMargin = lp.topMargin - touchDeltaY;
                        int newBottomMargin = 0;
                        // dragged below the resting place: pin both margins at 0
                        if (lp.bottomMargin + touchDeltaY < 0) {
                            newTopMargin = 0;
                        } else {
                            newBottomMargin = lp.bottomMargin + touchDeltaY;
                        }
                        lp.setMargins(lp.leftMargin, newTopMargin, lp.rightMargin, newBottomMargin);
                        lockBg.setLayoutParams(lp);
                        lastTouchY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // lastTouchY holds the last position seen. Releasing above 40% of the
                        // screen height from the top slides the panel out and closes; on a 1920 px
                        // screen that means above 768 px. A release anywhere lower animates it
                        // back.
                        if (lastTouchY < MyApplication.getDisplayMetrics().heightPixels * 0.4) {
                            slideOutAndFinish(lockBg);
                        } else {
                            resetPosition(lockBg);
                        }
                        break;
                    default:
                }
                // Returning true, including for ACTION_DOWN, keeps the MOVE and UP events of the
                // gesture coming to this listener.
                return true;
            }
        });

        // Ticks start at once and repeat every 1000 ms on the Timer's own thread, so each tick
        // hops to the UI thread before touching views.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date now = new Date();
                            int nowSecond = AppUtils.toSeconds(now);
                            // Elapsed time is the current toSeconds reading minus startTime plus
                            // totalTime; e.g. startTime 1000, totalTime 600 and a reading of 1300
                            // display 00:15:00.
                            int time = nowSecond - startTime + totalTime;
                            timingText.setText(formatTime(time));
                            currentTimeText.setText(sdf.format(now));
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Slides the panel up by its height, offset by its bottom margin, over 200 ms, and finishes
     * the activity once the animation stops.
     */
    private void slideOutAndFinish(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        ViewAnimator.animate(view)
                .translationY(ViewHelper.getTranslationY(view), -view.getHeight() + lp.bottomMargin)
                .interpolator(new AccelerateInterpolator())
                .duration(200L)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        finish();
                    }
                })
                .start();
    }

    /**
     * Back is swallowed, so the screen closes only through the slide, unlocking, or a broadcast.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_lock);

        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(AppConstants.actionMarathonInfo);
        filter.addAction(AppConstants.actionMarathonSpeed);
        filter.addAction(AppConstants.actionFinishLock);
        filter.addAction(AppConstants.actionMarathonFinish);
        registerReceiver(receiver, filter);

        // Extras are read before initViews, because it picks the unit label from kind and starts
        // the timer that reads startTime and totalTime.
        Intent intent = getIntent();
        startTime = intent.getIntExtra("startTime", 0);
        totalTime = intent.getIntExtra("totalTime", 0);
        kind = intent.getIntExtra("kind", 0);

        setupWindow();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver and stops the timer, so no tick posts to a destroyed activity.
        unregisterReceiver(receiver);
        timerTask.cancel();
        timer.cancel();
    }
}
