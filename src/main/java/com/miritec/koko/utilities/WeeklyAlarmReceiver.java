package com.miritec.koko.utilities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.miritec.android.intents.IntentActions;
import com.miritec.android.shared.metrics.Metrics;
import com.miritec.koko.R;
import com.miritec.koko.push.NotificationBuilder;
import com.miritec.koko.root.deeplink.DeepLink;

import e.g.b.j;
import e.n.n;

public final class WeeklyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        j.b(context, "context");
        j.b(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            n.b(action, ".SharedIntents.ACTION_DRIVE_REPORT_REMINDER", false, 2, (Object) null);
        }
        IntentActions.fullAction(context, ".SharedIntents.ACTION_DRIVE_REPORT_REMINDER");
        // Both flags are reset to false on every alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("HAS_SEEN_WDR_NOTIFICATION", false).putBoolean("HAS_SEEN_SAFETY_TAB_NOTIFICATION", false).apply();
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setData(Uri.parse(DeepLink.WEEKLY_DRIVE_REPORT.getLink()));
        // 134217728 is FLAG_UPDATE_CURRENT. With request code 0 and the same intent, one
        // PendingIntent is reused and its extras are updated.
        PendingIntent activity = PendingIntent.getActivity(context, 0, viewIntent, 134217728);
        new NotificationBuilder(context, "Actions ").setTitle((CharSequence) context.getString(R.string.life360)).setText((CharSequence) context.getResources().getString(R.string.drive_report_notification_text)).setContentIntent(activity).setId(4000).show();
        Metrics.logEvent(context, "drive-report-notification-received", new Object[0]);
    }
}
