/*
 * Robolectric tests of the app's shared NotificationSystem, covering the following behaviours.
 * Adding a model schedules an RTC_WAKEUP alarm. A fired alarm or showNotificationImm posts a
 * notification. Audio URLs are fetched on a background handler and served through a content URI.
 * The delete intent drops the model, its alarm and the notification. The saved list outlives the
 * instance and a reboot. Because posting and saving are asynchronous, helpers run the main looper
 * (shown) or the system's private background looper (idleBackground) before the asserts. A last
 * test checks the vector-test drawable id.
 */
package com.eu.navitas.launcher10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSystemTest {
    /**
     * One hour after class load, so models built with it stay in the future while the tests run,
     * and exact trigger times can be compared.
     */
    private static final long FUTURE = System.currentTimeMillis() + 3_600_000;

    private LauncherApp app;
    private NotificationSystem system;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Relies on Robolectric having created LauncherApp before each test, so get() is set and
        // each test starts with a fresh NotificationSystem and fresh shadows.
        app = LauncherApp.get();
        system = app.getNotificationSystem();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static NotificationModel model(int id, long when, String destUrl, String audioUrl) {
        return new NotificationModel(id, when, "Title " + id, "Message " + id, destUrl, audioUrl);
    }

    private Notification shown(int id) {
        // Runs pending main-thread work first so that a notification posted through a handler is
        // already active; the method returns null when no active notification has the id.
        ShadowLooper.idleMainLooper();
        for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    /** Waits until the NotificationSystem's background thread has run all it was given. */
    private void idleBackground(NotificationSystem target) throws Exception {
        // Reads the private backgroundHandler field by reflection, so renaming that field makes
        // these tests throw NoSuchFieldException; idle() then runs every task already queued on
        // its looper.
        Field field = NotificationSystem.class.getDeclaredField("backgroundHandler");
        field.setAccessible(true);
        shadowOf(((Handler) field.get(target)).getLooper()).idle();
    }

    @Test
    public void schedulesFutureModelsReplacesEqualOnesAndRefusesPastOnes() {
        assertTrue(system.addNotification(model(1, FUTURE, null, null)));
        NotificationModel replacement = model(1, FUTURE + 1000, null, null);
        // Same id as the first model, so it counts as equal and replaces it rather than adding a
        // second entry or a second alarm.
        assertTrue(system.addNotification(replacement));

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(FUTURE + 1000, alarm.triggerAtTime);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, system.getNotifications().size());
        assertEquals(FUTURE + 1000, system.getNotifications().get(0).getWhen());

        // A time one second in the past is refused with false and leaves both the list and the
        // single alarm untouched.
        assertFalse(system.addNotification(model(2, System.currentTimeMillis() - 1000, null, null)));
        assertEquals(Arrays.asList(replacement), system.getNotifications());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmShowsTheNotification() {
        system.addNotification(model(3, FUTURE, null, null));
        // Firing sends the alarm's PendingIntent, which is how a scheduled model reaches the
        // screen.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        Notification notification = shown(3);
        assertEquals("Title 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Message 3", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(app.getColor(R.color.brand_inverted), notification.color);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Without an audio URL, the sound is the default alarm ringtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), notification.sound);
        // Without a destination URL, there is no content intent.
        assertNull(notification.contentIntent);
        assertEquals("actionDelete", shadowOf(notification.deleteIntent).getSavedIntent().getAction());
    }

    @Test
    public void showNowNeitherSchedulesNorStores() {
        system.showNotificationImm(model(4, FUTURE, null, null));

        assertNotNull(shown(4));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(system.getNotifications().isEmpty());
    }

    @Test
    public void audioUrlIsDownloadedOnceAndServedAsTheSound() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS pick a free port; requests counts the hits so the cache can be
        // checked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alarm.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.mp3";
            File file = new File(app.getCacheDir(), "audio/" + Utils.md5String(url));
            Uri expected = Uri.parse("content://com.eu.navitas.launcher10/audio/" + file.getName());

            system.showNotificationImm(model(5, FUTURE, null, url));
            // The download runs on the background handler, so it must finish before the posted
            // sound is checked.
            idleBackground(system);
            assertEquals(expected, shown(5).sound);
            assertTrue(Arrays.equals(audio, Files.readAllBytes(file.toPath())));

            notifications.cancelAll();
            // No idleBackground here: with the file already cached, the content URI is used at
            // once, and the server still sees only the one request.
            system.showNotificationImm(model(6, FUTURE, null, url));
            assertEquals(expected, shown(6).sound);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedAudioDownloadKeepsTheAlarmSound() throws Exception {
        // Binding and then stopping gives a port with nothing listening, so the download fails
        // quickly.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.stop(0);

        system.showNotificationImm(model(7, FUTURE, null, "http://127.0.0.1:" + port + "/gone.mp3"));
        idleBackground(system);

        // After the failed fetch the notification falls back to the default alarm sound instead of
        // a content URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), shown(7).sound);
    }

    @Test
    public void contentIntentOpensTheUrlInBrowserActivity() throws Exception {
        system.showNotificationImm(model(8, FUTURE, "https://example.com/offer", null));
        // Sending the content intent records an activity start in the app's shadow, and that
        // intent is then used to build BrowserActivity.
        shown(8).contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        // BrowserActivity calls setContentView(webView), so the WebView is the only child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/offer", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deleteIntentCancelsAlarmAndNotificationAndDropsTheModel() throws Exception {
        system.addNotification(model(9, FUTURE, null, null));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        // After the alarm has fired, one delete intent removes the notification, cancels the alarm
        // and drops the model from the list.
        shown(9).deleteIntent.send();

        assertNull(shown(9));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(system.getNotifications().isEmpty());
    }

    @Test
    public void savedListIsReadBackAndAnUnreadableFileIsDeleted() throws Exception {
        NotificationModel stored = model(10, FUTURE, "https://example.com", null);
        system.addNotification(stored);
        // Saving happens on the background thread, so it must finish before a second
        // NotificationSystem reads notifications.ser back.
        idleBackground(system);
        assertEquals(Arrays.asList(stored), new NotificationSystem(app).getNotifications());

        // Overwrites the saved file with bytes that are not a serialized list; a new instance must
        // then start empty and delete the file.
        try (FileOutputStream out = app.openFileOutput("notifications.ser", 0)) {
            out.write("not a list".getBytes());
        }
        assertTrue(new NotificationSystem(app).getNotifications().isEmpty());
        assertFalse(app.getFileStreamPath("notifications.ser").exists());
    }

    @Test
    public void bootCompletedSchedulesStoredModelsAgain() {
        system.addNotification(model(11, FUTURE, null, null));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling through the alarm's own operation stands for alarms lost on reboot; the
        // stored model stays in the list.
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot broadcast must schedule the stored model again at its original time, FUTURE.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(FUTURE, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void vectorTestDrawableIdMatchesTheResourceTable() {
        // Compares the hard-coded constant with the id the resource table gives for that name;
        // getIdentifier returns 0 when the name is missing.
        assertEquals(androidx.appcompat.resources.R.drawable.abc_vector_test,
                app.getResources().getIdentifier("abc_vector_test", "drawable", app.getPackageName()));
        assertNotNull(app.getDrawable(androidx.appcompat.resources.R.drawable.abc_vector_test));
    }
}
