/*
 * Static entry points that build intents, dialogs and toasts for check-ins, panic alerts, support,
 * location requests and member removal. Most only build or show UI; the widget's check-in is
 * wrapped in a PendingIntent, and the panic screen's intent is returned for the caller to start.
 * Member removal runs in two steps: a confirming dialog, then RemoveMemberTask, which calls the
 * server and updates the local circles only after success.
 */
package com.miritec.android.shared.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.helpshift.support.Support;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.map.pillar.reactions.SendAcknowledgmentTask;
import com.miritec.android.places.checkin.CheckinPlacePickerActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.ui.checkin.CountingAlert;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Response;

/**
 * Opens the screens and messages that the map, widgets and dialogs start: check-ins, support and
 * connection notices, requests to members and removing a member from a circle.
 */
public final class CheckInLauncher {

    private CheckInLauncher() {
    }

    /** Opens a conversation with support. */
    public static void launch(Activity activity) {
        // No custom data is passed with the conversation.
        Support.showConversation(activity, new HashMap<String, Object>());
    }

    /** Opens the check-in screen, as the home-screen widget's check-in button does. */
    public static PendingIntent getCheckInPendingIntent(Context context, String circleId) {
        Intent intent = CheckinPlacePickerActivity.createIntent(context, "widget");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        // Each circle gets its own request code, so the widget intents for different circles stay
        // separate while FLAG_UPDATE_CURRENT refreshes the extras of the one for the same circle;
        // a null circle uses 0.
        int requestCode = circleId == null ? 0 : circleId.hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The panic alert's countdown screen for the circle (status type 2 is panic). */
    public static Intent getPanicIntent(Context context, String circleId) {
        return new Intent(context, CountingAlert.class)
                .putExtra("com.life369.ui.STATUS_TYPE", 2).putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
    }

    /** Tells the user that there is no network connection. */
    public static void showNoConnection(Context context) {
        Toast.makeText(context, R.string.network_failure_banner_text, Toast.LENGTH_LONG).show();
    }

    /** The user checks in; source names where from, for the metrics. */
    public static void startCheckIn(Activity activity, String source) {
        activity.startActivity(CheckinPlacePickerActivity.createIntent(activity, source));
    }

    /** Tells the user that a member's location can't be asked for now. */
    public static void showUnavailableDialog(Activity activity) {
        // OK only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage(R.string.network_failure_banner_text)
                .setPositiveButton(R.string.okay, null).show();
    }

    /** Sends a heart to the member at where they are; the listener hears how it went. */
    public static void sendAcknowledgment(Context context, FamilyMember member, MapLocation location, SendAcknowledgmentTask.Listener listener) {
        // Runs asynchronously; the acknowledgement type is always Like.
        new SendAcknowledgmentTask(context, SendAcknowledgmentTask.AcknowledgementType.Like, member, location, listener).execute();
    }

    /** Tells the user that the member's phone is not connected. */
    public static AlertDialog createConnectionRequestDialog(Context context, FamilyMember member) {
        // Built but not shown; the caller decides when to show it.
        return new AlertDialog.Builder(context).setTitle(member.firstName)
                .setMessage(context.getString(R.string.x_not_connected, member.firstName))
                .setPositiveButton(R.string.okay, null).create();
    }

    /** Asks whether to request the member to share their location again. */
    public static AlertDialog createRequestLocationSharingDialog(Context context, FamilyMember member,
            DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener sendListener) {
        // Both listeners go straight to the buttons; the dialog is returned unshown.
        return new AlertDialog.Builder(context).setMessage(context.getString(R.string.ask_x_to_share_location, member.firstName))
                .setNegativeButton(R.string.btn_cancel, cancelListener)
                .setPositiveButton(R.string.send_request, sendListener).create();
    }

    /**
     * After the user confirms, takes the member out of the circle (the user leaves it when the
     * member is the user); the callback hears the member removed or the error.
     */
    public static void showRemoveMemberDialog(final Activity activity, final Circle circle, final FamilyMember member,
            final BackgroundTask.BackgroundTaskCallback<FamilyMember> callback) {
        // TextUtils.equals tolerates null ids; a match switches both the question and the button
        // to leaving.
        boolean self = TextUtils.equals(member.id, SessionManager.getInstance(activity).getUserId());
        String question = self ? activity.getString(R.string.leave_circle_x, circle.getName())
                : activity.getString(R.string.remove_x_from_circle, member.firstName, circle.getName());
        new AlertDialog.Builder(activity).setMessage(question)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(self ? R.string.leave_circle : R.string.remove_from_circle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RemoveMemberTask(activity, circle, member, callback).execute();
                    }
                }).show();
    }

    /** Results in the removed member, or the exception when the server refused. */
    private static class RemoveMemberTask extends BackgroundTask<Void, Object> {
        private final Activity activity;
        private final Circle circle;
        private final FamilyMember member;

        @SuppressWarnings("unchecked")
        RemoveMemberTask(Activity activity, Circle circle, FamilyMember member, BackgroundTask.BackgroundTaskCallback<FamilyMember> callback) {
            // The raw cast lets a callback typed for FamilyMember receive the Object result, which
            // is either the member or an ApiException.
            super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
            this.activity = activity;
            this.circle = circle;
            this.member = member;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // execute waits for the server's answer rather than enqueuing the call.
                Response<Void> response = Life360Platform.getInterface(activity).deleteMember(circle.getId(), member.id).execute();
                if (!response.isSuccessful()) {
                    // The failure is returned as the result, not thrown, and the local circles
                    // stay untouched.
                    return Life360Platform.createApiException(activity, response);
                }
            } catch (IOException e) {
                // Network errors become a server-failure message with status ERROR, through the
                // String constructor.
                return new ApiException(activity.getString(R.string.server_fail));
            }
            // Removing oneself drops the whole circle locally; removing another member edits the
            // circle and saves it.
            if (TextUtils.equals(member.id, SessionManager.getInstance(activity).getUserId())) {
                CircleManager.getInstance(activity).removeCircle(circle.getId());
            } else {
                circle.removeFamilyMember(member.id);
                CircleManager.getInstance(activity).saveCircle(circle);
            }
            // The same member object that was passed in is returned.
            return member;
        }
    }
}
