/*
 * Moves focus to the editor's email field, which is looked up by id on each tap. Nothing in the
 * field is changed.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.res.Ids;

/**
 * The member editor's "change" link by the email: puts the cursor in the email field.
 */
class ChangeLabelListener implements View.OnClickListener {
    private final EditFamilyMemberActivity activity;

    ChangeLabelListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.findViewById(Ids.edit_email).requestFocus();
    }
}
