/*
 * Static helpers with no shared state: extension parsing from a URL's last path segment, and a
 * log-then-toast pair whose two-argument form logs at info level.
 */
package com.melrofen.ttz;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class Util {
    private static final String TAG = "Util";

    /**
     * 取链接中文件的扩展名（不带点），没有时返回""
     */
    public static String getFileExt(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void toastMessage(Activity activity, String message) {
        toastMessage(activity, message, "i");
    }

    /**
     * 记录日志并在界面线程弹出提示，工作线程和QQ回调都会调用
     */
    public static void toastMessage(final Activity activity, final String message, String logLevel) {
        if ("e".equals(logLevel)) {
            Log.e(TAG, message);
        } else {
            Log.i(TAG, message);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
