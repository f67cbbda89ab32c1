/*
 * Changes the current user's location-sharing flag for a circle on the IntentService worker
 * thread. Callers use the two static request methods, which pack the flag, an optional circle and
 * an optional ResultReceiver into an intent. onHandleIntent checks the action, picks the circle,
 * finds the current user's member entry, and applyShareLocation saves the preference, rewrites
 * that member's features and sends a circle update. The outcome goes to the receiver as result
 * code 1 or 2 when one was supplied. sharingMember, currentUserId and resultReceiver are fields
 * set in onHandleIntent and read by the helpers, so the helpers depend on that method having run
 * first.
 */
package com.miritec.android.location.location_sharing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberFeatures;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;

import java.util.List;

/**
 * Service that process location sharing toggles.
 */
public class LocationSharingService extends IntentService {

    /**
     * Stays null unless an intent carries a receiver; applyShareLocation then sends no result.
     */
    private ResultReceiver resultReceiver = null;

    /**
     * Requests change of current user's location sharing visibility in the active circle.
     *
     * @param context       application context.
     * @param isChecked     location sharing visibility.
     */
    public static void requestShareLocation(final Context context, final boolean isChecked) {
        // onHandleIntent checks only the action suffix, so the package-name prefix just namespaces
        // the action.
        Intent intent = new Intent(context, LocationSharingService.class);
        intent.setAction(context.getPackageName() +
                ".CustomIntent.ACTION_SET_LOCATION_SHARING");
        intent.putExtra(".CustomIntent.EXTRA_SHARE_LOCATION", isChecked);
        context.startService(intent);
    }

    /**
     * Requests change of current user's location sharing visibility for the specified circle.
     * With feedback delivered to the result receiver upon completion.
     *
     * @param context       application context.
     * @param circle        target circle.
     * @param isChecked     location sharing visibility.
     * @param resultReceiver resultReceiver, callback with the result of this request.
     */
    public static void requestCircleShareLocation(final Context context,
                                                  final Circle circle,
                                                  final boolean isChecked,
                                                  final ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, LocationSharingService.class);
        intent.setAction(context.getPackageName() +
                ".CustomIntent.ACTION_SET_LOCATION_SHARING");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        intent.putExtra(".CustomIntent.EXTRA_SHARE_LOCATION", isChecked);
        intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", resultReceiver);
        context.startService(intent);
    }

    private FamilyMember sharingMember;
    private String currentUserId;

    public LocationSharingService() {
        super("LocationSharingService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Intents without the matching action suffix or without the share-flag extra are dropped
        // before any field is set.
        if (intent == null ||
                intent.getAction() == null ||
                !intent.getAction().endsWith(".CustomIntent.ACTION_SET_LOCATION_SHARING") ||
                !intent.hasExtra(".CustomIntent.EXTRA_SHARE_LOCATION")) {
            return;
        }

        CircleManager circleManager = CircleManager.getInstance(LocationSharingService.this);
        currentUserId = SessionManager.getInstance(this).getUserId();

        Circle circle;
        // An explicit circle extra takes precedence over the active circle.
        if (intent.hasExtra(".CustomIntent.EXTRA_CIRCLE")) {
            circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
        } else {
            circle = circleManager.getActiveCircle();
        }
        // If the current user is not among the members, sharingMember is null and
        // updateShareLocation does nothing, although the preference is still saved.
        sharingMember = findCurrentMember(circle.getFamilyMembers());

        // Presence was checked above, so the default true applies only if the extra is not a
        // boolean.
        boolean isChecked = intent.getBooleanExtra(".CustomIntent.EXTRA_SHARE_LOCATION", true);

        if (intent.hasExtra(".CustomIntent.EXTRA_RESULT_RECEIVER")) {
            resultReceiver = intent.getParcelableExtra(".CustomIntent.EXTRA_RESULT_RECEIVER");
        }

        applyShareLocation(circle, isChecked);
    }

    /**
     * Linear scan comparing member ids with currentUserId; returns the first match or null, so
     * currentUserId must be set before the call.
     */
    private FamilyMember findCurrentMember(final List<FamilyMember> members) {
        for (FamilyMember member : members) {
            if (member.getId().equals(currentUserId)) {
                return member;
            }
        }
        return null;
    }

    private void updateShareLocation(final Circle circle, final boolean isChecked) {
        if (sharingMember == null) {
            return;
        }
        // Copies the member's existing features with only the share flag changed, writes the
        // member back into the circle, then sends the whole circle to UpdateService.
        FamilyMemberFeatures newFeatures = new FamilyMemberFeatures.Builder()
                .from(sharingMember.features)
                .setShareLocation(isChecked)
                .build();
        sharingMember.features = newFeatures;
        circle.updateFamilyMember(sharingMember);
        UpdateService.sendCircleUpdate(this, circle);
    }

    /**
     * The analytics event is logged before the save, so it records the request even when the save
     * then fails.
     */
    public void applyShareLocation(final Circle circle, final boolean isChecked) {
        Analytics.logEvent("circle-share-" + (isChecked ? "on" : "off"));

        // Success reports code 1 with null data; an ApiException reports code 2 with its localized
        // message under EXTRA_MESSAGE. Other exceptions are not caught here.
        int resultCode = 1; // success
        Bundle resultData = null;
        try {
            // The preference is stored as "1" for on and "0" for off; because this runs first, an
            // ApiException here skips updateShareLocation and leaves the member's features
            // unchanged.
            User.saveShareLocationPreferenceForCircle(this, circle.getId(),
                                                      isChecked ? "1" : "0");
            updateShareLocation(circle, isChecked);
        } catch (ApiException apiException) {
            resultCode = 2; // failure
            resultData = new Bundle();
            resultData.putString(".CustomIntent.EXTRA_MESSAGE", apiException.getLocalizedMessage());
        }

        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }
}
