/*
 * Creates and holds the app-wide OkHttpClient, NotificationSystem and UpdaterClient, one of each,
 * in onCreate, and exposes the instance through the static get(). Before onCreate has run, get()
 * and every getter return null.
 */
package com.eu.navitas.launcher10;

import android.app.Application;

import com.eu.navitas.updater.UpdaterClient;

import okhttp3.OkHttpClient;

public class LauncherApp extends Application implements UpdaterClient.UpdaterClientGetter {
    private static LauncherApp sInstance;

    private OkHttpClient mOkHttpClient;
    private NotificationSystem mNotificationSystem;
    private UpdaterClient mUpdaterClient;

    public static LauncherApp get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mOkHttpClient = new OkHttpClient();
        mNotificationSystem = new NotificationSystem(this);
        mUpdaterClient = new UpdaterClient();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public NotificationSystem getNotificationSystem() {
        return mNotificationSystem;
    }

    /**
     * This getter fulfils UpdaterClient.UpdaterClientGetter, so code that only sees that interface
     * can reach the shared client from the Application.
     */
    @Override
    public UpdaterClient getUpdaterClient() {
        return mUpdaterClient;
    }
}
