/*
 * Serializable value for one notification: an id, a fire time, a title, a message, a destination
 * URL and an audio URL. Equality and hashing use only the id, so two models with the same id but
 * different times count as equal.
 */
package com.eu.navitas.launcher10;

import java.io.Serializable;

public class NotificationModel implements Serializable {
    /**
     * Fixed so that saved models stay readable; changing it, or the field types, makes lists
     * written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int mId;
    /**
     * Epoch milliseconds; the tests compare it with System.currentTimeMillis() and with alarm
     * trigger times.
     */
    private long mWhen;
    private String mTitle;
    private String mMessage;
    private String mDestUrl;
    private String mAudioUrl;

    public NotificationModel(int id, long when, String title, String message, String destUrl, String audioUrl) {
        mId = id;
        mWhen = when;
        mTitle = title;
        mMessage = message;
        mDestUrl = destUrl;
        mAudioUrl = audioUrl;
    }

    public int getId() {
        return mId;
    }

    public long getWhen() {
        return mWhen;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDestUrl() {
        return mDestUrl;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    // Equal by id: every PendingIntent of a model is keyed by its id.
    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationModel && ((NotificationModel) o).mId == mId;
    }

    @Override
    public int hashCode() {
        // Returns the id so that hashing agrees with the id-only equals.
        return mId;
    }
}
