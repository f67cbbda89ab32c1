package com.miritec.android.core.models.gson;

import java.util.List;

/**
 * The API's list of the user's message threads.
 */
public class MessageThreads {
    /**
     * Gson wrapper whose single field receives the API's array of threads.
     */
    public List<MessageThread> threads;
}
