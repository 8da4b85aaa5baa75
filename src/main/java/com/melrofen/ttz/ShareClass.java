/*
 * Builds share requests for WeChat and QQ and hands them to the Tencent SDKs. The WeChat methods
 * first call initWXApi to set the shared api field and fill a webpage message. They then either
 * attach the launcher icon and send on the calling thread, or start MyShareThread, which downloads
 * a logo, scales it and sends from a background thread. For QQ, the code fills a Bundle, and
 * MyShareQQThread downloads the logo, writes it as header.png under the external files directory
 * and passes the Bundle to doShareToQQ, whose outcome comes back through the static
 * qqShareListener. Every thumbnail is forced to a THUMB_SIZE square and stored as PNG.
 */
package com.melrofen.ttz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ShareClass {
    /**
     * Width and height of every thumbnail; scaling ignores aspect ratio, so a 300x200 logo becomes
     * a stretched 150x150 image.
     */
    private static final int THUMB_SIZE = 150;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Replaced on each initWXApi call and read later by MyShareThread, so a background send uses
     * whichever instance was set most recently.
     */
    private IWXAPI api;

    /**
     * Must run before any sendReq, since api is null until the first call; each call creates and
     * registers a fresh instance with APP_ID.
     */
    private void initWXApi(){
        api = WXAPIFactory.createWXAPI(MainActivity.getInstance().getMainContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * QQ分享
     * @param title 标题
     * @param summary 摘要
     * @return void
     */
    public void ShareQQ(String targetUrl,String Logo,String title,String summary){

        // Keys read by the QQ SDK in shareToQQ; imageLocalUrl is added later by MyShareQQThread
        // once the thumbnail file exists.
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("appName", "团团赚");

        bundle.putInt("cflag", 2);
        // Network download runs off the calling thread; a failed download, decode or save ends
        // the thread without sharing or notifying the caller.
        new MyShareQQThread(bundle,Logo).start();
    }

    /**
     * Takes the Bundle built by ShareQQ and mutates it by adding imageLocalUrl before sharing.
     */
    public class MyShareQQThread extends Thread {
        private Bundle params;
        private String Logo;

        public MyShareQQThread(Bundle params,String Logo) {
            this.params = params;
            this.Logo = Logo;
        }

        @Override
        public void run() {
            try {
                // A malformed Logo URL and a network failure both surface as IOException and end
                // the run in the catch below.
                URL url = new URL(Logo);
                Bitmap bitmap = BitmapFactory.decodeStream(url.openStream());
                // 图片解码失败时放弃分享
                if (bitmap == null){
                    return;
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                // Recycles the downloaded bitmap only when scaling made a copy; thumbBmp stays
                // alive because SaveImage still compresses it.
                if (thumbBmp != bitmap){
                    bitmap.recycle();
                }
                // Must finish before imageLocalUrl is set, since QQ reads the file from this path;
                // the name header.png here has to match the one used in SaveImage.
                if (!SaveImage(thumbBmp,MainActivity.getInstance().getMainContext().getExternalFilesDir(null).getPath())){
                    return;
                }
                // Same directory as passed to SaveImage plus the fixed file name, so the Bundle
                // points at the file just written.
                params.putString("imageLocalUrl",MainActivity.getInstance().getMainContext().getExternalFilesDir(null).getPath()+"/header.png");
                doShareToQQ(params);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 微信好友分享
     * @param webpageUrl 链接
     * @return void
     */
    public void ShareTZWeiXin(String webpageUrl){
        // Runs synchronously on the calling thread; any exception, including a failed icon decode,
        // is printed and swallowed, so the caller gets no signal.
        try {
            initWXApi();
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = "团团赚团长展业神器";
            msg.description = "快速项目推广、获取优质资源、提高收单效率、摆脱封群困境...点击注册即刻升级团队！";
            // The thumbnail comes from the app launcher icon rather than a downloaded logo, so no
            // network access is needed here.
            Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getMainContext().getResources(), R.mipmap.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            bitmap.recycle();
            // bmpToByteArray recycles thumbBmp after encoding, so it must not be used after this
            // line.
            msg.thumbData = ShareClass.bmpToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Current time in milliseconds as the transaction id; two requests sent in the same
            // millisecond get the same id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // WXSceneSession targets a single chat; ShareTZPengYouQuan below is identical except
            // for WXSceneTimeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信朋友圈分享
     * @param webpageUrl 链接
     * @return void
     */

    public void ShareTZPengYouQuan(String webpageUrl) {
        try {
            initWXApi();
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = "团团赚团长展业神器";
            msg.description = "快速项目推广、获取优质资源、提高收单效率、摆脱封群困境...点击注册即刻升级团队！";
            Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getMainContext().getResources(), R.mipmap.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            bitmap.recycle();
            msg.thumbData = ShareClass.bmpToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;

            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 团友微信好友分享
     * @param webpageUrl 链接
     * @return void
     */
    public void ShareTYWeiXin(String webpageUrl,String TeamName,String Logo){
        try {
            initWXApi();
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            // Title and description are built from TeamName; a null TeamName puts the text "null"
            // in both.
            msg.title = TeamName+"交单系统";
            msg.description = "数据一目了然，预充佣金零风险…"+TeamName+"与您共赴美好“钱”程！";
            // Type 1 makes MyShareThread send to a single chat; the try here only covers building
            // and starting, so failures inside the thread never reach this catch.
            new MyShareThread(msg,Logo,1).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信朋友圈分享
     * @param webpageUrl 链接
     * @return void
     */
    public void ShareTYPengYouQuan(String webpageUrl,String TeamName,String Logo){
        try {
            initWXApi();
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = TeamName+"交单系统";
            msg.description = "数据一目了然，预充佣金零风险…"+TeamName+"与您共赴美好“钱”程！";
            // Type 2 selects the timeline scene in MyShareThread.
            new MyShareThread(msg,Logo,2).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * General form of the TY methods: the caller supplies title, description and shareType, where
     * 1 means a chat and any other value, such as 0 or 2, means the timeline.
     */
    public void ShareWeiXin(String webpageUrl,String Logo,String title,String description, int shareType) {
        try {
            initWXApi();
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = title;
            msg.description = description;
            new MyShareThread(msg,Logo,shareType).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Downloads Logo, turns it into the message thumbnail and sends msg; runs off the calling
     * thread because URL.openStream blocks on the network.
     */
    public class MyShareThread extends Thread{
        private WXMediaMessage msg;
        private String Logo;
        private int type;
        public MyShareThread(WXMediaMessage msg,String Logo,int type){
            this.msg = msg;
            this.Logo = Logo;
            this.type = type;
        }
        @Override
        public void run() {
            try {
                URL url = new URL(Logo);
                Bitmap bitmap = BitmapFactory.decodeStream(url.openStream());
                // 图片解码失败时放弃分享
                if (bitmap == null){
                    return;
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                // A logo already 150x150 comes back as the same bitmap, which is still needed
                if (thumbBmp != bitmap){
                    bitmap.recycle();
                }
                // Encoding recycles thumbBmp, which by now is the only live bitmap.
                msg.thumbData = ShareClass.bmpToByteArray(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = type==1?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Encodes bmp as PNG and returns the bytes; the quality value 100 has no effect for lossless
     * PNG. With needRecycle true the bitmap is recycled after compress, so the bytes are already
     * captured and the caller must drop its reference.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // Closing a ByteArrayOutputStream has no effect, so the array copied here stays valid
        // whatever the close below does.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * QQ分享监听器
     */
    public static IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // Each callback shows a toast on the current MainActivity instance.
            Util.toastMessage(MainActivity.getInstance(), "取消分享");
        }

        @Override
        public void onComplete(Object response) {
            Util.toastMessage(MainActivity.getInstance(),"分享完成");
        }

        @Override
        public void onError(UiError e) {
            // The SDK's errorMessage is appended to the toast text.
            Util.toastMessage(MainActivity.getInstance(),"出错啦: " + e.errorMessage, "e");
        }

    };


    /**
     * 分享QQ
     * @param params
     * @return void
     */
    private void doShareToQQ(final Bundle params) {
        // When the shared Tencent instance is missing, the share is only logged and dropped, and
        // qqShareListener is never called.
        if (null != MainActivity.mTencent) {
            MainActivity.mTencent.shareToQQ(MainActivity.getInstance(),params, qqShareListener);
            Log.d("hehe","分享QQQQ");
        }else {
            Log.d("haha", "doShareToQQ: 分享失败");
        }
    }

    /**
     * Always overwrites path/header.png, so concurrent QQ shares race on the same file.
     * Returns false when the file could not be written.
     */
    public boolean SaveImage(Bitmap bitmap,String path) {
        File appDir = new File(path);
        if (!appDir.exists()) {
            // mkdir creates only the last directory level; a missing parent means the write below
            // fails and the share is dropped.
            appDir.mkdir();
        }
        String fileName = "header.png";
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path+"/"+fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
