/*
 * A list preference whose choices can be filled from the device's internal media store with
 * notification sounds, showing each sound's title and storing its media row id as the value.
 * Nothing here loads the sounds automatically, so loadNotificationSounds must run before the
 * dialog opens to replace the entries with the sound list.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.provider.MediaStore.Audio.Media;
import android.util.AttributeSet;

public class SoundListPreference extends ListPreference {
    private Context context;

    public SoundListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SoundListPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Removes the negative button, so the dialog offers no explicit cancel action.
        builder.setNegativeButton(null, null);
    }

    public void loadNotificationSounds() {
        CharSequence[] entries;
        CharSequence[] entryValues;

        // Selects only rows flagged as notification sounds, sorted by the title's collation key.
        Cursor cursor =
            context.getContentResolver().
                query(Media.INTERNAL_CONTENT_URI,
                        new String[] { Media._ID, Media.TITLE, Media.DATA },
                        Media.IS_NOTIFICATION + " > 0",
                        null,
                        Media.TITLE_KEY);

        // An empty result yields empty arrays, so the list shows no choices rather than failing.
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            entries = new CharSequence[0];
            entryValues = new CharSequence[0];
        } else {
            int i = 0;
            cursor.moveToFirst();
            entries = new CharSequence[cursor.getCount()];
            entryValues = new CharSequence[cursor.getCount()];

            do {
                // Column 1 is TITLE by the projection order, while the value side looks the id
                // column up by name.
                entries[i] = cursor.getString(1);
                entryValues[i] = cursor.getString(cursor.getColumnIndex(Media._ID));
                i++;
            } while (cursor.moveToNext());
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }
}
