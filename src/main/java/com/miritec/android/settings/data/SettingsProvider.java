/*
 * Stores named setting values behind a ContentProvider, either in a SQLite "settings" table
 * fronted by an in-memory cache or, after a switch through call, in a SharedPreferences file. The
 * static helpers reach the provider only through the ContentResolver, at the authority formed from
 * the package name plus ".settings", so their reads and writes come back into query, insert,
 * delete or call. query, insert and delete share the read lock and may run together, which is why
 * the cache is a ConcurrentHashMap. call takes the write lock, so a mode switch and its migration
 * never overlap them. Inserts that fail with IllegalArgumentException are handed to
 * SettingProviderRetryJob, which later repeats them through the same path.
 */
package com.miritec.android.settings.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.IntentFactory;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provide support for updating application settings in a concurrent-friendly way.
 */
@Deprecated
public class SettingsProvider extends ContentProvider {
    private SettingsDatabaseHelper settingsDbHelper;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * True while settings live in SharedPreferences rather than the table. It is written only
     * under the write lock in call and read under the read lock in query, insert and delete.
     */
    private boolean harmonyActive = false;

    /**
     * Maps a setting name to its last known value for single-key reads. Booleans are kept as 1 or
     * 0 and database integers as Long, so the MatrixCursor built from an entry reads like an
     * integer column.
     */
    private ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        settingsDbHelper = new SettingsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cameraCursor = null;
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        try {
            // The read lock lets queries overlap inserts and deletes, but makes them wait while
            // call switches modes.
            readLock.lock();

            // In preferences mode only a single-key lookup is answered. Anything else, or a
            // missing key, returns null, which makes queryCursor retry and the typed getters fall
            // back to their defaults.
            if (harmonyActive) {
                if (isSingleKey(selectionArgs)) {
                    SharedPreferences harmonyPrefs = getContext().getSharedPreferences("life360AppSettings", Context.MODE_PRIVATE);
                    Object value = harmonyPrefs.getAll().get(getKey(selectionArgs));
                    if (value instanceof Boolean) {
                        // Booleans become 1 or 0 so that getBoolean can read them with getInt(0) >
                        // 0.
                        value = (Boolean) value ? 1 : 0;
                    }
                    if (value != null) {
                        cameraCursor = new MatrixCursor(projection);
                        ((MatrixCursor) cameraCursor).addRow(Collections.singletonList(value));
                        return cameraCursor;
                    }
                }

                return null;
            } else if (isSingleKey(selectionArgs) && isValueKey(projection)) {
                DebugLog.debug("SettingsProvider", "Checking cache");
                Object value = cache.get(getKey(selectionArgs));
                if (value != null) {
                    cameraCursor = new MatrixCursor(projection);
                    ((MatrixCursor) cameraCursor).addRow(Collections.singletonList(value));
                    return cameraCursor;
                }

                DebugLog.debug("SettingsProvider", "Cache miss: " + getKey(selectionArgs));
            }

            // On a cache miss, or for any query that is not a single-key lookup, the table is read
            // with the caller's selection and arguments passed straight through.
            SQLiteDatabase db = settingsDbHelper.getReadableDatabase();
            cameraCursor = db.query("settings",
                    projection, selection, selectionArgs, null, null, sortOrder);

            // For a single-argument query that found a row, the value column is cached by its
            // stored type: an integer 1 is cached as Long 1, while NULL and BLOB values are not
            // cached.
            if (isSingleKey(selectionArgs) && cameraCursor.moveToNext()) {
                int columnIndex = cameraCursor.getColumnIndex("value");
                switch (cameraCursor.getType(columnIndex)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        cache.put(getKey(selectionArgs), cameraCursor.getLong(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cache.put(getKey(selectionArgs), cameraCursor.getFloat(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        cache.put(getKey(selectionArgs), cameraCursor.getString(columnIndex));
                        break;
                }
            }
            // moveToNext above may have advanced to the first row; stepping back one restores the
            // before-first position so callers can iterate from the start.
            cameraCursor.move(-1);
        } finally {
            readLock.unlock();
        }

        return cameraCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        try {
            readLock.lock();

            // In preferences mode the write goes to SharedPreferences and returns null, so no row
            // URI is produced. Only String, Integer, Long and Boolean values are stored, other
            // types are ignored, and a null value removes the key.
            if (harmonyActive) {
                SharedPreferences harmonyPrefs = getContext().getSharedPreferences("life360AppSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = harmonyPrefs.edit();

                if (values.get("value") != null) {
                    Object value = values.get("value");
                    if (value instanceof String) {
                        editor.putString(values.getAsString("name"), (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(values.getAsString("name"), (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(values.getAsString("name"), (Long) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(values.getAsString("name"), (Boolean) value);
                    }
                } else {
                    editor.remove(values.getAsString("name")).apply();
                }
                editor.apply();

                return null;
            }

            SQLiteDatabase db = settingsDbHelper.getWritableDatabase();
            // replace inserts or overwrites the row and returns -1 on failure; the cache changes
            // only after a successful write, so a rejected write leaves it as it was.
            long rowID = db.replace("settings", null, values);

            if (rowID > -1) {
                if (values.get("value") != null) {
                    Object value = values.get("value");

                    if (value instanceof Boolean) {
                        Boolean s = (Boolean) value;
                        // Kept as 1 or 0, matching the integer SQLite stores for a Boolean, so
                        // cached and uncached getBoolean reads agree.
                        cache.put(values.getAsString("name"), s ? 1 : 0);
                    } else {
                        cache.put(values.getAsString("name"), value);
                    }
                } else {
                    // Dropping the entry makes the next query for this name read the table.
                    cache.remove(values.getAsString("name"));
                }
            }

            if (rowID != -1) {
                // Appends the new row ID to the request URI, so row 5 gives the request URI
                // followed by "/5".
                return Uri.withAppendedPath(uri, Long.toString(rowID));
            }
        } finally {
            readLock.unlock();
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        try {
            readLock.lock();

            // In preferences mode every preference is cleared, whatever the selection, and the
            // table delete below still runs.
            if (harmonyActive) {
                SharedPreferences harmonyPrefs = getContext().getSharedPreferences("life360AppSettings", Context.MODE_PRIVATE);
                harmonyPrefs.edit().clear().apply();
            }

            // The cache is emptied only for the "1=1" selection that clearAll sends; other
            // selections leave the cache as it is.
            if ("1=1".equals(selection)) {
                cache.clear();
            }

            SQLiteDatabase db = settingsDbHelper.getWritableDatabase();
            return db.delete("settings", selection, selectionArgs);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates the table directly, with no lock, no mode check and no cache change.
        SQLiteDatabase db = settingsDbHelper.getWritableDatabase();
        return db.update("settings", values, selection, selectionArgs);
    }

    /**
     * Switches storage mode under the write lock, which waits for running queries, inserts and
     * deletes. "Harmony" migrates the table into preferences only while the harmonyLoaded flag is
     * unset, and otherwise just switches. "Provider" migrates back only when that flag is set, and
     * clears the cache so values cached earlier are not served. Any other method name, or a null
     * context, changes nothing; the return value comes from ContentProvider.call.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        if (context != null) {
            ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

            try {
                writeLock.lock();

                SharedPreferences harmonyPrefs = context.getSharedPreferences("life360AppSettings", Context.MODE_PRIVATE);

                if ("Harmony".equals(method) && !harmonyPrefs.getBoolean("harmonyLoaded", false)) {
                    SQLiteDatabase db = settingsDbHelper.getReadableDatabase();
                    SettingsMigration.toHarmony(db, harmonyPrefs);
                    harmonyActive = true;
                } else if ("Provider".equals(method) && harmonyPrefs.getBoolean("harmonyLoaded", false)) {
                    SQLiteDatabase db = settingsDbHelper.getWritableDatabase();
                    SettingsMigration.toProvider(db, harmonyPrefs);
                    cache.clear();
                    harmonyActive = false;
                } else if ("Harmony".equals(method)) {
                    harmonyActive = true;
                }
            } finally {
                writeLock.unlock();
            }
        }
        return super.call(method, arg, extras);
    }

    /**
     * Treats a single selection argument as the setting name; the selection text itself is not
     * checked.
     */
    private boolean isSingleKey(String[] selectionArgs) {
        return selectionArgs != null && selectionArgs.length == 1;
    }

    private String getKey(String[] selectionArgs) {
        return selectionArgs[0];
    }

    private boolean isValueKey(String[] projection) {
        return projection != null && projection.length == 1 && "value".equals(projection[0]);
    }

    /**
     * Goes through the resolver, so the value lands in whichever mode the provider is in: as 1 or
     * 0 in the table or cache, or as a boolean preference.
     */
    static void putBoolean(Context context, String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);

        insertValues(context, values);
    }

    /**
     * Reads column 0 of the result. A missing row, a null cursor or any exception yields
     * defaultValue; otherwise a stored 1 gives true and 0 gives false.
     */
    static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Cursor cursor = null;
        try {
            cursor = queryRow(context, key);
            return cursor.moveToFirst() ? cursor.getInt(0) > 0 : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static void putLong(Context context, String key, long value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);

        insertValues(context, values);
    }

    /**
     * Same lookup as getBoolean, returning the stored long or defaultValue.
     */
    static long getLong(Context context, String key, long defaultValue) {
        Cursor cursor = null;
        try {
            cursor = queryRow(context, key);
            return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static void putInt(Context context, String key, int value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);

        insertValues(context, values);
    }

    static int getInt(Context context, String key, int defaultValue) {
        Cursor cursor = null;
        try {
            cursor = queryRow(context, key);
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes alternating names and values, so ("a", "1", "b", "2") makes two inserts. The argument
     * count must be even, or the last name has no value to read.
     */
    static void putStrings(Context context, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("name", keyValues[i]);
            values.put("value", keyValues[i + 1]);

            insertValues(context, values);
        }
    }

    static String getString(Context context, String key, String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = queryRow(context, key);
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends the "1=1" selection, the one delete that also empties the cache.
     */
    static void clearAll(Context context) {
        context.getContentResolver().delete(getSettingsUri(context), "1=1", null);
    }

    /**
     * Unlike the typed getters, exceptions propagate from here; a null cursor left after the
     * retries counts as the setting being absent.
     */
    static boolean hasSetting(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = queryCursor(context, new String[]{"value"},
                    "name = ? ", new String[]{key});
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both mode switches go through call, so they take the provider's write lock.
     */
    static void enableHarmony(Context context) {
        context.getContentResolver().call(getSettingsUri(context), "Harmony", null, null);
    }

    static void enableProvider(Context context) {
        context.getContentResolver().call(getSettingsUri(context), "Provider", null, null);
    }

    private static Cursor queryRow(Context context, String key) {
        return queryCursor(context,
                new String[]{"value"},
                "name = ?",
                new String[]{key});
    }

    // Retries the query up to 10 times while the resolver returns no cursor
    private static Cursor queryCursor(Context context, String[] projection, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        // Stops at the first non-null cursor; if all attempts return null, the caller receives
        // null and must handle it.
        for (int i = 0; cursor == null && i < 10; i++) {
            cursor = context.getContentResolver().query(
                    getSettingsUri(context), projection, selection,
                    selectionArgs, null);
        }
        return cursor;
    }

    /**
     * Only IllegalArgumentException from the resolver triggers a retry; other exceptions reach the
     * caller.
     */
    private static void insertValues(Context context, ContentValues values) {
        try {
            context.getContentResolver().insert(getSettingsUri(context), values);
        } catch (IllegalArgumentException e) {
            DebugLog2.log(context, "SettingsProvider", "failed to set values : " + e.getMessage());
            SettingProviderRetryJob.enqueueRetry(context, values);
        }
    }

    private static Uri getSettingsUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".settings");
    }

    /**
     * Background job that replays a failed insert; ContentValues is Parcelable, so the whole row
     * travels inside the intent.
     */
    public static class SettingProviderRetryJob extends JobIntentService {

        private static final String EXTRA_VALUES = "EXTRA_VALUES";

        public static void enqueueRetry(Context context, ContentValues values) {
            DebugLog2.log(context, "SettingProviderRetryJob",
                    "enqueue send enqueueRetrySettingsProviderSet job");
            Intent intent = IntentFactory.create(context, ".CustomIntent.ACTION_SETTINGS_PROVIDER_SET_RETRY");
            intent.putExtra(EXTRA_VALUES, values);

            // JobIntentService needs one job ID per service class, and every enqueue here passes
            // the same one.
            SettingProviderRetryJob.enqueueWork(context, SettingProviderRetryJob.class, 0x10, intent);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }
            DebugLog2.log(this, "SettingProviderRetryJob", "onHandleWork:" + action);

            // Matches by suffix, so any text in front of the action name is accepted.
            if (action.endsWith(".CustomIntent.ACTION_SETTINGS_PROVIDER_SET_RETRY")) {
                ContentValues values = intent.getParcelableExtra(EXTRA_VALUES);
                if (values != null) {
                    // Goes back through insertValues, so another IllegalArgumentException enqueues
                    // another retry.
                    insertValues(this, values);
                }
            }
        }
    }
}
