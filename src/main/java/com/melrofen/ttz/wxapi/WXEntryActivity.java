/*
 * Receives WeChat SDK callbacks: onCreate shows a spinning loader and passes the launching intent
 * to the SDK, which calls onReq or onResp on this activity. A successful login response with the
 * expected state has its code handed to the web page through MainFragment's WebView. Every
 * response ends by starting MainActivity. The static LoginWXClicked flag, checked in onResume,
 * also sends the user to MainActivity when this activity is resumed a second time.
 */
package com.melrofen.ttz.wxapi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.melrofen.ttz.MainActivity;
import com.melrofen.ttz.MainFragment;
import com.melrofen.ttz.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    // 用户是否点击了微信登录
    public static boolean LoginWXClicked;

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // 启动加载动画
        setRotateCircle(findViewById(R.id.iv_circle));

        api = WXAPIFactory.createWXAPI(this, APP_ID);
        // Hands the intent to the SDK, which dispatches it to onReq or onResp on this handler.
        api.handleIntent(this.getIntent(), this);

        Log.i("hehehe", "onCreate: ");
        // The static flag outlives instances; clearing it here means the first onResume after
        // creation only arms it.
        LoginWXClicked = false;

    }
    /**
     * 申请外部存储写入权限
     */
    private void requestWritePermission() {
        // Asks only when the permission is not already granted; 10010 is the request code that
        // tags the reply.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10010);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate finds false and skips this; a later resume finds true,
        // opens MainActivity and clears it.
        if (LoginWXClicked) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            Log.i("hehehehehe", "heheheheheheh");
            LoginWXClicked = false;
        }

        Log.d("heheh", "onResume: ");
        // Set after the check, so the resume that arms the flag never triggers the jump itself.
        LoginWXClicked = true;
    }

    /**
     * 加载动画
     * @param imageView
     */
    private void setRotateCircle(ImageView imageView) {
        // A full turn around the view's centre, since both pivots are half the view's own size.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true); // 设定每次动画结束的位置
        // 整个动画所需时间
        rotateAnimation.setDuration(1000);
        // 设定重复次数
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // 匀速旋转
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        imageView.startAnimation(rotateAnimation);
    }

    @Override
    public void onReq(BaseReq req) {
    }


    @Override
    public void onResp(BaseResp resp) {
        Log.d("hehehehe", "onResp: ");

        // Denied, cancelled and any other error codes do nothing here and go straight to the
        // MainActivity launch below.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()){
                    //授权
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        final String code = ((SendAuth.Resp)resp).code;
                        String state = ((SendAuth.Resp)resp).state;
                        // Responses whose state is missing or differs from the expected constant
                        // are ignored, though MainActivity is still started.
                        if (state == null || !state.equals("wechat_sdk_test112233")) {
                            break;
                        }
                        // post runs the script on the WebView's UI thread, which
                        // evaluateJavascript requires.
                        MainFragment.getWebView().post(new Runnable() {
                            @Override
                            public void run() {
                                // JSONObject.quote turns the code into a valid JavaScript string
                                // literal, so quotes in it cannot break the call; a null code
                                // becomes the string "null".
                                MainFragment.getWebView().evaluateJavascript("javascript:sendWXLoginCode("+JSONObject.quote(String.valueOf(code))+")", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {

                                    }
                                });
                            }
                        });
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        break;
                }
                break;
        }

        // Reached for every response, so the user always returns to MainActivity after WeChat
        // replies.
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        Log.i("hehehehehe", "heheheheheheh");

    }
}
