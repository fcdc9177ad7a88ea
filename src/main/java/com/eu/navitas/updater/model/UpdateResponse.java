/*
 * Holds the details of one update reply, passed whole as a serializable broadcast extra. Its type
 * is compared against the two type constants, and its flags form a bitmask that two boolean
 * getters test.
 */
package com.eu.navitas.updater.model;

import java.io.Serializable;

public class UpdateResponse implements Serializable {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_DOWNLOAD = "download";

    private static final int FLAG_MANDATORY = 0x00000001;
    private static final int FLAG_REBOOT = 0x00000002;

    private static final long serialVersionUID = 1L;

    private int mId;
    private int mFlags;
    private String mType;
    private String mHtmlMessage;
    private String mPackageUrl;

    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getHtmlMessage() {
        return mHtmlMessage;
    }

    public String getPackageUrl() {
        return mPackageUrl;
    }

    /**
     * Each flag is one bit: with mFlags of 3 both checks return true, and with 2 only the reboot
     * check does.
     */
    public boolean isUpdateMandatory() {
        return (mFlags & FLAG_MANDATORY) != 0;
    }

    public boolean shouldRebootAfterUpdate() {
        return (mFlags & FLAG_REBOOT) != 0;
    }
}
