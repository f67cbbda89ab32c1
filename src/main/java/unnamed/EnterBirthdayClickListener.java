/*
 * Forwards a click to the enter-birthday view's presenter, choosing the presenter call by the
 * index fixed at construction.
 */
package unnamed;

import android.view.View;

import com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday.EnterBirthdayView;

/**
 * The clicks of the enter-birthday screen's links: 0 Continue, 1 "Learn why".
 */
public class EnterBirthdayClickListener implements View.OnClickListener {
    private final int which;
    private final EnterBirthdayView view;

    public EnterBirthdayClickListener(int which, EnterBirthdayView view) {
        this.which = which;
        this.view = view;
    }

    @Override
    public void onClick(View clicked) {
        // Only 0 means Continue, which passes the date of birth read from the view; every other
        // index, not just 1, calls onLearnWhyClicked.
        if (which == 0) {
            view.getPresenter().onContinueClicked(EnterBirthdayView.getDOBOf(view));
        } else {
            view.getPresenter().onLearnWhyClicked();
        }
    }
}
