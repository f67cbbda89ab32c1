/*
 * Copies the date into the birthday field each time the picker reports a change. The text comes
 * from EnterBirthdayView.getDOBOf for the held view, so the callback's own year, month and day are
 * ignored.
 */
package app.shared.koko.loggedin.onboarding.ageverification.enterbirthday;

import android.widget.DatePicker;

import com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday.EnterBirthdayView;

/**
 * Shows the date picked on the enter-birthday screen in its birthday field.
 */
public class DateChangedListener implements DatePicker.OnDateChangedListener {
    private final EnterBirthdayView view;

    public DateChangedListener(EnterBirthdayView view) {
        this.view = view;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
        view.viewEnterBirthdayBinding.editTextBirthday.setText(EnterBirthdayView.getDOBOf(view));
    }
}
