/*
 * Tests LumiService's polling against the local HTTPS server from TrainingSite, which runs for the
 * whole class with the site.json data. createAndPoll creates the service, waits for its background
 * poll to post its answer to the main looper, and runs that answer. posted() then groups the
 * resulting notifications by title. The tests cover service restarts on screen-on and on destroy,
 * a single ConnectThread per service, news posted once while the notice repeats, and the "error"
 * result of HttpUtils.GetRequest.
 */
package com.evvelin.peixun;

import static com.evvelin.peixun.LoginActivityTest.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.evvelin.peixun.util.HttpUtils;
import com.evvelin.peixun.util.NotificationUtil;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import trainhost.TrainingSite;

@RunWith(RobolectricTestRunner.class)
// The JDK's TLS on both ends: the stand-in's handshake fails under Robolectric's Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LumiServiceTest {
    static HttpsServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = TrainingSite.start("src/test/resources/site.json", "target/site.p12", "changeit", 443);
    }

    @AfterClass
    public static void stopSite() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        site.stop(0);
    }

    /** Creates the service as Android would and runs its first poll's answer on the main thread. */
    static ServiceController<LumiService> createAndPoll() throws InterruptedException {
        ServiceController<LumiService> service = Robolectric.buildService(LumiService.class).create();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The first idle runs the work that create queued. The loop then waits up to 200 × 50 ms =
        // 10 s until the poll thread posts to the main looper, and the second idle runs that work.
        // After 10 s without a post it returns anyway, and the callers' assertions fail.
        main.idle();
        for (int i = 0; i < 200 && main.isIdle(); i++) {
            Thread.sleep(50);
        }
        main.idle();
        return service;
    }

    static Map<String, Notification> posted() {
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification n : shadowOf(NotificationUtil.notificationManager).getAllNotifications()) {
            // Every notification must use the "subscribe" channel. Notifications with the same
            // title overwrite each other in the map, so the counts below are counts of distinct
            // titles.
            assertEquals("subscribe", n.getChannelId());
            byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        return byTitle;
    }

    static void assertOpens(String targetUrl, String text, Notification n) {
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one inside the PendingIntent, so this checks that a tap opens
        // MainActivity with the item's targetUrl extra.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(targetUrl, intent.getStringExtra("targetUrl"));
    }

    @Test
    public void screenOnAndDestroyStartService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the screen-on broadcast to the app's receivers before the test checks
        // for the started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LumiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Comparing thread snapshots taken before and after the poll isolates the threads this
        // service started; exactly one must be a ConnectThread.
        Set<Thread> before = pollingThreads();
        ServiceController<LumiService> service = createAndPoll();
        Set<Thread> started = pollingThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // Destroying the service must queue another start of it, as the screen-on broadcast did.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LumiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the destroyed service's polling thread ends, so each restart keeps a single poller
        Thread polling = started.iterator().next();
        // After the join's 5 s limit, the old poller must have ended.
        polling.join(5000);
        assertFalse(polling.isAlive());
    }

    static Set<Thread> pollingThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ConnectThread).collect(Collectors.toSet());
    }

    @Test
    public void postsEachNewsOnceAndNotices() throws Exception {
        // With this session the data file yields three distinct titles. The targets are compared
        // exactly: one relative path and two SITE-prefixed pages.
        LoginActivityTest.settings().edit().putString("webCookie", "PHPSESSID=u1").commit();
        createAndPoll();
        assertNotNull(NotificationUtil.notificationManager.getNotificationChannel("subscribe"));
        Map<String, Notification> posted = posted();
        assertEquals(3, posted.size());
        assertOpens("/index.php?r=phoneapp/news&id=1", "安全生产培训已开放报名", posted.get("新课程上线"));
        assertOpens(SITE + "phoneapp/news&id=2", "明天九点开始结业考试", posted.get("考试提醒"));
        assertOpens(SITE + "phoneapp/ViewANotify&yyyymmddhhr=2026121708", "请按时完成本周学习任务", posted.get("系统通知"));

        // After clearing, a fresh service's poll posts only the notice title; the news items
        // already posted are not posted again.
        NotificationUtil.notificationManager.cancelAll();
        createAndPoll();
        assertEquals(List.of("系统通知"), List.copyOf(posted().keySet()));
    }

    @Test
    public void unknownSessionAndFailedRequests() throws Exception {
        // The server answers this unknown session with success false, so nothing is posted.
        LoginActivityTest.settings().edit().putString("webCookie", "PHPSESSID=stranger").commit();
        createAndPoll();
        assertEquals(0, posted().size());

        // An unknown route gets a 404 from the server, and GetRequest turns that into "error".
        assertEquals("error", HttpUtils.GetRequest(SITE + "phoneapp/Unknown", ""));
        int closed;
        // Opening and then closing a socket on port 0 leaves a free port with nothing listening,
        // so the connection fails and GetRequest again returns "error".
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("error", HttpUtils.GetRequest("http://127.0.0.1:" + closed + "/", ""));
    }
}
