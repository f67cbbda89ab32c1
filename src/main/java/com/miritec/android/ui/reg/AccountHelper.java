/*
 * Runs sign-up as a chain of callbacks. createAccount checks the form and signs in.
 * showRecommendations then loads or creates the family circle on an API thread. invite walks the
 * recommended contacts one at a time, waiting for each InviteHelper callback before the next. The
 * names and ids lists run in parallel, index for index, and the chain ends by starting
 * MembersAddedActivity with the names actually invited.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.CircleType;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.ApiCallThread;
import com.miritec.android.ui.family.InviteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * The sign-up form's work: signs the user up with the form's fields, then invites the family
 * members recommended from the phone's contacts and shows those invited (MembersAddedActivity).
 */
class AccountHelper {
    /**
     * Request code under which MembersAddedActivity is started at the end of the invite chain.
     */
    static final int REQUEST_MEMBERS = 1;

    private final CreateAccountActivity activity;

    AccountHelper(CreateAccountActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads a form field by view id and trims it; the cast requires every id passed in to belong
     * to an EditText.
     */
    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString().trim();
    }

    void createAccount() {
        final String firstName = field(Ids.edit_first_name);
        final String lastName = field(Ids.edit_last_name);
        String email = field(Ids.edit_email);
        String phone = field(Ids.edit_phone);
        // Only the first name is required here; an empty last name, email, phone or password still
        // goes on to signIn.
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
        // showRecommendations is passed to signIn as a Runnable, so it runs only if and when
        // signIn calls it; the final name strings are captured for that call.
        PasswordHelper.signIn(activity, params, new Runnable() {
            @Override
            public void run() {
                showRecommendations(firstName, lastName);
            }
        });
    }

    /**
     * Finds the user's family (a new user's circle is made first, named after the last name, as
     * the family screens name a family), invites the recommended contacts into it by their email
     * or phone number, and lists those invited.
     */
    private void showRecommendations(final String firstName, final String lastName) {
        final List<String> names = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();
        // Fills names and ids in step, so names.get(i) is the display name of the contact whose
        // lookup key is ids.get(i).
        activity.collectRecommendations(firstName, lastName, "", names, ids);
        new ApiCallThread<Void>(activity, "AccountHelper") {
            @Override
            protected Response<Void> call() throws Exception {
                CircleManager circles = CircleManager.getInstance(activity);
                // Refreshes the stored circles from the API before checking, so an existing family
                // is reused instead of a second one being made.
                circles.setCircles(Circles.getAllFromApi(activity));
                if (!circles.hasCircles()) {
                    Circle family = new Circle();
                    // For example, "Ann" with no last name gets a circle named "Ann", while "Ann
                    // Lee" gets "Lee".
                    family.setName(TextUtils.isEmpty(lastName) ? firstName : lastName);
                    family.setType(CircleType.BASIC);
                    // The circle is saved through the model before being registered with the
                    // circle manager.
                    family.save(activity);
                    circles.saveCircle(family);
                }
                return Response.success(null);
            }

            @Override
            protected void onSuccess() {
                // Starts the invite chain at index 0 with an empty invited list, once the circle
                // step has succeeded.
                invite(names, ids, 0, new ArrayList<String>());
            }
        }.start();
    }

    /** Invites the contacts from the given one on, one after the other, then lists those invited. */
    private void invite(final List<String> names, final List<String> ids, final int next, final ArrayList<String> invited) {
        // Also the exit when there are no recommendations: with zero ids, the list screen opens at
        // once with an empty array.
        if (next == ids.size()) {
            Intent added = new Intent(activity, MembersAddedActivity.class);
            added.putExtra("com.miritec.ui.ADDED_NAMES", invited.toArray(new String[invited.size()]));
            activity.startActivityForResult(added, REQUEST_MEMBERS);
            return;
        }
        String email = contactData(ids.get(next), Email.CONTENT_ITEM_TYPE);
        String phone = contactData(ids.get(next), Phone.CONTENT_ITEM_TYPE);
        // A contact with neither an email nor a phone number is skipped and not listed as invited.
        if (email == null && phone == null) {
            invite(names, ids, next + 1, invited);
            return;
        }
        // The next contact is handled only inside this callback, so invitations go out strictly
        // one at a time, in list order.
        InviteHelper.invite(activity, names.get(next), email, phone, new Runnable() {
            @Override
            public void run() {
                // The name is added before moving on, so the invited list keeps recommendation
                // order.
                invited.add(names.get(next));
                invite(names, ids, next + 1, invited);
            }
        });
    }

    /** The contact's first email or phone number (by the data kind), or null. */
    private String contactData(String lookupKey, String mimeType) {
        // Queries the contacts data table for rows of the given kind with this lookup key; DATA1
        // holds the address or the number for both kinds.
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?", new String[] {mimeType, lookupKey}, null);
        try {
            // Takes only the first row: a contact with several emails uses whichever the provider
            // returns first, and no row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor even when reading it throws.
            cursor.close();
        }
    }
}
