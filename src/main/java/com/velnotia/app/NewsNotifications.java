/*
 * Polls a JSON feed from a periodic background job and posts one system notification for each new,
 * valid message. schedule creates the channel, records the opt-in time and registers the job once.
 * The scheduler then calls onStartJob, which runs fetchFeed and showNewMessages on a single worker
 * thread and reports completion back on the main thread. The active field ties that completion to
 * the run that started it, so onStopJob and onDestroy can clear it and stop jobFinished being
 * called for a stopped run. Shared preferences keep the opt-in time and a sent flag for each
 * message id across runs.
 */
package com.velnotia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsNotifications extends JobService {
    private static final int JOB = 7301;
    private static final String CHANNEL = "zardi-news";
    private static final String FEED = System.getProperty("zardi.feed",
            "https://app-news.example/descargas/notificaciones.json");
    /**
     * Fifteen minutes, the shortest period JobScheduler accepts for a periodic job.
     */
    private static final long INTERVAL = 15L * 60L * 1000L;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private JobParameters active;
    private Future<?> task;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("zardi-notifications", MODE_PRIVATE);
    }

    static void schedule(Context context) {
        NotificationManager system = context.getSystemService(NotificationManager.class);
        // With notifications off, nothing is created or scheduled; a later call made once they are
        // on does the setup.
        if (!system.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            system.createNotificationChannel(new NotificationChannel(CHANNEL, "Novedades de ZarDi",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        SharedPreferences p = prefs(context);
        // Only messages published after this moment are ever shown
        if (!p.contains("enabled-at")) p.edit().putLong("enabled-at", System.currentTimeMillis()).apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returning here leaves a pending job untouched, since scheduling the same id again would
        // replace it and restart its period.
        for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == JOB) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, NewsNotifications.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        active = params;
        // Every failure in fetching, parsing or posting is swallowed, so the completion step below
        // always runs, and a failed run simply waits for the next period.
        task = worker.submit(() -> {
            try {
                showNewMessages(fetchFeed());
            } catch (Exception ignored) {
            }
            main.post(() -> {
                // Skip if the job was stopped or replaced meanwhile
                if (active == params) {
                    active = null;
                    jobFinished(params, false);
                }
            });
        });
        // True tells the scheduler the work continues off this thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Clearing active makes the queued completion skip jobFinished, and cancel(true)
        // interrupts the worker, which the message loop checks between items; returning true asks
        // for the work to be rescheduled.
        active = null;
        if (task != null) task.cancel(true);
        return true;
    }

    private JSONArray fetchFeed() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        // Redirects are not followed, so only the response from FEED itself is read.
        connection.setInstanceFollowRedirects(false);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
                // The size is checked after each chunk, so reading stops once the body passes
                // 65536 bytes, with at most one 2048-byte chunk beyond that buffered.
                if (output.size() > 65536) throw new IOException("Notification feed too large");
            }
            return new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private void showNewMessages(JSONArray messages) {
        NotificationManager system = getSystemService(NotificationManager.class);
        if (!system.areNotificationsEnabled()) return;
        SharedPreferences p = prefs(this);
        // If no opt-in time was stored, Long.MAX_VALUE rejects every message; an item without
        // publishedAt reads as 0 and is skipped too.
        long enabledAt = p.getLong("enabled-at", Long.MAX_VALUE);
        for (int i = 0; i < messages.length() && !Thread.currentThread().isInterrupted(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null || item.optLong("publishedAt") < enabledAt) continue;
            String id = item.optString("id");
            String title = item.optString("title").trim();
            String message = item.optString("body").trim();
            // The id must be 1 to 80 letters, digits or hyphens, which bounds the preference key
            // and the notification tag built from it.
            if (!id.matches("[A-Za-z0-9-]{1,80}") || title.isEmpty() || message.isEmpty()) continue;
            String sentKey = "sent-" + id;
            // The sent flag means each id is notified at most once, even while the feed keeps
            // listing it.
            if (p.getBoolean(sentKey, false)) continue;
            Uri url = Uri.parse(item.optString("url", "https://app-news.example/"));
            Intent open = new Intent(this, MainActivity.class)
                    .setData(url)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The id's hash as request code keeps each message's PendingIntent apart, while
            // FLAG_UPDATE_CURRENT refreshes one already held for an equal intent.
            PendingIntent content = PendingIntent.getActivity(this, id.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            Notification notification = builder
                    .setSmallIcon(getResources().getIdentifier("notification_note", "drawable", getPackageName()))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build();
            // The id as tag with a fixed number gives each message its own notification; reposting
            // the same id would replace it.
            system.notify(id, 1, notification);
            // The flag is written only after notify, so items not yet reached when the loop is
            // interrupted are still shown on a later run.
            p.edit().putBoolean(sentKey, true).apply();
        }
    }

    @Override
    public void onDestroy() {
        active = null;
        // shutdownNow interrupts a running fetch or message loop, so no work outlives the service.
        worker.shutdownNow();
        super.onDestroy();
    }
}
