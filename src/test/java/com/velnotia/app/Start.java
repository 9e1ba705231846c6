/*
 * The app's start, not a test (surefire's patterns skip its name), with Robolectric as Android's
 * part: it launches MainActivity, runs job 7301 as JobScheduler would, prints each notification and
 * hands the first one's intent to MainActivity as a tap would. The README gives the command.
 */
package com.velnotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        awaitFinish(startJob(app.get()));
        StatusBarNotification[] posted = app.get().getSystemService(NotificationManager.class).getActiveNotifications();
        for (StatusBarNotification s : posted) {
            Notification n = s.getNotification();
            System.out.println(s.getTag() + " | " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " | " + tapped(n).getData());
        }
        if (posted.length == 0) return;
        app.newIntent(tapped(posted[0].getNotification()));
        System.out.println("opened: " + shown(app.get()));
    }

    /** Starts the pending job 7301 on a new NewsNotifications service, as JobScheduler would. */
    static NewsNotifications startJob(Context context) {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(7301);
        NewsNotifications service = Robolectric.setupService(NewsNotifications.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null));
        return service;
    }

    /** Runs the main looper until the service calls jobFinished, for ten seconds at most. */
    static boolean awaitFinish(NewsNotifications service) throws InterruptedException {
        for (int i = 0; i < 1000 && !shadowOf(service).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(service).getIsJobFinished();
    }

    static Intent tapped(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String shown(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
