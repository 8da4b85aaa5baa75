package com.melrofen.ttz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melrofen.ttz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Also acts as a WeChat SDK event handler, though onReq and onResp do no real work here.
 */
public class MainFragment extends Fragment implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private View view;
    /**
     * Single-Uri upload callback handed over by the openFileChooser overloads; null whenever no
     * such upload is waiting.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Uri-array upload callback handed over by onShowFileChooser; null whenever no such upload is
     * waiting.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * The request codes 1, 2 and 10000 are distinct, so onActivityResult can tell the camera,
     * gallery and generic file picker results apart.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_GALLERY = 2;
    public static final int TYPE_REQUEST_PERMISSION = 3;
    private static final String FILE_AUTHORITIES = "com.melrofen.ttz.fileprovider";
    /**
     * Destination of the last camera capture, set by toCamera or takePhoto before the camera
     * starts and read back in onActivityCallBack when TYPE_CAMERA returns.
     */
    private Uri fileUri;
    /**
     * Static, so getInstance returns whichever fragment last ran onCreateView.
     */
    private static MainFragment instance;
    private static WebView webView;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2 = 10001;
    static Downloader downloader;
    private IWXAPI api;
    private String downloadFileName = "团团赚下载文件";
    /**
     * Evaluated when the fragment object is constructed, so MainActivity.getInstance() must
     * already return the activity by then.
     */
    private Window window = MainActivity.getInstance().getWindow();
    private boolean videoIsFullScreen = false;
    private FrameLayout flVideoContainer;
    /**
     * Holds the most recent download URL, written before the permission check so it is kept even
     * when permission has to be requested first.
     */
    public  String downloadURL = "";
    /**
     * Each flag becomes true once its JavaScript call returns true, after which onPageFinished
     * stops repeating that call on later page loads.
     */
    private boolean flag_get_jsresult1 = false;
    private boolean flag_get_jsresult2 = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Published before init runs, so static callers of getInstance and getWebView see this
        // fragment once its view exists.
        instance = this;
        flVideoContainer =view.findViewById(R.id.flVideoContainer);
        // Static and recreated on every onCreateView, so getDownloader returns the downloader from
        // the most recent view creation.
        downloader = new Downloader(MainActivity.getInstance().getMainContext());
        init();
        return view;
    }

    /**
     * Creates the WeChat API object with signature checking on and registers the app id; api stays
     * null until this runs, which happens only in the loginWX branch.
     */
    private void initWXApi() {
        api = WXAPIFactory.createWXAPI(MainActivity.getInstance().getMainContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static WebView getWebView() {
        return webView;
    }

    public static MainFragment getInstance() {
        return instance;
    }

    public FrameLayout getFlVideoContainer() {
        return flVideoContainer;
    }

    public boolean getVideoIsFullScreen() {
        return videoIsFullScreen;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * Configures the WebView, then attaches the download listener, the chrome client and the view
     * client; it relies on view already being inflated by onCreateView.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void init() {
        webView = view.findViewById(R.id.webView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setDomStorageEnabled(true);//设置适应Html5的一些方法
        webSettings.setAppCachePath(MainActivity.getInstance().getMainContext().getCacheDir().getAbsolutePath());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口

        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        // Rendering starts in software mode and is switched to hardware in onPageFinished once a
        // page has loaded.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
        webSettings.supportMultipleWindows();  //多窗口
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //优先使用缓存
        webSettings.setBlockNetworkImage(false);//不阻止网络图片
        // 允许文件访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        //其他细节操作
        webSettings.setAppCacheEnabled(true); //是否使用缓存
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(true);  // 设置支持缩放
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //是否同意js弹出窗口
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        // This is the last cache-mode call in init, so pages load with LOAD_NO_CACHE rather than
        // the earlier LOAD_CACHE_ELSE_NETWORK.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The listener body is posted to the UI thread because it shows toasts and may request
        // permissions.
        webView.setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadURL = url;
                    // Without storage permission the download is not started here; only the
                    // permission request is made.
                    if (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.getInstance(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2);
                    } else {
                        // The extension is taken from the URL, so a link ending in .apk is saved
                        // as ttz.apk whatever its own file name.
                        if (Util.getFileExt(url).equals("apk")) {
                            downloader.downloadAPK(url, "ttz.apk");
                        }
                        else {
                            // Inline data: URLs are decoded as a Base64 image; any other non-apk
                            // URL is ignored by this listener.
                            if (url.startsWith("data")){
                                Base64ToBitmap.getBitMapFromBase64(url);
                                Toast.makeText(MainActivity.getInstance(), "保存成功,到图库查看", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        });

        // webChromeClient is a field initialised at construction, so it is already set here even
        // though it is declared further down.
        webView.setWebChromeClient(webChromeClient);

        webView.loadUrl("https://www.shop-portal.example/tgindex/#/index/home?androidVersion3=4"); //从外部导入资源文件
        // The anonymous client keeps its own referer string, starting at the portal's origin and
        // replaced after each payment-page load.
        webView.setWebViewClient(new WebViewClient() {
            // 支付页面请求时携带的Referer，每次加载支付页面后更新
            String referer = "https://www.shop-portal.example";

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so pages with certificate problems do not
                // display.
                handler.cancel();
            }

            //页面打开结束后
            @Override
            public void onPageFinished(final WebView webView, String url2) {
                super.onPageFinished(webView, url2);
                // Switching to hardware after each finished page undoes the software layer set in
                // init.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Calls are posted rather than run directly, and repeat on every finished page
                // until the page's function reports true.
                if (flag_get_jsresult1 == false) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // evaluateJavascript hands back the result JSON-encoded, so only a
                            // boolean true arrives as the text true; a string "true" would arrive
                            // with quotes and not set the flag.
                            webView.evaluateJavascript("javascript:sendAndroidVersion('v1.1.0')", new ValueCallback<String>() {
                                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.d("setWebViewClient", "js返回的结果：" + " " + value);
                                    if (value.equals("true")) {
                                        flag_get_jsresult1 = true;
                                    }
                                    Log.d("hehe", "onReceiveValue: " + flag_get_jsresult1);
                                }
                            });
                        }
                    });
                }
                if (flag_get_jsresult2 == false) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("javascript:sendAndroidVersion2(4)", new ValueCallback<String>() {
                                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                @Override
                                public void onReceiveValue(String value2) {
                                    Log.d("setWebViewClient", "js返回的结果2：" + " " + value2);
                                    if (value2.equals("true")) {
                                        flag_get_jsresult2 = true;
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开
                // Every URL starting with qiushi is consumed here and never loaded; the host names
                // the native action and the query carries its arguments.
                if (url.startsWith("qiushi")) { //拦截qiushi://
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    String query = uri.getQuery();
                    Log.d("hehe", "shouldOverrideUrlLoading: "+url);

                    if ("qiushi".equals(scheme)) {
                        if ("closeSplash".equals(host)) {
                            MainActivity.getInstance().dismissSplash();
                        } else if ("loginWX".equals(host)) {
                            // 打开微信登录页并发起授权请求
                            Intent intent = new Intent();
                            // WXEntryActivity is started before the API object exists; initWXApi
                            // must run before sendReq because api is only assigned there.
                            intent.setClass(MainActivity.getInstance(), WXEntryActivity.class);
                            startActivity(intent);
                            Log.i("hehehe", "shouldOverrideUrlLoading: ");
                            initWXApi();
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_test112233";
                            api.sendReq(req);
                        } else if ("weixinTuanZhang".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                // Each share branch runs only when a query is present and the keys
                                // it needs are all there; otherwise the URL is silently swallowed.
                                JSONObject obj = getJsonObject(uri);
                                if (obj != null && obj.has("link")) {
                                    String link = obj.optString("link");
                                    new ShareClass().ShareTZWeiXin(link);
                                    //处理分享操作
                                }
                            }
                        } else if ("pyqTuanZhang".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                if (obj != null && obj.has("link")) {
                                    String link = obj.optString("link");
                                    Log.i("qcl0228","拦截到的参数："+link);
                                    new ShareClass().ShareTZPengYouQuan(link);
                                    //处理分享操作

                                }
                            }
                        } else if ("weixinTuanYuan".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                // Team-member shares need link, TDMC and Logo, so a URL missing
                                // any of the three does nothing.
                                if (obj != null && obj.has("link") && obj.has("TDMC") && obj.has("Logo")) {
                                    String link = obj.optString("link");
                                    String TDMC = obj.optString("TDMC");
                                    String Logo = obj.optString("Logo");

                                    new ShareClass().ShareTYWeiXin(link,TDMC,Logo);
                                    //处理分享操作
                                }
                            }
                        } else if ("pyqTuanYuan".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                if (obj != null && obj.has("link") && obj.has("TDMC") && obj.has("Logo")) {
                                    String link = obj.optString("link");
                                    String TDMC = obj.optString("TDMC");
                                    String Logo = obj.optString("Logo");

                                    new ShareClass().ShareTYPengYouQuan(link,TDMC,Logo);
                                    //处理分享操作
                                }
                            }
                        }else if ("shareQQ".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                // QQ sharing requires all four of link, title, logo and
                                // description.
                                if (obj != null && obj.has("link") && obj.has("title")&& obj.has("logo")&& obj.has("description")) {
                                    String link = obj.optString("link");
                                    String title = obj.optString("title");
                                    String logo = obj.optString("logo");
                                    String description = obj.optString("description");
                                    Log.i("qcl0228","拦截到的参数："+link);
                                    Log.i("qcl0228","拦截到的参数TDMC："+title);
                                    Log.i("qcl0228","拦截到的参数Logo："+logo);
                                    Log.i("qcl0228","拦截到的参数Logo："+description);
                                    new ShareClass().ShareQQ(link,logo,title,description);
                                    //处理分享操作
                                }
                            }
                        }else if ("shareWeiXin".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                if (obj != null && obj.has("link")
                                        && obj.has("title")
                                        && obj.has("logo")
                                        && obj.has("description")
                                        && obj.has("type")
                                        ) {
                                    String link = obj.optString("link");
                                    String title = obj.optString("title");
                                    String logo = obj.optString("logo");
                                    String description = obj.optString("description");
                                    // Query values are stored as strings, and optInt parses a
                                    // numeric string, so type=1 gives 1 while a non-numeric value
                                    // gives 0.
                                    int type = obj.optInt("type");
                                    Log.i("qcl0228","拦截到的参数："+link);
                                    Log.i("qcl0228","拦截到的参数TDMC："+title);
                                    Log.i("qcl0228","拦截到的参数Logo："+logo);
                                    Log.i("qcl0228","拦截到的参数Logo："+description);
                                    new ShareClass().ShareWeiXin(link,logo,title,description,type);
                                    //处理分享操作
                                }
                            }
                        }else if ("sendFileName".equals(host)) {
                            if (!TextUtils.isEmpty(query)) {
                                JSONObject obj = getJsonObject(uri);
                                if (obj != null && obj.has("filename")) {
                                    // The name is stored on the static instance, which is this
                                    // fragment once onCreateView has run.
                                    MainFragment.getInstance().downloadFileName = obj.optString("filename");
                                }
                            }
                        }

                    }
                    // Returning true tells the WebView not to navigate to the custom-scheme URL
                    // itself.
                    return true;
                } else {

                    try {
                        if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        // startActivity throws when no app can handle the scheme, so the failure
                        // is shown as a toast and the URL is still consumed.
                        Util.toastMessage(MainActivity.getInstance(), "未安装对应的应用");
                        return true;
                    }
                    // Payment pages get a Referer header; for example, the first one sends the
                    // portal origin, and the next sends the URL of the first.
                    if (url.contains("https://wx.tenpay.com")) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", referer);
                        view.loadUrl(url, extraHeaders);
                        referer = url;
                        return true;
                    }
                    // Every other URL is loaded explicitly in this same WebView, and true is
                    // returned because that load has already been started.
                    view.loadUrl(url);
                    return true;
                }
            }
        });
    }
    /**
     * Answers upload requests by parking the callback and opening a picker, and swaps the WebView
     * for a container while a custom view such as fullscreen video is shown.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        // Holds the callback from the latest onShowCustomView call.
        WebChromeClient.CustomViewCallback mCallback;

        // The openFileChooser overloads carry no @Override and are reached only by WebViews that
        // call these methods by name; they fill the single-Uri callback.
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadMessage = valueCallback;
            // 选择文件
            showOptions();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            uploadMessage = valueCallback;
            // 选择文件
            Log.d("nihao", "openFileChooser: 3" + acceptType);
            // A substring test, so any accept string mentioning .rar opens the generic picker, and
            // everything else offers camera or gallery.
            if (acceptType.indexOf(".rar") != -1) {
                // rar压缩文件
                openImageChooserActivity();
            } else {
                showOptions();
            }
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadMessage = valueCallback;
            Log.d("nihao", "openFileChooser: 4" + acceptType);
            // 选择文件
            if (acceptType.indexOf(".rar") != -1) {
                openImageChooserActivity();
            } else {
                showOptions();
            }
        }

        // Android 5.0以上用该方法上传文件
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Here the accept list must contain an entry exactly equal to .rar to reach the
            // generic picker.
            uploadMessageAboveL = filePathCallback;
            // 选择文件
            if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains(".rar")) {
                openImageChooserActivity();
            } else {
                showOptions();
            }
            // Returning true commits to answering the callback later, which onActivityResult or
            // the cancel listener does.
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 全屏播放
            Log.i("ToVmp", "onShowCustomView");
            // 设置竖屏
            fullScreen();
            // Read through getVideoIsFullScreen so other code can tell that the custom view is
            // showing.
            videoIsFullScreen = true;
            // 设置全屏的相关属性
            webView.setVisibility(View.GONE);
            flVideoContainer.setVisibility(View.VISIBLE);
            // The custom view is added to the container and removed by removeAllViews in
            // onHideCustomView.
            flVideoContainer.addView(view);
            mCallback = callback;
            super.onShowCustomView(view, callback);
        }

        /**
         * 退出全屏
         */
        @Override
        public void onHideCustomView() {
            Log.i("ToVmp", "onHideCustomView");
            // The flag is cleared, the container hidden and emptied, and the WebView shown again,
            // reversing the steps of onShowCustomView.
            super.onHideCustomView();
            videoIsFullScreen = false;
            flVideoContainer.setVisibility(View.GONE);
            // 退出全屏，移除所有view
            flVideoContainer.removeAllViews();
            // 退出全屏时将此设置为VISIBLE才能看到原来的应用
            webView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Despite its name, it only locks the activity to portrait orientation.
     */
    private void fullScreen() {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.i("ToVmp", "竖屏");
    }

    @Override
    public void onConfigurationChanged(Configuration new_Config) {
        super.onConfigurationChanged(new_Config);
        // Landscape turns on fullscreen window flags and portrait forces them off; any other
        // orientation leaves the window as it was.
        switch (new_Config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {//切换到横屏
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);//取消强制非全屏
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏显示
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {//竖屏
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//取消全屏
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);//强制非全屏显示
                break;
            }
        }
    }

    /**
     * @Title: showOptions
     * @Description: 打开系统的照相机, 相册的Activity
     * @return: void
     */
    public void showOptions() {
        // The dialog is built on the activity, and cancelling it answers any pending upload with
        // null.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle("选择");

        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Item 0 starts the camera path; any other item opens the gallery.
                if (which == 0) {
                    // Without camera permission only the request is made, and the upload callback
                    // stays pending.
                    if (ContextCompat.checkSelfPermission(MainActivity.getInstance().getMainContext(),
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // 无相机权限
                        ActivityCompat.requestPermissions(MainActivity.getInstance(),
                                new String[]{Manifest.permission.CAMERA},
                                TYPE_REQUEST_PERMISSION);
                    } else {
                        toCamera();
                    }
                } else {
                    // The gallery returns with TYPE_GALLERY, which onActivityResult checks for a
                    // data Uri.
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, TYPE_GALLERY);
                }
            }
        });

        builder.show();
    }


    /**
     * Answers both pending callbacks with null so the page is not left waiting for a file after
     * the dialog is dismissed.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Returns the value of the first final field declared on clz with that name, or null if none
     * matches. get(null) reads a static field, so an instance field throws NullPointerException,
     * and a private one throws IllegalAccessException because access is not opened.
     */
    public static Object getFinalFieldValueByName(String name, Class<?> clz)
            throws Exception {
        Field[] fs = clz.getDeclaredFields();
        for (Field f : fs) {
            if ((Modifier.isFinal(f.getModifiers())) && (name.equals(f.getName()))) {
                return f.get(null);
            }
        }
        return null;
    }

    /**
     * Flattens the query into a JSON object of strings; getQueryParameter returns the first value,
     * so for a=1&a=2 the object holds a as 1.
     */
    private JSONObject getJsonObject(Uri uri) {
        Map<String, String> map = new HashMap<>();
        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            String value = uri.getQueryParameter(name);
            map.put(name, value);
        }
        return new JSONObject(map);
    }

    /**
     * Offers a picker for any MIME type whose result comes back under FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    public static Downloader getDownloader () {
        return downloader;
    }


    /**
     * @Title: onActivityResult
     * @Description: Activity返回值处理
     * @return: void
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for request 10100 with one of these three result codes go to the Tencent SDK
        // with the QQ share listener, then still fall through to the checks below.
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104
                    || resultCode == 11103) {
                Tencent.onActivityResultData(requestCode, resultCode, data, ShareClass.qqShareListener);
            }
        }

        // Any result other than RESULT_OK releases a pending callback with null.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TYPE_CAMERA) {
                // The camera writes to the preset fileUri, so no data Intent is needed.
                onActivityCallBack(true, null);
            } else if (requestCode == TYPE_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    Log.d("hehe", "uri=" + uri);
                    if (uri == null) {
                        uploadMessageNull();
                        Toast.makeText(MainActivity.getInstance(), "获取数据为空", Toast.LENGTH_LONG).show();
                        return;
                    }
                    onActivityCallBack(false, uri);
                } else {
                    uploadMessageNull();
                }
            } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                // 选取文件或者拍摄照片后回调
                if (uploadMessage == null && uploadMessageAboveL == null) {
                    // No callback is pending, so the picked file has nowhere to go.
                    uploadMessageNull();
                    return;
                }
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                // Android 5.0之后
                if (uploadMessageAboveL != null) {
                    // The array callback takes precedence, and it gets every picked Uri through
                    // onActivityResultAboveL.
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (uploadMessage != null) {
                    // Android 5.0之前
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                } else {
                    // 危险情况，uploadMessage、uploadMessageAboveL均为空
                    uploadMessageNull();
                }
            } else {
                //requestCode匹配失败
                uploadMessageNull();
            }
        } else {
            //resultCode == RESULT_OK匹配失败
            uploadMessageNull();
        }
    }

    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(FileManager.getImgFile(MainActivity.getInstance().getMainContext()));  // create a file to save the image
    }

    /**
     * Answers only one callback, the single-Uri one first, unlike the cancel listener, which
     * answers both.
     */
    private void uploadMessageNull() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }
    /**
     * 最后返回Image的Callback
     */
    public void onActivityCallBack(boolean isCamera, Uri uri) {
        // For camera results the uri argument is ignored and the stored fileUri is delivered
        // instead.
        if (isCamera == true)
            uri = fileUri;
        Log.d("hahaha", "onActivityCallBack: "+uri);
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
            uploadMessageAboveL = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
            uploadMessage = null;
        } else {
            Toast.makeText(MainActivity.getInstance().getMainContext(), "无法获取数据", Toast.LENGTH_LONG).show();
        }
    }
    public void takePhoto() {
        File file = new File(getOutputMediaFileUri().getPath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = FileProvider.getUriForFile(MainActivity.getInstance().getMainContext(), FILE_AUTHORITIES, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, TYPE_CAMERA);
    }
    public void toCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A random UUID in the name makes each capture a new file in the app's external pictures
        // directory.
        String name = String.valueOf(UUID.randomUUID());
        File file = new File(
                MainActivity.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                name + "_upload.png"
        );
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(
                    MainActivity.getInstance().getMainContext(),
                    FILE_AUTHORITIES,
                    file
            );
        } else {
            fileUri = Uri.fromFile(file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        Log.d("haha", "toCamera: "+fileUri);
        startActivityForResult(
                intent,
                TYPE_CAMERA
        );

    }
    /**
     * Collects every picked item from ClipData when there is a multi-selection; results stays null
     * on cancel or missing data.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data string replaces the ClipData list, so when both are present only
                // one Uri is returned.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Expects uploadMessageAboveL to be non-null, which the only caller checks first.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }
    /**
     * Only logs when a WeChat response arrives.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("hehehe", "onResp: ");

    }

    /**
     * Incoming WeChat requests are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }
}
