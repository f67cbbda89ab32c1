/*
 * A singleton that runs one contacts load at a time on a background thread. Each loadContacts call
 * replaces the loading field with a new thread. A thread delivers its result only if it is still
 * the one recorded there, so a newer call or a cancel makes earlier results get dropped. load
 * reads the device contacts through AndroidContactsDao, marks the recommended ones and sorts them
 * by rank.
 */
package com.miritec.android.managers;

import android.content.Context;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.AndroidContactsDao;
import com.miritec.android.core.models.RecommenderContactInfo;
import com.miritec.android.core.models.gson.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the phone's contacts that have a phone number, off the main thread, the most strongly
 * recommended first; a contact with any recommendation rank counts as recommended.
 */
public final class ContactsManager {
    private static ContactsManager instance;
    private Thread loading;

    public interface ContactsListener {
        void onContactsLoaded(List<RecommenderContactInfo> contacts);

        void onContactsLoadedWithCount(List<RecommenderContactInfo> contacts, boolean isRecommended, int recommendedCount);
    }

    private ContactsManager() {
    }

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    /** Loads the contacts and hands them to the listener on the loading thread, unless cancelled first. */
    public synchronized void loadContacts(Context context, final ContactsListener listener) {
        // Any running load is disowned first; its thread still runs to the end but will not call
        // its listener.
        cancel();
        // Only the application context is passed to the thread.
        final Context app = context.getApplicationContext();
        loading = new Thread(new Runnable() {
            @Override
            public void run() {
                List<RecommenderContactInfo> contacts = load(app);
                int recommended = 0;
                // Counts the contacts with a positive rank, as marked in load.
                for (RecommenderContactInfo contact : contacts) {
                    recommended += contact.isRecommendedContact ? 1 : 0;
                }
                // The check and the clearing happen under the same lock as loadContacts and
                // cancel, so a load cannot be replaced between the two steps.
                synchronized (ContactsManager.this) {
                    if (loading != Thread.currentThread()) {
                        return;
                    }
                    loading = null;
                }
                // The listener runs on the loading thread, outside the lock, so any UI work must
                // be moved to the main thread.
                listener.onContactsLoadedWithCount(contacts, true, recommended);
            }
        }, "ContactsManager");
        loading.start();
    }

    public synchronized void cancel() {
        loading = null;
    }

    /** The phone's contacts with a phone number, the most strongly recommended first; blocks. */
    public static List<RecommenderContactInfo> load(Context context) {
        User user = SessionManager.getInstance(context).getUser();
        // With no logged-in user, the DAO gets a null last name and a null phone.
        AndroidContactsDao dao = new AndroidContactsDao(context, user != null ? user.getLastName() : null,
                user != null ? user.getPhone() : null);
        HashMap<String, RecommenderContactInfo> byKey = dao.getContacts(true);
        // No contacts map gives an empty list, never null.
        if (byKey == null) {
            return new ArrayList<>();
        }
        dao.calculateRecommendations(byKey);
        List<RecommenderContactInfo> contacts = new ArrayList<>(byKey.values());
        for (RecommenderContactInfo contact : contacts) {
            // A rank of 0 or below counts as not recommended.
            contact.isRecommendedContact = contact.getRecommendedRank() > 0;
        }
        Collections.sort(contacts, new Comparator<RecommenderContactInfo>() {
            @Override
            public int compare(RecommenderContactInfo a, RecommenderContactInfo b) {
                // The arguments are reversed to sort in descending order: ranks 3, 0, 5 become 5,
                // 3, 0. Collections.sort is stable, so equal ranks keep the map's iteration order.
                return Integer.compare(b.getRecommendedRank(), a.getRecommendedRank());
            }
        });
        return contacts;
    }
}
