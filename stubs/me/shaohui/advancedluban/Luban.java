/*
 * Replacement of AdvancedLuban (not served): compresses pictures off the main thread into the cache
 * folder, each scaled down by powers of two until its longer side fits the gear's limit and saved
 * in the chosen format at quality 60; the listener is called on the main thread.
 */
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Luban {

    public static final int FIRST_GEAR = 1;
    public static final int THIRD_GEAR = 3;

    private final Context context;
    private final List<File> files;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int gear = THIRD_GEAR;

    private Luban(Context context, List<File> files) {
        this.context = context.getApplicationContext();
        this.files = new ArrayList<>(files);
    }

    public static Luban compress(Context context, List<File> files) {
        return new Luban(context, files);
    }

    public Luban setCompressFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    public void launch(final OnMultiCompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(() -> {
            try {
                final List<File> compressed = new ArrayList<>();
                for (File file : files) {
                    compressed.add(compress(file));
                }
                main.post(() -> listener.onSuccess(compressed));
            } catch (final Exception e) {
                main.post(() -> listener.onError(e));
            }
        }).start();
    }

    private File compress(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int limit = gear == FIRST_GEAR ? 1280 : 1664;
        options.inSampleSize = 1;
        while (longSide / options.inSampleSize > limit) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("无法读取图片：" + file.getName());
        }
        String suffix = format == Bitmap.CompressFormat.JPEG ? ".jpg" : "." + format.name().toLowerCase();
        File out = File.createTempFile("luban_", suffix, context.getCacheDir());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(format, 60, stream);
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
