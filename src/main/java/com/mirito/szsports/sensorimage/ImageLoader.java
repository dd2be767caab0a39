/*
 * Loads an image by address through three tiers. First is an in-memory LRU of decoded bitmaps,
 * then a disk file named by the address hash, then a download on the shared thread pool. Cache
 * hits call the callback directly on the caller's thread. Downloads report back through a Handler
 * tied to the thread that called loadImage. An empty address returns without any callback.
 */
package com.mirito.szsports.sensorimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.common.core.ThreadPool;
import com.common.core.http.HttpUtils;
import com.common.core.log.LogUtils;
import com.common.core.util.FileUtils;
import com.common.core.util.HashUtils;
import com.common.core.util.ImageUtils;
import com.common.core.util.StorageUtils;
import com.common.core.util.StreamUtils;
import com.common.core.util.StringUtils;

public class ImageLoader {

    public static interface LoadCallback {
        void onImageLoaded(final Drawable resource, final String url);
    }

    /**
     * Capacity is 4 MiB, counted in bytes by sizeOf. A 500×500 ARGB_8888 bitmap has 2000 bytes per
     * row × 500 rows = 1,000,000 bytes, so about four such images fit.
     */
    private final static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    private static void notifyCallback(LoadCallback callback, String url,
            Drawable drawable) {
        if (callback != null) {
            callback.onImageLoaded(drawable, url);
        }
    }

    /**
     * Uses no smaller address and enables disk caching.
     */
    public static void load(String url, LoadCallback callback) {
        loadImage(url, null, callback, true);
    }

    public static void loadImage(final String url, String smallUrl,
            final LoadCallback callback, final boolean cacheOnDisk) {
        if (StringUtils.isEmpty(url))
            return;

        // 1. in memory cache
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            notifyCallback(callback, url, new BitmapDrawable(bitmap));
            return;
        }

        // 2. in disk cache
        final String name = HashUtils.hash(url);
        final String directory = StorageUtils.getCacheDir();

        if (cacheOnDisk) {
            String filepath = FileUtils.getPath(directory, name);
            Drawable drawable = ImageUtils.fromFile(filepath);
            if (drawable != null) {
                notifyCallback(callback, url, drawable);
                return;
            }
        }

        // 3. use small url to test
        final String loadUrl = StringUtils.isNotEmpty(smallUrl) ? smallUrl : url;

        // 4. do download
        try {
            @SuppressLint("HandlerLeak")
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (callback != null) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        callback.onImageLoaded(ImageUtils.fromBitmap(bitmap), url);
                    }
                }
            };
            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] bytes = StreamUtils.readBytes(HttpUtils
                                .openStream(loadUrl));

                        Bitmap bitmap = null;
                        if (bytes != null && bytes.length != 0) {
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                    bytes.length);
                        }
                        // The message is sent even when the download is empty or cannot be
                        // decoded. The callback then receives whatever ImageUtils.fromBitmap makes
                        // of null.
                        handler.sendMessage(handler.obtainMessage(0, bitmap));
                        if (bitmap != null) {
                            memoryCache.put(loadUrl, bitmap);
                        }
                        // Stores the raw downloaded bytes, which the disk step re-reads by the
                        // hashed address they came from.
                        if (cacheOnDisk) {
                            if (bytes != null && bytes.length != 0) {
                                FileUtils.writeFile(bytes, directory, HashUtils.hash(loadUrl));
                            }
                        }
                    } catch (Exception e) {
                        // A failure while downloading or decoding is only logged. The callback is
                        // not invoked in that case.
                        LogUtils.error("", "", e);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.error("", "", e);
        }
    }
}
