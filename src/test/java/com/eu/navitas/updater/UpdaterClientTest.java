/*
 * Robolectric tests of UpdaterClient's exchange with a separate updater app. checkForUpdates
 * starts that app's service with an explicit component and this package as data, or shows the
 * update_failed toast when startService throws SecurityException. Replies come back as
 * UPDATE_RESPONSE broadcasts whose extras choose which OnUpdateReceiver callback runs. startUpdate
 * sends the PendingIntent carried by the last reply.
 */
package com.eu.navitas.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.eu.navitas.launcher10.LauncherApp;
import com.eu.navitas.launcher10.R;
import com.eu.navitas.updater.model.UpdateResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterClientTest {
    private LauncherApp app;
    private UpdaterClient client;
    /**
     * Records callbacks in arrival order, each tagged with whether it ran on the main looper.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        app = LauncherApp.get();
        client = app.getUpdaterClient();
        client.setOnUpdateReceiver(new UpdaterClient.OnUpdateReceiver() {
            @Override
            public void onUpdateReceived(UpdaterClient c) {
                calls.add("received on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onUpdateNotRequired(UpdaterClient c) {
                calls.add("not required");
            }
        });
    }

    /** Plays the updater app: it answers with this broadcast. */
    private void answer(Intent extras) {
        app.sendBroadcast(extras.setAction("com.eu.navitas.updater.UPDATE_RESPONSE"));
        // Runs the main looper so the broadcast is delivered and the callbacks fire before the
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private Intent answerWithResponse(UpdateResponse response) {
        PendingIntent install = PendingIntent.getActivity(app, 0, new Intent("test.INSTALL"), PendingIntent.FLAG_IMMUTABLE);
        // The install PendingIntent travels in EXTRA_INTENT; its test.INSTALL action lets the
        // startUpdate test recognise it when it is sent.
        return new Intent().putExtra("extraResponse", response).putExtra(Intent.EXTRA_INTENT, install);
    }

    private static UpdateResponse mandatoryResponse() throws Exception {
        UpdateResponse response = new UpdateResponse();
        // Sets the private mFlags to 1 by reflection; the asserts below show this reads as
        // mandatory without a reboot.
        Field flags = UpdateResponse.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        flags.setInt(response, 1);
        return response;
    }

    @Test
    public void checkForUpdatesStartsTheUpdaterServiceOrToastsOnSecurityException() {
        UpdaterClient.checkForUpdates(app);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.eu.navitas.updater.CHECK_FOR_UPDATE", service.getAction());
        assertEquals(new ComponentName("com.eu.navitas.updater", "com.eu.navitas.updater.UpdaterService"),
                service.getComponent());
        assertEquals(Uri.parse("package:com.eu.navitas.launcher10"), service.getData());

        // Overriding startService to throw drives the SecurityException path, which must end in a
        // toast rather than a crash.
        UpdaterClient.checkForUpdates(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent intent) {
                throw new SecurityException("not allowed");
            }
        });
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersReachTheReceiverOnTheMainThread() throws Exception {
        UpdateResponse response = mandatoryResponse();
        answer(answerWithResponse(response));
        assertEquals(List.of("received on main true"), calls);
        assertSame(response, client.getUpdateResponse());
        assertTrue(client.getUpdateResponse().isUpdateMandatory());
        assertFalse(client.getUpdateResponse().shouldRebootAfterUpdate());

        // The extraNotRequired extra routes to onUpdateNotRequired instead of onUpdateReceived.
        answer(new Intent().putExtra("extraNotRequired", true));
        assertEquals("not required", calls.get(1));

        // The extraDone extra calls onUpdateReceived again but clears the stored response to null.
        answer(new Intent().putExtra("extraDone", true));
        assertEquals("received on main true", calls.get(2));
        assertNull(client.getUpdateResponse());
    }

    @Test
    public void startUpdateSendsTheLastAnswersIntent() throws Exception {
        answer(answerWithResponse(mandatoryResponse()));
        // Sends the install PendingIntent from the last reply, so an activity with action
        // test.INSTALL is started.
        client.startUpdate();

        assertEquals("test.INSTALL", shadowOf(app).getNextStartedActivity().getAction());
    }
}
