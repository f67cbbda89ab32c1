/*
 * Checks the settings store: values written through SettingsPrefs and SettingsProvider land as
 * name/value rows in the provider registered under the settings authority, read back through typed
 * getters that fall back to a default, and clear() drops them all. The second test checks that
 * reads after overwrites, null writes and clear always give the latest state, so any caching never
 * returns an old value.
 */
package com.miritec.android.settings.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Robolectric's application, which gives access to the registered provider.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsProviderStoresAndClearsSettings() {
        // Stores user id "u1", access token "tok" and token type "Bearer".
        SettingsPrefs.saveCredentials(context, "u1", "tok", "Bearer");
        SettingsPrefs.putBoolean(context, "isForeground", true);
        SettingsProvider.putLong(context, "last_sync", 1234L);

        // The rows are in the provider registered under the settings authority.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.belroria.android.c.settings"),
                new String[]{"value"}, "name = ?", new String[]{"access_token"}, null)) {
            // The raw token sits in the row named "access_token".
            assertTrue(cursor.moveToFirst());
            assertEquals("tok", cursor.getString(0));
        }
        // The auth token is the type, a space and the token: "Bearer" + " " + "tok" gives "Bearer
        // tok".
        assertEquals("Bearer tok", SettingsPrefs.getAuthToken(context));
        assertTrue(SettingsPrefs.isLoggedIn(context));
        assertTrue(SettingsPrefs.getBoolean(context, "isForeground", false));
        assertEquals(1234L, SettingsProvider.getLong(context, "last_sync", 0));
        // A name with no row gives back the supplied default.
        assertEquals("none", SettingsPrefs.getString(context, "missing", "none"));

        SettingsPrefs.clear(context);

        assertFalse(SettingsPrefs.isLoggedIn(context));
        // clear() removes the user id row as well as the token.
        assertFalse(SettingsPrefs.contains(context, "user_id"));
        assertFalse(SettingsPrefs.getBoolean(context, "isForeground", false));
    }

    @Test
    public void cachedValuesFollowWritesAndClear() {
        SettingsPrefs.putStrings(context, "name", "Ann");
        assertEquals("Ann", SettingsPrefs.getString(context, "name", null));
        // Overwriting a name returns the new value, not the earlier one.
        SettingsPrefs.putStrings(context, "name", "Bo");
        assertEquals("Bo", SettingsPrefs.getString(context, "name", null));

        SettingsPrefs.putBoolean(context, "flag", false);
        assertFalse(SettingsPrefs.getBoolean(context, "flag", true));
        SettingsPrefs.putStrings(context, "name", null);
        // Writing null stores null, which reads back as null rather than the default "gone".
        assertNull(SettingsPrefs.getString(context, "name", "gone"));

        SettingsPrefs.putStrings(context, "name", "Cy");
        // This read may cache "Cy", yet after clear() the default comes back.
        SettingsPrefs.getString(context, "name", null);
        SettingsPrefs.clear(context);
        assertEquals("gone", SettingsPrefs.getString(context, "name", "gone"));
    }
}
