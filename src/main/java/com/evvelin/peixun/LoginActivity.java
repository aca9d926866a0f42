/*
 * Login screen. The user must accept the privacy text and tick the agreement box before a WeChat
 * authorization request is sent. The resulting code arrives as a "code" extra through onNewIntent,
 * which loads the server's login page in a WebView. When a page finishes on the post-login URL,
 * the cookie and isLogin are saved in the "evvelin" preferences, and GoMain switches to
 * MainActivity. onCreate skips all of this when isLogin is already set, and the privacy dialog
 * appears only until AGREE is stored.
 */
package com.evvelin.peixun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evvelin.peixun.util.StatusBarUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class LoginActivity extends Activity
{

    /**
     * WeChat API handle, created and registered in regToWx; the login button uses it to send the
     * auth request.
     */
    private IWXAPI api;
    protected Button       loginButton;
    protected Button       exitButton;
    protected ImageView    loadingImageView;
    protected WebView      wvBookPlay;
    /**
     * The "evvelin" preferences, holding isLogin, webCookie, refereeid and AGREE; LumiService's
     * poller reads webCookie from the same file.
     */
    protected SharedPreferences settings;
    /**
     * Re-registers the app with WeChat on the refresh broadcast; it is unregistered in onDestroy.
     */
    protected BroadcastReceiver broadcastReceiver;
    protected CheckBox agreeCheckBox;
    protected TextView agreeTextView;
    /**
     * Privacy dialog built by showPrivacy; onClickAgree dismisses it, so it must already exist
     * when that handler runs.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        this.loginButton = findViewById(R.id.button_login);
        this.exitButton = findViewById(R.id.button_exit);
        this.loadingImageView = findViewById(R.id.imageView_loading);
        this.wvBookPlay = findViewById(R.id.web_view);
        this.agreeCheckBox = findViewById(R.id.agreeCheckBox);
        this.agreeTextView = findViewById(R.id.agreeTextView);

        // The links become clickable only because LinkMovementMethod is set on the TextView below.
        String html_text = "<a href='https://app.trainhost.example/index.php?r=phonesite/everyonecontentview&id=08ACD75E0093834D84111DF6B62463FC'>《服务协议》</a> 和 <a href='https://app.trainhost.example/index.php?r=phonesite/everyonecontentview&id=C1CC843BE146BEBACB167AE9E7F6CA1F'>《隐私政策》</a>";
        Spanned spanned= Html.fromHtml(html_text);
        agreeTextView.setText(spanned);
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        OnClick click = new OnClick();
        this.loginButton.setOnClickListener(click);
        this.exitButton.setOnClickListener(click);

        this.regToWx();

        StatusBarUtil.setStatusBarMode(this,true, R.color.login0);

        // settings must be assigned before the isLogin check below and before the WebView
        // callbacks in onNewIntent write to it.
        this.settings = this.getSharedPreferences("evvelin", MODE_PRIVATE);

        // A user who is already logged in goes straight to MainActivity and this activity
        // finishes; otherwise the privacy dialog is shown if needed.
        if(this.settings.getBoolean("isLogin", false))
        {

            this.GoMain();
        }else{
            PrivacyCheck();
        }

    }
    /**
     * Dismisses the privacy dialog and stores AGREE, so PrivacyCheck does not show it again on
     * later launches.
     */
    public void onClickAgree(View v)
    {
        dialog.dismiss();

        this.getSharedPreferences("evvelin", MODE_PRIVATE).edit().putBoolean("AGREE",true).apply();
    }

    /**
     * Disagreeing ends the whole process immediately instead of finishing the activity.
     */
    public void onClickDisagree(View v) {
        System.exit(0);
    }

    /**
     * Loads the named asset as HTML into a dialog that cannot be cancelled, sized to 4/5 of screen
     * width and half the screen height. For example, a 1080x2340 screen gives 864 by 1170 pixels.
     */
    public void showPrivacy(String name) {
        String privacy = initAssets(name);//隐私政策文

        View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView tv_title = layout1.findViewById(R.id.tv_title);
        tv_title.setText("隐私政策授权提示");
        TextView tv_content = layout1.findViewById(R.id.tv_content);
        tv_content.setText(Html.fromHtml(privacy));
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog is shown first and then resized. Because it is not cancellable, only its own
        // buttons close it.
        dialog =   new AlertDialog.Builder(this).setView(layout1).show();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams params =
                dialog.getWindow().getAttributes();
        params.width = dm.widthPixels*4/5;
        params.height = dm.heightPixels*1/2;
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(params);
        //  背景设为透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Reads an asset as UTF-8 text. Try-with-resources closes the stream, and null is returned
     * when opening or reading it throws IOException.
     */
    public String initAssets(String name) {
        try (InputStream inputStream = getAssets().open(name)) {
            return getString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Appends a newline after every line, so a non-empty stream always yields text ending in a
     * newline and an empty one yields "". A read error stops the loop and returns whatever was
     * read so far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Shows the privacy dialog only while AGREE is unset, reading the same "evvelin" file that
     * settings uses.
     */
    public void PrivacyCheck(){

        if(!getSharedPreferences("evvelin",MODE_PRIVATE).getBoolean("AGREE",false)){
            showPrivacy("privacy.txt");
        }


    }

    /**
     * Creates the API handle and registers the app ID now, then registers it again whenever the
     * refresh broadcast arrives. The receiver stays registered until onDestroy.
     */
    private void regToWx()
    {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        this.api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);

        this.api.registerApp("WX_APP_ID_PLACEHOLDER");

        this.broadcastReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // 将该app注册到微信
                api.registerApp("WX_APP_ID_PLACEHOLDER");
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // 接收到新的intent时被调用
        setIntent(intent);

        // A null or empty code leaves the screen unchanged.
        String code = intent.getStringExtra("code");
        if(code != null && !code.equals(""))
        {
            // Hides the login button and shows the loading image while the WebView loads the login
            // URL with the code.
            this.loginButton.setVisibility(View.GONE);
            this.loadingImageView.setVisibility(View.VISIBLE);

            WebSettings websettings = this.wvBookPlay.getSettings();
            websettings.setJavaScriptEnabled(true);
            websettings.setUseWideViewPort(true);
            websettings.setLoadWithOverviewMode(true);
            websettings.setAllowFileAccess(true);
            websettings.setJavaScriptCanOpenWindowsAutomatically(true);

            // The client keeps every navigation inside this WebView by loading the URL itself and
            // returning true.
            WebViewClient mWebviewClient = new WebViewClient() {

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // When a finished URL contains refereeid, the text from index 71 onward is
                    // stored under that key. commit writes synchronously.
                    if(url.contains("refereeid"))
                    {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("refereeid", url.substring(71));
                        editor.commit();
                    }

                    // Finishing on this exact URL is the login-success signal. Its WebView cookie
                    // is saved as webCookie for the poller, isLogin is set, and the user moves to
                    // MainActivity.
                    if(url.equals("https://app.trainhost.example/index.php?r=phoneapp/wxlogins2"))
                    {
                        String cookie = CookieManager.getInstance().getCookie(url);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("isLogin", true);
                        editor.putString("webCookie", cookie);
                        editor.commit();

                        GoMain();
                    }
                    super.onPageFinished(view, url);
                }
            };

            this.wvBookPlay.setWebViewClient(mWebviewClient);
            this.wvBookPlay.loadUrl("https://app.trainhost.example/index.php?r=phoneapp/wxlogin&code=" + code);
        }
    }

    /**
     * Scans every installed package for the WeChat package name. Returns false when none matches
     * or when the list is null.
     */
    public static boolean isWeixinAvailable(Context context)
    {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null)
        {
            for (int i = 0; i < pinfo.size(); i++)
            {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * CLEAR_TOP together with finish() leaves this activity off the back stack, so Back from
     * MainActivity does not return here.
     */
    private void GoMain()
    {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private void setVideo()
    {
    }



    @Override
    protected void onRestart()
    {

        super.onRestart();

    }

    @Override
    protected void onStop()
    {

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null check covers a destroy that happens before regToWx created the receiver.
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
        }

    }

    /**
     * One listener shared by both buttons and switched on view id; ids it does not handle do
     * nothing.
     */
    private class OnClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.button_login:
                    // The request goes out only when the agreement box is ticked and WeChat is
                    // installed; otherwise a toast names the missing step.
                    if(agreeCheckBox.isChecked()) {
                        if(isWeixinAvailable(LoginActivity.this))
                        {
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo_test";
                            api.sendReq(req);
                        }
                        else
                        {
                            Toast.makeText(LoginActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                        }

                    }else{

                        Toast.makeText(LoginActivity.this, "请先同意协议", Toast.LENGTH_SHORT).show();

                    }
                    break;
                case R.id.button_exit:

                    // Exit kills this process outright rather than finishing the activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
            }
        }
    }

}
