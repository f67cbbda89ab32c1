/*
 * On each start, an IntentService reads the session user and all circles, then sums members and
 * places across the circles. The user counts as admin if they are admin in any circle, and the
 * result is compared with the JSON copy in the appboy_attributes preferences. Only when they
 * differ are updateCount and lastUpdated raised and the new JSON written. The intent is never
 * read, so start and startWithAction behave the same.
 */
package com.miritec.android.appboy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.miritec.android.appboy.model.UserAttributes;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Life360AdapterFactory;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.shared.utils.Logger;

/**
 * Keeps the user's attributes for in-app marketing (Appboy) up to date: their name and email, how
 * many circles, members and places they have, and whether they are an admin. A new set is stored,
 * with the update count raised, only when something changed.
 */
public class AttributeUpdaterService extends IntentService {
    private static final String TAG = "AttributeUpdaterService";
    private static final String PREFS = "appboy_attributes";

    public AttributeUpdaterService() {
        super(TAG);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, AttributeUpdaterService.class));
    }

    /** Starts the update for a change the action names, e.g. the user became a new circle's admin. */
    public static void startWithAction(Context context, String action) {
        // The action is the package name followed by the given suffix.
        context.startService(new Intent(context, AttributeUpdaterService.class).setAction(context.getPackageName() + action));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        User user = SessionManager.getInstance(this).getUser();
        // With no signed-in user nothing is computed, and the stored attributes stay as they were.
        if (user == null) {
            return;
        }
        Circles circles = CircleManager.getInstance(this).getCircles();
        int members = 0;
        int places = 0;
        boolean admin = false;
        // Counts are summed per circle, so a member of two circles counts twice; for example,
        // circles of 3 and 4 members give 7.
        for (Circle circle : circles) {
            members += circle.getFamilyMembers() != null ? circle.getFamilyMembers().size() : 0;
            places += circle.getPlaces() != null ? circle.getPlaces().size() : 0;
            FamilyMember me = circle.getFamilyMember(user.getId());
            // Admin in any one circle is enough; |= keeps true once it has been seen.
            admin |= me != null && me.isAdmin;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String stored = prefs.getString("attributes", null);
        // Building from the stored copy carries over its updateCount and lastUpdated, so the
        // comparison below differs only when a recomputed field changed.
        UserAttributes last = stored != null ? UserAttributes.fromJson(stored) : null;
        // A null name or email becomes an empty string, because the value class rejects null for
        // both.
        UserAttributes now = (last != null ? UserAttributes.from(last) : UserAttributes.builder())
                .setFirstName(nonNull(user.getFirstName())).setEmail(nonNull(user.getEmail()))
                .setCircleCount(circles.size()).setMemberCount(members).setPlaceCount(places).setIsAdmin(admin).build();
        // A null last is never equal, so the first run always stores.
        if (!now.equals(last)) {
            // Count and time are raised only after the comparison; for example, a stored count of
            // 4 becomes 5. So these two fields never trigger a change themselves.
            now = UserAttributes.from(now).setUpdateCount(now.updateCount() + 1).setLastUpdated(System.currentTimeMillis()).build();
            // Serialised as UserAttributes by a Gson with the app's adapter factory registered.
            String json = new GsonBuilder().registerTypeAdapterFactory(Life360AdapterFactory.create()).create().toJson(now, UserAttributes.class);
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the new JSON for the next run.
            prefs.edit().putString("attributes", json).apply();
            Logger.debug(TAG, "attributes updated: " + json);
        }
    }

    private static String nonNull(String text) {
        // Maps null to an empty string, so the builder never receives a null name or email.
        return text != null ? text : "";
    }
}
