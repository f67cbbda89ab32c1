package com.miritec.android.ui.reg;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-up form's work: signs the user up with the form's fields, then shows the family
 * members recommended from the phone's contacts (MembersAddedActivity).
 */
class AccountHelper {
    static final int REQUEST_MEMBERS = 1;

    private final CreateAccountActivity activity;

    AccountHelper(CreateAccountActivity activity) {
        this.activity = activity;
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString().trim();
    }

    void createAccount() {
        final String firstName = field(Ids.edit_first_name);
        final String lastName = field(Ids.edit_last_name);
        String email = field(Ids.edit_email);
        String phone = field(Ids.edit_phone);
        if (TextUtils.isEmpty(firstName)) {
            Toast.makeText(activity, Strings.reg_enter_name, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("email", email);
        params.put("phone", phone);
        params.put("password", field(Ids.edit_password));
        PasswordHelper.signIn(activity, params, new Runnable() {
            @Override
            public void run() {
                showRecommendations(firstName, lastName);
            }
        });
    }

    private void showRecommendations(String firstName, String lastName) {
        List<String> names = new ArrayList<String>();
        activity.collectRecommendations(firstName, lastName, "", names, new ArrayList<String>());
        Intent added = new Intent(activity, MembersAddedActivity.class);
        added.putExtra("com.miritec.ui.ADDED_NAMES", names.toArray(new String[names.size()]));
        activity.startActivityForResult(added, REQUEST_MEMBERS);
    }
}
