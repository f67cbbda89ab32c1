/*
 * Gson-mapped holder for an invite: circle id, url and message text, exposed only through getters.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Invite message data deserialized from the server.
 */
public class InviteMessageData {
    /**
     * Gson binds this field only from the key spelled exactly as written; a payload without that
     * key leaves it null.
     */
    @SerializedName("cirlceId")
    private String mCircleId;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("message")
    private String mMessage;


    public String getCircleId() {
        return mCircleId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "{" + mCircleId + ", " + mUrl + ", " + mMessage + '}';
    }
}
