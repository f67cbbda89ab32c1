/*
 * Opens the card expiry picker with Robolectric, sets a date and presses OK, cancel or back. It
 * then reads the activity's result code and result intent; the year and month come back as string
 * extras.
 */
package com.miritec.android.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;

import com.belroria.android.c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The card expiry picker: the month and year it returns. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerAlertTest {

    @Test
    public void okReturnsTheChosenYearAndZeroBasedMonth() {
        DatePickerAlert alert = Robolectric.buildActivity(DatePickerAlert.class).setup().get();
        ((DatePicker) alert.findViewById(R.id.date)).updateDate(2031, 8, 1);
        // DatePicker months run from 0, so 8 is September; the extra carries the 8 unchanged, as a
        // string.
        alert.findViewById(R.id.ok_btn).performClick();
        assertTrue(alert.isFinishing());
        // A chosen date is reported with RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(alert).getResultCode());
        Intent result = shadowOf(alert).getResultIntent();
        assertEquals("2031", result.getStringExtra("exp_year"));
        assertEquals("8", result.getStringExtra("exp_month"));
    }

    @Test
    public void cancelOrBackReturnsNoDate() {
        DatePickerAlert alert = Robolectric.buildActivity(DatePickerAlert.class).setup().get();
        alert.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        // Cancel sets no result intent at all, so the caller gets null data.
        assertNull(shadowOf(alert).getResultIntent());

        // A new activity is needed because the first one has already finished.
        alert = Robolectric.buildActivity(DatePickerAlert.class).setup().get();
        alert.onBackPressed();
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
    }
}
