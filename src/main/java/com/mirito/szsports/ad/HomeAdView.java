/*
 * Launch-screen ad view that shows a default background and, when an ad with an image_5 arrives,
 * adds a hidden image and later reveals it. onAdLoaded builds the ImageView with tag 0, starts
 * loading its drawable and starts a worker thread whose AdImageLoader posts numbered messages to
 * handler. The handler runs them on the thread that created the view and turns them into
 * onLoadStart, visibility and onLoadFinish calls. A null ad skips the thread and reports finish
 * directly.
 */
package com.mirito.szsports.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.common.core.log.LogUtils;
import com.common.core.util.StringUtils;
import com.mirito.szsports.R;
import com.mirito.szsports.bean.LaunchImage;
import com.mirito.szsports.sensorimage.ImageLoader;

/**
 *
 * 内置动画
 * 启动页广告显示
 * 启动页广告动画效果
 *
 */
public class HomeAdView extends AdBaseView {

    private final String logTag = this.getClass().getSimpleName();


    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread constructing
     * the view. Messages 0 and 1 forward to the listener, 2 shows the tag-0 image, and 3 shows the
     * view tagged arg1 and starts the fade.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (onHomeLoadListener != null) onHomeLoadListener.onLoadStart();
                    break;
                case 1:
                    if (onHomeLoadListener != null) onHomeLoadListener.onLoadFinish();
                    break;
                case 2:
                    // setTag(0) stored a boxed Integer and findViewWithTag matches with equals, so
                    // the literal 0 finds the image added in onAdLoaded.
                    findViewWithTag(0).setVisibility(View.VISIBLE);
                    break;
                case 3:
                    int layerPosition = msg.arg1;
                    View view = findViewWithTag(layerPosition);
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(fadeAnimation);
                    break;
                default:
                    break;
            }
        }
    };

    private Animation fadeAnimation;


    public HomeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultBackground();
    }

    public HomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultBackground();
    }

    public HomeAdView(Context context) {
        super(context);
        setDefaultBackground();
    }

    private void setDefaultBackground() {
        setBackgroundResource(R.drawable.default_launch_image);
    }

    @Override
    public void onAdLoadStart() {

    }

    @Override
    public void onAdLoaded(LaunchImage launchImage) {
        if (launchImage != null) {
            if (StringUtils.isNotEmpty(launchImage.getImage_5())) {
                // Fades from transparent to opaque over 3500 ms; only message 3 starts it.
                fadeAnimation = new AlphaAnimation(0f, 1f);
                fadeAnimation.setDuration(3500);

                final ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.load(launchImage.getImage_5(), new ImageLoader.LoadCallback() {
                    @Override
                    public void onImageLoaded(Drawable drawable, String url) {
                        imageView.setImageDrawable(drawable);
                    }
                });
                // Kept invisible until message 2 arrives, while the drawable may still be loading.
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTag(0);
                addView(imageView);
            }
            // The thread runs even when image_5 is empty; it then sends only message 1, so
            // listeners still get onLoadFinish.
            new Thread(new AdImageLoader(launchImage)).start();
        } else {
            if (onHomeLoadListener != null) onHomeLoadListener.onLoadFinish();
        }
    }

    class AdImageLoader implements Runnable {

        LaunchImage launchImage;

        public AdImageLoader(LaunchImage launchImage) {
            this.launchImage = launchImage;
        }

        @Override
        public void run() {
            try {
                if (launchImage != null && StringUtils.isNotEmpty(launchImage.getImage_5())) {
                    // Messages are queued in the order 0, 2, 1, so the listener sees the start
                    // before the image appears and the finish after it.
                    handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                LogUtils.error(logTag, "", e);
            }
            // Sent outside the try, so the finish is reported even when an exception was logged.
            handler.sendEmptyMessage(1);
        }
    }

    OnHomeLoadListener onHomeLoadListener;

    public interface OnHomeLoadListener {
        public void onLoadStart();

        public void onLoadFinish();
    }

    public OnHomeLoadListener getOnHomeLoadListener() {
        return onHomeLoadListener;
    }

    public void setOnHomeLoadListener(OnHomeLoadListener loadListener) {
        this.onHomeLoadListener = loadListener;
    }

}
