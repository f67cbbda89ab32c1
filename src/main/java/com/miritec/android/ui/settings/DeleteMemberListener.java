/*
 * Asks for confirmation naming the member, and on OK hands a deferred delete call to the
 * activity's memberListener together with the code 204. The Callable is built here but runs
 * wherever send chooses. The circle id and member id are read when it runs, not when the dialog
 * opened.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;

import java.util.concurrent.Callable;

import retrofit2.Response;

/**
 * The member editor's delete control: once confirmed, the member leaves the circle (the API's
 * DELETE members) and the editor closes with result 204, which closes the member's screen too.
 */
class DeleteMemberListener implements View.OnClickListener {
    /**
     * This code is passed to send along with the delete call.
     */
    static final int RESULT_DELETED = 204;

    private final EditFamilyMemberActivity activity;

    DeleteMemberListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The message fills delete_member_confirm with the member's full name. Cancel has no
        // listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(Strings.delete_member_confirm, activity.loadMember().getFullName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing a Callable lets send decide where and when the blocking execute
                        // runs.
                        activity.memberListener.send(new Callable<Response<?>>() {
                            @Override
                            public Response<?> call() throws Exception {
                                // loadMember is called again here, so the id comes from the member
                                // as loaded when the call runs.
                                return Life360Platform.getInterface(activity)
                                        .deleteMember(activity.memberListener.circleId(), activity.loadMember().id).execute();
                            }
                        }, RESULT_DELETED);
                    }
                }).show();
    }
}
