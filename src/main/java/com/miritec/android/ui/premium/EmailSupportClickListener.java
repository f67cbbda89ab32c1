/*
 * Opens EmailSupportActivity with the user's address under the "email" extra key, which that
 * screen has to read under the same key.
 */
package com.miritec.android.ui.premium;

import android.content.Intent;
import android.view.View;

/** "Email support": the support message form, from the user's address. */
class EmailSupportClickListener implements View.OnClickListener {
    private final PremiumActivity activity;

    EmailSupportClickListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, EmailSupportActivity.class).putExtra("email", activity.userEmail));
    }
}
