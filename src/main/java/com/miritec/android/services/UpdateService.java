/*
 * Keeps the locally cached circles, members and places in step with server data and announces each
 * change through broadcasts limited to this app's package. Callers use the static helpers, which
 * build an intent and start this service; onStartCommand matches the action suffix and either
 * applies the data at once (add, update and remove circle, member updates) or sends a request for
 * all circles, one circle or a circle's places. Each start id is queued in pendingStartIds and
 * released through taskDone, right away for inline work and later for requests, so the service can
 * stop itself while no client is bound. handleCircleUpdate is the central merge step: it compares
 * an incoming circle with the cached one, saves it only on change and picks the broadcasts to
 * send. ResultReceivers passed with a request are kept per request kind and told success or
 * failure, which lets the await methods block until a result arrives.
 */
package com.miritec.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.data.BroadcastIntents;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.FamilyMemberStore;
import com.miritec.android.data.SessionManager;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Places;
import com.miritec.android.models.gson.User;
import com.miritec.android.receivers.AppStatusReceiver;
import com.miritec.android.services.requestservice.GsonRequest;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateService extends Service
{
    private static final String TAG="UpdateService";
    /**
     * Action and extra constants are matched with endsWith in onStartCommand, so a sent action may
     * carry any prefix, such as the package name. The leading ".CustomIntent." or
     * ".UpdateService." segment keeps any one constant from being a suffix of another.
     */
    public static final String ACTION_REMOVE_CIRCLE=".CustomIntent.ACTION_REMOVE_CIRCLE";
    public static final String ACTION_UPDATE_CIRCLE=".CustomIntent.ACTION_UPDATE_CIRCLE";
    public static final String ACTION_CIRCLE_UPDATE_FAILED=".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED";
    public static final String ACTION_ADD_CIRCLE=".CustomIntent.ACTION_ADD_CIRCLE";
    public static final String ACTION_GET_ALL_CIRCLES=".CustomIntent.ACTION_GET_ALL_CIRCLES";
    public static final String ACTION_CIRCLES_UPDATED=".CustomIntent.ACTION_CIRCLES_UPDATED";
    public static final String ACTION_CIRCLE_ADDED=".CustomIntent.ACTION_CIRCLE_ADDED";
    public static final String ACTION_CIRCLE_UPDATED=".CustomIntent.ACTION_CIRCLE_UPDATED";
    public static final String ACTION_ACTIVE_CIRCLE_UPDATED=".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED";
    public static final String ACTION_CIRCLE_NO_CHANGE=".CustomIntent.ACTION_CIRCLE_NO_CHANGE";
    public static final String ACTION_ACTIVE_CIRCLE_NO_CHANGE=".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE";
    public static final String ACTION_GET_ACTIVE_CIRCLE=".CustomIntent.ACTION_GET_ACTIVE_CIRCLE";
    public static final String ACTION_GET_CIRCLE=".CustomIntent.ACTION_GET_CIRCLE";
    public static final String ACTION_SELF_MEMBER_UPDATED=".CustomIntent.ACTION_SELF_MEMBER_UPDATED";
    public static final String ACTION_MEMBER_UPDATED=".UpdateService.ACTION_MEMBER_UPDATED";
    public static final String ACTION_UPDATE_MEMBER=".UpdateService.ACTION_UPDATE_MEMBER";
    public static final String ACTION_UPDATE_SELF_MEMBER=".UpdateService.ACTION_UPDATE_SELF_MEMBER";
    public static final String ACTION_ACTIVE_MEMBER_UPDATED=".UpdateService.ACTION_ACTIVE_MEMBER_UPDATED";
    public static final String ACTION_PLACES_UPDATED=".UpdateService.ACTION_PLACES_UPDATED";
    public static final String ACTION_GET_PLACES=".UpdateService.ACTION_GET_PLACES";
    public static final String ACTION_ACTIVE_PLACES_UPDATED=".UpdateService.ACTION_ACTIVE_PLACES_UPDATED";
    /**
     * Result codes passed to ResultReceiver.send; the Bundle sent with them is always null.
     */
    public static final int MSG_TASK_COMPLETE=1;
    public static final int MSG_TASK_FAIL=2;
    public static final String EXTRA_RESULT_RECEIVER=".CustomIntent.EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_CIRCLES=".CustomIntent.EXTRA_CIRCLES";
    public static final String EXTRA_CIRCLE=".CustomIntent.EXTRA_CIRCLE";
    public static final String EXTRA_CIRCLE_ID=".CustomIntent.EXTRA_CIRCLE_ID";
    public static final String EXTRA_LOCATION_ONLY="EXTRA_LOCATION_ONLY";
    public static final String EXTRA_MEMBER="EXTRA_MEMBER";
    /**
     * All delays are in milliseconds. RETRY_DELAY_DEFAULT and RETRY_DELAY_MAX bound the doubling
     * backoff in scheduleRetry, while RETRY_QUICKLY, RETRY_SLOWLY and RETRY_IMMEDIATELY_COUNT
     * drive nextRetryDelay.
     */
    private static final int RETRY_DELAY_DEFAULT=1000;
    private static final int RETRY_DELAY_MAX=60000;
    private static final int RETRY_IMMEDIATELY_COUNT=3;
    private static final int RETRY_QUICKLY=5000;
    private static final int RETRY_SLOWLY=15000;
    /**
     * Static, so the current backoff is shared by every instance and survives the service being
     * destroyed and recreated in the same process.
     */
    private static int retryDelay=RETRY_DELAY_DEFAULT;
    CircleDataManager circleStore;
    /**
     * Receivers waiting for the next all-circles, active-circle or places result; they are cleared
     * only after a successful result.
     */
    ArrayList<ResultReceiver> allCirclesReceivers=new ArrayList<ResultReceiver>();
    ArrayList<ResultReceiver> activeCircleReceivers=new ArrayList<ResultReceiver>();
    ArrayList<ResultReceiver> placesReceivers=new ArrayList<ResultReceiver>();
    private AlarmManager alarmManager;
    private boolean bound=false;
    /**
     * Start ids in arrival order; taskDone removes the oldest, so every onStartCommand call needs
     * exactly one matching taskDone.
     */
    private final ArrayList<Integer> pendingStartIds=new ArrayList<Integer>();
    private int retryCount=0;
    private final IBinder binder=new LocalBinder();
    private SessionManager userStore;
    private com.android.volley.p requestQueue;
    private HandlerThread volleyThread;
    private NotificationCenterHelper notificationCounter;

    /**
     * Creates the intent that asks the service to refresh the active circle.
     * 
     * @return The service intent.
     */
    public static Intent getActiveCircleIntent(Context context)
    {
        // Builds the intent without starting the service and without a receiver, so no result is
        // reported back.
        return createGetActiveCircleIntent(context, (ResultReceiver) null);
    }

    public static Intent createGetActiveCircleIntent(Context context, ResultReceiver receiver)
    {
        Intent serviceIntent = new Intent(context, UpdateService.class);
        // The action is prefixed with the package name; onStartCommand still matches it because it
        // compares only the suffix.
        serviceIntent.setAction(context.getPackageName() + ACTION_GET_ACTIVE_CIRCLE);
        if (receiver != null)
        {
            serviceIntent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        }
        return serviceIntent;
    }

    public static void updateCircle(final Context context, final Circle circle)
    {
        final Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.setAction(context.getPackageName() + ACTION_UPDATE_CIRCLE);
        serviceIntent.putExtra(EXTRA_CIRCLE, circle);
        context.startService(serviceIntent);
    }

    public static void updateSelfMember(final Context ctx, final FamilyMember member)
    {
        // The intent is both explicit and restricted to this app's package, and the member goes
        // out unchanged as a self-member broadcast.
        final Intent intent = new Intent(ctx, UpdateService.class).setPackage(ctx.getPackageName());
        intent.setAction(ctx.getPackageName() + ACTION_UPDATE_SELF_MEMBER);
        intent.putExtra(EXTRA_MEMBER, member);
        ctx.startService(intent);
    }

    public static void removeCircle(final Context context, final String circleId)
    {
        final Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.setAction(context.getPackageName() + ACTION_REMOVE_CIRCLE);
        serviceIntent.putExtra(EXTRA_CIRCLE_ID, circleId);
        context.startService(serviceIntent);
    }

    public static void getPlaces(final Context ctx, final String circleId, final ResultReceiver receiver)
    {
        final Intent intent = new Intent(ctx, UpdateService.class);
        // The action carries no package prefix, unlike the other helpers; it still matches in
        // onStartCommand because the check is endsWith.
        intent.setAction(ACTION_GET_PLACES);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        if (receiver != null)
        {
            intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        }
        ctx.startService(intent);
    }
    
    public static void syncContacts(final Context ctx, final String userId, final String circleId) {
        // Nothing is started when either id is null or empty, since TextUtils.isEmpty treats both
        // cases alike.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(circleId)) {
            ContactsSyncService.startSync(ctx, userId, circleId);
        }
    }

    private void broadcastCircleAdded(final Circle circle)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_CIRCLE_ADDED);
        // Restricting the broadcast to this package keeps other apps from receiving circle data.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CIRCLE, circle);
        sendBroadcast(intent);
    }

    private void broadcastCircleUpdated(final Circle circle, final boolean locationOnly)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_CIRCLE_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CIRCLE, circle);
        intent.putExtra(EXTRA_CIRCLE_ID, circle.getId());
        intent.putExtra(EXTRA_LOCATION_ONLY, locationOnly);
        sendBroadcast(intent);
        // The same intent is sent a second time with only its action changed, so listeners for the
        // active circle get identical extras, locationOnly included.
        if (BroadcastHelper.isActiveCircle(this, circle))
        {
            intent.setAction(getPackageName() + ACTION_ACTIVE_CIRCLE_UPDATED);
            sendBroadcast(intent);
        }
    }

    private void broadcastCirclesUpdated(final Circles circles)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_CIRCLES_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CIRCLES, circles);
        sendBroadcast(intent);
    }

    private void broadcastMemberUpdated(final FamilyMember member)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_MEMBER_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_MEMBER, member);
        sendBroadcast(intent);

        // The user id is the receiver of equals, so it must be non-null here; the second broadcast
        // goes only when the member is the signed-in user.
        if (userStore.getUserId().equals(member.getId()))
        {
            intent.setAction(getPackageName() + ACTION_ACTIVE_MEMBER_UPDATED);
            sendBroadcast(intent);
        }
    }

    private void broadcastCircleUpdateFailed(final String id)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_CIRCLE_UPDATE_FAILED);
        intent.setPackage(getPackageName());
        // When the id is null the extra is left out, so receivers must cope with a failure that
        // names no circle.
        if (id != null)
        {
            intent.putExtra(EXTRA_CIRCLE_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Reports the refresh outcome to circleStore first, then to every waiting receiver. On failure
     * the list is kept, so the same receivers hear again on a later result; on success it is
     * emptied so each caller is told only once.
     */
    private void notifyReceivers(final ArrayList<ResultReceiver> clearedReceivers, final boolean success)
    {
        if (success)
        {
            circleStore.onRefreshSucceeded();
        }
        else
        {
            circleStore.onRefreshFailed();
        }
        for (final ResultReceiver receiver : clearedReceivers)
        {
            receiver.send(success ? MSG_TASK_COMPLETE : MSG_TASK_FAIL, null);
        }
        if (success)
        {
            clearedReceivers.clear();
        }
    }

    private boolean hasPendingTasks()
    {
        return !pendingStartIds.isEmpty();
    }

    /**
     * Call when a task has been handled and its result broadcast.
     */
    final void taskDone()
    {
        // Pops the oldest start id. stopSelf(int) stops the service only if that id is still the
        // most recent start, so a start that arrived later keeps it running.
        if (!pendingStartIds.isEmpty())
        {
            try
            {
                final int zero = pendingStartIds.remove(0);
                // While a client is bound the service stays alive, and the id is only dropped from
                // the queue.
                if (!bound)
                {
                    stopSelf(zero);
                }
            }
            catch (final NullPointerException npe)
            {
                // Why can the zeroth element be null?
                Logger.d(TAG, "Zeroth element was null");
                stopSelf();
            }
        }
        else
        {
            // Reached when taskDone outnumbers start commands; the service then stops
            // unconditionally.
            Logger.d(TAG, "UpdateService: taskDone called too many times");
            stopSelf();
        }
    }

    /*
     * Refreshes the active circle and blocks until the request reports back.
     */
    public static void awaitCircleRefresh(final Context context)
    {
        // Blocks the calling thread until the service answers. It must not run on the main thread:
        // onStartCommand runs there, so the request would never start while this thread waits.
        final AtomicBoolean requestFinished = new AtomicBoolean(false);
        // With a null Handler, onReceiveResult runs on whichever thread calls send, so it can fire
        // while this thread is parked in wait.
        requestCircles(context, new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                synchronized (requestFinished)
                {
                    requestFinished.set(true);
                    requestFinished.notifyAll();
                }
            }
        });

        synchronized (requestFinished)
        {
            // The flag is checked under the lock before waiting, so a result that arrived before
            // this point is not missed and the method returns at once.
            if (!requestFinished.get())
            {
                try
                {
                    requestFinished.wait();
                }
                catch (final InterruptedException e)
                {
                    // On interrupt the method returns without a result; callers cannot tell this
                    // apart from a completed refresh.
                    Logger.d(TAG, "interrupted");
                }
            }
        }
    }

    /**
     * Refreshes the active circle.
     */
    public static void requestCircles(final Context context, final ResultReceiver receiver)
    {
        // If no active circle id is set, onStartCommand answers this receiver with MSG_TASK_FAIL
        // at once.
        context.startService(createGetActiveCircleIntent(context, receiver));
    }

    public static void updateMember(final Context context, final FamilyMember member)
    {
        final Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.setAction(context.getPackageName() + ACTION_UPDATE_MEMBER);
        serviceIntent.putExtra(EXTRA_MEMBER, member);
        context.startService(serviceIntent);
    }

    public static void getCircle(final Context context, final String circleId)
    {
        final Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.setAction(context.getPackageName() + ACTION_GET_CIRCLE);
        serviceIntent.putExtra(EXTRA_CIRCLE_ID, circleId);
        context.startService(serviceIntent);
    }

    private void broadcastCircleNoChange(final Circle circle)
    {
        final Intent intent = new Intent(getPackageName() + ACTION_CIRCLE_NO_CHANGE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CIRCLE, circle);
        sendBroadcast(intent);
    }

    /**
     * Updates the member in every circle that contains it, then broadcasts
     * the member.
     * 
     * @param member
     */
    private void handleMemberUpdate(final FamilyMember member)
    {
        // Each circle holding the member gets the new copy and then passes through
        // handleCircleUpdate, which saves and broadcasts it only if something changed.
        for (final Circle circle : circleStore.getCircles())
        {
            if (circle.hasFamilyMember(member.getId()))
            {
                circle.addOrUpdateFamilyMember(member);
                handleCircleUpdate(circle);
            }
        }
        // Regardless broadcast the member as it might not reside in any circle.
        broadcastMemberUpdated(member);
    }

    private void fetchCircle(final String id)
    {
        // Sends the request built by createCircleRequest; its listeners handle the outcome, and
        // the start id stays pending meanwhile.
        requestQueue.a(createCircleRequest(id));
    }

    private GsonRequest<Circle> createCircleRequest(final String id)
    {
        final String url = "https://api.example/v3/circles/" + id;

        // Both listeners receive the circle id, so a response or error can be tied to the circle
        // that was asked for.
        return new GsonRequest<Circle>(this, 0, url, true, Circle.class, ApiClient.getInstance(this).getHeaders(),
            ApiClient.getDefaultHeaders(), new CircleSuccessListener(this, id), new CircleErrorListener(this, id));
    }

    public static void ensureCirclesLoaded(final Context context)
    {
        final Circle activeCircle = CircleDataManager.getInstance(context).getActiveCircle();
        // Blocks, as awaitCircleRefresh does, only when there is no active circle or it is not
        // initialized yet; otherwise it returns at once.
        if (activeCircle == null || !activeCircle.isInitialized())
        {
            // Refresh circles
            awaitCircleRefresh(context);
        }
    }

    public static void requestPlaces(final Context ctx, final String circleId)
    {
        // Passing a null receiver means the places fetch reports back only through broadcasts.
        getPlaces(ctx, circleId, null);
    }

    private void broadcastPlacesUpdated(final Circle circle)
    {
        Intent intent = new Intent(getPackageName() + ACTION_PLACES_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CIRCLE, circle);
        sendBroadcast(intent);
        
        // As with circle updates, the same intent is resent with the active-places action when the
        // circle is the active one.
        if (BroadcastHelper.isActiveCircle(this, circle))
        {
            intent.setAction(getPackageName() + ACTION_ACTIVE_PLACES_UPDATED);
            sendBroadcast(intent);
        }
    }

    private void broadcastSelfMemberUpdated(final FamilyMember member)
    {
        // The member is put under the literal key ".CustomIntent.EXTRA_MEMBER", not EXTRA_MEMBER,
        // so receivers must read that key.
        final Intent intent = BroadcastIntents.createIntent(this, ACTION_SELF_MEMBER_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(".CustomIntent.EXTRA_MEMBER", member);
        sendBroadcast(intent);
    }

    private void fetchPlaces(final String circleId)
    {
        requestQueue.a(createPlacesRequest(circleId));
    }

    private GsonRequest<Places> createPlacesRequest(final String circleId)
    {
        // The circle id is formatted into the path; the success listener gets it too, but the
        // error listener does not.
        return new GsonRequest<>(this, 
            0, 
            String.format("https://api.example/v3/circles/%s/places", circleId), 
            true, 
            Places.class, 
            ApiClient.getInstance(this).getHeaders(), 
            ApiClient.getDefaultHeaders(), 
            new PlacesSuccessListener(this, circleId), new PlacesErrorListener(this));
    }

    private void fetchCircles()
    {
        requestQueue.a(createCirclesRequest());
    }

    public static void requestAllCircles(final Context ctx)
    {
        final Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(ctx.getPackageName() + UpdateService.ACTION_GET_ALL_CIRCLES);
        ctx.startService(intent);
    }
    
    /**
     * Merges an incoming circle into the cache. Early returns skip every later step,
     * markCircleUpdated included: a circle that Circle.isEmpty rejects, a missing cache, or a
     * circle without the signed-in user.
     */
    private void handleCircleUpdate(Circle circle)
    {
        final Circles cachedCircles = circleStore.getCircles();

        // Circle data is broken
        if (Circle.isEmpty(circle) || cachedCircles == null)
        {
            return;
        }

        boolean circleChanged = false;
        boolean membersChanged = false;
        boolean locationChanged = false;
        boolean placesChanged = false;

        if (!circle.hasFamilyMember(userStore.getUserId()))
        {
            // The user is not a member of this circle
            return;
        }

        // Sorting before comparison lets two circles with the same members in a different order
        // compare by their sorted order.
        circle.sortFamily(this, true);

        final String circleId = circle.getId();
        final Circle oldCircle = cachedCircles.get(circleId);

        circleChanged = !circle.equals(oldCircle);

        List<FamilyMember> familyMembers = circle.getFamilyMembers();
        // Without a cached copy only the places flag is set below, so the members are neither
        // saved nor compared.
        if (oldCircle != null)
        {
            List<FamilyMember> oldFamilyMembers = oldCircle.getFamilyMembers();
            // Quick check - if size of family is different, store all the
            // received family data
            membersChanged = familyMembers.size() != oldFamilyMembers.size();
            // With equal sizes each member is saved with its circleId set and compared one by one.
            // A member counts as located-only when it equals its old copy except for location; for
            // example, three unchanged members, one of whom moved, set locationChanged but not
            // membersChanged.
            if (!membersChanged)
            {
                int i = 0;
                for (int familySize = familyMembers.size(); i < familySize; i++)
                {
                    FamilyMember member = familyMembers.get(i);
                    member.circleId = circleId;
                    FamilyMemberStore.getInstance(this).saveMember(member);

                    FamilyMember oldMember = oldCircle.getFamilyMember(member.getId());
                    // Member is new or has changed.
                    if (oldMember == null || !member.equals(oldMember, false))
                    {
                        membersChanged = true;
                    }
                    else if (!BroadcastHelper.locationsEqual(member.location, oldMember.location))
                    {
                        locationChanged = true;
                    }
                }
            }
            else
            {
                // With a different size every member is saved without a per-member comparison,
                // since membersChanged is already true.
                for (FamilyMember member : familyMembers)
                {
                    FamilyMemberStore.getInstance(this).saveMember(member);
                }
            }

            // Keep the cached places when the update carries none
            if (!circle.hasPlacesData() && oldCircle.hasPlacesData())
            {
                circle.setPlaces(oldCircle.getPlaces());
            }
            else
            {
                placesChanged = !circle.getPlaces().equals(oldCircle.getPlaces());
            }
        }
        else if (circle.hasPlacesData())
        {
            // A circle seen for the first time counts as having changed places only when it
            // already carries places data.
            placesChanged = true;
        }

        try
        {
            // Refresh the local unread count when the circle reports more
            if (circle.getUnreadNotifications() > this.notificationCounter.getUnreadCount(circleId))
            {
                this.notificationCounter.refreshUnreadCount(circleId);
            }
        }
        catch (SQLiteException e)
        {
            // A database error is reported without rethrowing, so the merge goes on.
            Life360SilentException.report(e);
        }

        // Marked on every merge that gets this far, whether or not anything changed.
        circleStore.markCircleUpdated();

        if (!circleChanged && !membersChanged && !locationChanged && !placesChanged)
        {
            // No changes to the circle apparently
            broadcastCircleNoChange(circle);

            if (BroadcastHelper.isActiveCircle(this, circle))
            {
                // The active no-change broadcast carries no extras at all, unlike the per-circle
                // one above.
                broadcastActiveCircleNoChange();
            }
        }
        else
        {
            // Circle has changes - replace the old one
            circleStore.saveCircle(circle);

            // Broadcast the update, and again for the active circle
            broadcastCircleUpdated(circle, !membersChanged && locationChanged);

            // && binds tighter than ||, so the size comparison is made only when an old circle
            // exists; a location-only change alone does not trigger this call.
            if (circleChanged || placesChanged || oldCircle != null
                && circle.getFamilyMembers().size() != oldCircle.getFamilyMembers().size())
            {
                SwrveManager.onCircleChanged(getApplicationContext());
            }
            if (placesChanged)
            {
                broadcastPlacesUpdated(circle);
            }
        }

        // Fetches places whenever they are still missing after the merge; this starts a separate
        // service command.
        if (!circle.hasPlacesData())
        {
            // If there was no places data - go and fetch the places
            requestPlaces(this, circleId);
        }
        
        final String userId = userStore.getUserId();

        // Contacts sync
        
        if (circleStore.getContactsSyncState(circleId) < 0) {
            syncContacts(this, userId, circleId);
        }

        // Analytics records the active circle only on its first full load, that is when no
        // initialized copy was cached before.
        if (oldCircle == null || !oldCircle.isInitialized())
        {
            if (TextUtils.equals(circleStore.getActiveCircleId(), circle.getId()))
            {
                Analytics.trackActiveCircle(userStore, circle);
            }
        }
    }

    private GsonRequest<Circles> createCirclesRequest()
    {
        return new GsonRequest<>(this, 0, "https://api.example/v3/circles", true, Circles.class, ApiClient.getInstance(this).getHeaders(), ApiClient.getDefaultHeaders(),
            new CirclesSuccessListener(this), new CirclesErrorListener(this));
    }

    /**
     * Fetches all circles and blocks until the request reports back.
     */
    public static void awaitAllCircles(final Context context)
    {
        // Behaves like awaitCircleRefresh but for all circles, and with the same rule of never
        // being called on the main thread.
        final AtomicBoolean requestFinished = new AtomicBoolean(false);

        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ACTION_GET_ALL_CIRCLES);
        intent.putExtra(EXTRA_RESULT_RECEIVER, new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                synchronized (requestFinished)
                {
                    requestFinished.set(true);
                    requestFinished.notifyAll();
                }
            }
        });
        context.startService(intent);

        synchronized (requestFinished)
        {
            // As in awaitCircleRefresh, the flag check under the lock catches a result that
            // arrived before the wait.
            if (!requestFinished.get())
            {
                try
                {
                    requestFinished.wait();
                }
                catch (final InterruptedException e)
                {
                    Logger.d(TAG, "interrupted");
                }
            }
        }
    }

    private void handleCircleRemoved(final String circleId)
    {
        // The updated list is broadcast only when circleStore reports that it removed something.
        if (circleStore.removeCircle(circleId))
        {
            broadcastCirclesUpdated(circleStore.getCircles());
        }

        // If that is the last circle, then we need to restore
        // circles from server
        if (!circleStore.hasCircles())
        {
            requestAllCircles(this);
        }
    }

    /**
     * Returns RETRY_QUICKLY for the first three calls after retryCount is reset, then
     * RETRY_SLOWLY: counts 0, 1 and 2 give 5000, and from count 3 on each call gives 15000. Only
     * onRebind resets the count.
     */
    final int nextRetryDelay()
    {
        int delay = RETRY_SLOWLY;
        if (retryCount < RETRY_IMMEDIATELY_COUNT)
        {
            delay = RETRY_QUICKLY;
            retryCount++;
        }
        return delay;
    }

    /**
     * Fetches all circles and blocks until the request reports back.
     */
    public static void awaitAllCirclesSync(final Context context)
    {
        // Same blocking flow as awaitAllCircles: it starts an all-circles fetch and waits on the
        // flag until the receiver fires or the thread is interrupted.
        final AtomicBoolean requestFinished = new AtomicBoolean(false);

        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ACTION_GET_ALL_CIRCLES);
        intent.putExtra(EXTRA_RESULT_RECEIVER, new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                synchronized (requestFinished)
                {
                    requestFinished.set(true);
                    requestFinished.notifyAll();
                }
            }
        });
        context.startService(intent);

        synchronized (requestFinished)
        {
            if (!requestFinished.get())
            {
                try
                {
                    requestFinished.wait();
                }
                catch (final InterruptedException e)
                {
                    Logger.d(TAG, "interrupted");
                }
            }
        }
    }

    /**
     * Stores an added circle and broadcasts it if the user is a member of it.
     */
    private void handleCircleAdded(final Circle circle)
    {
        // A circle without the signed-in user is dropped silently, with no broadcast.
        if (circle.hasFamilyMember(userStore.getUserId()))
        {
            // Yes, user is a member of that circle
            circleStore.saveCircle(circle);
            // The full list goes out before the single added circle, so by the time the
            // circle-added broadcast is sent the list broadcast reflects the new circle.
            broadcastCirclesUpdated(circleStore.getCircles());
            broadcastCircleAdded(circle);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // First binds reuse onRebind, so a first bind and a later rebind run the same start-up
        // steps.
        onRebind(intent);
        return binder;
    }

    @Override
    public void onCreate()
    {
        // Requests run on a private thread instead of the main thread
        volleyThread = new HandlerThread("VolleyThread");
        volleyThread.start();
        requestQueue = com.android.volley.toolbox.u.a(this, new Handler(volleyThread.getLooper()));
        userStore = SessionManager.getInstance(this);
        circleStore = CircleDataManager.getInstance(this);
        notificationCounter = NotificationCenterHelper.getInstance(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    @Override
    public void onDestroy()
    {
        requestQueue.b();
        volleyThread.quit();
        // The cached circles are cleared on destroy, so the cache does not outlive the service.
        circleStore.clearCircles();
    }

    @Override
    public void onRebind(Intent intent)
    {
        // The local copy shadows the field and keeps the previous state, so the refresh below runs
        // only on an unbound-to-bound change, not on every bind.
        final boolean bound = this.bound;
        this.bound = true;
        if (!bound)
        {
            retryCount = 0; // Start fresh when your client unbinds and rebinds.

            if (User.isAuthenticated(this))
            {
                // Unauthenticated users get no fetch, though AppStatusReceiver is still told about
                // the bind.
                requestAllCircles(this);
            }
            AppStatusReceiver.onServiceBound(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded before any work, so each path either calls taskDone below or leaves the id
        // pending for a later taskDone.
        pendingStartIds.add(Integer.valueOf(startId));

        boolean hasAction = false;
        // Without an authenticated user no action runs; any receiver is told of failure, and the
        // start id is released below.
        if (intent != null && User.isAuthenticated(this))
        {
            ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            String action = intent.getAction();

            if (action != null)
            {
                if (action.endsWith(ACTION_ADD_CIRCLE))
                {
                    final Circle circle = intent.getParcelableExtra(EXTRA_CIRCLE);
                    handleCircleAdded(circle);
                }
                else if (action.endsWith(ACTION_UPDATE_CIRCLE))
                {
                    final Circle circle = intent.getParcelableExtra(EXTRA_CIRCLE);
                    handleCircleUpdate(circle);
                }
                else if (action.endsWith(ACTION_REMOVE_CIRCLE))
                {
                    final String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
                    handleCircleRemoved(circleId);
                }
                else if (action.endsWith(ACTION_GET_ALL_CIRCLES))
                {
                    // Save the receiver to be notified once circles have been
                    // refreshed
                    if (receiver != null)
                    {
                        allCirclesReceivers.add(receiver);
                    }
                    // hasAction marks work that finishes later, so taskDone is not called here and
                    // the start id stays pending.
                    hasAction = true;
                    // Fetch the circles
                    fetchCircles();
                }
                else if (action.endsWith(ACTION_GET_ACTIVE_CIRCLE))
                {
                    // Save the receiver to be notified once circles have been
                    // refreshed
                    if (receiver != null)
                    {
                        activeCircleReceivers.add(receiver);
                    }
                    // With no active circle id, no request is sent, the receiver is told the task
                    // failed, and the start id is released below.
                    final String circleId = circleStore.getActiveCircleId();
                    if (circleId != null)
                    {
                        hasAction = true;
                        fetchCircle(circleId);
                    }
                    else if (receiver != null)
                    {
                        // The receiver is removed again before it is failed, so it is not told a
                        // second time when another active-circle result arrives.
                        activeCircleReceivers.remove(receiver);
                        receiver.send(MSG_TASK_FAIL, null);
                    }
                }
                else if (action.endsWith(ACTION_GET_CIRCLE))
                {
                    final String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
                    // A missing circle id leaves hasAction false, so the start is released without
                    // a request or a broadcast.
                    if (circleId != null)
                    {
                        hasAction = true;
                        fetchCircle(circleId);
                    }
                }
                else if (action.endsWith(ACTION_UPDATE_MEMBER))
                {
                    final FamilyMember member = intent.getParcelableExtra(EXTRA_MEMBER);
                    handleMemberUpdate(member);
                }
                else if (action.endsWith(ACTION_GET_PLACES))
                {
                    // Save the receiver to be notified once places have been
                    // refreshed
                    if (receiver != null)
                    {
                        placesReceivers.add(receiver);
                    }
                    // Unlike the circle cases, the circle id is not checked for null before the
                    // request is built.
                    hasAction = true;
                    String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
                    fetchPlaces(circleId);
                }
                else if (action.endsWith(ACTION_UPDATE_SELF_MEMBER))
                {
                    final FamilyMember member = intent.getParcelableExtra(EXTRA_MEMBER);
                    // This only relays the member as a broadcast; neither the cache nor the stored
                    // members change.
                    broadcastSelfMemberUpdated(member);
                }
            }
        }
        else if (intent != null)
        {
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            if (receiver != null)
            {
                receiver.send(MSG_TASK_FAIL, null);
            }
        }

        // Inline actions, rejected intents and unknown actions all finish here.
        if (!hasAction)
        {
            taskDone();
        }
        // This will cause service to restart if it is shut down
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Clearing the flag lets taskDone stop the service on its next call, and it stops at once
        // here if nothing is pending.
        bound = false;

        AppStatusReceiver.onServiceUnbound(this);
        if (!hasPendingTasks())
        {
            stopSelf();
        }
        // Return true to fire onRebind on next bind().
        return true;
    }

    public class LocalBinder extends Binder
    {
    }

    private boolean hasActiveRequests()
    {
        // Any waiting receiver counts as an active request, whichever list it is in.
        return !activeCircleReceivers.isEmpty() || !allCirclesReceivers.isEmpty() || !placesReceivers.isEmpty();
    }

    /**
     * Schedules a retry while bound, or while receivers wait for a result.
     * A reset uses the given delay and restores the default backoff.
     */
    private void scheduleRetry(final Intent intent, final int retryDelay, final boolean reset)
    {
        // A reset retry is scheduled only while bound; a backoff retry is also scheduled when
        // receivers are waiting.
        boolean shouldSchedule = bound;
        if (!shouldSchedule && !reset)
        {
            shouldSchedule = hasActiveRequests();
        }

        if (shouldSchedule)
        {
            if (reset)
            {
                UpdateService.retryDelay = RETRY_DELAY_DEFAULT;
            }

            // A reset uses the delay passed in, which shadows the static field, while a backoff
            // retry uses the shared static delay.
            final long next = System.currentTimeMillis() + (reset ? retryDelay : UpdateService.retryDelay);

            // Request code 0 with a one-shot flag, plus the cancel, leaves at most one pending
            // alarm for a matching intent. RTC alarms do not wake a sleeping device.
            final PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC, next, pendingIntent);

            if (!reset)
            {
                // Set up the backoff scheme
                UpdateService.retryDelay = UpdateService.retryDelay * 2 < RETRY_DELAY_MAX ? UpdateService.retryDelay * 2 : RETRY_DELAY_MAX;
            }
        }
    }

    public static Intent getAllCirclesIntent(final Context context)
    {
        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ACTION_GET_ALL_CIRCLES);
        return intent;
    }

    private void broadcastActiveCircleNoChange()
    {
        final Intent intent = new Intent(getPackageName() + ACTION_ACTIVE_CIRCLE_NO_CHANGE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private boolean isActiveCircle(final String circleId)
    {
        final String activeCircleId = circleStore.getActiveCircleId();
        // Null-safe: with no active circle id it returns false even when circleId is also null.
        return activeCircleId != null && activeCircleId.equals(circleId);
    }
}
