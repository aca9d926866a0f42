/*
 * Robolectric tests of the login screen. They cover the launch through the manifest, the privacy
 * dialog and its stored agreement, the login button's checks, and the exit button. They also
 * follow a WeChat code from WXEntryActivity into LoginActivity's WebView and on to MainActivity,
 * and check how the login flag picks the screen that stays. The helpers launch, settings and SITE
 * are reused by the other test classes. Robolectric builds a fresh application for each test, so
 * each test starts with empty preferences.
 */
package com.evvelin.peixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;
import android.text.Html;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvelin.peixun.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The query prefix that site routes are appended to, so a page is SITE plus a route such as
     * phoneapp/wxlogins2.
     */
    static final String SITE = "https://app.trainhost.example/index.php?r=";

    /** Starts the launcher activity that the manifest names, as the launcher would. */
    static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, so these tests follow the
        // manifest instead of hard-coding LoginActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and making the window visible, as a real launch does.
        // The controller is returned so a test can later deliver another intent.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static Activity launch() throws ClassNotFoundException {
        return launcher().get();
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("evvelin", Context.MODE_PRIVATE);
    }

    /**
     * Each call takes the oldest recorded activity start off Robolectric's queue, so consecutive
     * calls see successive starts.
     */
    static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_exit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_loading).getVisibility());
        TextView agreement = activity.findViewById(R.id.agreeTextView);
        assertEquals("《服务协议》 和 《隐私政策》", agreement.getText().toString());
        assertEquals(activity.getColor(R.color.login0), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void privacyDialogUntilAgreed() throws Exception {
        LoginActivity activity = (LoginActivity) launch();
        // The dialog opens on the first launch because AGREE is not yet stored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        // Both sides are compared as rendered text, so the HTML markup in privacy.txt is not part
        // of the comparison.
        assertEquals(Html.fromHtml(activity.initAssets("privacy.txt")).toString(), content.getText().toString());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings().getBoolean("AGREE", false));

        // The second launch happens after AGREE was saved, so the count stays at the single dialog
        // from the first launch.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginButtonNeedsAgreementThenWeChat() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.button_login).performClick();
        // With the box unchecked, the click stops at the first toast before any WeChat check.
        assertEquals("请先同意协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) activity.findViewById(R.id.agreeCheckBox)).setChecked(true);
        activity.findViewById(R.id.button_login).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // With WeChat present the request goes to the SDK (which refuses this unsigned copy) and no toast shows.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // A package record with a dummy signature is enough for the app to treat WeChat as
        // installed.
        weChat.signatures = new Signature[] {new Signature("00")};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        activity.findViewById(R.id.button_login).performClick();
        // Two toasts means this third click added none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void exitButtonEndsApp() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.button_exit).performClick();
        // ShadowProcess records that the app killed its own process id.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void weChatCodeLogsIn() throws Exception {
        ActivityController<? extends Activity> login = launcher();
        // The entry activity is built without a WeChat intent. onResp is called directly, and
        // errCode keeps int's default 0, which the test relies on being ERR_OK.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        Intent answer = nextStarted();
        assertEquals(LoginActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("c0de", answer.getStringExtra("code"));

        // The code reaches the already running login activity through onNewIntent, not through a
        // fresh instance.
        login.newIntent(answer);
        Activity activity = login.get();
        assertEquals(View.GONE, activity.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_loading).getVisibility());
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(SITE + "phoneapp/wxlogin&code=c0de", shadowOf(web).getLastLoadedUrl());

        // The site's pages: the login page sets the session cookie, then finishes at wxlogins2.
        CookieManager.getInstance().setCookie(SITE + "phoneapp/wxlogins2", "PHPSESSID=s1");
        // A finished wxlogins2 page that carries refereeid=77 stores the referee but leaves
        // isLogin false. Only the bare wxlogins2 page below completes the login.
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE + "phoneapp/wxlogins2&refereeid=77");
        assertEquals("77", settings().getString("refereeid", null));
        assertFalse(settings().getBoolean("isLogin", false));
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE + "phoneapp/wxlogins2");
        assertTrue(settings().getBoolean("isLogin", false));
        assertEquals("PHPSESSID=s1", settings().getString("webCookie", null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginStateChoosesScreen() throws Exception {
        // With isLogin unset, MainActivity finishes at once and hands over to LoginActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // commit() writes synchronously, so the next launch reads the flag; the login activity
        // then finishes and forwards to MainActivity.
        settings().edit().putBoolean("isLogin", true).commit();
        Activity login = launch();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
