/*
 * Downloads an installer on a new worker thread and, only if that download succeeds, opens the
 * system "install unknown apps" settings page for this package on the current MainActivity's UI
 * thread. The page is started for result with MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2, so its
 * answer comes back to that activity. downloadAPK stores the file name in apkName, which
 * queryDownloadedApk later joins to the external storage root.
 */
package com.melrofen.ttz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

/**
 * 在后台线程下载安装包，下载成功后打开“安装未知应用”设置，由MainActivity.onActivityResult继续安装
 */
public class Downloader {
    private final Context context;
    private String apkName;

    public Downloader(Context context) {
        this.context = context;
    }

    public void downloadAPK(final String url, final String name) {
        apkName = name;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run() is called directly rather than started, so the download finishes on this
                // worker before isDownloaded is checked.
                DownLoadThread download = new DownLoadThread(url, name);
                download.run();
                if (!download.isDownloaded()) {
                    return;
                }
                // startActivityForResult is posted to the activity's UI thread because this code
                // runs on the worker.
                final MainActivity activity = MainActivity.getInstance();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()));
                        activity.startActivityForResult(intent, MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2);
                    }
                });
            }
        }).start();
    }

    public File queryDownloadedApk() {
        // Relies on apkName from an earlier downloadAPK call, giving for example ttz.apk directly
        // under the external storage root; before any such call apkName is null, and File rejects
        // a null child with NullPointerException.
        return new File(Environment.getExternalStorageDirectory(), apkName);
    }
}
