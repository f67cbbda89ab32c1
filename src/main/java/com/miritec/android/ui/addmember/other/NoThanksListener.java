/*
 * Finishes the congratulations screen on the No thanks tap; it does not start the track screen and
 * does not set a result.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** "No thanks": the member is added, without tracking their phone. */
class NoThanksListener implements View.OnClickListener {
    private final OtherPhoneCongratulationsActivity activity;

    NoThanksListener(OtherPhoneCongratulationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
