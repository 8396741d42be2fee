/*
 * Hands a download URL to the system DownloadManager, which runs the download outside the app's
 * process; the activity is kept only to reach that service.
 */
package com.alvelix.lke.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * 新版本下载, 交给系统DownloadManager
 */
public class UpdateDownloader {

    private Activity activity;

    public UpdateDownloader(Activity activity) {
        this.activity = activity;
    }

    public void startDownload(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("版本升级");
        // The notification shows while downloading and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
