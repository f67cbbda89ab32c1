/*
 * A process-wide singleton that keeps the invitation list in memory and a pending-invite flag in
 * SharedPreferences. loadPendingInvites fetches from the API on the calling thread, swaps the list
 * under the instance lock, and sets the flag to whether any invitations came back.
 * getPendingInvites hands out copies, so callers cannot change the stored list.
 */
package com.miritec.android.managers;

import android.content.Context;

import com.miritec.android.models.PendingInvite;
import com.miritec.android.shared.utils.ApiException;

import java.util.ArrayList;

/**
 * What the app knows of the user's circle invitations: whether a push told of a new one, and the
 * ones last fetched (loadPendingInvites).
 */
public class AppStateManager {
    private static final String PREFS = "AppStateManager";
    private static final String KEY_PENDING_INVITE = "pending_circle_invite";
    private static AppStateManager instance;

    private final Context context;
    private ArrayList<PendingInvite> pendingInvites = new ArrayList<>();

    private AppStateManager(Context context) {
        // The application context is kept, so the singleton holds no screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateManager(context);
        }
        return instance;
    }

    /** A push told of a circle invitation not answered yet (true), or it was answered. */
    public static void setPendingCircleInvite(Context context, boolean pending) {
        // apply returns at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_INVITE, pending).apply();
    }

    /** The invitations last fetched; empty before any fetch. */
    public synchronized ArrayList<PendingInvite> getPendingInvites() {
        return new ArrayList<>(pendingInvites);
    }

    /** Fetches the user's invitations; blocks. */
    public ArrayList<PendingInvite> loadPendingInvites() throws ApiException {
        ArrayList<PendingInvite> invites = PendingInvite.getInvitesFromApi(context);
        // The network call runs outside the lock, so readers are not held up; only the swap of the
        // list is locked.
        synchronized (this) {
            pendingInvites = invites;
        }
        // A fetch that throws leaves both the list and the flag as they were.
        setPendingCircleInvite(context, !invites.isEmpty());
        return invites;
    }
}
