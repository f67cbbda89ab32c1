/*
 * Turns incoming cloud-messaging broadcasts into app actions. onReceive reads the short extra keys
 * from the intent, packs them into a PushNotificationMessage and passes it to handlePush.
 * handlePush builds an analytics tracking JSON string and, for notification-center types, a shared
 * default tap intent. It then switches on the push type to show a notification, start a sync or
 * service, send a broadcast for the watch bridge, or do nothing. The branches share the helpers
 * showNotification, showReminderNotification, showEmergencyContactAccepted and sendWatchBroadcast.
 * Every method is static, and the only state the class holds is the mutable notificationBaseId.
 */
package com.miritec.android.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.managers.CheckinManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.emergency_contacts.ui.ContactsSelectorActivity;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.location.UpdateDispatch;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.places.PlacesSyncService;
import com.miritec.android.reminders.EditReminderActivity;
import com.miritec.android.reminders.SyncService;
import com.miritec.android.places.geofences.GeofenceAlertsService;
import com.miritec.android.services.IOTIntentService;
import com.miritec.android.location.InstantLocationService;
import com.miritec.android.messaging.MessagingService;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.NotificationBoosterActivity;
import com.miritec.android.ui.account.InvitedToCircleActivity;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.history.screens.HistoryScreen;
import com.miritec.android.map.MapIntents;
import com.miritec.android.ui.notification_center.NotificationCenterActivity;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.ui.todos.TodoIntents;
import com.miritec.android.ui.upgrade.UpgradePromptFragment;
import com.miritec.android.places.PlacesActivity;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NotificationBuilder;
import com.miritec.android.shared.utils.NotificationBuilder.NotificationType;
import com.miritec.iot.IotSessionManager;
import com.miritec.todos.TodoSyncHelper;
import com.swrve.sdk.gcm.SwrveGcmIntentService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all push notifications sent to the phone through c2dm.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    /**
     * Id given to the builder for both message and check-in notifications. Both branches also use
     * the member id as the tag, so for one member the two kinds get the same tag and id. The field
     * is public, static and not final, so any code can change it at runtime, and the change
     * affects every later notification of those two kinds.
     */
    public static int notificationBaseId = 2020;

    /**
     * Shows a check-in style notification whose tap fires an ACTION_VIEW intent on a custom-scheme
     * URI built from a string resource. Inside this class it is called only for
     * TYPE_REQUEST_CHECKIN_FAILED.
     */
    public static void showNotification(Context context, PushNotificationMessage pushNotificationMessage) {

        // Uses an app-name string resource when the header is null or empty, so the title is never
        // blank, unlike the reminder helper.
        String header = !TextUtils.isEmpty(pushNotificationMessage.getHeader()) ? pushNotificationMessage.getHeader() : context.getString(R.string.life360);
        String message = pushNotificationMessage.getMessage();

        Intent contentIntent = new Intent(Intent.ACTION_VIEW);
        // The URI ends in ":20" only for TYPE_REQUEST_CHECKIN and in ":10" for every other type.
        // The caller in handlePush passes TYPE_REQUEST_CHECKIN_FAILED, so it always gets ":10".
        contentIntent.setData(Uri.parse("life360://" + context.getString(R.string.sms_sender_checking)
                + (pushNotificationMessage.getType() == PushNotificationType.TYPE_REQUEST_CHECKIN ? ":20" : ":10")));
        // The type is stored as the enum value itself, which is Serializable, while the watch
        // broadcast stores the raw type string. A reader of this intent must ask for the matching
        // kind of extra.
        contentIntent.putExtra("com.miritec.push.TYPE", pushNotificationMessage.getType());
        contentIntent.putExtra("com.miritec.push.USER_ID", pushNotificationMessage.getUserId());
        contentIntent.putExtra("com.miritec.push.CIRCLE_ID", pushNotificationMessage.getCircleId());
        // setFlags replaces all flags with SINGLE_TOP only. If the target activity is already on
        // top, it gets the intent through onNewIntent instead of a second instance being stacked.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("com.miritec.service.NOTIFICATION", 1);
        // Request code 0 with FLAG_UPDATE_CURRENT: Android matches PendingIntents by action, data,
        // type, component and categories, not by extras. A later push with the same URI therefore
        // reuses this PendingIntent and overwrites its extras with the newest user and circle ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The tag is the user id and the id is the fixed 5000, so notifications from this helper
        // for different users differ only in their tag.
        new NotificationBuilder(context)
                .setTag(pushNotificationMessage.getUserId())
                .setId(5000)
                .setContentIntent(pendingIntent)
                .setTitle(header)
                .setText(message)
                .show();
    }


    /**
     * Shows a reminder notification that opens the reminder editor on a back stack built from its
     * declared parents, then mirrors the notification to the watch. Here getUserId() carries the
     * reminder id passed to the editor, not a member id.
     */
    private static void showReminderNotification(Context context, PushNotificationMessage pushNotificationMessage, String trackingDataStr) {
        String id = pushNotificationMessage.getUserId();

        Intent intent = EditReminderActivity.createIntent(context, id, pushNotificationMessage.getCircleId());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The key is added with an empty string value, so a reader can only test whether it is
        // present.
        intent.putExtra("push_reminder_time_open", "");
        Intent addTrackingExtras = AnalyticsIntents.addTrackingExtras(intent, "push-client-open", trackingDataStr);
        // addNextIntentWithParentStack puts the editor's declared parent activities below it, so
        // Back from the editor returns to its parent instead of leaving the app.
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and an equal
        // intent, so an older one can't fire with old extras.
        PendingIntent pendingContentIntent = TaskStackBuilder
                .create(context)
                .addNextIntentWithParentStack(addTrackingExtras)
                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        // The id comes from the reminder id. For example, "r1" has hashCode 114*31+49 = 3583,
        // which gives 4633, so each reminder gets its own slot and repeat pushes for one reminder
        // share it. The id must be non-null, and the sum is plain int addition that wraps on
        // overflow.
        NotificationBuilder notificationBuilder = new NotificationBuilder(context)
                .setTag("com.miritec.android.reminders")
                .setId(id.hashCode() + 1050)
                .setType(NotificationType.ACTION)
                .setContentIntent(pendingContentIntent)
                .setText(pushNotificationMessage.getMessage());
        // A title is set only when the header is non-empty; otherwise the builder's own default
        // applies and, unlike showNotification, there is no app-name fallback.
        if (!TextUtils.isEmpty(pushNotificationMessage.getHeader())) {
            notificationBuilder.setTitle(pushNotificationMessage.getHeader());
        }
        notificationBuilder.show();

        // Sends the same fields to the watch after the phone notification has been shown.
        sendWatchBroadcast(context, pushNotificationMessage.getHeader(), pushNotificationMessage.getMessage(), pushNotificationMessage.getTypeString(),
                id, pushNotificationMessage.getCircleId(), pushNotificationMessage.getPushExtra());

    }

    /**
     * Broadcasts the notification fields with an action made of the package name plus a fixed
     * suffix. setPackage limits delivery to receivers inside this app. Any argument may be null
     * and is then stored as a null extra.
     */
    private static void sendWatchBroadcast(Context context, String header, String message, String type, String memberId, String circleId, String pushExtra) {
        final Intent i = new Intent(context.getPackageName() + ".sap.WATCH_NOTIFICATION");
        i.putExtra("com.miritec.push.HEADER", header);
        i.putExtra("com.miritec.push.MESSAGE", message);
        i.putExtra("com.miritec.push.TYPE", type);
        i.putExtra("com.miritec.push.CIRCLE_ID", circleId);
        i.putExtra("com.miritec.push.USER_ID", memberId);
        i.putExtra("com.miritec.push.PUSH_EXTRA", pushExtra);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }


    /**
     * Handles one parsed push. The fields are read into locals once. Note that additionalMessage
     * is the payload's "u" value: depending on the type it holds a member id, a reminder or list
     * id, a place id or an upgrade URI.
     */
    public static void handlePush(Context context, PushNotificationMessage pushNotificationMessage) {
        Logger.info("PushNotificationReceiver", "PUSH: " + pushNotificationMessage.getType().name() + " TYPE_STRING:" + pushNotificationMessage.getTypeString());

        String message = pushNotificationMessage.getMessage();
        String header = pushNotificationMessage.getHeader();
        PushNotificationType type = pushNotificationMessage.getType();
        PushNotificationType secondaryType = pushNotificationMessage.getSecondaryType();
        String typeString = pushNotificationMessage.getTypeString();
        String additionalMessage = pushNotificationMessage.getUserId();
        String circleId = pushNotificationMessage.getCircleId();
        String groupId = pushNotificationMessage.getGroupId();
        String pushExtra = pushNotificationMessage.getPushExtra();
        // Drops a push only when both the text and the type string are missing. A push with just
        // one of them continues, so some branches can receive a null message or header.
        if (message == null && typeString == null) {
            return;
        }

        // Default tap action shared by the panic, marketing, share-location, check-in request,
        // list-deleted and boosted message branches. It stays null unless the notification-center
        // check below sets it.
        PendingIntent pendingContentIntent = null;

        // Tracking payload attached to every tap intent through AnalyticsIntents. For example,
        // circle "c1" and type "checkin" give an object holding circle_id "c1" and type "checkin".
        // JSONObject.put with a null value removes the key, so a missing circle id just leaves
        // circle_id out.
        JSONObject trackingData = new JSONObject();
        try {
            trackingData.put("circle_id", circleId);
            trackingData.put("type", typeString);
        } catch (JSONException e) {
        }
        final String trackingDataStr = trackingData.toString();

        // For types that belong in the notification center, that circle's stored notifications are
        // cleared first. The default tap intent then opens the notification center for the circle
        // and group, with its declared parents placed beneath it on the back stack.
        if (NotificationCenterHelper.isNotificationCenterType(type, secondaryType)) {
            NotificationCenterHelper.getInstance(context).clearCircleNotifications(circleId);

            Intent intentNotificationCenter = NotificationCenterActivity.createIntent(context, circleId, groupId);
            intentNotificationCenter = AnalyticsIntents.addTrackingExtras(intentNotificationCenter, "push-client-open", trackingDataStr);
            pendingContentIntent = TaskStackBuilder
                    .create(context)
                    .addParentStack(NotificationCenterActivity.class)
                    .addNextIntent(intentNotificationCenter)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Each case chooses what the user sees and what background work starts. Cases that pass
        // pendingContentIntent unchanged use the default from above, which can be null.
        switch (type) {
            // Only records that the tracer push arrived; nothing is shown.
            case TYPE_PUSH_TRACER:
                Logger.debug("PushNotificationReceiver", "Push tracer received, sending metrics");
                Analytics.logEvent("push-tracer-received-android");
                break;
            case TYPE_CHANGE_WAKE_INTERVAL:
                // Broadcasts a fixed frequency value. The extra key is spelled "update_freqency",
                // and any receiver must read it with exactly that spelling.
                Intent frequencyIntent = new Intent(context.getPackageName() + ".update.FREQUENCY_CHANGED");
                frequencyIntent.putExtra("update_freqency", 900000L);
                context.sendBroadcast(frequencyIntent);
                break;
            case TYPE_LOCATION_UPDATE:
                DebugLog.log("PushNotificationReceiver", "PUSH: Received location update request. Waking up device");
                // A partial wake lock with a 2500 ms timeout keeps the CPU running while the
                // update broadcast starts its work. A timed acquire releases itself, so no release
                // call is needed.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wlDeviceLocated =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_LOCATE_NOW");
                wlDeviceLocated.acquire(2500);

                UpdateDispatch.sendUpdateBroadcast(context);
                break;

            // Success and failure go to the same locate service; the boolean tells it whether the
            // locate failed.
            case TYPE_USER_LOCATED:
            case TYPE_USER_LOCATE_FAILED:
                //additionalMessage has the memberId
                DebugLog.log("PushNotificationReceiver", "PUSH: Located user, success? " + (type == PushNotificationType.TYPE_USER_LOCATED) +
                        ". Member ID = " + additionalMessage);

                PowerManager userLocatedpm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wlUserLocated =
                        userLocatedpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED");
                wlUserLocated.acquire(2500);

                // The member id from the payload tells the service whose locate result this is.
                InstantLocationService.startLocatingPush(context, additionalMessage, type == PushNotificationType.TYPE_USER_LOCATE_FAILED);
                break;

            // The secondary type (the "n" extra) chooses the sub-path. Plain messages only refresh
            // the threads and show nothing here; any other secondary type is shown as a
            // notification.
            case TYPE_MESSAGE:
                if (secondaryType.equals(PushNotificationType.TYPE_MESSAGE)) {
                    MessagingService.updateThreads(context);
                } else {
                    // When the secondary type is a check-in and the booster feature is on for any
                    // circle, the tap goes through a booster activity that wraps the member-map
                    // PendingIntent. A random UUID per push keeps each booster request distinct.
                    // Otherwise the default tap intent is used.
                    if (secondaryType.equals(PushNotificationType.TYPE_CHECKIN) && Features.isEnabledForAnyCircle(context, "notificationBooster")) {
                        Intent checkinIntent = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                        checkinIntent = AnalyticsIntents.addTrackingExtras(checkinIntent, "push-client-open", trackingDataStr);
                        PendingIntent checkinPending = PendingIntent.getActivity(context, 0, checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        pendingContentIntent = NotificationBoosterActivity.createBoosterIntent(context, UUID.randomUUID().toString(), 5002, checkinPending, "push-checkin-open");
                    }
                    // Tag is the member id and id is notificationBaseId, the same pair the
                    // check-in branch uses; setGroup groups the notification by circle and member.
                    new NotificationBuilder(context)
                            .setTag(additionalMessage)
                            .setId(notificationBaseId)
                            .setContentIntent(pendingContentIntent)
                            .setTitle(header)
                            .setText(message)
                            .setGroup(circleId, additionalMessage)
                            .show();
                }
                // Runs after both sub-paths, so thread-only updates also reach the watch.
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);
                break;
            case TYPE_CHECKIN:
                // The tap opens the map focused on the member. With request code 0 and
                // FLAG_UPDATE_CURRENT, an equal map intent reuses the same PendingIntent and takes
                // the newest extras.
                Intent checkinIntent = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                checkinIntent = AnalyticsIntents.addTrackingExtras(checkinIntent, "push-client-open", trackingDataStr);
                PendingIntent checkinPending = PendingIntent.getActivity(context, 0, checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                new NotificationBuilder(context)
                        .setTag(additionalMessage)
                        .setId(notificationBaseId)
                        .setContentIntent(checkinPending)
                        .setTitle(header)
                        .setText(message)
                        .setGroup(circleId, additionalMessage)
                        .show();
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);
                break;
            case TYPE_LOW_BATTERY_ALERT:
                // Same map-on-member tap as check-ins, but with the fixed id 1023 and a tag made
                // by joining circle id and member id with no separator. For example, "c1" and "m9"
                // give "c1m9". No watch broadcast is sent for this type.
                Intent intent = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                intent = AnalyticsIntents.addTrackingExtras(intent, "push-client-open", trackingDataStr);
                PendingIntent lowBatterPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                new NotificationBuilder(context)
                        .setTag(circleId + additionalMessage)
                        .setId(1023)
                        .setContentIntent(lowBatterPendingIntent)
                        .setTitle(header)
                        .setText(message)
                        .setGroup(circleId, additionalMessage)
                        .show();

                break;
            case TYPE_PANIC:
                // Reads the header again with the same app-name fallback as showNotification. The
                // watch broadcast below still receives the raw header, which may be empty.
                String panicHeader = !TextUtils.isEmpty(pushNotificationMessage.getHeader()) ? pushNotificationMessage.getHeader() : context.getString(R.string.life360);
                String panicMessage = pushNotificationMessage.getMessage();
                new NotificationBuilder(context)
                        .setTag(pushNotificationMessage.getUserId())
                        .setId(3333)
                        .setContentIntent(pendingContentIntent)
                        .setTitle(panicHeader)
                        .setText(panicMessage)
                        .show();
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);
                break;
            // Only the remind type logs the reminder-time event before showing the notification.
            case TYPE_REMINDER_REMIND:
                Analytics.logEvent("push-reminder-time");
                showReminderNotification(context, pushNotificationMessage, trackingDataStr);
                break;

            // COMPLETED and CREATED show the notification and then, with no break, fall through
            // into the UPDATED block, so they also start a reminder sync.
            case TYPE_REMINDER_COMPLETED:
            case TYPE_REMINDER_CREATED: {
                showReminderNotification(context, pushNotificationMessage, trackingDataStr);
            }
            case TYPE_REMINDER_UPDATED: {
                // The sync bundle names the reminder, taken from the user-id field, and its
                // circle, so the sync service knows which reminder changed.
                Bundle reminderSyncBundle = new Bundle();
                reminderSyncBundle.putString("sync_reminder_id", pushNotificationMessage.getUserId());
                reminderSyncBundle.putString("sync_reminder_circle_id", pushNotificationMessage.getCircleId());
                SyncService.startSync(context, reminderSyncBundle);
                break;
            }
            case TYPE_REMINDER_DELETED: {
                // Same bundle as an update plus the deleted flag; no notification is shown for
                // deletions.
                Bundle reminderSyncBundle = new Bundle();
                reminderSyncBundle.putString("sync_reminder_id", pushNotificationMessage.getUserId());
                reminderSyncBundle.putBoolean("sync_reminder_deleted", true);
                reminderSyncBundle.putString("sync_reminder_circle_id", pushNotificationMessage.getCircleId());
                SyncService.startSync(context, reminderSyncBundle);
                break;
            }
            case TYPE_LIST_CREATED:
            case TYPE_LIST_UPDATED:
            case TYPE_LIST_DELETED: {
                // Starts from the default tap intent. Created and updated lists replace it with
                // one that opens the to-do screen for the list and type. Deleted lists keep the
                // default, which is null unless the notification center took this type.
                PendingIntent peningIntent = pendingContentIntent;
                if (PushNotificationType.TYPE_LIST_DELETED != type) {
                    Intent todoIntent = AnalyticsIntents.addTrackingExtras(TodoIntents.createIntent(context, additionalMessage, typeString), "push-client-open", trackingDataStr);
                    peningIntent = PendingIntent.getActivity(context, 0, todoIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                // Uses the id 3333 and getUserId() as the tag, exactly like the panic branch, so a
                // list push and a panic push with the same "u" value get the same tag and id.
                new NotificationBuilder(context)
                        .setTag(additionalMessage)
                        .setId(3333)
                        .setType(NotificationType.ACTION)
                        .setContentIntent(peningIntent)
                        .setText(message)
                        .show();
                // Sends to the watch after the notification and before the sync request.
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);

                // MANUAL and EXPEDITED are ContentResolver sync extras that ask the framework to
                // run the sync now instead of waiting to batch it. The push ids and type go along
                // so the sync can target the list.
                Bundle todoSyncBundle = new Bundle();
                todoSyncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                todoSyncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                todoSyncBundle.putString("com.miritec.push.USER_ID", additionalMessage);
                todoSyncBundle.putString("com.miritec.push.CIRCLE_ID", circleId);
                todoSyncBundle.putString("com.miritec.push.TYPE", typeString);
                TodoSyncHelper.requestSync(context, todoSyncBundle);
                break;
            }

            case TYPE_LOCATION_SERVICES_OFF:
                // In this branch the watch broadcast is sent before the phone notification.
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);

                // The tap opens the system location settings screen. The tag includes the member
                // id, so each member's location-off notification has its own tag.
                Intent enableLocationServices = AnalyticsIntents.addTrackingExtras(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "push-client-open", trackingDataStr);
                pendingContentIntent = PendingIntent.getActivity(context, 0, enableLocationServices, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.OPEN_SETTINGS." + additionalMessage)
                        .setId(1017)
                        .setContentIntent(pendingContentIntent)
                        .setText(message)
                        .show();
                break;

            case TYPE_REQUEST_CHECKIN_FAILED:
                DebugLog.log("PushNotificationReceiver", "PUSH: CHECK-IN failed. Member ID = " + additionalMessage);
                // Clears the stored check-in for the member before telling the watch and the phone
                // about the failure.
                CheckinManager.clearCheckin(context, additionalMessage);
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);
                showNotification(context, pushNotificationMessage);
                break;

            case TYPE_REQUEST_CHECKIN:
                //additionalMessage has the memberId
                DebugLog.log("PushNotificationReceiver", "PUSH: Requesting CHECK-IN. Member ID = " + additionalMessage);
                // A check-in starts only if the circle is known locally and the payload's member
                // belongs to it; otherwise the push is dropped with no notification.
                Circle circle = CircleManager.getInstance(context).getCircle(circleId);
                if (circle != null) {
                    boolean hasFamilyMember = circle.hasFamilyMember(additionalMessage);
                    if (hasFamilyMember) {
                        // Passes the default tap intent, which is non-null only for
                        // notification-center types.
                        AppSessionStarter.startCheckin(context, pendingContentIntent, circleId, message, trackingDataStr.toString());
                    }
                }
                break;

            case TYPE_GEOFENCE_VIOLATION_IN:
            case TYPE_GEOFENCE_VIOLATION_OUT:
                //additionalMessage has the memberId
                DebugLog.log("PushNotificationReceiver", "PUSH: Geofence being violated. Arriving? " +
                        (type == PushNotificationType.TYPE_GEOFENCE_VIOLATION_IN) + ". Member ID = " + additionalMessage);
                // Arrival and departure take the same path; the direction appears only in the log
                // line above.
                sendWatchBroadcast(context, header, message, typeString, additionalMessage, circleId, pushExtra);

                // Same short timed wake lock as the other branches, reusing the user-located tag.
                PowerManager geofenceViolationpm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wlGeofenceViolation =
                        geofenceViolationpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED");
                wlGeofenceViolation.acquire(2500);

                Intent selectMemberintent = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                selectMemberintent = AnalyticsIntents.addTrackingExtras(selectMemberintent, "push-client-open", trackingDataStr);
                // The place-alert session receives the member-map PendingIntent together with all
                // the raw fields and shows the alert itself; nothing is posted directly here.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, selectMemberintent, PendingIntent.FLAG_UPDATE_CURRENT);


                Analytics.logEvent("push-placealert");
                AppSessionStarter.startPlaceAlert(context, pendingIntent, message, header, additionalMessage, circleId, groupId, pushExtra, trackingDataStr);
                break;

            case TYPE_GEOFENCE_CREATED:
                //additionalMessage has the memberId
                DebugLog.log("PushNotificationReceiver", "PUSH: Geofence being created, notifying user");

                // After a short wake lock, the created-geofence service is started and places for
                // the circle are synced again, with null as the second sync argument.
                PowerManager geofenceCreatedpm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wlGeofenceCreated =
                        geofenceCreatedpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED");
                wlGeofenceCreated.acquire(2500);

                GeofenceAlertsService.startGeofenceCreated(context, circleId, additionalMessage, pushExtra);

                PlacesSyncService.startPlacesSync(context, circleId, null);
                break;

            case TYPE_EDIT_PLACE_ALERTS:
                //additionalMessage has the memberId
                PlacesSyncService.startAlertsSync(context, circleId, true);
                // Alerts for the circle are synced with the flag set to true before the
                // notification is shown; the tap opens the places screen for the circle.
                Intent intent1 = PlacesActivity.createIntent(context, circleId);
                intent1 = AnalyticsIntents.addTrackingExtras(intent1, "push-client-open", trackingDataStr);
                PendingIntent pendingEditAlerts = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                // The tag and id are fixed, so every circle's edit-alerts push uses the same pair.
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.EDIT_ALERTS.")
                        .setId(1021)
                        .setContentIntent(pendingEditAlerts)
                        .setTitle(header)
                        .setText(message)
                        .show();
                break;

            case TYPE_CRIME:
                // Ignores the payload ids: the map opens on the signed-in user in the currently
                // active circle, and the body text is the header and message joined by a space.
                String userUuid = SessionManager.getInstance(context).getUserId();
                Intent intentCrime = AnalyticsIntents.addTrackingExtras(MapIntents.createMemberIntent(context,
                        userUuid, CircleManager.getInstance(context).getActiveCircleId()), "push-client-open", trackingDataStr);
                PendingIntent pendingCrime = PendingIntent.getActivity(context, 0, intentCrime, PendingIntent.FLAG_UPDATE_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.CRIME.")
                        .setId(1004)
                        .setContentIntent(pendingCrime)
                        .setText(header + " " + message)
                        .show();
                break;

            case TYPE_STALE_LOCATION:

                PowerManager stalepm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wlStale =
                        stalepm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED");
                wlStale.acquire(2500);

                Intent intent2 = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                // setFlags replaces any flags set earlier, leaving only SINGLE_TOP before the
                // tracking extras are added.
                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2 = AnalyticsIntents.addTrackingExtras(intent2, "push-client-open", trackingDataStr);
                PendingIntent stalePendingIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.STALE_LOCATION.")
                        .setId(1005)
                        .setContentIntent(stalePendingIntent)
                        .setText(message)
                        .show();
                break;

            case TYPE_PREMIUM_SPLASH:
                Bundle contextData = new Bundle();
                // Puts a one-shot metric name into the arguments that are handed to the premium
                // fragment's host intent.
                Life360Fragment.bundleOneShotMetric(contextData, "backtoapp-premium");
                Intent intentPremium = MainFragmentActivity.createIntent(context, PremiumFragment.class, contextData);
                intentPremium.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentPremium = AnalyticsIntents.addTrackingExtras(intentPremium, "push-client-open", trackingDataStr);
                PendingIntent pendingPremiumIntent = PendingIntent.getActivity(context, 0, intentPremium, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.PREMIUM_SPLASH.")
                        .setId(1007)
                        .setContentIntent(pendingPremiumIntent)
                        .setText(message)
                        .show();
                break;

            case TYPE_CIRCLE_INVITE:
                // Marks a pending invite and refreshes the user before notifying; the tap opens
                // the invite screen for the id in the payload.
                AppStateManager.setPendingCircleInvite(context, true);
                UserService.refreshUser(context);


                Intent resendIntent = InvitedToCircleActivity.createIntent(context, additionalMessage);
                resendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resendIntent = AnalyticsIntents.addTrackingExtras(resendIntent, "push-client-open", trackingDataStr);
                PendingIntent pendingResendIntent = PendingIntent.getActivity(context, 0, resendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.RESEND_INVITE.")
                        .setId(1006)
                        .setContentIntent(pendingResendIntent)
                        .setText(message)
                        .show();
                break;

            case TYPE_MARKETING_MESSAGE:
            case TYPE_MARKETING_ADD_PLACE:
            case TYPE_MARKETING_NEW_INVITE:
            case TYPE_MARKETING_CREATE_CIRCLE:
            case TYPE_MARKETING_ADD_PICTURE:
                // All marketing variants share one fixed tag and id and the default tap intent,
                // and each one also starts a places sync for the circle.
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.MARKETING.")
                        .setId(1009)
                        .setContentIntent(pendingContentIntent)
                        .setText(message).show();
                PlacesSyncService.startPlacesSync(context, circleId, null);
                break;

            case TYPE_ZOOM_INTO_USER:
                // Opens the map on the member. SINGLE_TOP lets an existing top instance receive
                // the intent instead of a new one being created.
                Intent intentZoom = MapIntents.createMemberIntent(context, additionalMessage, circleId);
                intentZoom.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentZoom = AnalyticsIntents.addTrackingExtras(intentZoom, "push-client-open", trackingDataStr);
                PendingIntent pendingZoomIntent = PendingIntent.getActivity(context, 0, intentZoom, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.ZOOM_INTO_USER.")
                        .setId(1008)
                        .setContentIntent(pendingZoomIntent)
                        .setText(message)
                        .show();
                break;

            // Share-location requests and sharing-on pushes use the same tag, id and default tap
            // intent, so their notifications share one slot.
            case TYPE_SHARE_LOCATION_REQUEST:
                new NotificationBuilder(context).setTag("com.miritec.service.SHARE_LOCATION_REQUEST.").
                        setId(1012).setContentIntent(pendingContentIntent).setText(message).show();
                break;
            case TYPE_LOCATION_SHARING_ON:
                new NotificationBuilder(context).setTag("com.miritec.service.SHARE_LOCATION_REQUEST.").
                        setId(1012).setContentIntent(pendingContentIntent).setText(message).show();
                break;

            case TYPE_PROMPT_UPGRADE:
                Class<UpgradePromptFragment> klass = UpgradePromptFragment.class;
                // Here the "u" field is parsed as a URI and wrapped in an ACTION_VIEW
                // PendingIntent. That PendingIntent is passed to the prompt's arguments with the
                // okay and cancel labels. The notification tap opens the prompt fragment, and the
                // two PendingIntents wrap different intents, so they don't replace each other.
                PendingIntent pendingUpgradeIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(additionalMessage)), PendingIntent.FLAG_CANCEL_CURRENT);
                Intent intentUpgrade = MainFragmentActivity.createIntent(context, klass, UpgradePromptFragment.createArguments(header, message, context.getString(R.string.okay), context.getString(R.string.btn_cancel), pendingUpgradeIntent));
                PendingIntent activity = PendingIntent.getActivity(context, 0, intentUpgrade, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context).setTag("com.miritec.service.LOCATION_SHARING_ON.").
                        setId(1013).setContentIntent(activity).setText(message).show();
                break;

            case TYPE_KICKED_FROM_CIRCLE:
                // Removes the circle through the update service and clears the whole message
                // store, not only this circle's messages, before showing a notification that opens
                // the main map.
                UpdateService.sendCircleRemoval(context, circleId);
                MessageStore.getInstance(context).clearAll();
                Intent intentKick = AnalyticsIntents.addTrackingExtras(MainMapActivity.createIntent(context), "push-client-open", trackingDataStr);
                intentKick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pending_kick = PendingIntent.getActivity(context, 0, intentKick, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context).setTag("com.miritec.service.KICKED_FROM_CIRCLE.").
                        setId(1015).setContentIntent(pending_kick).setText(message).show();
                break;

            // Accepted and ignored, which keeps it out of the malformed-message default.
            case TYPE_LONELY_CIRCLE:
                break;

            case TYPE_OPEN_HISTORY_SCREEN:
                // Opens the history screen for the circle and member; the tag includes the member
                // id, so each member's history notification has its own tag.
                Intent intentHistory = AnalyticsIntents.addTrackingExtras(MainFragmentActivity.createIntent(context, HistoryScreen.class, HistoryScreen.createArguments(circleId, additionalMessage)), "push-client-open",
                        trackingDataStr);
                intentHistory.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingHistoryIntent = PendingIntent.getActivity(context, 0, intentHistory, PendingIntent.FLAG_CANCEL_CURRENT);
                new NotificationBuilder(context)
                        .setTag("com.miritec.service.OPEN_HISTORY." + additionalMessage)
                        .setId(1016)
                        .setContentIntent(pendingHistoryIntent)
                        .setText(message)
                        .show();
                break;

            // Accepted with no action.
            case TYPE_OPEN_INVITE_SCREEN:
                break;

            // Accepted with no action, like the mini-profile type below.
            case TYPE_REQUEST_CHECKIN_UPDATED:
                break;
            case TYPE_MINI_PROFILE:
                break;
            case TYPE_CONNECTED_HOME_ARM:
            case TYPE_CONNECTED_HOME_DISARM:
            case TYPE_CONNECTED_HOME_ARMED:
            case TYPE_CONNECTED_HOME_DISARMED: {
                // Connected-home pushes act only when the integration is both connected and
                // enabled for the circle, and this device's connected circle equals the push
                // circle. In that case the app session handles the event and the IoT service is
                // told to refresh that place. Otherwise the stored connected-home state for the
                // circle is cleared.
                IotSessionManager iotManager = IotSessionManager.getInstance(context, circleId);
                if (iotManager.isConnected("adt") && iotManager.isEnabled("adt")
                        && IotSessionManager.getConnectedCircleId(context).equals(circleId)) {
                    AppSessionStarter.startConnectedHome(context, type, message, circleId, additionalMessage);
                    context.startService(new Intent(context, IOTIntentService.class)
                            .setAction(context.getPackageName() + ".CustomIntent.ACTION_CONNECTED_HOME_UPDATED")
                            .putExtra("EXTRA_CIRCLE_ID", circleId)
                            .putExtra("EXTRA_PLACE_ID", additionalMessage));
                } else {
                    Logger.warning("PushNotificationReceiver", "Received push but the pulse is not connected yet on this device or circle. Ignoring");
                    AppSessionStarter.clearConnectedHome(circleId, context);
                }
                break;
            }

            case TYPE_EMERGENCY_CONTACT_ACCEPTED:
                showEmergencyContactAccepted(context, pushNotificationMessage, trackingDataStr);
                break;

            // Any enum value without its own case lands here and is only logged.
            default:
                Logger.warning("PushNotificationReceiver", "Malformed push message");
                break;
        }
    }

    /**
     * Notification for an accepted emergency contact. The tap rebuilds a two-screen stack with the
     * main map beneath the contact selector for the circle, then the same fields go to the watch.
     */
    private static void showEmergencyContactAccepted(Context context, PushNotificationMessage pushNotificationMessage, String trackingDataStr) {
        Intent intent = new Intent(context, ContactsSelectorActivity.class);
        intent.putExtra("extra_circle_id", pushNotificationMessage.getCircleId());
        Intent contentIntent = AnalyticsIntents.addTrackingExtras(intent, "push-client-open", trackingDataStr);
        Intent intentDefaultAction = new Intent(context, MainMapActivity.class);
        // CLEAR_TASK is added to the top intent. TaskStackBuilder also gives the first intent
        // new-task and clear-task flags, so opening the notification rebuilds the task starting
        // from the map.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingContentIntent = TaskStackBuilder
                .create(context)
                .addNextIntent(intentDefaultAction)
                .addNextIntent(contentIntent)
                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationBuilder notificationBuilder = new NotificationBuilder(context)
                .setTag("com.miritec.android.emergencycontacts.accepted")
                .setId(1060)
                .setType(NotificationType.ACTION)
                .setContentIntent(pendingContentIntent)
                .setText(pushNotificationMessage.getMessage());
        // As in the reminder helper, a title is set only when the header is non-empty, with no
        // fallback.
        if (!TextUtils.isEmpty(pushNotificationMessage.getHeader())) {
            notificationBuilder.setTitle(pushNotificationMessage.getHeader());
        }
        notificationBuilder.show();

        sendWatchBroadcast(context, pushNotificationMessage.getHeader(), pushNotificationMessage.getMessage(), pushNotificationMessage.getTypeString(),
                pushNotificationMessage.getUserId(), pushNotificationMessage.getCircleId(), pushNotificationMessage.getPushExtra());
    }

    /**
     * Acts only on the cloud-messaging receive action; an intent with any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intentAction)) {

            // Pushes carrying the "swrve" extra are redirected, with their extras intact, to the
            // imported SDK's intent service and get no further handling here.
            if (intent.hasExtra("swrve")) {
                context.startService(intent.setComponent(new ComponentName(context.getPackageName(), SwrveGcmIntentService.class.getName())));
                return;
            }
            // The payload uses one-letter keys: m message, h header, t type, u subject id, e
            // extra, c circle, g group, n secondary type. A key that is absent reads as null.
            String pushMessage = intent.getStringExtra("m");
            String pushMessageHeader = intent.getStringExtra("h");
            String pushType = intent.getStringExtra("t");

            String id = intent.getStringExtra("u");
            String extra = intent.getStringExtra("e");
            String circleId = intent.getStringExtra("c");
            String groupId = intent.getStringExtra("g");
            String pushTypeInner = intent.getStringExtra("n");

            // Receipt is recorded in analytics before any parsing, so even pushes that handlePush
            // later drops are counted.
            Analytics.logEvent("push-client-receive",
                    "circle_id", circleId,
                    "type", pushType);
            Logger.debug("PushNotificationReceiver", "   type: "
                    + pushType + " circleId: " + circleId + " subjectId: " + id);

            // The full field dump goes only to the debug log; String.format prints any missing
            // value as "null".
            DebugLog.log("PushNotificationReceiver", String.format(" header: %s,"
                    + " message: %s, type: %s, subjectId: %s, extra: %s, "
                    + "circleId: %s, groupId: %s, secondaryType: %s", pushMessageHeader,
                    pushMessage, pushType, id, extra, circleId, groupId, pushTypeInner));
            // The constructor order differs from the reading order: header comes before message,
            // and the subject id is second to last, just before the extra.
            PushNotificationMessage pushNotificationMessage = new PushNotificationMessage(
                    pushMessageHeader, pushMessage, pushType, pushTypeInner, circleId,
                    groupId, id, extra);
            handlePush(context, pushNotificationMessage);
        }
    }
}
