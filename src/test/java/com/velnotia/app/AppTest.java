package com.velnotia.app;

import static com.velnotia.app.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // Two valid items, then one of each kind that the loop skips; 4e12 ms lies in 2096
    private static final String FEED = ("['text',{'id':'n-1','title':'One','body':'Body 1','url':'https://a.example/1',"
            + "'publishedAt':4e12},{'id':'n2','title':' Two ','body':'Body 2','publishedAt':4e12},"
            + "{'id':'bad id','title':'x','body':'x','publishedAt':4e12},{'id':'x1','title':' ','body':'x','publishedAt':4e12},"
            + "{'id':'x2','title':'x','body':'','publishedAt':4e12},{'id':'x3','title':'x','body':'x'},"
            + "{'id':'x4','title':'x','body':'x','publishedAt':1}]").replace('\'', '"');
    private static volatile HttpHandler feed;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @BeforeClass
    public static void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> feed.handle(exchange));
        server.createContext("/valid", exchange -> reply(exchange, FEED));
        server.start();
        // Set before NewsNotifications loads, which reads it once
        System.setProperty("zardi.feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private boolean optedIn() {
        return context.getSharedPreferences("zardi-notifications", Context.MODE_PRIVATE).contains("enabled-at");
    }

    @Test
    public void launchSetsUpTheJobOnce() {
        launch();
        assertNotEquals(null, notifications.getNotificationChannel("zardi-news"));
        assertTrue(optedIn());
        JobInfo job = scheduler.getPendingJob(7301);
        assertEquals(NewsNotifications.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        launch();
        assertSame(job, scheduler.getPendingJob(7301));
    }

    @Test
    public void launchWithNotificationsOffSetsUpNothing() {
        shadowOf(notifications).setNotificationsEnabled(false);
        launch();
        assertNull(notifications.getNotificationChannel("zardi-news"));
        assertFalse(optedIn());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void activityShowsTheUrlItIsOpenedWith() {
        Intent open = new Intent(context, MainActivity.class).setData(Uri.parse("https://a.example/1"));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("https://a.example/1", shown(app.get()));
        app.newIntent(open.setData(Uri.parse("https://a.example/2")));
        assertEquals("https://a.example/2", shown(app.get()));
        assertEquals("https://app-news.example/", shown(launch().get()));
    }

    @Test
    public void runPostsEachNewValidMessageOnce() throws InterruptedException {
        feed = exchange -> reply(exchange, FEED);
        launch();
        assertTrue(awaitFinish(startJob(context)));
        assertEquals(2, notifications.getActiveNotifications().length);
        assertPosted("n-1", "One", "Body 1", "https://a.example/1");
        assertPosted("n2", "Two", "Body 2", "https://app-news.example/");
        notifications.cancelAll();
        assertTrue(awaitFinish(startJob(context)));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    private void assertPosted(String id, String title, String body, String url) {
        Notification notification = shadowOf(notifications).getNotification(id, 1);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotEquals(0, notification.getSmallIcon().getResId());
        assertEquals(url, tapped(notification).getDataString());
    }

    @Test
    public void runPostsNothingFromAnOversizedOrRedirectedFeed() throws InterruptedException {
        launch();
        HttpHandler oversized = exchange -> reply(exchange, FEED.replace("[", "[" + " ".repeat(65536)));
        HttpHandler redirect = exchange -> {
            exchange.getResponseHeaders().set("Location", "/valid");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        };
        for (HttpHandler handler : new HttpHandler[] {oversized, redirect}) {
            feed = handler;
            assertTrue(awaitFinish(startJob(context)));
            assertEquals(0, notifications.getActiveNotifications().length);
        }
    }

    @Test
    public void stoppedRunNeverFinishes() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        feed = exchange -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            reply(exchange, FEED);
        };
        launch();
        NewsNotifications service = startJob(context);
        requested.await();
        assertTrue(service.onStopJob(null));
        release.countDown();
        // The run's completion is the one message that reaches the main looper
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).getIsJobFinished());
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
