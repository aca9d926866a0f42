/*
 * Robolectric tests of MainActivity with the login flag already set. The three bottom-bar tabs
 * each show their own site page. The back key and the action bar's home button step back through
 * the shown tab's WebView history before finishing. A notification's targetUrl is opened only when
 * it belongs to the site. The page script reaches the "android" bridge. getFragment gives the
 * visible tab, and shownPage reads that tab's WebView through its shadow.
 */
package com.evvelin.peixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.evvelin.peixun.ui.dashboard.DashboardFragment;
import com.evvelin.peixun.ui.home.HomeFragment;
import com.evvelin.peixun.ui.notifications.NotificationsFragment;
import com.evvelin.peixun.util.KzjJavascriptInterface;
import com.evvelin.peixun.util.NotificationUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://app.training.example/index.php?r=";

    /**
     * Without isLogin, MainActivity forwards to LoginActivity and finishes, so every test here
     * needs the flag first.
     */
    @Before
    public void loggedIn() {
        LoginActivityTest.settings().edit().putBoolean("isLogin", true).commit();
    }

    static MainActivity start(String targetUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null extra means no notification target, so the home tab loads its own start page.
        intent.putExtra("targetUrl", targetUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView shownPage(MainActivity activity) {
        return shadowOf((WebView) activity.getFragment().getView().findViewById(R.id.web_view));
    }

    @Test
    public void bottomBarSwitchesTabs() {
        MainActivity activity = start(null);
        assertTrue(activity.getFragment() instanceof HomeFragment);
        assertEquals(SITE + "phoneapp/index", shownPage(activity).getLastLoadedUrl());
        ActionBar bar = activity.getSupportActionBar();
        // The action bar shows only a custom view, a TextView holding the app name.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions());
        assertEquals(activity.getString(R.string.app_name), ((TextView) bar.getCustomView()).getText());

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        // Idling runs the pending fragment transaction, so getFragment returns the newly selected
        // tab.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragment() instanceof DashboardFragment);
        assertEquals(SITE + "phonelecture/usertraining", shownPage(activity).getLastLoadedUrl());

        nav.setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragment() instanceof NotificationsFragment);
        assertEquals(SITE + "phoneapp/indexme", shownPage(activity).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInShownTab() {
        MainActivity activity = start(null);
        WebView web = activity.getFragment().getView().findViewById(R.id.web_view);
        // The page's side: the start page, then a link followed inside the tab.
        shadowOf(web).pushEntryToHistory(SITE + "phoneapp/index");
        shadowOf(web).pushEntryToHistory(SITE + "phoneapp/course");
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).pushEntryToHistory(SITE + "phoneapp/course");
        // Home behaves like back. The entry pushed just before gives one step back; the next press
        // finds no earlier entry, returns false and leaves the goBack count at 2.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        // With no history left, back reaches the activity, which finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationTargetOnlyOnSite() {
        String notice = "/index.php?r=phoneapp/ViewANotify&yyyymmddhhr=2026121708";
        // A relative target is loaded on the site's host. NotificationUtil.targetUrl is null after
        // each start, so a later start does not reuse it.
        assertEquals("https://app.training.example" + notice, shownPage(start(notice)).getLastLoadedUrl());
        assertNull(NotificationUtil.targetUrl);
        assertEquals(SITE + "phoneapp/news&id=3", shownPage(start(SITE + "phoneapp/news&id=3")).getLastLoadedUrl());
        // A host that merely begins with the site's host name is treated as foreign, and the tab
        // falls back to its start page.
        assertEquals(SITE + "phoneapp/index", shownPage(start("https://app.training.example.other.test/x")).getLastLoadedUrl());
        assertNull(NotificationUtil.targetUrl);
    }

    @Test
    public void pageScriptOpensMiniProgram() {
        MainActivity activity = start(null);
        // The tab's WebView exposes KzjJavascriptInterface under the name "android". The call
        // below passes if it throws nothing under Robolectric.
        Object script = shownPage(activity).getJavascriptInterface("android");
        assertTrue(script instanceof KzjJavascriptInterface);
        ((KzjJavascriptInterface) script).openEvvelinHaowu();
    }
}
