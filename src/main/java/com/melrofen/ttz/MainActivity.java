/*
 * Shows a splash fragment until dismissSplash swaps in the main fragment, and keeps itself in a
 * static field for other classes to use. Activity and permission results are routed from here to
 * the QQ share handler, the APK installer, the camera, or the pending download or data-URL save.
 * The back key first closes fullscreen video, then goes back through web history.
 */
package com.melrofen.ttz;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.tencent.tauth.Tencent;

import java.io.File;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Set in onCreate; getInstance returns null before the first onCreate.
     */
    private static MainActivity instance;
    private Context mainContext;
    private SplashFragment fmSplash;
    private MainFragment fmMain;
    private FragmentManager frManager;

    //分享用到的key和id
    private static final String mAppid = "YOUR_QQ_APP_ID";
    /**
     * Used both for the Tencent client and for the APK content URI in startInstall.
     */
    private static final String FILE_AUTHORITIES = "com.melrofen.ttz.fileprovider";
    /**
     * Static, so onCreate builds it only once per process.
     */
    public static Tencent mTencent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mainContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        if (mTencent == null) {
            //这里注意要使用一开始申请的appid和fileprovider
            mTencent = Tencent.createInstance(mAppid, this, FILE_AUTHORITIES);
        }

        initView();
    }
    private void initView(){
        //获取管理对象
        frManager = getFragmentManager();
        fmSplash = (SplashFragment)frManager.findFragmentById(R.id.fm_splash);
        fmMain = (MainFragment)frManager.findFragmentById(R.id.fm_main);
        showSplash();
    }

    private void showSplash(){
        frManager.beginTransaction().hide(fmMain).show(fmSplash).commit();
    }

    public void dismissSplash(){
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws after the
        // state is saved.
        frManager.beginTransaction().hide(fmSplash).show(fmMain).commitAllowingStateLoss();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //qq分享回调
        Log.i("hehe", "onActivityResult: "+resultCode);
        // Only these three result codes reach Tencent with the share listener.
        if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
            Tencent.onActivityResultData(requestCode,resultCode,data,ShareClass.qqShareListener);
        }

        // A result under this code is treated as the unknown-sources answer: RESULT_OK installs,
        // anything else shows a toast.
        if(requestCode==MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2)
        {
            if(resultCode==Activity.RESULT_OK)
            {
                startInstall();
            }else
            {
                Toast.makeText(this,"未打开'安装未知来源'开关,无法安装,请打开后重试",Toast.LENGTH_LONG).show();
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public Context getMainContext() {
        return mainContext;
    }


    /**
     * The read-grant flag lets the installer open the FileProvider URI.
     */
    private void startInstall() {
        File downloadApk= MainFragment.getDownloader().queryDownloadedApk();
        Uri uri = FileProvider.getUriForFile(this, FILE_AUTHORITIES, downloadApk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //授予读取权限
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        if (requestCode == MainFragment.TYPE_REQUEST_PERMISSION) {
            fmMain.toCamera();
        }else if (requestCode == MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2) {
            // An apk extension downloads to ttz.apk, a data URL is decoded and saved, and any
            // other URL is ignored.
            if (Util.getFileExt(fmMain.downloadURL).equals("apk")) {
                MainFragment.getDownloader().downloadAPK(fmMain.downloadURL, "ttz.apk");
            } else {
                if (fmMain.downloadURL.startsWith("data")){
                    Base64ToBitmap.getBitMapFromBase64(fmMain.downloadURL);
                    // The toast appears while the save is still running on its own thread.
                    Toast.makeText(getInstance(),"保存成功,到图库查看",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if(MainFragment.getInstance()!=null && MainFragment.getInstance().getVideoIsFullScreen()){
                MainFragment.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        MainFragment.getWebView().evaluateJavascript("javascript:onPlayerEnded()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.d("onPlayerEnded", "关闭全屏返回结果： " + value);
                            }
                        });
                    }
                });
                return true;
            }
            if(MainFragment.getWebView().canGoBack()){
                Log.d("MainActivity", "onKeyDown: webview.goback()");
                MainFragment.getWebView().goBack();
                return true;
            }

        }

       return super.onKeyDown(keyCode, event);
    }
}
