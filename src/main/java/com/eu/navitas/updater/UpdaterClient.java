/*
 * Asks a separate updater service to check for updates to this app, then receives its broadcast
 * reply and reports it to one listener on the main thread. checkForUpdates starts the service. The
 * service answers with a broadcast that ResponseReceiver handles. ResponseReceiver reaches the
 * shared client through the application object, which must implement UpdaterClientGetter. The
 * client keeps the latest response and pending intent, posts callbacks through its handler, and
 * startUpdate later fires the stored pending intent.
 */
package com.eu.navitas.updater;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.eu.navitas.launcher10.R;
import com.eu.navitas.updater.model.UpdateResponse;

public class UpdaterClient {

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread calls
     * the notify methods.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private OnUpdateReceiver mOnUpdateReceiver;
    private UpdateResponse mUpdateResponse;
    private PendingIntent mPendingIntent;

    public static void checkForUpdates(Context context) {
        Intent intent = new Intent("com.eu.navitas.updater.CHECK_FOR_UPDATE");
        intent.setClassName(
                "com.eu.navitas.updater",
                "com.eu.navitas.updater.UpdaterService");
        // A package URI with this app's own package name tells the service which app to check.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            // If the service refuses the start with a SecurityException, the user sees a toast
            // instead of a crash.
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void setOnUpdateReceiver(OnUpdateReceiver receiver) {
        mOnUpdateReceiver = receiver;
    }

    public static class ResponseReceiver extends BroadcastReceiver {
        private static final String TAG = ResponseReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.eu.navitas.updater.UPDATE_RESPONSE".equals(intent.getAction())) {
                // The receiver holds no reference to a client, so it relies on the application
                // object to supply one; otherwise the broadcast is logged and dropped.
                if (context.getApplicationContext() instanceof UpdaterClientGetter) {
                    UpdaterClient updaterClient = ((UpdaterClientGetter) context.getApplicationContext()).getUpdaterClient();
                    // The not-required flag is checked first. The done flag clears the stored
                    // state, and the listener still gets onUpdateReceived, where getUpdateResponse
                    // returns null. Any other reply is stored from its extras.
                    if (intent.getBooleanExtra("extraNotRequired", false)) {
                        updaterClient.notifyNoUpdatesRequired();
                    } else if (intent.getBooleanExtra("extraDone", false)) {
                        updaterClient.setLastUpdate(null);
                    } else {
                        updaterClient.setLastUpdate(intent);
                    }
                } else {
                    Log.e(TAG, "Application context does not implement required interface: " +
                            UpdaterClientGetter.class.getSimpleName());
                }
            }
        }
    }

    /**
     * A null intent clears both the response and the pending intent. In either case the listener
     * is notified afterwards.
     */
    private void setLastUpdate(Intent intent) {
        if (intent != null) {
            mUpdateResponse = (UpdateResponse) intent.getSerializableExtra("extraResponse");
            mPendingIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        } else {
            mUpdateResponse = null;
            mPendingIntent = null;
        }

        notifyUpdateReceived();
    }

    public UpdateResponse getUpdateResponse() {
        return mUpdateResponse;
    }

    public void notifyUpdateReceived() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, so a receiver set after posting
                // still gets the callback; with none set, the event is lost.
                if (mOnUpdateReceiver != null) {
                    mOnUpdateReceiver.onUpdateReceived(UpdaterClient.this);
                }
            }
        });
    }

    public void notifyNoUpdatesRequired() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnUpdateReceiver != null) {
                    mOnUpdateReceiver.onUpdateNotRequired(UpdaterClient.this);
                }
            }
        });
    }

    public void startUpdate() {
        // Does nothing until a reply carrying a pending intent has been stored; a cancelled intent
        // is silently ignored.
        if (mPendingIntent != null) {
            try {
                mPendingIntent.send();
            } catch (PendingIntent.CanceledException ignore) {
            }
        }
    }

    public interface UpdaterClientGetter {
        UpdaterClient getUpdaterClient();
    }

    public interface OnUpdateReceiver {
        void onUpdateReceived(UpdaterClient client);
        void onUpdateNotRequired(UpdaterClient client);
    }
}
