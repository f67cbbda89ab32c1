/*
 * Plain data holder pairing a message id with a reader's user id and a time in seconds.
 */
package com.miritec.android.core.models;

/**
 * That a user read a message, and when (seconds since the epoch).
 */
public class MessageReadReceipt {
    public String messageId;
    public String userId;
    public long timestamp;
}
