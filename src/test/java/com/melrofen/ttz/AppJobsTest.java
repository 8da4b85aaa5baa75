/*
 * Drives MainActivity through each job the portal page can start: links handed to the web view's
 * WebViewClient, downloads to its DownloadListener, file pickers through its WebChromeClient, back
 * presses and configuration changes. launch builds a fresh activity before each test and keeps its
 * web view, shadow and clients, which tests call directly and then inspect for loaded URLs,
 * evaluated JavaScript, started intents and toasts. Work moved off the main thread is awaited with
 * waitFor, which keeps running the main looper; downloads come from a local HttpServer that
 * stopServer shuts after each test.
 */
package com.melrofen.ttz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.melrofen.ttz.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Each job of the app, started as the launcher and the portal page would start it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Exact URL the activity must load at start, query string included.
     */
    private static final String PORTAL = "https://www.shop-portal.example/tgindex/#/index/home?androidVersion3=4";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Records activities the app starts, with or without a result, and lets tests deliver results
     * back to it.
     */
    private ShadowActivity shadowActivity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chromeClient;
    /**
     * Set by serve; holds the local server a test uses so stopServer can release its port.
     */
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        // Storage is reported mounted before the activity is built, since the download and
        // image-saving jobs below write to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots across tests, and each test has new storage folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is read with a null receiver after setAccessible.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start and resume until it is visible, so the
        // fragments and web view exist before the fields below are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowActivity = shadowOf(activity);
        // MainFragment exposes its web view statically; the shadow's recorded clients and download
        // listener are the hooks every test drives.
        webView = MainFragment.getWebView();
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chromeClient = shadowWebView.getWebChromeClient();
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave server null; stop(0) closes at once without waiting
        // for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startShowsSplashOverHiddenMainAndLoadsPortal() {
        // Right after launch the splash covers the screen, the main fragment stays hidden, and the
        // QQ entry point has been created.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fm_splash).isVisible());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fm_main).isHidden());
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());
        assertNotNull(MainActivity.mTencent);
    }

    @Test
    public void closeSplashShowsMainFragment() {
        // true means the app consumed the link instead of loading it; idle runs the fragment
        // change posted to the main looper.
        assertTrue(client.shouldOverrideUrlLoading(webView, "qiushi://closeSplash"));
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fm_splash).isHidden());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fm_main).isVisible());
    }

    @Test
    public void versionHandShakeStopsOnceThePageAnswersTrue() {
        // Finishing the portal page first sends version 4 through sendAndroidVersion2; a "true"
        // answer from the page moves on to the next step.
        client.onPageFinished(webView, PORTAL);
        idle();
        assertEquals("javascript:sendAndroidVersion2(4)", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");

        client.onPageFinished(webView, PORTAL);
        idle();
        // After the first answer, sendAndroidVersion is sent with the version name instead of the
        // number.
        assertEquals("javascript:sendAndroidVersion('v1.1.0')", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");

        // The marker makes "nothing more was sent" checkable: if a third page finish evaluated any
        // script, the last evaluated script would no longer be "marker".
        webView.evaluateJavascript("marker", null);
        client.onPageFinished(webView, PORTAL);
        idle();
        assertEquals("marker", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void navigationLoadsWebLinksOpensAppsAndCancelsSslErrors() {
        // An ordinary https link is loaded in the same web view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.shop-portal.example/goods"));
        assertEquals("https://www.shop-portal.example/goods", shadowWebView.getLastLoadedUrl());

        // A link with a non-web scheme is handed to whatever app handles it, as an ACTION_VIEW
        // intent carrying the link unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent outside = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), outside.getData());

        // Payment pages on wx.tenpay.com are loaded with a Referer header: the first gets the
        // portal origin, and each later one gets the previous payment URL, so id=2 carries id=1 as
        // its Referer.
        String firstPayment = "https://wx.tenpay.com/pay?id=1";
        client.shouldOverrideUrlLoading(webView, firstPayment);
        assertEquals("https://www.shop-portal.example", shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));
        client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/pay?id=2");
        assertEquals("https://wx.tenpay.com/pay?id=2", shadowWebView.getLastLoadedUrl());
        assertEquals(firstPayment, shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));

        // Any SSL error is cancelled rather than proceeded; the error object passed here is null.
        SslErrorHandler handler = mock(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        verify(handler).cancel();
    }

    @Test
    public void weChatLoginSendsAuthAndHandsTheCodeToThePage() {
        // Both createWXAPI overloads return the same mock, whichever one the login path uses; the
        // static mock lasts only inside the try block.
        IWXAPI api = mock(IWXAPI.class);
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), anyString(), anyBoolean())).thenReturn(api);
            factory.when(() -> WXAPIFactory.createWXAPI(any(), anyString())).thenReturn(api);

            client.shouldOverrideUrlLoading(webView, "qiushi://loginWX");
            Intent login = shadowActivity.getNextStartedActivity();
            assertEquals(WXEntryActivity.class.getName(), login.getComponent().getClassName());
            ArgumentCaptor<SendAuth.Req> sent = ArgumentCaptor.forClass(SendAuth.Req.class);
            verify(api).sendReq(sent.capture());
            assertEquals("snsapi_userinfo", sent.getValue().scope);

            // The entry activity is built from the very intent the app started, so it sees the
            // same extras; only create runs.
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, login).create().get();
            // An answer whose state differs from the one sent is dropped: no script reaches the
            // page, yet the entry activity still returns to MainActivity.
            entry.onResp(authResponse("other_state", "c0"));
            idle();
            assertNull(shadowWebView.getLastEvaluatedJavascript());
            assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

            // With the matching state the code reaches the page as a quoted JavaScript string with
            // inner quotes escaped: the code c"1 becomes sendWXLoginCode("c\"1").
            entry.onResp(authResponse(sent.getValue().state, "c\"1"));
            idle();
            assertEquals("javascript:sendWXLoginCode(\"c\\\"1\")", shadowWebView.getLastEvaluatedJavascript());
            assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Builds a successful login answer (errCode 0) with the given state and code.
     */
    private static SendAuth.Resp authResponse(String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.state = state;
        resp.code = code;
        return resp;
    }

    @Test
    public void weChatShareWithLauncherIcon() {
        // weixinTuanZhang shares the URL-decoded link to a chat with a fixed title and description
        // and a thumbnail made from the launcher icon.
        SendMessageToWX.Req req = shareToWeChat("qiushi://weixinTuanZhang?link=https%3A%2F%2Fwww.shop-portal.example%2Fjoin");
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://www.shop-portal.example/join", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("团团赚团长展业神器", req.message.title);
        assertTrue(req.message.description.startsWith("快速项目推广"));
        assertThumbnail(req.message.thumbData);
    }

    @Test
    public void weChatShareWithDownloadedLogo() throws Exception {
        // The logo comes from the local server as a 40 by 30 PNG, yet the thumbnail still comes
        // out 150 by 150.
        String logo = serve("/logo.png", png(40, 30)) + "/logo.png";
        SendMessageToWX.Req req = shareToWeChat("qiushi://shareWeiXin?link=https%3A%2F%2Fwww.shop-portal.example%2Fa"
                + "&title=T&logo=" + Uri.encode(logo) + "&description=D&type=1");
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://www.shop-portal.example/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertThumbnail(req.message.thumbData);

        // pyqTuanYuan reads its logo from the capitalised Logo key, shares to the timeline scene
        // and builds the title from TDMC: "Team" becomes "Team交单系统".
        req = shareToWeChat("qiushi://pyqTuanYuan?link=https%3A%2F%2Fwww.shop-portal.example%2Fb&TDMC=Team&Logo=" + Uri.encode(logo));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Team交单系统", req.message.title);
    }

    @Test
    public void weChatShareWithUndecodableLogoSendsNothingAndDoesNotCrash() throws Exception {
        // The served bytes are not an image, and with invalid image data disallowed Robolectric's
        // BitmapFactory fails to decode them.
        String logo = serve("/logo.png", "not an image".getBytes("UTF-8")) + "/logo.png";
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default uncaught-exception handler is swapped for one that records, so a crash on
        // the share worker is seen rather than lost; finally puts the old one back.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        IWXAPI api = mock(IWXAPI.class);
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), anyString(), anyBoolean())).thenReturn(api);
            client.shouldOverrideUrlLoading(webView, "qiushi://shareWeiXin?link=https%3A%2F%2Fwww.shop-portal.example%2Fa"
                    + "&title=T&logo=" + Uri.encode(logo) + "&description=D&type=1");
            // Every live ShareClass.MyShareThread is joined for up to 10 seconds, so any crash or
            // sendReq has happened before the asserts; threads already ended are not in this set.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ShareClass.MyShareThread) {
                    thread.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Passing means the failed decode ended the share quietly: nothing thrown on the worker
        // and nothing sent.
        assertNull(crash.get());
        verify(api, never()).sendReq(any());
    }

    /**
     * Fires a share link with the three-argument createWXAPI mocked and waits up to 10 seconds for
     * sendReq, because the share runs on a worker thread; returns the request that was sent.
     */
    private SendMessageToWX.Req shareToWeChat(String url) {
        IWXAPI api = mock(IWXAPI.class);
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), anyString(), anyBoolean())).thenReturn(api);
            client.shouldOverrideUrlLoading(webView, url);
            ArgumentCaptor<SendMessageToWX.Req> sent = ArgumentCaptor.forClass(SendMessageToWX.Req.class);
            verify(api, timeout(10000)).sendReq(sent.capture());
            return sent.getValue();
        }
    }

    /**
     * The thumbnails checked here must decode to exactly 150 by 150 pixels, whatever the source
     * size.
     */
    private static void assertThumbnail(byte[] thumbData) {
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void qqShareSavesLogoHandsBundleToQqAndShowsItsAnswer() throws Exception {
        // A 40 by 40 logo is served, downloaded by the share code and stored, scaled to 150 wide,
        // as header.png in the app's external files folder.
        String logo = serve("/logo.png", png(40, 40)) + "/logo.png";
        client.shouldOverrideUrlLoading(webView, "qiushi://shareQQ?link=https%3A%2F%2Fwww.shop-portal.example%2Fq"
                + "&title=T&logo=" + Uri.encode(logo) + "&description=D");
        // Tencent.shareToQQ copies the share bundle into the extras of the intent it starts for
        // result on the UI thread, so the bundle keys are read from that intent; waitFor covers
        // the download happening off the main thread.
        ShadowActivity.IntentForResult toQq = waitFor(shadowActivity::getNextStartedActivityForResult);
        File header = new File(activity.getExternalFilesDir(null), "header.png");
        assertEquals(header.getPath(), toQq.intent.getStringExtra("imageLocalUrl"));
        assertEquals(150, BitmapFactory.decodeFile(header.getPath()).getWidth());
        assertEquals("T", toQq.intent.getStringExtra("title"));
        assertEquals("D", toQq.intent.getStringExtra("summary"));
        assertEquals("https://www.shop-portal.example/q", toQq.intent.getStringExtra("targetUrl"));

        // 10103 is the request code shareToQQ used; an empty answer intent has neither
        // errorMessage nor cancel, which Tencent.onActivityResultData treats as complete, and the
        // toast shows the app's completion text.
        shadowActivity.receiveResult(toQq.intent, 10103, new Intent());
        assertEquals("分享完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendFileNameKeepsTheName() throws Exception {
        client.shouldOverrideUrlLoading(webView, "qiushi://sendFileName?filename=report.xls");
        // downloadFileName is private, so the value kept from the filename query parameter is read
        // by reflection from the fragment instance.
        Field name = MainFragment.class.getDeclaredField("downloadFileName");
        name.setAccessible(true);
        assertEquals("report.xls", name.get(MainFragment.getInstance()));
    }

    @Test
    public void apkDownloadAsksToInstallThenInstallsOrExplainsRefusal() throws Exception {
        byte[] apk = "apk bytes".getBytes("UTF-8");
        String url = serve("/ttz.apk", apk) + "/ttz.apk";
        // With write permission granted up front, the download starts without a permission prompt.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", apk.length);

        // The settings intent is posted from the download worker to the UI thread, so the test
        // waits for it.
        ShadowActivity.IntentForResult settings = waitFor(shadowActivity::getNextStartedActivityForResult);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2, settings.requestCode);
        // The file is saved under the external storage root by the URL's last segment, ttz.apk,
        // byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ttz.apk").toPath()));
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast());

        shadowActivity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.melrofen.ttz.fileprovider/external/ttz.apk", install.getData().toString());

        // A refusal, reported as RESULT_CANCELED, is explained in a toast saying the switch must
        // be turned on.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未打开'安装未知来源'开关,无法安装,请打开后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkDownloadWithoutStoragePermissionAsksThenGoesOn() throws Exception {
        String url = serve("/ttz.apk", new byte[]{1, 2, 3}) + "/ttz.apk";
        // Without the write permission the listener asks for it with
        // MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2 instead of downloading; the MIME type is empty
        // and the length 3.
        downloadListener().onDownloadStart(url, "", "", "", 3);
        assertEquals(MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2, shadowActivity.getLastRequestedPermission().requestCode);
        // Drops any intent already recorded for result so the waitFor below can only see one
        // started after the permission answer.
        shadowActivity.getNextStartedActivityForResult();

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant resumes the download, which ends in the settings page and a 3-byte
        // ttz.apk.
        activity.onRequestPermissionsResult(MainFragment.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                waitFor(shadowActivity::getNextStartedActivityForResult).intent.getAction());
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "ttz.apk").length());
    }

    @Test
    public void failedApkDownloadIsReportedAndNotInstalled() throws Exception {
        // The server answers only under /ttz.apk; /gone.apk gets HttpServer's 404, which must end
        // in the failure toast and leave no file under either name.
        String server = serve("/ttz.apk", new byte[]{1, 2, 3});
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadListener().onDownloadStart(server + "/gone.apk", "", "", "", 0);
        // Counting toasts tells the two identical failure messages apart: the first wait needs
        // exactly one toast, the second exactly two.
        assertEquals("下载失败", waitFor(() -> ShadowToast.shownToastCount() == 1 ? ShadowToast.getTextOfLatestToast() : null));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "gone.apk").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ttz.apk").exists());

        // With storage unmounted even a reachable file fails, and the install settings page is not
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        downloadListener().onDownloadStart(server + "/ttz.apk", "", "", "", 3);
        assertEquals("下载失败", waitFor(() -> ShadowToast.shownToastCount() == 2 ? ShadowToast.getTextOfLatestToast() : null));
        assertNull(shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void downloadNameLeavingStorageFolderIsRefused() throws Exception {
        String url = serve("/ttz.apk", new byte[]{1}) + "/ttz.apk";
        // ../escaped.apk would resolve to the parent of the storage root; the download runs
        // synchronously here and must write nothing there.
        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "escaped.apk");
        new DownLoadThread(url, "../escaped.apk").run();
        assertFalse(outside.exists());
    }

    @Test
    public void saveImageDecodesDataUrlIntoQrcodeJpg() {
        // A data URL is not fetched: its base64 PNG of 20 by 20 is decoded and saved as qrcode.jpg
        // in the app's image folder, with the success toast shown before the listener call
        // returns.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png(20, 20), Base64.NO_WRAP);
        downloadListener().onDownloadStart(dataUrl, "", "", "image/png", 0);
        assertEquals("保存成功,到图库查看", ShadowToast.getTextOfLatestToast());

        Intent scan = waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null));
        File saved = new File(FileManager.getImageCacheDirPath(activity), "qrcode.jpg");
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals(20, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void uploadRarGoesThroughSystemChooser() {
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // An accept type of .rar skips the camera-or-gallery dialog and starts the system chooser
        // directly.
        chromeClient.onShowFileChooser(webView, chosen::set, acceptTypes(".rar"));
        ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri file = Uri.parse("content://downloads/1");
        // The chosen file's URI reaches the page as a one-element array.
        shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen.get());
    }

    @Test
    public void uploadFromGalleryOrCamera() {
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        chromeClient.onShowFileChooser(webView, chosen::set, acceptTypes("image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen.get());

        chromeClient.onShowFileChooser(webView, chosen::set, acceptTypes("image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera item first asks for CAMERA with TYPE_REQUEST_PERMISSION; the capture intent
        // starts once the grant is delivered.
        assertEquals(MainFragment.TYPE_REQUEST_PERMISSION, shadowActivity.getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(MainFragment.TYPE_REQUEST_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture writes to a FileProvider URI under the pictures root; the result carries no
        // data intent, so the page gets the EXTRA_OUTPUT URI given up front.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.melrofen.ttz.fileprovider/pictures/"));
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen.get());
    }

    @Test
    public void uploadCancelledOrFailedGivesThePageNull() {
        // Starting the callback at Uri.EMPTY makes a later null prove the callback was called with
        // null rather than left untouched; this is the older openFileChooser form taking a single
        // Uri.
        AtomicReference<Uri> older = new AtomicReference<>(Uri.EMPTY);
        chromeClient.openFileChooser(older::set, "image/*", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog, once the posted work runs, answers the page with null.
        dialog.cancel();
        idle();
        assertNull(older.get());

        // The array callback likewise starts non-null and gets null when the gallery returns
        // RESULT_CANCELED.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        chromeClient.onShowFileChooser(webView, chosen::set, acceptTypes("image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    @Test
    public void fullScreenVideoSwapsViewsAndFollowsOrientation() {
        // Showing a custom view hides the web view, puts the video in the fragment's container as
        // its first child and requests portrait.
        FrameLayout container = MainFragment.getInstance().getFlVideoContainer();
        View video = new View(activity);
        chromeClient.onShowCustomView(video, mock(WebChromeClient.CustomViewCallback.class));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Hiding restores the web view and empties and hides the container.
        chromeClient.onHideCustomView();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        // Rotating through controller.configurationChange sets FLAG_FULLSCREEN for landscape and
        // clears it for portrait.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Back works in three stages: while a video is full screen it tells the page onPlayerEnded and
     * stays open; then it goes back in web history when possible; with no history left the
     * activity finishes, and goBack is not called again, so the count stays 1.
     */
    @Test
    public void backKeyEndsVideoThenGoesBackThenLeavesToActivity() {
        chromeClient.onShowCustomView(new View(activity), mock(WebChromeClient.CustomViewCallback.class));
        pressBack();
        assertEquals("javascript:onPlayerEnded()", shadowWebView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        chromeClient.onHideCustomView();
        shadowWebView.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends both key down and key up, then runs posted work, so handlers reacting to either event
     * have run.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * A mocked FileChooserParams that answers only getAcceptTypes, with the single given type.
     */
    private static WebChromeClient.FileChooserParams acceptTypes(String type) {
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.getAcceptTypes()).thenReturn(new String[]{type});
        return params;
    }

    private DownloadListener downloadListener() {
        return shadowWebView.getDownloadListener();
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /**
     * Runs every task already queued on the main looper, including posts made by worker threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's worker threads have produced a value. */
    private static <T> T waitFor(Supplier<T> value) {
        // Polls for up to 10 seconds, pumping the looper and then sleeping 20 ms each round; the
        // first non-null value is returned, and an interrupt or the timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Builds an encoded PNG of the given size filled with one opaque colour, for serving as a logo
     * or embedding in a data URL.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the bytes on 127.0.0.1 and gives the server's base URL. */
    private String serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under the given prefix get the body with a fixed Content-Length; any other
        // path gets HttpServer's 404.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
