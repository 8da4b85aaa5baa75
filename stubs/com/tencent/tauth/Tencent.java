/*
 * Stand-in for the QQ SDK's entry point (the SDK is served by no registry here; the QQ app is
 * absent): only the members this app calls. shareToQQ hands the share bundle to the QQ app as an
 * Intent's extras, started for result on the activity's UI thread; onActivityResultData reads
 * QQ's answer from the Intent it returns: "errorMessage" for an error, "cancel" set to true for a
 * cancel, else complete with the "response" extra.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
    private static final int REQUEST_QQ_SHARE = 10103;

    private final String appId;
    private final String authorities;

    private Tencent(String appId, String authorities) {
        this.appId = appId;
        this.authorities = authorities;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, authorities);
    }

    public void shareToQQ(final Activity activity, Bundle params, IUiListener listener) {
        final Intent intent = new Intent(ACTION_SHARE);
        intent.putExtras(params);
        intent.putExtra("appId", appId);
        intent.putExtra("authorities", authorities);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
            }
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || listener == null) {
            return false;
        }
        String errorMessage = data.getStringExtra("errorMessage");
        if (errorMessage != null) {
            listener.onError(new UiError(errorMessage));
        } else if (data.getBooleanExtra("cancel", false)) {
            listener.onCancel();
        } else {
            listener.onComplete(data.getStringExtra("response"));
        }
        return true;
    }
}
