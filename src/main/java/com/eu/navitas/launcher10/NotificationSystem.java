/*
 * Schedules, shows and stores time-based notifications. addNotification arms an exact wake-up
 * alarm whose broadcast carries the model to AlarmReceiver, keeps the model in an in-memory list,
 * and queues a write of that list to a serialized private file. The constructor reads that file
 * back. When an alarm fires, AlarmReceiver builds and posts the notification, first downloading a
 * custom sound into the cache on a background thread if needed. Dismissing it sends a delete
 * broadcast that cancels the alarm, clears the notification and drops the model. BootReceiver
 * re-arms every stored model, because AlarmManager alarms are cleared on reboot.
 */
package com.eu.navitas.launcher10;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class NotificationSystem {
    private static final String TAG = "NotificationSystem";

    private Context mAppContext;
    private AlarmManager mAlarmManager;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Every model with a pending or shown notification; it is what gets persisted and rescheduled
     * at boot.
     */
    private ArrayList<NotificationModel> mNotifications;
    /**
     * Runs file saves and audio downloads one after another on one thread, so a save queued behind
     * a download waits for it.
     */
    private Handler backgroundHandler;

    NotificationSystem(Context context) {
        mAppContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mNotificationManager = NotificationManagerCompat.from(context);

        // Loading runs synchronously on the constructing thread, before the background thread
        // exists.
        mNotifications = loadNotifications();
        if (mNotifications == null) {
            mNotifications = new ArrayList<>();
        }

        HandlerThread backgroundThread = new HandlerThread(TAG);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void showNotificationImm(NotificationModel model) {
        showNotification(model);
    }

    public boolean addNotification(NotificationModel model) {
        // Example: a model whose when equals the current millisecond is rejected, returns false
        // and is neither scheduled nor stored.
        if (model.getWhen() > System.currentTimeMillis()) { // if notification isn't in past
            // The PendingIntent is keyed by the model id, so re-adding the same id replaces the
            // earlier alarm instead of adding a second one.
            scheduleNotification(model);

            // If notification already exist, remove it
            int index = mNotifications.indexOf(model);
            // Matching uses NotificationModel's equals; removing first keeps a single entry, and
            // the newer model replaces the stored one.
            if (index >= 0) {
                mNotifications.remove(index);
            }
            mNotifications.add(model); // Add notification to known list

            queueSaveNotifications();
            return true;
        }

        return false;
    }

    public void removeNotification(NotificationModel model) {
        // Cancel scheduled alarm
        PendingIntent alarmPendingIntent = createAlarmPendingIntent(model);
        // The rebuilt PendingIntent has the same request code, action and component as the
        // scheduled one, so AlarmManager treats it as the same alarm.
        mAlarmManager.cancel(alarmPendingIntent);
        // Cancelling the PendingIntent itself keeps a stale one from being reused; the next
        // getBroadcast for this id creates a new one.
        alarmPendingIntent.cancel();

        // Clear notification from notification bar
        cancelNotification(model.getId());

        // Remove notification from list
        int index = mNotifications.indexOf(model);
        // Only a real removal triggers a save; unknown models still get their alarm and
        // notification cancelled.
        if (index >= 0) {
            mNotifications.remove(index);

            queueSaveNotifications();
        }
    }

    public ArrayList<NotificationModel> getNotifications() {
        // Returns a new list holding the same model references, so callers can iterate while the
        // stored list changes.
        return new ArrayList<>(mNotifications);
    }

    /**
     * Returns null when there is nothing usable; the constructor turns that into an empty list.
     */
    private ArrayList<NotificationModel> loadNotifications() {
        try (FileInputStream fis = mAppContext.openFileInput("notifications.ser")) {
            ObjectInputStream is = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            ArrayList<NotificationModel> list = (ArrayList<NotificationModel>) is.readObject();
            return list;

        } catch (FileNotFoundException e) {
            /* Do nothing */
        } catch (ClassNotFoundException | IOException e) {
            Sentry.captureException(e);
            // A corrupt or incompatible file is deleted so the next start begins empty instead of
            // failing the same way again.
            mAppContext.deleteFile("notifications.ser");
        }

        return null;
    }

    private Runnable mSaveNotifications = new Runnable() {
        @Override
        public void run() {
            // Copies the list at run time, so the write reflects every change made before the
            // runnable ran.
            ArrayList<NotificationModel> notifications = getNotifications();

            FileOutputStream fos = null;
            try {
                // Private mode overwrites the whole file on every save.
                fos = mAppContext.openFileOutput("notifications.ser", Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(notifications);
                os.flush();

            } catch (IOException e) {
                Sentry.captureException(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Sentry.captureException(e);
                    }
                }
            }
        }
    };

    private void queueSaveNotifications() {
        // Dropping a pending save before posting merges several quick changes into one write; a
        // save already running is not stopped.
        backgroundHandler.removeCallbacks(mSaveNotifications);
        backgroundHandler.post(mSaveNotifications);
    }

    private void scheduleNotification(NotificationModel model) {
        PendingIntent pendingIntent = createAlarmPendingIntent(model);
        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device; a trigger time already
        // past fires right away.
        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, model.getWhen(), pendingIntent);
    }

    private PendingIntent createAlarmPendingIntent(NotificationModel model) {
        Intent intent = new Intent(mAppContext, AlarmReceiver.class)
                .putExtra("extraNotification", model)
                .setAction(AlarmReceiver.ACTION_NOTIFY);
        return PendingIntent.getBroadcast(
                mAppContext,
                model.getId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Starts from the default alarm sound and swaps in a cached custom sound when one exists.
     */
    private void showNotification(final NotificationModel model) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext)
                .setColor(ContextCompat.getColor(mAppContext, R.color.brand_inverted))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(model.getTitle())
                .setContentText(model.getMessage())
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(model.getMessage()))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

        // Set main content intent
        if (model.getDestUrl() != null) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            Intent intent = BrowserActivity.createUrlIntent(mAppContext, model.getDestUrl())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    mAppContext,
                    model.getId(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(pendingIntent);
        }

        // Setup remove notification functionality
        Intent intent = new Intent(mAppContext, AlarmReceiver.class)
                .putExtra("extraNotification", model)
                .setAction(AlarmReceiver.ACTION_DELETE);
        // Shares the id with the alarm PendingIntent, but the different action makes it a separate
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mAppContext,
                model.getId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setDeleteIntent(pendingIntent);

        // Set custom sound from audio url
        if (model.getAudioUrl() != null) {
            final String url = model.getAudioUrl();
            // The cache name is the MD5 of the URL, so notifications with the same audio URL share
            // one downloaded file.
            final File file = localAudioFile(url);
            if (!file.exists()) {
                // Network I/O cannot run on the caller's thread, so both the download and the
                // posting move to the background thread.
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(file, url);

                        // If the download failed, no file exists and the notification is still
                        // posted with the default alarm sound.
                        if (file.exists()) {
                            setCustomSound(builder, file);
                        }

                        // Show notification
                        mNotificationManager.notify(TAG, model.getId(), builder.build());
                    }
                });

                // Returning here keeps the notification from being posted twice, once now and once
                // after the download.
                return;
            } else {
                setCustomSound(builder, file);
            }
        }

        // Show notification
        mNotificationManager.notify(TAG, model.getId(), builder.build());
    }

    private NotificationCompat.Builder setCustomSound(NotificationCompat.Builder builder, File file) {
        // The authority is the package name; getUriForFile throws IllegalArgumentException if no
        // FileProvider with that authority covers this cache directory.
        Uri soundUri = FileProvider.getUriForFile(
                mAppContext,
                mAppContext.getPackageName(),
                file
        );
        // The system UI plays the notification sound, so it needs read access to the content URI.
        mAppContext.grantUriPermission("com.android.systemui",
                soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.setSound(soundUri);

        return builder;
    }

    private void cancelNotification(int id) {
        mNotificationManager.cancel(TAG, id);
    }

    private File localAudioFile(String url) {
        File dir = new File(mAppContext.getCacheDir(), "audio");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if it fails, a later write into the directory
            // throws and is caught.
            dir.mkdirs();
        }
        return new File(dir, Utils.md5String(url));
    }

    /**
     * Returns whether the body was saved; showNotification ignores this and checks whether the
     * file exists instead.
     */
    private boolean downloadFile(File file, String url) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        try {
            Response response = LauncherApp.get().getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                // An error response's body is no sound, so nothing is saved for this URL.
                response.close();
                return false;
            }
            Source source = null;
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.sink(file));
                // A successful response's body is streamed straight into the file without being
                // held in memory.
                source = response.body().source();
                sink.writeAll(source);

            } finally {
                if (source != null)
                    source.close();
                if (sink != null) {
                    sink.close();
                }
            }
            return true;

        } catch (IOException e) {
            Sentry.captureException(e);
            // A transfer cut short leaves a partial file, which would be reused as the sound.
            file.delete();

            return false;
        }
    }

    /**
     * {@link BroadcastReceiver} that is fired when device was booted. It's used to
     * reschedule notifications.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                NotificationSystem notificationSystem = LauncherApp.get().getNotificationSystem();

                // Schedule all notifications
                for (NotificationModel model : notificationSystem.getNotifications()) {
                    // Includes models whose time passed while the device was off; their alarms
                    // fire at once.
                    notificationSystem.scheduleNotification(model);
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} that is notified by {@link AlarmManager} when specific time
     * was reached. It handles two actions: Action was performed on notification (AKA delete it),
     * and notification was triggered and have to be shown to user.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        private static final String ACTION_DELETE = "actionDelete";
        private static final String ACTION_NOTIFY = "actionNotify";

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationSystem notificationSystem = LauncherApp.get().getNotificationSystem();

            // Both actions need the serialized model extra; an intent without it is ignored.
            if (ACTION_NOTIFY.equals(intent.getAction()) && intent.hasExtra("extraNotification")) {
                NotificationModel model = (NotificationModel) intent.getSerializableExtra("extraNotification");
                if (model != null) {
                    notificationSystem.showNotification(model);
                }
            } else if (ACTION_DELETE.equals(intent.getAction()) && intent.hasExtra("extraNotification")) {
                // Removing on dismissal also drops the model from the stored list, so it is not
                // re-armed at boot.
                NotificationModel model = (NotificationModel) intent.getSerializableExtra("extraNotification");
                if (model != null) {
                    notificationSystem.removeNotification(model);
                }
            }
        }
    }
}
