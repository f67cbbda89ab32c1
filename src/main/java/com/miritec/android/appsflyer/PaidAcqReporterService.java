/*
 * Reports stored paid-acquisition attribution (media source and campaign) to the platform from a
 * background IntentService. startReporting sends a start intent, and onHandleIntent passes a
 * matching action on to reportIfEligible. reportIfEligible loads AttributionData from preferences
 * and requires a user with an id and a record not yet marked sent. reportToPlatform then makes a
 * blocking request. On success it saves the record again with the sent flag true, so later starts
 * skip it.
 */
package com.miritec.android.appsflyer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.appsflyer.model.AttributionData;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import retrofit2.Response;

public class PaidAcqReporterService extends IntentService {

    public PaidAcqReporterService(String name) {
        super("PaidAcqReporterService");
    }

    /**
     * Android creates services through a no-argument constructor, so this one is needed for the
     * service to start.
     */
    public PaidAcqReporterService() {
        super("PaidAcqReporterService");
    }

    /**
     * @param context The context that can start Intent
     *                This is entry point of this IntentService
     */
    public static void startReporting(Context context) {
        Logger.debug("PaidAcqReporterService", "Initializing service...");
        // onHandleIntent only checks that the action ends with this suffix, so any prefix
        // IntentFactory adds is accepted.
        Intent intent = IntentFactory.createIntent(context, ".paidAcq.ACTION_START_RECEIVER")
                .setClass(context, PaidAcqReporterService.class);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug("PaidAcqReporterService", "Action = " + action);
            // Only the start action triggers a report; any other action is logged and ignored.
            if (action.endsWith(".paidAcq.ACTION_START_RECEIVER")) {
                reportIfEligible();
            }
        }
    }

    private void reportIfEligible() {
        // A null result means no attribution has been saved, so there is nothing to report.
        AttributionData data = AttributionData.get(this);
        if (data != null) {
            final boolean isSent = data.isSentToPlatform();

            User user = SessionManager.getInstance(this).getUser();
            // Returns early while the session has no user id yet, or once the record is marked
            // sent; the sent flag is what stops the same record being reported twice.
            if (user == null || user.getId() == null || isSent) {
                Logger.debug("PaidAcqReporterService", "User not available yet..");
                return;
            }

            reportToPlatform(data);
        }
    }

    private void reportToPlatform(AttributionData data) {
        final String mediaSource = data.mediaSource();
        final String campaign = data.campaign();
        Response<Void> response = null;
        // execute() blocks until the response arrives. That is acceptable here because
        // onHandleIntent runs on the IntentService worker thread.
        try {
            response = Life360Platform.getInterface(this)
                    .reportPaidAcq(mediaSource, campaign)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null response means the request threw. Nothing is saved, so the sent flag stays false
        // and the next start tries again.
        if (response == null) {
            Logger.debug("PaidAcqReporterService", "Paid acquistion reporting fails..");
        } else {
            // Unsuccessful responses also leave the stored record unchanged, so it stays eligible
            // for a later attempt.
            if (response.isSuccessful()) {
                Logger.debug("PaidAcqReporterService", "Paid acquisition reporting succeed..");
                // Replaces the stored record with a copy whose sent flag is true.
                AttributionData retData = AttributionData.create(mediaSource, campaign, true);
                AttributionData.save(this, retData);
            }
        }
    }
}
