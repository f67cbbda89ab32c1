/*
 * Gson-bound wrapper whose only field receives one thread's messages.
 */
package com.miritec.android.core.models;

import java.util.List;

/**
 * The API's page of messages of one thread, oldest first.
 */
public class Messages {
    public List<com.miritec.android.core.models.gson.Message> messages;
}
