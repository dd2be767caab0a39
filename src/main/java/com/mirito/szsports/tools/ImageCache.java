/*
 * Loads images by key through three tiers: an in-memory LruCache, a disk file named by the key's
 * MD5 under the library cache path, and an HTTP download on a shared thread pool. Cache hits call
 * back immediately on the caller's thread. Downloads post the decoded bitmap back through a
 * Handler bound to the calling thread. They then fill the memory cache and, when savefile is set,
 * the disk file.
 */
package com.mirito.szsports.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.hualong.framework.LibApplication;
import com.hualong.framework.LibConfig;
import com.hualong.framework.encode.MD5;
import com.hualong.framework.kit.FileOperation;
import com.hualong.framework.kit.ImageKit;
import com.hualong.framework.kit.StringKit;
import com.hualong.framework.log.Logger;
import com.hualong.framework.net.HttpKit;
import com.hualong.framework.net.ResponseHelper;

/**
 * Handle image cache
 */
public class ImageCache {
    // 内存缓存
    private static final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(1024 * 1024 * 4) {
        // Sizes entries in bytes so the 4 MiB limit counts pixel memory. For example, a 1000x500
        // ARGB_8888 bitmap has 4000 row bytes times 500 rows, which is 2,000,000 bytes, so two
        // such bitmaps fit.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    public static void load(final String url, ImageCallback imageCallback) {
        load(url, null, imageCallback);
    }

    public static void load(final String url, final String wholeUrl, ImageCallback imageCallback) {
        load(url, wholeUrl, imageCallback, true);
    }

    /**
     * Lookup order is memory, then a disk file named by MD5 of url, then network. url is always
     * the key; a non-empty wholeUrl is what gets downloaded.
     */
    public static void load(final String url, final String wholeUrl, final ImageCallback imageCallback, final boolean savefile) {

        // An empty key returns without calling back at all, so a caller waiting on the callback
        // gets nothing.
        if (StringKit.isEmpty(url)) {
            return;
        }

        // 检查内存缓存
        Bitmap bitmap = mImageCache.get(url);
        if (bitmap != null) {
            postResponse(imageCallback, url, new BitmapDrawable(bitmap));
            return;
        }

        // 检查本地缓存
        final String filename = MD5.encode(url);
        final String path = LibConfig.getCacheImagePath();
        // A disk hit is returned directly and is not added to the memory cache, so the next load
        // reads the file again.
        if (savefile) {
            byte[] bytes = FileOperation.getByteArray(path, filename);
            Drawable drawable = ImageKit.bytesToDrawable(bytes);
            if (drawable != null) {
                postResponse(imageCallback, url, drawable);
                return;
            }
        }

        String chosenUrl = url;
        if (StringKit.isNotEmpty(wholeUrl)) {
            chosenUrl = wholeUrl;
        }
        final String downloadUrl = chosenUrl;

        try {

            // The Handler is created on the calling thread, so that thread needs a Looper; the
            // callback always reports url, not downloadUrl.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (imageCallback != null) {
                        Bitmap bitmap = (Bitmap) message.obj;
                        imageCallback.imageLoaded(ImageKit.bitmapToDrawable(bitmap), url);
                    }
                }
            };

            LibApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] bytes = ResponseHelper.parseBytes(HttpKit.get(downloadUrl));

                        Bitmap bitmap = null;
                        if (bytes != null && bytes.length != 0) {
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }

                        // The callback message is sent before the memory put, and on an empty or
                        // undecodable body it carries a null bitmap.
                        Message message = handler.obtainMessage(0, bitmap);
                        handler.sendMessage(message);

                        if (bitmap != null) {
                            mImageCache.put(url, bitmap);
                        }
                        if (savefile) {
                            if (bytes != null && bytes.length != 0) {
                                FileOperation.save(bytes, path, filename);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("", "", e);
                        // Failures still send a null message, so the callback runs once with no
                        // image.
                        handler.sendMessage(handler.obtainMessage(0, null));
                    }
                }
            });

        } catch (Exception e) {
            Logger.e("", "", e);
        }
    }

    private static void postResponse(ImageCallback imageCallback, String url, Drawable drawable) {
        if (imageCallback != null) {
            imageCallback.imageLoaded(drawable, url);
        }
    }
}
