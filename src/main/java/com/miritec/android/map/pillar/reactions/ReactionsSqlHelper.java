package com.miritec.android.map.pillar.reactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps at most one reaction per member and circle in a local database and notifies listeners
 * registered for that pair. Reactions older than REACTION_TIMEOUT count as expired.
 */
public final class ReactionsSqlHelper extends SQLiteOpenHelper {

    private static final String TAG = "ReactionsSqlHelper";

    private static final String NAME = "reactions";
    private static final int VERSION = 1;

    private static ReactionsSqlHelper sInstance;

    /**
     * One shared helper for the process, built from the application context so the caller's
     * context is not retained.
     */
    public static ReactionsSqlHelper getInstance(Context context) {
        // Double checked locking
        if (sInstance == null) {
            synchronized (ReactionsSqlHelper.class) {
                if (sInstance == null) {
                    sInstance = new ReactionsSqlHelper(context
                            .getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffixes keep the product in long arithmetic.
     */
    static final long REACTION_TIMEOUT = 24L * 60L * 60L * 1000L; // 1 DAY in milliseconds

    /**
     * Nothing in the schema stops duplicate member and circle rows; reactTo keeps one per pair by
     * deleting before inserting. place_id may be null.
     */
    private static final String CREATE_TABLE_REACTION = "CREATE TABLE IF NOT EXISTS reaction (_id INTEGER PRIMARY KEY, circle_id TEXT NOT NULL, member_id TEXT NOT NULL, place_id TEXT, type INTEGER NOT NULL, reacted_at INTEGER NOT NULL)";

    private ReactionsSqlHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_REACTION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Listeners are weak keys, so an entry disappears once its listener is otherwise unreachable;
     * callers must keep a strong reference to go on receiving callbacks.
     */
    private final WeakHashMap<OnReactionListener, Pair<UserCirclePair, Handler>> mReactionListeners = new WeakHashMap<OnReactionListener, Pair<UserCirclePair, Handler>>();

    /**
     * Registering the same listener again replaces its member and circle. The Handler binds to the
     * calling thread's Looper, so callbacks run on that thread and it must have a Looper.
     */
    public void addOnReactionListener(String userId, String circleId,
            OnReactionListener listener) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId) || listener == null) {
            return;
        }

        synchronized (mReactionListeners) {
            mReactionListeners.put(listener, new Pair<UserCirclePair, Handler>(
                    new UserCirclePair(userId, circleId), new Handler()));
        }
    }

    /**
     * isLive is true after a reaction is stored and false after one is removed.
     */
    void dispatchReaction(String memberId, String circleId, final boolean isLive) {
        // Check if the parameters are valid
        if (TextUtils.isEmpty(memberId) || TextUtils.isEmpty(circleId)) {
            return;
        }

        final UserCirclePair userRCircle = new UserCirclePair(memberId, circleId);

        final List<Map.Entry<OnReactionListener, Pair<UserCirclePair, Handler>>> entries;
        synchronized (mReactionListeners) {
            entries = new ArrayList<Map.Entry<OnReactionListener, Pair<UserCirclePair, Handler>>>(
                    mReactionListeners.entrySet());
        }

        for (final Map.Entry<OnReactionListener, Pair<UserCirclePair, android.os.Handler>> entry : entries) {
            // Pair equality compares both strings, so member id and circle id must both match the
            // registration.
            if (userRCircle.equals(entry.getValue().first)) {
                entry.getValue().second.post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onReaction(isLive);
                    }
                });
            }
        }
    }

    /**
     * Store a new reaction to the member in the circle and notify through the listener.
     * 
     * @param memberId Member to be reacted to
     * @param circleId Circle where the member exists
     * @param placeName Place where the reaction's being made
     * @return <code>true</code> if the reaction was successfully stored
     */
    public boolean reactTo(String memberId, String circleId, String placeName) {
        // Check if the parameters are valid
        if (TextUtils.isEmpty(memberId) || TextUtils.isEmpty(circleId)
                || TextUtils.isEmpty(placeName)) {
            Logger.d(TAG, "userId, circleId or placeName cannot be null or empty");
            Preconditions.fail();
            return false;
        }

        // Delete the reaction if it exists
        final SQLiteDatabase db = getWritableDatabase();
        // Delete and insert share one transaction, so other connections never see the pair with no
        // row in between, and an exception rolls back the delete.
        db.beginTransaction();

        long result;
        try {
            deleteReaction(db, memberId, circleId);

            // Save the new reaction
            final ContentValues values = new ContentValues();
            values.put("member_id", memberId);
            values.put("circle_id", circleId);
            values.put("place_id", placeName);
            values.put("type", ReactionsContract.ReactionType.ACKNOWLEDGEMENT.getValue());
            // isLive measures the age of the reaction from this timestamp.
            values.put("reacted_at", TimeUtils.now());

            result = db.insert("reaction", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // db.insert returns -1 on failure; listeners are notified only when a row was stored.
        if (result != -1) {
            dispatchReaction(memberId, circleId, true);
        } else {
            Logger.d(TAG, "A new reaction could not be saved");
            return false;
        }

        return true;
    }

    /**
     * Delete the reaction of this user in the given circle
     * 
     * @param userId User id of the member whose reaction needs to be cleared
     * @param circleId CircleID where this user's reaction needs to be cleared
     * @return <code>true</code> if the reaction was deleted successfully
     */
    public boolean unreactTo(String userId, String circleId) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(circleId);

        // Check if the parameters are valid
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId)) {
            Logger.d(TAG, "userId, circleId cannot be null or empty");
            return false;
        }

        final boolean result = deleteReaction(getWritableDatabase(), userId,
                circleId) > 0;
        // Listeners hear of a removal only when a row was actually deleted.
        if (result) {
            dispatchReaction(userId, circleId, false);
        }

        return result;
    }

    /**
     * Check if there is a live reaction to the member in the circle that was submitted
     * for the given placeId
     * 
     * @param userId User whose reaction status is to be checked
     * @param circleId circleId of the circle where the member resides
     * @param placeId placeId for which the check is to be made
     * @return <code>true</code> if the member is reacted to for the given place
     */
    public boolean isLive(String userId, String circleId, String placeId) {
        // Check if the parameters are valid
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId)
                || TextUtils.isEmpty(placeId)) {
            Logger.d(TAG, "userId or circleId or placeId cannot be null or empty");
            Preconditions.fail();
            return false;
        }

        final SQLiteDatabase db = getReadableDatabase();
        final String selection = "member_id = ? AND circle_id = ? AND place_id = ?";

        final String[] selectionArgs = {
                userId, circleId, placeId
        };

        final String[] columns = {
                "reacted_at"
        };

        // A row stored for a different place yields no match here, so isLive returns false without
        // deleting it.
        final Cursor cursor = db.query("reaction", columns,
                selection,
                selectionArgs, null, null, null);

        if (cursor == null) {
            return false;
        }

        boolean isLive = false;
        // Only the first row is read, since reactTo keeps at most one per member and circle.
        if (cursor.moveToFirst()) {
            final long reactedTime = cursor
                    .getLong(cursor
                            .getColumnIndexOrThrow("reacted_at"));
            final long diff = TimeUtils.now() - reactedTime;
            // Example: a reaction made 23 h ago gives diff 82,800,000 < 86,400,000, so it is live;
            // at exactly 24 h it has expired.
            if (diff < REACTION_TIMEOUT) {
                isLive = true;
            } else {
                // A read also removes the expired row, for this member and circle whatever the
                // place, and notifies no listener.
                deleteReaction(getWritableDatabase(), userId, circleId);
            }
        }

        cursor.close();
        return isLive;
    }

    /**
     * Check if the member has moved from one place to another
     * 
     * @param userId User whose move is to be checked
     * @param circleId circleID where this member resides
     * @param placeId The ID of the new place where the member is currently located. If this
     *            is different from the old one, this call will unreact them
     * @return <code>true</code> if the member's reaction is cleared, i.e there was a move
     */
    public boolean movedTo(String userId, String circleId, String placeId) {
        // Check if the parameters are valid
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId)) {
            Logger.d(TAG, "userId, circleId cannot be null or empty");
            Preconditions.fail();
            return false;
        }

        final SQLiteDatabase db = getReadableDatabase();

        final String selection = "member_id = ? AND circle_id = ?";
        final String[] selectionArgs = {
                userId, circleId
        };

        boolean isDeleted = false;

        final Cursor cursor = db.query("reaction", new String[] {
                "place_id", "reacted_at"
        }, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String oldPlaceId = cursor.getString(cursor
                        .getColumnIndexOrThrow("place_id"));

                // reactTo never stores an empty place, so a null or empty placeId always clears an
                // existing reaction. Unlike unreactTo, this notifies no listener.
                if (!oldPlaceId.equals(placeId)) {
                    isDeleted = deleteReaction(getWritableDatabase(), userId, circleId) > 0;
                }
            }

            cursor.close();
        }
        return isDeleted;
    }

    /**
     * Removes every row for the pair regardless of place and returns how many were deleted.
     */
    private int deleteReaction(SQLiteDatabase db, String userId, String circleId) {
        return db.delete("reaction",
                "member_id = ? AND circle_id = ?",
                new String[] {
                        userId, circleId
                });
    }

    /**
     * Only gives the pair a name; equals and hashCode come from Pair.
     */
    private static class UserCirclePair extends Pair<String, String> {
        public UserCirclePair(String userName, String circleName) {
            super(userName, circleName);
        }
    }
}
