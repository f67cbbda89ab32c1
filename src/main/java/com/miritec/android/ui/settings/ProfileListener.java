/*
 * Reads the four profile fields from the editor, trims them and passes an updateUser call to the
 * activity's MemberListener.send. The request, the circle refresh, the error toast and the closing
 * all happen there.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.widget.EditText;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit2.Response;

/**
 * The member editor's saving for the signed-in user's own profile: name, email and phone number
 * go to the API (PUT users), then the editor closes as MemberListener.send does.
 */
class ProfileListener {
    private final EditFamilyMemberActivity activity;

    ProfileListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    private String field(int id) {
        // Because of the trim, a field holding only spaces is sent as an empty string.
        return ((EditText) activity.findViewById(id)).getText().toString().trim();
    }

    void save() {
        // All four keys are always sent, empty ones included.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("firstName", field(Ids.edit_name_first));
        params.put("lastName", field(Ids.edit_name_last));
        params.put("email", field(Ids.edit_email));
        params.put("phone", field(Ids.edit_phone));
        // params is built on the UI thread before send; the call itself runs on send's worker
        // thread.
        activity.memberListener.send(new Callable<Response<?>>() {
            @Override
            public Response<?> call() throws Exception {
                return Life360Platform.getInterface(activity).updateUser(params).execute();
            }
        }, Activity.RESULT_OK);
    }
}
