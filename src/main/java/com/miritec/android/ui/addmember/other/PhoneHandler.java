/*
 * Starts the locate alert from the requested screen for result under request code 104, with an
 * intent built by the activity's createIntent.
 */
package com.miritec.android.ui.addmember.other;

/** The requested screen's work: locating the member's phone now (request 104). */
class PhoneHandler {
    private final OtherPhoneRequestedActivity activity;

    PhoneHandler(OtherPhoneRequestedActivity activity) {
        this.activity = activity;
    }

    void tryLocate() {
        activity.startActivityForResult(activity.createIntent(LocateUserAlert.class), 104);
    }
}
