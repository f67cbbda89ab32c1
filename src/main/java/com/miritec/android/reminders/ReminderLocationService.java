/*
 * Watches the device location against reminders that carry a location and posts a notification
 * when the user enters or leaves one of those areas. The static helpers start this service with
 * one of three actions. onStartCommand queues each intent, or a default check intent when there is
 * none, on a worker HandlerThread, and LocationHandler passes each one to handleIntent in turn.
 * The check action registers LocationReceiver while qualifying reminders exist, and the receiver
 * sends each sticky location broadcast back in as an update action. An update runs checkGeofences,
 * which compares the new location with each reminder's circle and keeps the "inside" set per
 * account in SharedPreferences between updates.
 */
package com.miritec.android.reminders;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NotificationBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Service that handles intents on its own worker thread, one at a time. If multiple intents are
 * sent, they are queued up and wait to be processed serially.
 */
public class ReminderLocationService extends Service {

    private static final String TAG = "ReminderLocationService";

    /**
     * handleIntent switches on these three action strings, and any other action is ignored there.
     */
    private static final String ACTION_USER_LOGOUT = "ACTION_USER_LOGOUT";
    private static final String ACTION_UPDATE_LOCATION = "ACTION_UPDATE_LOCATION";
    private static final String ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS = "ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS";

    /**
     * Set only by the one-argument constructor and used only in the worker thread's name.
     */
    private String label;
    /**
     * Non-null exactly while the receiver is registered, so registerReceiver and
     * unregisterReceiver can use it as the flag that makes repeated calls no-ops.
     */
    private LocationReceiver locationReceiver;
    /**
     * Written in onCreate and read later from onStartCommand and onDestroy; volatile makes the
     * written values visible to those later reads.
     */
    private volatile Looper looper;
    private volatile LocationHandler handler;

    /**
     * Asks the service to check for location based reminders and to register or unregister
     * the location receiver accordingly.
     */
    public static void startLocationCheck(Context context) {
        // The action is set, then an explicit class and package, so the intent can only start this
        // service.
        Intent serviceIntent = new Intent(ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setClass(context, ReminderLocationService.class);
        context.startService(serviceIntent);
    }

    /**
     * Sends a new location to the service to check it against the reminder locations.
     */
    public static void sendLocationUpdate(Context context, Location currentLocation) {
        // currentLocation.toString() is called before any intent is built, so a null location
        // throws here; callers must pass a non-null Location.
        Logger.debug(TAG, "Got location from LocationDispatch: " + currentLocation.toString());
        Intent serviceIntent = new Intent(context, ReminderLocationService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setAction(ACTION_UPDATE_LOCATION);
        // Location is Parcelable, so it travels in the intent under the "location" key that
        // handleIntent reads back.
        serviceIntent.putExtra("location", currentLocation);
        context.startService(serviceIntent);
    }

    /**
     * Tells the service that the user logged out.
     */
    public static void sendLogout(Context context) {
        Intent serviceIntent = new Intent(context, ReminderLocationService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setAction(ACTION_USER_LOGOUT);
        context.startService(serviceIntent);
    }

    /**
     * Builds a map from each qualifying reminder's local _id to its row data and parsed location,
     * and returns an empty map rather than null when the cursor is null or no rows match.
     */
    private HashMap<String, ReminderInfo> loadReminders(long accountId) {
        HashMap<String, ReminderInfo> locations = new HashMap<String, ReminderInfo>();
        // Keeps rows of this account that have location data and are not deleted, and that either
        // repeat or were never completed; a one-off reminder with lastCompletedDateTime set is
        // left out, while a repeating one stays even after completion.
        String where = "accountId=? AND locationData IS NOT NULL AND deleted=0 AND (repeatOption>0 OR lastCompletedDateTime IS NULL)";
        String whereSelectionArgs[] = {Long.toString(accountId)};

        Cursor cursor = getContentResolver().query(ReminderContract.RemindersTable.CONTENT_URI, new String[]{"_id",
                "serverId", "circleId", "title",
                "locationData"}, where, whereSelectionArgs, null);

        if (cursor != null) {
            Logger.debug(TAG, "Cursor count #" + cursor.getCount());
            while (cursor.moveToNext()) {
                String reminderId = cursor.getString(0);
                String serverId = cursor.getString(1);
                String circleId = cursor.getString(2);
                String title = cursor.getString(3);
                String locationDataString = cursor.getString(4);

                Logger.debug(TAG, "> CircleId: " + circleId + " reminderId: " + reminderId +
                        " serverId: " + serverId + " title: " + title + " locationData: " + locationDataString);

                // A row whose locationData fails to convert is logged and skipped, so one bad row
                // does not stop the others from being checked.
                ReminderLocation location = ApiClient.getInstance().fromJson(locationDataString, ReminderLocation.class);
                if (location == null) {
                    Logger.error(TAG, "Unable to convert json representation to ReminderLocation object");
                    continue;
                }

                ReminderInfo reminderInfo = new ReminderInfo();
                reminderInfo.reminderId = reminderId;
                reminderInfo.serverId = serverId;
                reminderInfo.circleId = circleId;
                reminderInfo.title = title;
                reminderInfo.location = location;
                // Keyed by the _id string, the same kind of id stored in the saved "inside" set,
                // so the two can be compared directly.
                locations.put(reminderId, reminderInfo);
            }
            cursor.close();
        } else {
            Logger.debug(TAG, "Cursor is null!");
        }

        return locations;
    }


    private void checkGeofences(long accountId, Location currentLocation) {
        Logger.debug(TAG, "CheckGeoFences PID: " + android.os.Process.myPid());

        // A negative id means no account could be resolved for the user, and nothing is read or
        // written.
        if (accountId < 0) {
            Logger.error(TAG, "Bad accountId, return");
            return;
        }

        // 1) Get all Reminders with a "location" that:   NOT COMPLETED / DELETED
        HashMap<String, ReminderInfo> locations = loadReminders(accountId);

        if (locations == null) {
            Logger.error(TAG, "Error! no reminders were found!");
            return;
        }
        if (locations.size() == 0) {
            Logger.info(TAG, "    NO locations to check.");
            return;
        }

        // 2) Read list of remindersIds are we currently 'inside' (need to notify users when we've LEFT these locations).
        HashSet<String> reminderIdsInside = loadReminderIds(accountId);

        // Remove any reminderIds that are not in the current list
        for (Iterator<String> iterator = reminderIdsInside.iterator(); iterator.hasNext(); ) {
            String reminderId = iterator.next();

            // Dropping ids that no longer qualify (deleted, completed or without location) means
            // they never raise an exit notification, and it keeps locations.get in step 4 from
            // returning null for them.
            if (!locations.containsKey(reminderId)) {
                iterator.remove();
            }
        }

        // 3) Check each 'location', and make a list of "current" matches.
        HashSet<String> reminderIdsMatched = new HashSet<String>();
        for (String reminderId : locations.keySet()) {
            ReminderLocation location = locations.get(reminderId).location;

            // The provider string is arbitrary; this Location only exists to call distanceTo.
            Location targetLocation = new Location("does-not-matter");
            targetLocation.setLatitude(location.getLatitude());
            targetLocation.setLongitude(location.getLongitude());
            // distanceTo returns meters, and the test uses <=, so with a radius of 100 a distance
            // of 80.5 or exactly 100 counts as inside, while 100.1 does not.
            float distance = targetLocation.distanceTo(currentLocation);
            if (distance <= location.getRadius()) { // we're inside the location
                reminderIdsMatched.add(reminderId);
            }
        }

        // 4) Compare reminderIds we were "inside" with what we are now inside, notify users where they've changed.
        for (Iterator<String> iterator = reminderIdsInside.iterator(); iterator.hasNext(); ) {
            String reminderId = iterator.next();
            if (reminderIdsMatched.contains(reminderId)) // Are staying inside, still.
                continue;

            // Exited a previously matched location.
            Logger.debug(TAG, ">< Exit from: " + reminderId);
            // Removal happens before the alert check, so a reminder without an exit alert still
            // leaves the set and can later enter again.
            iterator.remove();  // Wasn't inside this location anymore.
            ReminderInfo reminderInfo = locations.get(reminderId);
            Logger.debug(TAG, "  reminder: " + reminderInfo.location.toString());
            // Only a transitionAlert of 2 notifies on leaving an area.
            if (reminderInfo.location.getTransitionAlert() != 2) {
                // Not triggered on exit.
                continue;
            }

            Analytics.logEvent("push-reminder-location");

            String text = reminderInfo.title;
            text = getResources().getString(R.string.reminder_notify_with_title, text);
            int notificationId = 0;

            Intent resultIntent;
            if (reminderInfo.serverId == null) {
                resultIntent = EditReminderActivity.createIntentForReminderId(this,
                        reminderInfo.reminderId, reminderInfo.circleId);
                // Without a serverId the editor opens by local id. The notification id is that
                // id's hashCode plus 1050, so the same reminder always gets the same id, and int
                // addition wraps for hash codes near Integer.MAX_VALUE.
                notificationId = reminderInfo.reminderId.hashCode() + 1050;
            } else {
                resultIntent = EditReminderActivity.createIntentForServerId(this,
                        reminderInfo.serverId, reminderInfo.circleId);
                // Once synced, the server id chooses both the editor intent and the notification
                // id.
                notificationId = reminderInfo.serverId.hashCode() + 1050;
            }
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("push_reminder_time_open", "");

            // Every notification uses request code 0, so FLAG_CANCEL_CURRENT cancels any earlier
            // pending intent that matches this one before a new one is made; the parent stack lets
            // Back return through the activity's parents.
            PendingIntent pendingServerIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            new NotificationBuilder(this)
                    .setTag("com.miritec.android.reminders")
                    .setId(notificationId)
                    .setType(NotificationBuilder.NotificationType.ACTION)
                    .setContentIntent(pendingServerIntent)
                    .setText(text)
                    .show();
        }

        // 5) Add any new reminderIds matched (we've ENTERED new locations).
        for (String reminderId : reminderIdsMatched) {
            // Ids already inside were handled in step 4, so only new entries go on.
            if (reminderIdsInside.contains(reminderId))
                continue;

            Logger.debug(TAG, "<> Enter into: " + reminderId);
            // The id is recorded before the alert check, so an exit-only reminder is tracked from
            // entry onward and step 4 can notify when the user leaves.
            reminderIdsInside.add(reminderId);
            ReminderInfo reminderInfo = locations.get(reminderId);
            Logger.debug(TAG, "  reminder: " + reminderInfo.location.toString());
            // Only a transitionAlert of 1 notifies on entering an area.
            if (reminderInfo.location.getTransitionAlert() != 1) {
                // Not triggered on approach.
                continue;
            }

            Analytics.logEvent("push-reminder-location");
            String text = reminderInfo.title;
            text = getResources().getString(R.string.reminder_notify_with_title, text);
            int notificationId = 0;

            Intent resultIntent;
            if (reminderInfo.serverId == null) {
                resultIntent = EditReminderActivity.createIntentForReminderId(this,
                        reminderInfo.reminderId, reminderInfo.circleId);
                notificationId = reminderInfo.reminderId.hashCode() + 1050;
            } else {
                resultIntent = EditReminderActivity.createIntentForServerId(this,
                        reminderInfo.serverId, reminderInfo.circleId);
                notificationId = reminderInfo.serverId.hashCode() + 1050;
            }
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("push_reminder_time_open", "");

            PendingIntent pendingServerIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            new NotificationBuilder(this)
                    .setTag("com.miritec.android.reminders")
                    .setId(notificationId)
                    .setType(NotificationBuilder.NotificationType.ACTION)
                    .setContentIntent(pendingServerIntent)
                    .setText(text)
                    .show();
        }

        // Saved after both passes; for example, if the set was {A, B} and {B, C} now match, A is
        // an exit, C is an entry, and {B, C} is written.
        saveReminderIds(accountId, reminderIdsInside);
    }

    /**
     * Stores the set as a JSON array string under the account id in a private preferences file;
     * commit writes synchronously, so the next update on the worker thread reads this state.
     */
    private void saveReminderIds(long accountId, HashSet<String> reminderIdsInside) {
        JSONArray reminderIdsJSONArray = new JSONArray(reminderIdsInside);
        String reminderIdsInsideString = reminderIdsJSONArray.toString();
        SharedPreferences sp = getSharedPreferences("com.miritec.android.reminders.ReminderLocationService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Long.toString(accountId), reminderIdsInsideString);
        editor.commit();
        Logger.debug(TAG, "Wrote ReminderIdsInside: " + reminderIdsInsideString);
    }

    /**
     * Returns the saved set for the account, or an empty set, never null, when the key is missing
     * or the JSON cannot be parsed, so every stored area then counts as newly entered.
     */
    private HashSet<String> loadReminderIds(long accountId) {
        SharedPreferences sp = getSharedPreferences("com.miritec.android.reminders.ReminderLocationService", Context.MODE_PRIVATE);
        String reminderIdsInsideString = sp.getString(Long.toString(accountId), null);
        Logger.info(TAG, "Read ReminderIdsInside: " + reminderIdsInsideString);
        JSONArray reminderIdsJSONArray = null;

        if (reminderIdsInsideString != null) {
            try {
                reminderIdsJSONArray = new JSONArray(reminderIdsInsideString);
            } catch (JSONException e) {
                Logger.error(TAG, "Json error parsing reminderIdsInsideString");
            }
        }

        HashSet<String> reminderIdsInside = new HashSet<String>();
        try {
            int total = 0;
            // total stays 0 when parsing failed, so the loop adds nothing.
            if (reminderIdsJSONArray != null)
                total = reminderIdsJSONArray.length();
            for (int i = 0; i < total; i++) {
                reminderIdsInside.add(reminderIdsJSONArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Json error parsing reminderIdsInsideString");
        }
        return reminderIdsInside;
    }


    /**
     * Registers at most one receiver, on the application context, for the STICKY_LOCATION action
     * suffix that onReceive checks for.
     */
    private void registerReceiver(Context context) {
        if (locationReceiver == null) {
            locationReceiver = new LocationReceiver();
            DensityUtils.registerReceiver(context.getApplicationContext(), locationReceiver,
                    new String[]{
                            ".location.STICKY_LOCATION"
                    });
            Logger.debug(TAG, "START - registered receiver");
        }
    }

    private void unregisterReceiver(Context context) {
        if (locationReceiver != null) {
            DensityUtils.unregisterReceiver(context.getApplicationContext(), locationReceiver);
            locationReceiver = null;
            Logger.debug(TAG, "END - Un-registered receiver");
        }
    }

    /**
     * Row data for one reminder as loadReminders reads it, held for the whole of a checkGeofences
     * call.
     */
    private static class ReminderInfo {
        ReminderLocation location;
        String reminderId;
        String serverId;
        String circleId;
        String title;
    }

    /**
     * Uses the same filter as loadReminders but counts only ids: one or more matches keeps the
     * receiver registered, zero unregisters it, and a null cursor leaves the registration as it
     * is.
     */
    public void refreshReceiver(long accountId) {
        Logger.info(TAG, ">>> Check for location based Reminders...");

        String where = "accountId=? AND locationData IS NOT NULL AND deleted=0 AND (repeatOption>0 OR lastCompletedDateTime IS NULL)";
        String whereSelectionArgs[] = {Long.toString(accountId)};

        Cursor cursor = getContentResolver().query(ReminderContract.RemindersTable.CONTENT_URI, new String[]{"_id"},
                where, whereSelectionArgs, null);
        if (cursor == null) {
            Logger.error(TAG, "null Cursor returned for query! No action taken.");
            return;
        }

        Logger.info(TAG, "  found = " + cursor.getCount());
        if (cursor.getCount() > 0) {
            registerReceiver(this);
        } else {
            unregisterReceiver(this);
        }
        cursor.close();
    }

    /**
     * Runs on the worker thread, one intent at a time. Both the check and the update action get
     * the account id from the current session user through SyncService.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null) {
            Logger.error(TAG, "Null intent, return.");
            return;
        }

        String action = intent.getAction();
        Logger.info(TAG, "Action: " + action);
        if (ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS.equals(action)) {
            String userId = SessionManager.getInstance(getBaseContext()).getUserId();
            long accountId = SyncService.getAccountId(getBaseContext(), userId);
            refreshReceiver(accountId);
        } else if (ACTION_UPDATE_LOCATION.equals(action)) {
            // An update intent without a location extra is dropped before any account lookup.
            Location location = (Location) intent.getParcelableExtra("location");
            if (location == null) {
                Logger.error(TAG, "Invalid location passed");
                return;
            }
            String userId = SessionManager.getInstance(getBaseContext()).getUserId();
            long accountId = SyncService.getAccountId(getBaseContext(), userId);
            checkGeofences(accountId, location);
        } else if (ACTION_USER_LOGOUT.equals(action)) {
            Logger.debug(TAG, "Clearing Features and stopping location listener");
            // On logout the stored features are cleared and location broadcasts stop reaching this
            // service.
            Features.clear(this);
            unregisterReceiver(this);
        }
    }

    /**
     * Receives the location updates and forwards them to the ReminderLocationService.
     */
    private static class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "~~~ Received location -- action: " + intent.getAction());

            String action = intent.getAction();
            // The broadcast action is matched by suffix only, the same suffix given when
            // registering.
            if (action.endsWith(".location.STICKY_LOCATION")) {
                // Reads the "last-best-location" extra and sends it back through startService
                // rather than working here, so the geofence check runs on the service's worker
                // thread; a broadcast without that extra is ignored.
                Location location = (Location) intent.getParcelableExtra("last-best-location");
                if (location != null) {
                    Logger.info(TAG, "   Location: " + location.toString());
                    ReminderLocationService.sendLocationUpdate(context, location);
                }
            }
        }


    }

    /**
     * Keeps the given name for the worker thread's name.
     */
    public ReminderLocationService(String name) {
        label = name;
    }

    /**
     * Empty constructor used when the system instantiates the service.
     */
    public ReminderLocationService() {
    }

    /*
     * Basic onBind method that doesn't do anything
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The dedicated HandlerThread gives the service its own Looper, so intents queued by
        // onStartCommand are processed one after another off the main thread.
        HandlerThread thread = new HandlerThread("ReminderLocationService[" + label +"]");
        thread.start();

        looper = thread.getLooper();
        handler = new LocationHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Looper.quit discards messages still queued, so intents not yet handled are dropped.
        looper.quit();
        unregisterReceiver(this);
    }

    /**
     * Adds an Intent to the Worker Thread's queue
     *
     * @param intent  to be processed by handleIntent in the worker thread.
     * @param startId is the start number
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "Starting... " + startId);
        // A null intent arrives when the system restarts this START_STICKY service; it is replaced
        // by a check intent, so the receiver registration is rebuilt from the database.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            Logger.info(TAG, "null intent or null action. Initializing...");
            Intent serviceIntent = new Intent(ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS);
            serviceIntent.setPackage(getPackageName());
            serviceIntent.setClass(this, ReminderLocationService.class);
            final Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = serviceIntent;
            handler.sendMessage(msg);
        } else {
            final Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart can deliver the null intent handled above.
        return START_STICKY;
    }

    private final class LocationHandler extends Handler {

        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj always holds the Intent placed there by onStartCommand.
            ReminderLocationService.this.handleIntent((Intent) msg.obj);
        }
    }
}
