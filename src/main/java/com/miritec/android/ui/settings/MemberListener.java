/*
 * Saves edits to another member from EditFamilyMemberActivity. save compares the admin box with
 * the loaded member and, on a change, hands a permission call to send, which ProfileListener also
 * uses. send runs the call on a worker thread, fetches the circle again and stores it through
 * CircleManager, then on the UI thread either shows an error toast or sets the result and
 * finishes. The member is read through activity.loadMember each time, not kept.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Logger;

import java.util.concurrent.Callable;

import retrofit2.Response;

/**
 * The member editor's saving for another member: an admin changes whether the member is an admin
 * too. Each save runs on a worker thread, then the circle is fetched again and the editor closes
 * with the member as saved (FAMILY_MEMBER); a refusal shows the server's message.
 */
class MemberListener {
    private final EditFamilyMemberActivity activity;

    MemberListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses the member's own circleId when it is set, and the active circle otherwise.
     */
    String circleId() {
        FamilyMember member = activity.loadMember();
        return !TextUtils.isEmpty(member.circleId) ? member.circleId : CircleManager.getInstance(activity).getActiveCircleId();
    }

    void save() {
        final FamilyMember member = activity.loadMember();
        final boolean admin = ((CheckBox) activity.findViewById(Ids.chk_admin)).isChecked();
        // When the box is unchanged, the editor closes without setResult, so the caller gets the
        // default canceled result and no request is sent.
        if (admin == member.isAdmin()) {
            activity.finish();
            return;
        }
        send(new Callable<Response<?>>() {
            @Override
            public Response<?> call() throws Exception {
                // The admin flag goes to the API as 1 or 0.
                return Life360Platform.getInterface(activity).putMemberPermission(circleId(), member.id, admin ? 1 : 0).execute();
            }
        }, Activity.RESULT_OK);
    }

    /** Sends the call; on success stores the circle again and closes with this result. */
    void send(final Callable<Response<?>> call, final int resultCode) {
        // The circle and member id are read on the calling thread, before the worker starts.
        final String circleId = circleId();
        final String memberId = activity.loadMember().id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                FamilyMember saved = null;
                try {
                    Response<?> response = call.call();
                    // The circle is fetched again only after a successful response, so the stored
                    // circle and the returned member show the saved state.
                    if (response.isSuccessful()) {
                        Circle circle = Life360Platform.getInterface(activity).getCircle(circleId).execute().body();
                        // If the circle comes back null, saved stays null and the editor still
                        // closes with resultCode, but with no intent.
                        if (circle != null) {
                            CircleManager.getInstance(activity).saveCircle(circle);
                            saved = circle.getFamilyMember(memberId);
                        }
                    } else {
                        // A refused call becomes the server's message through
                        // Life360Platform.getErrorMessage.
                        error = Life360Platform.getErrorMessage(activity, response);
                    }
                } catch (Exception e) {
                    Logger.warn("MemberListener", "could not save the member: " + e);
                    error = e.getLocalizedMessage();
                }
                // Copied into finals so that the UI Runnable can read them.
                final String message = error;
                final FamilyMember result = saved;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an error the editor stays open, so the user can try again.
                        if (message != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        activity.setResult(resultCode, result == null ? null : new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", result));
                        activity.finish();
                    }
                });
            }
        }, "MemberListener").start();
    }
}
