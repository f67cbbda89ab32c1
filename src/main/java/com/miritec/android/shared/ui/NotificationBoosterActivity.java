/*
 * Trampoline activity placed between a notification and its real target. Tapping the notification
 * opens this activity, which dismisses the notification, logs an optional analytics event and then
 * fires the wrapped PendingIntent. createBoosterIntent builds the PendingIntent for the
 * notification, and onCreate reads back the same extras keys.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.Analytics;

public class NotificationBoosterActivity extends Activity {
    public static final String BOOSTER_INTENT_TO_START = "BOOSTER_INTENT_TO_START";

    public static final String BOOSTER_NOTE_ID = "BOOSTER_NOTE_ID";

    public static final String BOOSTER_NOTE_TYPE = "BOOSTER_NOTE_TYPE";

    public static final String BOOSTER_METRIC = "BOOSTER_METRIC";

    /**
     * tag and type become the tag and id later passed to NotificationManager.cancel, so they must
     * be the values the notification was posted with.
     */
    public static PendingIntent createBoosterIntent(Context context, String tag, int type, PendingIntent intent,
            String metric) {
        Intent boosterIntent = new Intent(context, NotificationBoosterActivity.class);
        boosterIntent.putExtra(BOOSTER_INTENT_TO_START, intent);
        boosterIntent.putExtra(BOOSTER_NOTE_ID, tag);
        boosterIntent.putExtra(BOOSTER_NOTE_TYPE, type);
        if (!TextUtils.isEmpty(metric)) {
            boosterIntent.putExtra(BOOSTER_METRIC, metric);
        }
        // A unique action makes each Intent differ under Intent.filterEquals, so getActivity with
        // the fixed request code 900 creates a new PendingIntent instead of reusing an earlier one
        // with old extras.
        boosterIntent.setAction("" + System.currentTimeMillis());

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent boosterPendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                900, boosterIntent, PendingIntent.FLAG_ONE_SHOT);

        return boosterPendingIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close; the rest of onCreate still runs, and the activity
        // never shows a UI.
        finish();

        Bundle bundle = getIntent().getExtras();
        // All three keys must be present; otherwise the activity closes without cancelling or
        // forwarding anything.
        if ((bundle != null) &&
                (bundle.containsKey(BOOSTER_NOTE_TYPE) &&
                        (bundle.containsKey(BOOSTER_NOTE_ID) &&
                                (bundle.containsKey(BOOSTER_INTENT_TO_START))
                ))) {
            final int noteType = bundle.getInt(BOOSTER_NOTE_TYPE);
            final String noteId = bundle.getString(BOOSTER_NOTE_ID);
            NotificationManager noteman = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            noteman.cancel(noteId, noteType);

            String metric = bundle.getString(BOOSTER_METRIC, null);
            if (!TextUtils.isEmpty(metric)) {
                Analytics.logEvent(metric);
            }

            final PendingIntent intentToSend = (PendingIntent) bundle.getParcelable(BOOSTER_INTENT_TO_START);
            if (intentToSend != null) {
                try {
                    // A cancelled wrapped intent is ignored, so the notification is already gone
                    // and nothing opens.
                    intentToSend.send();
                }
                catch (PendingIntent.CanceledException ce) {
                    /* ignore */
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }
}
