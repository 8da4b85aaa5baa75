/*
 * Builds MainActivity through full setup with storage mounted and prints the app name, whether the
 * splash and main fragments are visible, and the first URL the web view loaded. It asserts
 * nothing, so it fails only if startup throws.
 */
package com.melrofen.ttz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric, the phone here, and prints what the screen shows:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Set before the build so startup sees mounted external storage, as AppJobsTest does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + activity.getString(R.string.app_name));
        System.out.println("splash visible: " + activity.getFragmentManager().findFragmentById(R.id.fm_splash).isVisible());
        System.out.println("main fragment visible: " + activity.getFragmentManager().findFragmentById(R.id.fm_main).isVisible());
        System.out.println("web view loads: " + shadowOf(MainFragment.getWebView()).getLastLoadedUrl());
    }
}
