/*
 * Exposes a method to page JavaScript that launches a WeChat mini program, using the Context given
 * at construction to create the SDK API.
 */
package com.evvelin.peixun.util;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class KzjJavascriptInterface {
    private Context context;

    public KzjJavascriptInterface(Context context)
    {
        this.context = context;
    }
    /**
     * Annotated so that page scripts can call it once the object is registered on a WebView; each
     * call builds a fresh IWXAPI and launch request.
     */
    @JavascriptInterface
    public void openEvvelinHaowu() {
        Log.i("openEvvelinHaowu", "open");
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINIPROGRAM_ID";
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }
}
