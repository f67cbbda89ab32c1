/*
 * Each tap flips the picker container: VISIBLE becomes GONE, and any other state, GONE or
 * INVISIBLE, becomes VISIBLE. GONE rather than INVISIBLE also gives up the container's room in the
 * layout.
 */
package app.shared.koko.loggedin.onboarding.ageverification.enterbirthday;

import android.view.View;

import com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday.EnterBirthdayView;

/**
 * A tap on the enter-birthday screen's birthday field shows or hides the date picker.
 */
public class EditTextClickListener implements View.OnClickListener {
    private final EnterBirthdayView view;

    public EditTextClickListener(EnterBirthdayView view) {
        this.view = view;
    }

    @Override
    public void onClick(View clicked) {
        View picker = view.viewEnterBirthdayBinding.datePickerContainer;
        picker.setVisibility(picker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
