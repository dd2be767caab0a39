/*
 * Replacement of AllenVersionChecker (com.allenliu.versionchecklib, not served): GETs the request
 * URL, hands the body to the listener and, when it returns a UIData, shows its title and content
 * in a dialog whose button downloads the apk into the download folder.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadBuilder {
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String requestUrl;
    private final RequestVersionListener listener;
    private String downloadAPKPath;
    private boolean forceRedownload;

    DownloadBuilder(String requestUrl, RequestVersionListener listener) {
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    public DownloadBuilder setDownloadAPKPath(String downloadAPKPath) {
        this.downloadAPKPath = downloadAPKPath;
        return this;
    }

    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    public void executeMission(final Context context) {
        new Thread(() -> {
            try {
                final String body = fetch(requestUrl).string();
                mainHandler.post(() -> showVersion(context, listener.onRequestVersionSuccess(body)));
            } catch (final IOException e) {
                mainHandler.post(() -> listener.onRequestVersionFailure(e.getMessage()));
            }
        }).start();
    }

    private void showVersion(Context context, final UIData data) {
        if (data == null) return;
        new AlertDialog.Builder(context).setTitle(data.title).setMessage(data.content)
                .setPositiveButton("立即更新", (dialog, which) -> new Thread(() -> download(data.downloadUrl)).start())
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Only writes the apk under downloadAPKPath and deletes it silently on failure. The library's
     * own download also shows its progress and then offers to install the apk.
     */
    private void download(String url) {
        File apk = new File(downloadAPKPath, Uri.parse(url).getLastPathSegment());
        if (apk.exists() && !forceRedownload) return;
        apk.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(apk)) {
            out.write(fetch(url).bytes());
        } catch (IOException e) {
            apk.delete();
        }
    }

    private static okhttp3.ResponseBody fetch(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response.body();
    }
}
