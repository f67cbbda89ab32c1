/*
 * For each broadcast it receives, clears two "seen" flags in the default preferences, posts a
 * notification whose tap opens the weekly drive report deep link, and records a tracking event.
 * The notification's content intent is built from an ACTION_VIEW intent, so the system resolves
 * which activity handles the link.
 */
package com.miritec.koko.utilities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.NotificationBuilder;
import com.miritec.koko.R;
import com.miritec.koko.root.deeplink.DeepLink;

import kotlin.jvm.internal.Intrinsics;

public final class WeeklyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            action.endsWith(".SharedIntents.ACTION_DRIVE_REPORT_REMINDER");
        }
        IntentFactory.getPackagedAction(context, ".SharedIntents.ACTION_DRIVE_REPORT_REMINDER");
        // Both flags are written through one editor, and apply() commits them to disk
        // asynchronously without blocking the receiver.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("HAS_SEEN_WDR_NOTIFICATION", false).putBoolean("HAS_SEEN_SAFETY_TAB_NOTIFICATION", false).apply();
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        // The deep link enum supplies the URI string, which is parsed into the intent's data so
        // the system matches it against registered link handlers.
        viewIntent.setData(Uri.parse(DeepLink.WEEKLY_DRIVE_REPORT.getLink()));
        // With request code 0 and the same intent, one PendingIntent is reused and its extras are
        // updated.
        PendingIntent activity = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        new NotificationBuilder(context, "Actions ").setTitle((CharSequence) context.getString(R.string.life360)).setText((CharSequence) context.getResources().getString(R.string.drive_report_notification_text)).setContentIntent(activity).setId(4000).show();
        // The event is logged only after show() returns, so it is not recorded if building or
        // showing the notification throws.
        EventTracker.trackEvent(context, "drive-report-notification-received");
    }
}
