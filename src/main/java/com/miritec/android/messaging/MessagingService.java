/*
 * Keeps a messaging client alive in the background. It subscribes through PubNub to a per-user
 * channel group, turns pushed thread, message, read-receipt and typing events into MessageStore
 * writes, and reports changes through package-restricted broadcasts and circle notifications.
 * After every connect or reconnect it lists the group's channels and refreshes each one, from
 * PubNub history or, when no recent server time is known, from REST calls. Incoming events and
 * history work run on a dedicated HandlerThread, while outgoing sends run on a shared background
 * executor; the static starters, network fetches and reconnects all share one reference-counted
 * partial wake lock. Bound clients call the public send, delete and read methods through
 * LocalBinder, and the service stops itself once unbound and idle for five minutes, checked by an
 * alarm that comes back through onStartCommand.
 */
package com.miritec.android.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.KeyboardPresence;
import com.miritec.android.core.models.MessageReadReceipt;
import com.miritec.android.core.models.Messages;
import com.miritec.android.core.models.gson.CheckinReactionRequest;
import com.miritec.android.core.models.gson.Message;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.core.models.gson.MessageThreads;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.messaging.photo.PhotoSaver;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.shared.NotificationCanceller;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.BitmapDecoder;
import com.miritec.android.shared.utils.CopyableList;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.FileUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NotificationBuilder;
import com.miritec.android.shared.utils.ParticipantMap;
import com.miritec.android.shared.utils.WakeLockHandler;
import com.miritec.utils360.NotificationCallbacks;
import com.miritec.utils360.error.ErrorReporter;
import com.miritec.utils360.checks.Preconditions;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs both as a started service (static start helpers and the alarm intent) and as a bound one
 * (LocalBinder). Most fields are created in onCreate and stay null when messaging is disabled,
 * which is why the teardown paths check them for null.
 */
public class MessagingService extends Service {
    private static final String TAG = "MessagingService";
    /**
     * Minimum gap in milliseconds between two notifications for the same circle;
     * sendMessageNotification defers one retry for calls that fall inside this window.
     */
    private static final long MESSAGE_NOTIFY_THROTTLE = 5 * 1000;
    /**
     * Static, so the static start helpers and the running instance acquire and release the same
     * lock. It is reference counted, so every acquire needs exactly one matching release.
     */
    private static PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();
    /**
     * Handles the REST thread list. Each thread goes through saveThread, and the circles of
     * changed threads are collected in a set, so each circle is broadcast and notified once even
     * when several of its threads changed.
     */
    private final Callback<MessageThreads> threadsCallback = new Callback<MessageThreads>() {
        @Override
        public void onResponse(Call<MessageThreads> call, Response<MessageThreads> response) {
            // A null body, as on an error status, or a missing thread list is ignored without
            // logging.
            MessageThreads messageThreads = response.body();
            if (messageThreads != null && messageThreads.threads != null) {
                if (messageThreads.threads.size() > 0) {
                    HashSet<String> updateCircles = new HashSet<String>();

                    for (MessageThread thread : messageThreads.threads) {
                        if (saveThread(thread)) {
                            updateCircles.add(thread.circleId);
                        }
                    }
                    for (String circleId : updateCircles) {
                        broadcastCircleUpdate(circleId);
                        notifyCircle(circleId);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Logger.error(TAG, "getThreads failed: " + t.toString());
            ErrorReporter.report(t);

            // A JsonSyntaxException means one malformed element broke parsing of the whole list.
            // The raw request lets rawThreadsCallback convert threads one at a time and keep the
            // valid ones.
            if (t instanceof JsonSyntaxException) {
                Logger.error(TAG, "  use fallback to get threads...");
                Life360Platform.getInterface(MessagingService.this).getAllMessageThreadsRaw().enqueue(rawThreadsCallback);
            }
        }
    };
    /**
     * Fallback parser: reads the body as text, takes its "threads" array and converts each element
     * separately, so a bad element is skipped instead of losing the full list.
     */
    private final Callback<ResponseBody> rawThreadsCallback = new Callback<ResponseBody>() {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                String json;
                try {
                    json = response.body().string();
                } catch (IOException e) {
                    Logger.error(TAG, "getRawThreads failed: " + e.toString());
                    return;
                }

                // Stays null when the body is not an object holding a "threads" array, and in that
                // case all further work is skipped.
                JSONArray threadsArray = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    threadsArray = jsonObject.getJSONArray("threads");
                } catch (JSONException e) {
                    Logger.error(TAG, "getRawThreads failed: " + e.toString());
                }

                if (threadsArray != null) {
                    HashSet<String> updateCircles = new HashSet<String>();

                    // Counts only elements that fail Gson conversion; elements that are not JSON
                    // objects are skipped without being counted. Example: 10 entries with 2
                    // conversion failures log "parsed: 8  Errors: 2".
                    int errorCount = 0;
                    for (int i = 0; i < threadsArray.length(); i++) {
                        JSONObject threadJson;
                        try {
                            threadJson = threadsArray.getJSONObject(i);
                        } catch (JSONException threadJse) {
                            Logger.error(TAG, "Json error on index: " + i);
                            continue;
                        }

                        MessageThread thread;
                        try {
                            thread = Life360Platform.getGson().fromJson(threadJson.toString(), MessageThread.class);
                        } catch (JsonSyntaxException cte) {
                            Logger.error(TAG, "Json Syntax error: " + cte.toString());
                            Logger.error(TAG, "    " + threadJson.toString());
                            errorCount++;
                            continue;
                        }

                        if (saveThread(thread)) {
                            updateCircles.add(thread.circleId);
                        }
                    }

                    for (String circleId : updateCircles) {
                        broadcastCircleUpdate(circleId);
                        notifyCircle(circleId);
                    }

                    Logger.debug(TAG, "getRawThreads threads parsed: " + (threadsArray.length() - errorCount) + "  Errors: "
                            + errorCount);
                }

            } else {
                Logger.error(TAG, "getRawThreads did not get a successful response");
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Logger.error(TAG, "getRawThreads failed: " + t.toString());
            ErrorReporter.report(t);
        }
    };
    /**
     * Listener for the user's channel-group subscription. Connect and reconnect both start a
     * channel listing so history can be caught up, and each live event is routed by the prefix of
     * its channel name.
     */
    private com.pubnub.api.Callback subscribeListener = new com.pubnub.api.Callback() {
        @Override
        public void connectCallback(String channel, Object message) {
            // Listing the group's channels leads to channelsListener, which refreshes every
            // channel, fetches the server time and ends any pending reconnect.
            pubnub.channelGroupListChannels(getUserChannel(), channelsListener);
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            pubnub.channelGroupListChannels(getUserChannel(), channelsListener);
        }

        @Override
        public void errorCallback(String channel, PubnubError status) {
            // A failed reconnect still has to return the wake-lock count taken in reconnect, or
            // that count would stay held.
            if (pendingReconnect) {
                pendingReconnect = false;
                releaseWakeLock(MessagingService.this);
            }
        }

        @Override
        public void successCallback(String channel, final Object message) {
            // Any live event moves the five-minute inactivity deadline forward.
            setActive(true);
            // When the device has just woken, checkTimeOffset has already started a resubscribe,
            // so this event is dropped. The channel listing that follows the reconnect fetches
            // history for each channel.
            if (checkTimeOffset()) {
                return;
            }
            // The text after the last bar of the channel name. Despite the local name, the
            // message, read-receipt and keyboard-presence handlers use it as a thread id. INVALID
            // channels fall through the switch unhandled.
            final String circleId = getIdFromChannel(channel);
            switch (getChannelType(channel)) {
                case THREADS:
                    handleThreadUpdate(channel, circleId, message);
                    break;
                case MESSAGES:
                    handleMessageUpdate(channel, circleId, message);
                    break;
                case READ_RECEIPTS:
                    handleReadReceipt(channel, circleId, message);
                    break;
                case KEYBOARD_PRESENCE:
                    handleKeyboardPresence(channel, circleId, message);
                    break;
            }
        }
    };
    /**
     * Receives the group's channel list after each connect or reconnect. It starts a refresh for
     * every thread, message and read-receipt channel, then asks PubNub for the server time and
     * ends a pending reconnect.
     */
    private com.pubnub.api.Callback channelsListener = new com.pubnub.api.Callback() {
        @Override
        public void successCallback(String channel, final Object message) {
            try {
                // Expects an object with a "channels" array of channel names. A malformed reply is
                // reported and the loop is skipped, but the time request below still runs.
                JSONObject jo = new JSONObject(message.toString());
                JSONArray ja = jo.getJSONArray("channels");
                int count = ja.length();
                for (int i = 0; i < count; i++) {
                    final String channel2 = ja.getString(i);
                    final String circleId = getIdFromChannel(channel2);
                    switch (getChannelType(channel2)) {
                        case THREADS:
                            refreshThreads(channel2, circleId);
                            break;
                        case MESSAGES:
                            refreshMessages(channel2, circleId);
                            break;
                        case READ_RECEIPTS:
                            refreshReadReceipts(channel2, circleId);
                            break;
                    }
                }
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
            // Posted to the handler thread, so it runs after the message and read-receipt
            // refreshes that were posted above have started.
            handler.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    pubnub.time(new com.pubnub.api.Callback() {
                        @Override
                        public void successCallback(String channel, Object message) {
                            // The reply text loses its first and last character before parsing,
                            // which is why it must be longer than two characters. The value counts
                            // 10,000,000 units per second, so the division gives seconds:
                            // 15000000000000000 becomes 1500000000.
                            String timeResult = message.toString();
                            if (timeResult.length() > 2) {
                                try {
                                    serverTimestamp = Long.parseLong(timeResult.substring(1, timeResult.length() - 1)) / 10000000L;
                                } catch (NumberFormatException e) {
                                    // Zero marks the server time as unknown, which makes the next
                                    // thread and message refreshes fall back to REST.
                                    serverTimestamp = 0L;
                                    Logger.error(TAG, e.getMessage());
                                }
                            } else {
                                serverTimestamp = 0L;
                            }
                        }
                    });
                    // The reconnect counts as done once the channel list has arrived. This returns
                    // the wake-lock count taken in reconnect, and clearing the flag makes sure it
                    // is returned only once.
                    if (pendingReconnect) {
                        pendingReconnect = false;
                        releaseWakeLock(MessagingService.this);
                    }
                }
            });
        }
    };
    /**
     * Handles PubNub history for a thread channel. The reply is an array whose first element holds
     * the entries; each entry is parsed as a MessageThread and saved the same way as a REST
     * thread.
     */
    private com.pubnub.api.Callback threadHistoryListener = new com.pubnub.api.Callback() {
        @Override
        public void successCallback(final String channel, final Object message) {
            handler.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray ja = new JSONArray(message.toString()).getJSONArray(0);
                        int resultCount = ja.length();

                        if (ja.length() > 0) {
                            HashSet<String> updateCircles = new HashSet<String>();
                            Gson gson = Life360Platform.getGson();
                            for (int i = 0, count = ja.length(); i < count; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                MessageThread thread = gson.fromJson(jo.toString(), MessageThread.class);
                                if (saveThread(thread)) {
                                    updateCircles.add(thread.circleId);
                                }
                            }

                            // a full history page: fetch all threads over REST as well
                            if (resultCount >= 100) {
                                fetchAllThreads();
                            }

                            for (String circleId : updateCircles) {
                                broadcastCircleUpdate(circleId);
                                notifyCircle(circleId);
                            }
                        }
                    } catch (JSONException e) {
                        // ignore bad results
                    }
                }
            });
        }
    };
    /**
     * Handles PubNub history for a "message|" channel. Each entry is saved under the thread id
     * taken from the channel name, and a single broadcast and notification follow only if at least
     * one entry was new to the store.
     */
    private com.pubnub.api.Callback messageHistoryListener = new com.pubnub.api.Callback() {
        @Override
        public void successCallback(final String channel, final Object message) {
            handler.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    // Strips the "message|" prefix; for example "message|t42" yields "t42".
                    final String threadId = channel.substring("message|".length());

                    try {
                        JSONArray ja = new JSONArray(message.toString()).getJSONArray(0);
                        int resultCount = ja.length();

                        if (ja.length() > 0) {
                            boolean newMessages = false;
                            Gson gson = Life360Platform.getGson();
                            for (int i = 0, count = ja.length(); i < count; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                // Once newMessages is true it stays true. saveMessage still runs
                                // for every entry because it is evaluated first in the condition.
                                if (saveMessage(gson, threadId, jo.toString()) || newMessages) {
                                    newMessages = true;
                                }
                            }

                            // For a page of 100 or more entries, the thread timestamp is set from
                            // the first entry of the page.
                            if (resultCount >= 10 && resultCount >= 100) {
                                Message first = gson.fromJson(ja.get(0).toString(), Message.class);
                                messageStore.updateThreadTimestamp(threadId, first.timestamp);
                            }

                            if (newMessages) {
                                broadcastThreadUpdate(threadId);
                                notifyThreadChanged(threadId);
                            }
                        }
                    } catch (JSONException e) {
                        // ignore bad results
                    }
                }
            });
        }
    };
    /**
     * Handles PubNub history for a "read-receipts|" channel. Receipts from other users are stored,
     * the current user's own receipts are skipped, and the thread named by the channel suffix gets
     * one update broadcast.
     */
    private com.pubnub.api.Callback readReceiptHistoryListener = new com.pubnub.api.Callback() {
        @Override
        public void successCallback(final String channel, final Object message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray ja = new JSONArray(message.toString()).getJSONArray(0);

                        // A Gson conversion error ends the rest of the page through the catch
                        // below, and receipts already saved stay saved.
                        Gson gson = new Gson();
                        for (int i = 0, count = ja.length(); i < count; i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            MessageReadReceipt readReceipt = gson.fromJson(jo.toString(), MessageReadReceipt.class);
                            if (SessionManager.getInstance(MessagingService.this).getUserId().equals(readReceipt.userId)) {
                                // ignore receipts from self
                            } else {
                                messageStore.saveReadReceipt(readReceipt);
                            }
                        }

                        // The thread update is broadcast even when the page was empty.
                        String threadId = channel.substring("read-receipts|".length());
                        broadcastThreadUpdate(threadId);
                    } catch (JSONException | JsonSyntaxException e) {
                        // ignore bad results
                    }
                }
            });
        }
    };
    private NotificationBuilder notification;
    /**
     * Push text from the extras of the latest start intent, or an empty string; it is passed on to
     * the circle notification.
     */
    private String pushMessage;
    // Typing Presence state
    private String activeThreadId;
    /**
     * Typing state per thread, kept only for the active thread. The map is also the lock for every
     * access to it, including the timer tasks and getTypingUsers.
     */
    private HashMap<String, CopyableList<KeyboardPresence>> typingPresences;
    // Messaging state
    private MessageStore messageStore;
    /**
     * Content URIs of photos whose send is still running on the background executor; all access
     * synchronizes on the set itself.
     */
    private HashSet<Uri> uploadingPhotos = new HashSet<>();
    /**
     * Reacts only to connectivity transitions: losing the network just clears the flag, and
     * regaining it forces a resubscribe. Repeated broadcasts with an unchanged state do nothing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = BatteryUtils.isConnected(MessagingService.this);
            if (connected && !isConnected) {
                // disconnected
                connected = false;
            } else if (!connected && isConnected) {
                // connected
                connected = true;
                reconnect();
            }
        }
    };
    // Service state
    private Pubnub pubnub;
    private BroadcastReceiver receiver;
    /**
     * Set by reconnect while its wake-lock count is held. Whichever comes first, the channel
     * listing or the subscribe error, clears it and releases that count.
     */
    private boolean pendingReconnect;
    /**
     * -1 means not yet measured; otherwise it holds the last seen elapsedRealtime minus
     * uptimeMillis, in milliseconds.
     */
    private long timeOffset = -1L;
    /**
     * elapsedRealtime of the last activity, or zero once marked inactive.
     */
    private long lastActivity;
    /**
     * True between onBind or onRebind and onUnbind; a bound service is never stopped for
     * inactivity.
     */
    private boolean bound;
    /**
     * Runs the typing-timeout tasks and is cancelled in onDestroy.
     */
    private Timer timer;
    // Cache
    private HashMap<String, String> circleIdCache;
    /**
     * Thread ids with a REST message fetch in flight. The lists stored as values are created
     * empty, and only the keys are read here.
     */
    private HashMap<String, ArrayList<Message>> pendingFetches;
    private WakeLockHandler handler;
    private HandlerThread handlerThread;
    /**
     * Per circle id, the elapsedRealtime of the last notification shown. The map is also the lock
     * around the throttle decision.
     */
    private final HashMap<String, Long> lastNotifyTimes = new HashMap<>();
    /**
     * Last known connectivity, seeded in onCreate and updated by connectivityReceiver.
     */
    private boolean connected;
    // Observers
    private com.pubnub.api.Callback noOpListener = new com.pubnub.api.Callback() {
    };
    /**
     * Server time in whole seconds from the last PubNub time call, or zero when unknown.
     */
    private long serverTimestamp = 0L;

    /**
     * Starts the service with no extras; see startWithExtras for how the wake lock is handed over.
     */
    public static void start(Context context) {
        startWithExtras(context, null);
    }

    public static void startWithExtras(Context context, Bundle bundle) {
        // Acquired before startService so the device stays awake until onStartCommand sees
        // ACTION_START and releases this count.
        acquireWakeLock(context);
        Intent intent = createIntent(context);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Actions carry the package name as a prefix, and onStartCommand matches only on the
        // suffix.
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_START");
        context.startService(intent);
    }

    /**
     * Binding also creates the service, and onBind then sends a start intent of its own.
     */
    public static void bind(Context context, ServiceConnection serviceConnection) {
        Intent intent = createIntent(context);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * Asks a running or newly created service to reload all threads over REST.
     */
    public static void updateThreads(Context context) {
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_UPDATE_THREADS");
        context.startService(intent);
    }

    /**
     * Routes logout through onStartCommand, which calls shutdown to stop PubNub and clear the
     * store.
     */
    public static void logout(Context context) {
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_DO_LOGOUT");
        context.startService(intent);

    }

    /**
     * Packs a check-in reaction into extras. onStartCommand drops it unless the circle, sender,
     * message id and place name are all non-empty; the thread id and receiver list are not checked
     * there.
     */
    public static void sendReaction(Context context, ReactionType reactionType, String circleId, String senderId, String checkInLocationAddress,
                                    String checkInMessageId, String checkInThreadId, ArrayList<String> receiverIds, int reaction) {
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_REACTION");
        intent.putExtra("EXTRA_REACTION_TYPE", reactionType);
        intent.putExtra("EXTRA_MESSAGE_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_MESSAGE_MEMBER_ID", senderId);
        intent.putExtra("EXTRA_MESSAGE_ID", checkInMessageId);
        intent.putExtra("EXTRA_MESSAGE_THREAD_ID", checkInThreadId);
        intent.putExtra("EXTRA_REACTION", reaction);
        intent.putExtra("EXTRA_PLACE_NAME", checkInLocationAddress);
        intent.putStringArrayListExtra("EXTRA_RECEIVER_IDS", receiverIds);
        context.startService(intent);
    }

    private static Intent createIntent(Context context) {
        return new Intent(context, MessagingService.class);
    }

    private static PowerManager.WakeLock getWakeLock(Context context) {
        // Double-checked creation so concurrent first callers share one lock instance.
        if (wakeLock == null) {
            synchronized (MessagingService.class) {
                if (wakeLock == null) {
                    wakeLock =
                            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    MessagingService.class.getName());
                    // With reference counting, each acquire pairs with one release, so one user of
                    // the lock does not end another user's hold.
                    wakeLock.setReferenceCounted(true);
                }
            }
        }
        return wakeLock;
    }

    private static void acquireWakeLock(Context context) {
        getWakeLock(context).acquire();
    }

    /**
     * Releases one count only while any is held; releasing a reference-counted lock with no count
     * left would throw.
     */
    private static void releaseWakeLock(Context context) {
        PowerManager.WakeLock lock = getWakeLock(context);
        if (lock.isHeld()) {
            lock.release();
        }
    }

    @Override
    public void onCreate() {
        // When messaging is turned off, the service stops right away and leaves the handler, store
        // and PubNub fields null; later lifecycle callbacks check for that.
        if (!SettingsPrefs.isMessagingEnabled(this)) {
            // service should not be running
            stopSelf();
            return;
        }

        // All event and history work is serialized on this thread. WakeLockHandler is built with
        // the shared wake lock, which its postWithWakeLock calls use.
        handlerThread = new HandlerThread("messaging");
        handlerThread.start();
        handler = new WakeLockHandler(handlerThread.getLooper(), getWakeLock(this));
        messageStore = MessageStore.getInstance(this);
        timer = new Timer();
        circleIdCache = new HashMap<String, String>();
        pendingFetches = new HashMap<String, ArrayList<Message>>();
        typingPresences = new HashMap<>();
        pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
        try {
            // Resume-on-reconnect is off; after a reconnect, the channel listing and history
            // fetches do the catching up instead.
            pubnub.setResumeOnReconnect(false);
            pubnub.setOrigin("example");
            // The auth key is the DensityUtils.sha1 digest of the stored access token. If the
            // digest algorithm is missing, the service reports it and stops.
            pubnub.setAuthKey(DensityUtils.sha1(SettingsPrefs.getAccessToken(this)));
            pubnub.setCacheBusting(false);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connected = BatteryUtils.isConnected(this);
            subscribe();
        } catch (NoSuchAlgorithmException e) {
            ErrorReporter.report(e);
            stopSelf();
        }
        setActive(true);
    }

    /**
     * Subscribes to the user's channel group with subscribeListener. A PubNub exception is only
     * reported, which leaves the service without live events.
     */
    private void subscribe() {
        try {
            pubnub.subscribe(getUserChannel(), subscribeListener);
        } catch (PubnubException e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending inactivity alarm so that it does not start the service again only to
        // stop it.
        cancelShutdown();
        // Both unregister calls share one catch. When onCreate returned early, the connectivity
        // receiver was never registered, and unregistering it throws IllegalArgumentException.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        if (timer != null) {
            timer.cancel();
        }
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.shutdown();
        }
        if (handlerThread != null) {
            // quitSafely lets handler work that is already due finish before the thread ends.
            handlerThread.quitSafely();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The first bind goes through the same path as later rebinds, so both restart the service
        // and set bound.
        onRebind(intent);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // start makes this a started service as well, so it outlives the binding until
        // scheduleShutdown finds it idle. The wake-lock count taken in start is returned when
        // ACTION_START arrives.
        start(this);
        bound = true;
    }

    /**
     * Clears the store cache when the handler exists and arms the inactivity alarm. Returning true
     * makes the system call onRebind, not onBind, for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (handler != null) {
            clearCache();
        }
        scheduleShutdown();
        return true;
    }

    /**
     * Handles every start intent, including the alarm's stop intent, whose action matches none of
     * the branches and so only reaches scheduleShutdown. START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && intent.getExtras() != null) {
            // Any start intent with extras replaces the push text, even when the key is absent.
            pushMessage = intent.getExtras().getString("com.miritec.push.MESSAGE");
        } else {
            pushMessage = "";
        }

        final String action = intent != null ? intent.getAction() : null;

        // Returns the count acquired in startWithExtras; the other actions did not acquire one.
        if (!TextUtils.isEmpty(action) && action.endsWith(".MessagingService.ACTION_START")) {
            releaseWakeLock(this);
        }

        if (!TextUtils.isEmpty(action)) {
            // Update and reaction requests are ignored while messaging is disabled, but logout
            // below still runs.
            if (SettingsPrefs.isMessagingEnabled(this)) {
                // Also detects a wake from sleep and resubscribes; the returned flag is not needed
                // here.
                checkTimeOffset();

                if (action.endsWith(".MessagingService.ACTION_UPDATE_THREADS")) {
                    setActive(true);
                    fetchAllThreads();
                } else if (action.endsWith(".MessagingService.ACTION_REACTION")) {
                    setActive(true);
                    final String circleId = intent.getStringExtra("EXTRA_MESSAGE_CIRCLE_ID");
                    final String checkInMessageSenderId = intent.getStringExtra("EXTRA_MESSAGE_MEMBER_ID");
                    final String checkInMessageId = intent.getStringExtra("EXTRA_MESSAGE_ID");
                    final String checkInMessageThreadId = intent.getStringExtra("EXTRA_MESSAGE_THREAD_ID");
                    final String checkInPlacenName = intent.getStringExtra("EXTRA_PLACE_NAME");
                    if (TextUtils.isEmpty(circleId) || TextUtils.isEmpty(checkInMessageSenderId) || TextUtils.isEmpty(checkInMessageId)
                            || TextUtils.isEmpty(checkInPlacenName)) {
                        // incomplete reaction data: nothing to post
                    } else {
                        final int reactionValue = intent.getIntExtra("EXTRA_REACTION", 0);
                        final ArrayList<String> receiverIds = intent.getStringArrayListExtra("EXTRA_RECEIVER_IDS");
                        ReactionType reactionType = (ReactionType) intent.getSerializableExtra("EXTRA_REACTION_TYPE");
                        postCheckinReaction(circleId, reactionType, checkInMessageSenderId, checkInPlacenName, checkInMessageId,
                                checkInMessageThreadId, receiverIds, reactionValue);
                    }
                }
            }

            if (action.endsWith(".MessagingService.ACTION_DO_LOGOUT")) {
                shutdown();
            }
        }
        // Every start intent ends with an idleness check: an idle, unbound service stops now, and
        // otherwise the alarm moves to the new deadline.
        scheduleShutdown();
        return START_NOT_STICKY;
    }

    /**
     * Stores the reaction and broadcasts the thread before any network call, so the UI updates
     * immediately. A zero reaction value only updates the store; any other value is also sent over
     * REST on the handler thread, where a failure is only logged.
     */
    private void postCheckinReaction(final String checkInMessageCircleId, ReactionType reactionType,
                                     final String checkInMessageSenderId, String checkInPlacenName, final String checkInMessageId, final String checkInMessageThreadId,
                                     final ArrayList<String> receiverIds, final int reactionValue) {
        // local broadcast to respective threadId
        messageStore.saveReaction(checkInMessageId, reactionValue);
        broadcastThreadUpdate(checkInMessageThreadId);
        if (reactionValue != 0) {
            // A missing reaction type falls back to the check-in like value.
            String type = reactionType != null ? reactionType.getValue() : ReactionType.CheckInLike.getValue();
            final CheckinReactionRequest request = new CheckinReactionRequest(checkInMessageSenderId, checkInMessageCircleId, type,
                    checkInPlacenName, null, null, receiverIds);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Response<Void> response = null;
                    try {
                        // A blocking call is acceptable here because it runs on the handler
                        // thread. An IOException leaves response null, and the code below logs
                        // that as a failure.
                        response = Life360Platform.getInterface(MessagingService.this).reactToCheckinMessages(request).execute();
                    } catch (IOException ignored) {
                    }

                    if (response == null || !response.isSuccessful()) {
                        Logger.error(TAG, "placeack for reaction to a checkin was unsuccessful");
                    } else {
                        // Firing Analytics Metric Event
                        Analytics.track("message-sent", "msg_type", Analytics.MetricEvent.REACTION_CHECKIN.getValue(), "recipient_count",
                                receiverIds.size());
                    }
                }
            });
        }
    }

    /**
     * Stops the service when it is idle. Otherwise, if unbound, it sets a wakeup alarm 500 ms
     * after the inactivity deadline: last activity at 100,000 ms of elapsed time gives an alarm at
     * 400,500 ms, whose stop intent runs this check again. While bound nothing is scheduled,
     * because onUnbind calls this method.
     */
    private void scheduleShutdown() {
        if (!isActive()) {
            stopSelf();
        } else if (!bound) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    getInactivityDeadline() + 500, getStopPendingIntent());
        }
    }

    private void cancelShutdown() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getStopPendingIntent());
    }

    private boolean isActive() {
        // Busy means bound, within five minutes of the last activity, or the handler still reports
        // queued messages with code 0.
        if (bound || getInactivityDeadline() > SystemClock.elapsedRealtime() || handler != null && handler.hasMessages(0)) {
            return true;
        }
        return false;
    }

    private long getInactivityDeadline() {
        // lastActivity plus 300,000 ms. When lastActivity is zero, the deadline is five minutes
        // after boot and so normally already past.
        return lastActivity + 5 * 60 * 1000;
    }

    private void setActive(boolean active) {
        lastActivity = active ? SystemClock.elapsedRealtime() : 0;
    }

    /**
     * An equal intent with the same request code yields the same PendingIntent, so each set
     * replaces the previous alarm and cancelShutdown can remove it.
     */
    private PendingIntent getStopPendingIntent() {
        Intent intent = new Intent(this, MessagingService.class);
        // This action has no package prefix and matches none of the branches in onStartCommand.
        intent.setAction(".MessagingService.ACTION_STOP_WHEN_INACTIVE");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean checkTimeOffset() {
        // elapsedRealtime keeps counting while the system sleeps, uptimeMillis does not;
        // a growing difference between the two means the device has been asleep.
        boolean changed = false;
        long newTimeOffset = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
        // Example: the first call stores 10,000 ms. A later call that sees 70,000 ms means about a
        // minute of sleep, so it stores 70,000, resubscribes and returns true. Growth of one
        // second or less is ignored.
        if (timeOffset == -1) {
            // initialize the timeOffset once
            timeOffset = newTimeOffset;
        } else if (newTimeOffset > timeOffset + 1000) {
            // sleep/wake transition
            timeOffset = newTimeOffset;

            reconnect();

            changed = true;
        }
        return changed;
    }

    /**
     * Holds a wake-lock count until the resubscribe settles; channelsListener or the subscribe
     * error callback releases it through pendingReconnect.
     */
    private void reconnect() {
        acquireWakeLock(this);
        pendingReconnect = true;
        pubnub.disconnectAndResubscribe();
    }

    /**
     * Marks the thread the user is viewing: the previous active thread's typing list is dropped,
     * and an empty id only clears. Keyboard presence is tracked only for this thread, and
     * notifications skip it.
     */
    public void setActiveThread(String threadId) {
        if (!TextUtils.isEmpty(activeThreadId)) {
            clearActiveThread(activeThreadId);
        }

        if (!TextUtils.isEmpty(threadId)) {
            activeThreadId = threadId;

            synchronized (typingPresences) {
                if (!typingPresences.containsKey(threadId)) {
                    typingPresences.put(threadId, new CopyableList<KeyboardPresence>());
                }
            }
        }
    }

    public void clearActiveThread(String threadId) {
        // A different thread that is still active is cleared first. The recursive call passes the
        // active id itself, so it goes only one level deep.
        if (activeThreadId != null && !activeThreadId.equals(threadId)) {
            clearActiveThread(activeThreadId);
        }
        if (!TextUtils.isEmpty(threadId)) {
            synchronized (typingPresences) {
                typingPresences.remove(threadId);
            }
            activeThreadId = null;
        }
    }

    /**
     * Asynchronous REST load of all threads, answered in threadsCallback.
     */
    private void fetchAllThreads() {
        Life360Platform.getInterface(MessagingService.this).getAllMessageThreads().enqueue(threadsCallback);
    }

    private void fetchLatestMessages(String circleId, String threadId) {
        requestMessages(circleId, threadId, null, false);
    }

    /**
     * Loads the page before messageId; the reply goes to PreviousMessagesCallback, which can mark
     * the thread as having no older messages.
     */
    public void fetchMessagesBefore(String circleId, String threadId, String messageId) {
        requestMessages(circleId, threadId, messageId, false);
    }

    /**
     * Allows one fetch per thread at a time: a thread id already in pendingFetches is skipped
     * unless retry is set. A non-empty messageId asks for older messages. The wake-lock count
     * acquired here is released by the callback on response or failure. Empty circle or thread ids
     * do nothing.
     */
    private void requestMessages(String circleId, String threadId, String messageId, boolean retry) {
        TextUtils.isEmpty(circleId);
        TextUtils.isEmpty(threadId);

        if (!TextUtils.isEmpty(circleId) && !TextUtils.isEmpty(threadId)) {
            boolean alreadyFetching = pendingFetches.containsKey(threadId);
            if (!alreadyFetching || retry) {
                if (!alreadyFetching) {
                    pendingFetches.put(threadId, new ArrayList<Message>());
                }
                boolean fetchOld = !TextUtils.isEmpty(messageId);
                Call<Messages> call;
                if (fetchOld) {
                    call = Life360Platform.getInterface(this).getThreadBefore(circleId, threadId, messageId);
                } else {
                    call = Life360Platform.getInterface(this).getThread(circleId, threadId);
                }

                getWakeLock(this).acquire();
                Callback<Messages> callback;
                // Retries use MessagesCallback even for older pages.
                if (!fetchOld || retry) {
                    callback = new MessagesCallback(threadId);
                } else {
                    callback = new PreviousMessagesCallback(threadId);
                }

                call.enqueue(callback);
            }
        }
    }

    /**
     * circleId is not used; the history is read from the channel itself.
     */
    private void refreshThreads(String channel, final String circleId) {
        fetchThreadHistory(channel, circleId);
    }

    /**
     * Saves a live thread event on the handler thread and always broadcasts and notifies its
     * circle. Unlike saveThread, it neither checks the store's result nor fetches messages.
     */
    private void handleThreadUpdate(String channel, final String circleId, final Object message) {
        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {
                MessageThread thread = Life360Platform.getGson().fromJson(message.toString(), MessageThread.class);
                if (thread.message != null) {
                    // A thread's embedded last message came from the server, so it counts as sent.
                    thread.message.sent = true;
                }
                messageStore.saveThread(thread);
                broadcastCircleUpdate(thread.circleId);
                notifyCircle(thread.circleId);
            }
        });
    }

    /**
     * Reads thread history starting five minutes before the last server time, in PubNub's units of
     * 10,000,000 per second. Example: server time 1,500,000,000 gives a start of
     * 14,999,997,000,000,000. If the server time is unknown or more than 30 days (2,592,000 s)
     * old, all threads load over REST instead.
     */
    private void fetchThreadHistory(String channel, final String circleId) {
        long minTimestamp = System.currentTimeMillis() / 1000 - 2592000L;
        if (serverTimestamp == 0 || serverTimestamp <= minTimestamp) {
            // pubnub did not return a timestamp or is too long ago; use the REST api instead
            fetchAllThreads();
        } else {
            pubnub.history(channel, (serverTimestamp - 300) * 10000000L, true, threadHistoryListener);
        }
    }

    /**
     * Marks the embedded message as sent and stores the thread. When the store reports a change
     * and the thread has a last message, the newest message page is fetched as well. The return
     * value tells callers whether to broadcast the circle.
     */
    private boolean saveThread(MessageThread thread) {
        if (thread.message != null) {
            thread.message.sent = true;
        }
        boolean shouldUpdate = messageStore.saveThread(thread);
        if (shouldUpdate) {
            if (thread.message != null) {
                fetchLatestMessages(thread.circleId, thread.id);
            }
        }
        return shouldUpdate;
    }

    /**
     * The second argument is the id taken from a "message|" channel, so it is a thread id.
     */
    private void refreshMessages(String channel, String threadId) {
        fetchMessageHistory(channel, threadId);
    }

    /**
     * Stores a live message and always announces it: a received-message broadcast with the sender,
     * a thread update, and a notification unless the thread is active. The payload is parsed
     * twice, once inside saveMessage and once for the sender id.
     */
    private void handleMessageUpdate(String channel, final String threadId, final Object message) {
        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {
                saveMessage(Life360Platform.getGson(), threadId, message.toString());
                broadcastMessageReceived(threadId, Life360Platform.getGson().fromJson(message.toString(), Message.class).senderId);
                broadcastThreadUpdate(threadId);
                notifyThreadChanged(threadId);
            }
        });

    }

    /**
     * Starts from the later of the server time and the newest stored message, minus 300 seconds.
     * When the server time is unknown or that start is more than 30 days old, the newest page
     * comes from REST, which needs the circle id stored for the thread; without one, nothing is
     * fetched.
     */
    private void fetchMessageHistory(final String channel, final String threadId) {
        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {
                long minTimestamp = System.currentTimeMillis() / 1000 - 2592000L;
                long latestTimestamp;

                latestTimestamp = Math.max(serverTimestamp, messageStore.getLatestTimestamp(threadId));

                if (serverTimestamp == 0 || latestTimestamp <= minTimestamp) {
                    // no recent timestamp, get messages from network
                    String circleId = messageStore.getCircleId(threadId);
                    if (!TextUtils.isEmpty(circleId)) {
                        fetchLatestMessages(circleId, threadId);
                    }
                } else {
                    pubnub.history(channel, (latestTimestamp - 300) * 10000000L, true, messageHistoryListener);
                }
            }
        });
    }

    /**
     * Parses one payload, attaches the thread id taken from the channel and marks the message as
     * sent. It returns the store's result, which callers treat as meaning the message is new.
     */
    private boolean saveMessage(Gson gson, String threadId, String message) {
        // Decode message payload
        Message m = gson.fromJson(message, Message.class);
        m.threadId = threadId;
        m.sent = true;

        Logger.debug(TAG, "saveMessage: hasPhoto? " + (m.hasValidPhotoData() ? m.photo.url : "nope"));
        Logger.debug(TAG, message);

        return messageStore.saveMessage(m);
    }

    /**
     * channel1 is the id part of the read-receipt channel and serves as the thread key for the
     * stored receipt timestamp.
     */
    private void refreshReadReceipts(String channel, String channel1) {
        fetchReadReceiptHistory(channel, channel1);
    }

    /**
     * With a known timestamp, reads history from it, converted to PubNub units. Otherwise it asks
     * for history with the fixed argument 2,592,000 (30·24·60·60). Runs through post, not
     * postWithWakeLock.
     */
    private void fetchReadReceiptHistory(final String channel, final String channel1) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long latestTimestamp = Math.max(serverTimestamp, messageStore.getLatestReadReceiptTimestamp(channel1));
                if (latestTimestamp > 0) {
                    pubnub.history(channel, latestTimestamp * 10000000L, true, readReceiptHistoryListener);
                } else {
                    pubnub.history(channel, 30 * 24 * 60 * 60, readReceiptHistoryListener);
                }
            }
        });
    }

    /**
     * Stores another user's live read receipt and broadcasts its thread; receipts from the current
     * user are dropped.
     */
    private void handleReadReceipt(String channel, final String threadId, final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageReadReceipt messageReadReceipt = Life360Platform.getGson().fromJson(message.toString(), MessageReadReceipt.class);
                if (SessionManager.getInstance(MessagingService.this).getUserId().equals(messageReadReceipt.userId)) {
                    // ignore receipts from self
                    return;
                }

                messageStore.saveReadReceipt(messageReadReceipt);
                broadcastThreadUpdate(threadId);
            }
        });
    }

    /**
     * Tracks typing state only for the active thread. This runs directly on the PubNub callback
     * thread, so every list change holds the typingPresences lock. A user's earlier entry is
     * replaced and its pending timeout cancelled, and a typing broadcast goes out only when the
     * typing flag flipped.
     */
    private void handleKeyboardPresence(final String channel, String threadId, final Object presenceObj) {
        if (threadId.equals(activeThreadId)) {
            final KeyboardPresence presence = Life360Platform.getGson().fromJson(presenceObj.toString(), KeyboardPresence.class);
            if (SessionManager.getInstance(this).getUserId().equals(presence.userId)) {
                // ignore receipts from self
                return;
            }

            synchronized (typingPresences) {
                final CopyableList<KeyboardPresence> presences = typingPresences.get(threadId);
                if (presences != null) {
                    boolean wasTyping = false;
                    for (KeyboardPresence p : presences) {
                        if (presence.userId.equals(p.userId)) {
                            // Removing inside the for-each works only because the loop breaks
                            // right afterwards.
                            presences.remove(p);
                            if (p.timeoutTask != null) {
                                // cancel the existing timeout
                                p.timeoutTask.cancel();
                            }

                            // A user not yet in the list counts as not typing, so a first "typing"
                            // event broadcasts and a first "not typing" event does not.
                            wasTyping = p.typing;
                            break;
                        }
                    }

                    final String threadId2 = threadId;
                    presences.add(presence);

                    if (wasTyping != presence.typing) {
                        broadcastTypingUpdate(threadId);
                    }

                    if (presence.typing) {
                        // schedule a timeout in case no 'no longer typing' event arrives
                        presence.timeoutTask = new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (typingPresences) {
                                    presence.typing = false;
                                }
                                broadcastTypingUpdate(threadId2);
                            }
                        };
                        timer.schedule(presence.timeoutTask, presence.timeout * 1000);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while the PubNub and timer
     * threads keep changing the list. Entries whose typing flag has turned false are included;
     * null means there is no list or it is empty.
     */
    public ArrayList<KeyboardPresence> getTypingUsers(String threadId) {
        synchronized (typingPresences) {
            ArrayList<KeyboardPresence> presences = null;
            CopyableList<KeyboardPresence> typingPresence = typingPresences.get(threadId);
            if (typingPresence != null && typingPresence.size() > 0) {
                presences = typingPresence.copy();
            }
            return presences;
        }
    }

    private void notifyThreadChanged(String threadId) {
        notifyIfNotActive(threadId, true);
    }

    /**
     * Skips the thread the user is viewing; otherwise it notifies the thread's circle. A thread
     * with no known circle id is logged and reported as an error.
     */
    private void notifyIfNotActive(String threadId, boolean retry) {
        if (TextUtils.isEmpty(threadId) || threadId.equals(activeThreadId)) {
            return;
        }

        // getCircleId checks for a background thread, so this path must not run on the main
        // thread.
        String circleId = getCircleId(threadId);
        if (!TextUtils.isEmpty(circleId)) {
            notifyCircle(circleId);
        } else {
            String errMsg = "notifyIfNotActiveThread is unable to retrieve CircleId for ThreadId: " + threadId;
            Logger.error(TAG, errMsg);
            ErrorReporter.report(new Throwable(errMsg));
        }
    }

    private void notifyCircle(String circleId) {
        sendMessageNotification(circleId, true);
    }

    /**
     * Limits notifications to one per circle every five seconds. A throttled call with retry set
     * posts one deferred attempt with retry cleared; for example, a last notification at 10,000 ms
     * and now 12,000 ms gives 10,000 + 5,000 − 12,000 + 300 = 3,300 ms, and the attempt at 15,300
     * ms falls outside the window. A throttled call without retry is dropped.
     */
    private void sendMessageNotification(String circleId, boolean retry) {
        if (TextUtils.isEmpty(circleId)) {
            return;
        }

        long nowMillis = SystemClock.elapsedRealtime();
        synchronized (lastNotifyTimes) {
            Long lastNotify = lastNotifyTimes.get(circleId);

            if (lastNotify != null && lastNotify + MESSAGE_NOTIFY_THROTTLE > nowMillis) {
                if (retry) {
                    // Throttled: try again once the 5s period has passed
                    final String finalCircleId = circleId;
                    final long waitPeriod = lastNotify + MESSAGE_NOTIFY_THROTTLE - nowMillis + 300; // 300 for fudge factor
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessageNotification(finalCircleId, false);
                        }
                    }, waitPeriod);
                }

            } else {
                // Update circle in notifications
                lastNotifyTimes.put(circleId, nowMillis);
                // Payload that names the circle for the notification; a JSON error leaves fields
                // out, but the notification is still shown.
                JSONObject data = new JSONObject();
                try {
                    data.put("circle_id", circleId);
                    data.put("type", "fc");
                } catch (JSONException e) {
                    // ignore
                }

                Logger.debug(TAG, "Preparing Message Notification...");
                // Stored in a field, replacing the previous builder; the listener overrides
                // nothing.
                notification =
                        NotificationCanceller.showCircleNotification(this, circleId, data.toString(), pushMessage,
                                new NotificationCallbacks.Listener() {
                                });
            }
        }
    }

    /**
     * A package-restricted broadcast, so only this app's receivers get circle updates; empty ids
     * are ignored.
     */
    private void broadcastCircleUpdate(String circleId) {
        if (TextUtils.isEmpty(circleId)) {
            return;
        }

        Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_UPDATE");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_MESSAGE_CIRCLE_ID", circleId);
        sendBroadcast(intent);
    }

    /**
     * Carries the sender id so receivers can tell who wrote the new message.
     */
    private void broadcastMessageReceived(String messageThreadId, String senderId) {
        Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGE_RECEIVED");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_THREAD_ID", messageThreadId);
        intent.putExtra("EXTRA_SENDER_ID", senderId);
        sendBroadcast(intent);
    }

    /**
     * Sends the thread update at once, then looks up the thread's circle in the store on the
     * background executor and sends a circle update too; broadcastCircleUpdate skips it when no
     * circle is found.
     */
    private void broadcastThreadUpdate(final String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }

        Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_UPDATE");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_THREAD_ID", threadId);
        sendBroadcast(intent);

        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                broadcastCircleUpdate(messageStore.getCircleId(threadId));
            }
        });
    }

    private void broadcastTypingUpdate(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }

        Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_KEYBOARD_PRESENCE_UPDATE");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_THREAD_ID", threadId);
        sendBroadcast(intent);
    }

    /**
     * Tells the UI that a photo send finished, with the thread id and the photo URL in the photo
     * id extra. A missing thread id suppresses the broadcast, which is the case for a failed
     * private send.
     */
    private void broadcastPhotoUploadResult(String threadId, String messageId) {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }

        Intent intent = new Intent(getPackageName() + ".MessagingService.PHOTO_UPLOAD_RESULT");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_THREAD_ID", threadId);
        intent.putExtra("EXTRA_PHOTO_ID", messageId);
        sendBroadcast(intent);
    }

    /**
     * Lets the UI show progress for a URI whose send is still running.
     */
    public boolean isPhotoUploading(Uri photoUri) {
        synchronized (uploadingPhotos) {
            return uploadingPhotos.contains(photoUri);
        }
    }

    /**
     * Runs the whole photo pipeline on the background executor. The URI stays in uploadingPhotos,
     * and one wake-lock count stays held, from here until createPhotoMessage returns.
     */
    public void sendPhotoMessage(final String circleId, final String threadId, final ParticipantMap<String, MessageThread.Participant> participants,
                                 final Uri photoUri, final String text, final Analytics.MetricEvent metricEvent) {

        acquireWakeLock(this);
        synchronized (uploadingPhotos) {
            uploadingPhotos.add(photoUri);
        }

        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                createPhotoMessage(circleId, threadId, participants, photoUri, text, metricEvent);
                synchronized (uploadingPhotos) {
                    uploadingPhotos.remove(photoUri);
                }
                releaseWakeLock(MessagingService.this);
            }
        });
    }

    /**
     * Runs createTextMessage on the background executor, holding one wake-lock count until it
     * returns.
     */
    public void sendTextMessage(final String circleId, final String threadId, final ParticipantMap<String, MessageThread.Participant> participants,
                                final String text, final Analytics.MetricEvent metricEvent) {

        acquireWakeLock(this);

        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                createTextMessage(circleId, threadId, participants, text, metricEvent);
                releaseWakeLock(MessagingService.this);
            }
        });
    }

    /**
     * Blocking, so it must run off the main thread. Builds a local message, decodes and shrinks
     * the photo to fit 1080 pixels, writes it under the cache dir, shows it locally, uploads it to
     * S3 and then delivers the message over REST. An empty threadId means a private message whose
     * thread the server creates, so nothing is stored locally before delivery.
     */
    public Message createPhotoMessage(final String circleId, String threadId, ParticipantMap<String, MessageThread.Participant> messageBroadcastReceivers,
                                      Uri photoUri, String text, Analytics.MetricEvent metricEvent) {
        Message n = new Message();
        // The random id doubles as clientId, and the server send reuses it as the message id.
        n.id = UUID.randomUUID().toString();
        n.clientId = n.id;
        n.type = Message.Type.TEXT;
        n.senderId = SessionManager.getInstance(this).getUserId();
        n.threadId = threadId;
        n.timestamp = getTimestamp(threadId);
        n.read = true;
        n.intentions = new ArrayList<>();
        n.intentions.add(Message.Intention.IMG);
        n.text = text;
        n.typeProperty = metricEvent.getValue();

        boolean messageSentSuccess = false;
        boolean fileUploaded = false;
        Bitmap bitmap = null;
        File file = null;

        try {
            // decodeSampled gets two separate streams for the same URI and a limit of 1080. A
            // missing file leaves bitmap null and ends in the failure path below.
            bitmap = BitmapDecoder.decodeSampled(getContentResolver().openInputStream(photoUri), getContentResolver().openInputStream(photoUri),
                    1080);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "Unable to load file from uri: " + photoUri);
        }

        if (bitmap != null) {
            Bitmap bitmapClean = FileUtils.fixOrientation(this, bitmap, photoUri);
            int actualWidth = bitmapClean.getWidth();
            int actualHeight = bitmapClean.getHeight();
            // Example: 4032×3024 exceeds 1080, so PhotoSaver picks smaller dimensions and the
            // bitmap is rescaled, while a 1000×800 photo is kept as it is.
            if (actualWidth > 1080 || actualHeight > 1080) {
                // scale down to fit within 1080
                int[] targetDimensions = PhotoSaver.getScaledDimensions(actualWidth, actualHeight);
                Logger.debug(TAG, "!Image too big: " + actualWidth + ", " + actualHeight + "  resize to: " + targetDimensions[0] + ", "
                        + targetDimensions[1]);
                bitmapClean = Bitmap.createScaledBitmap(bitmapClean, targetDimensions[0], targetDimensions[1], false);
            }
            actualWidth = bitmapClean.getWidth();
            actualHeight = bitmapClean.getHeight();

            boolean isPrivateMessage = TextUtils.isEmpty(threadId);
            // The upload key is circleId/threadId/random.jpg, or circleId/random.jpg for a private
            // message. The same relative path is used inside the cache dir, and its missing
            // folders are created first.
            StringBuffer keyBuffer = new StringBuffer().append(circleId);
            if (!isPrivateMessage) {
                keyBuffer.append("/").append(threadId);
            }
            keyBuffer.append("/").append(UUID.randomUUID().toString()).append(".jpg");
            String key = keyBuffer.toString();

            String fileName = getCacheDir().getPath() + "/" + keyBuffer;
            Logger.debug(TAG, "Photo: generated key = " + key.toString());
            file = new File(fileName);
            file.getParentFile().mkdirs();

            boolean photoUploadFailed = false;
            Uri localUri = null;
            try {
                localUri = BitmapDecoder.writeToFile(bitmapClean, file);
                Logger.debug(TAG, "Photo: local file written: " + localUri.getPath());
            } catch (IOException e) {
                Logger.error(TAG, "Failed to write Bitmap: " + e.toString());
                photoUploadFailed = true;
            }

            // A write failure marks the message failed at once; localUri stays null, so the upload
            // branch below is skipped.
            if (photoUploadFailed) {
                markMessageFailed(n);
                broadcastPhotoUploadResult(threadId, n.photo != null ? n.photo.url : null);
            }

            Logger.debug(TAG, "Loaded bitmap dimensions: " + actualWidth + ", " + actualHeight);
            if (actualWidth > 0 && actualHeight > 0 && localUri != null) {
                // Warms Picasso's cache with the local file, using its path as the stable key.
                Picasso.with(this).load(localUri).stableKey(localUri.getPath()).fetch();

                // The message first points at the local file path; only a successful upload swaps
                // it for the S3 URL.
                n.photo = Message.Photo.create(localUri.getPath(), actualWidth, actualHeight);

                if (!isPrivateMessage) {
                    messageStore.saveMessage(n);
                    broadcastThreadUpdate(threadId);
                }

                // A failed upload keeps the local file and its path in the message, which is what
                // resendPhotoMessage later reads.
                fileUploaded = PhotoSaver.uploadToS3(key, file);
                if (!fileUploaded) {
                    Logger.error(TAG, "Photo: Saving photo to s3 failed " + file.toString());
                    markMessageFailed(n);
                    broadcastPhotoUploadResult(threadId, n.photo.url);
                } else {
                    Logger.debug(TAG, "Photo: Successfully uploaded photo: " + file.toString());

                    n.photo = Message.Photo.create("https://s3.amazonaws.com/example-messages/" + key, actualWidth, actualHeight);

                    n = deliverPhotoMessage(circleId, threadId, n, messageBroadcastReceivers);
                    messageSentSuccess = n.sent && !n.failedToSend;
                }
            } else {
                Logger.error(TAG, "Target width or height is 0");
            }
        } else {
            Logger.error(TAG, "!Failed to load photo");
        }

        // The cached copy is deleted only after a successful upload.
        if (fileUploaded && file != null) {
            Logger.debug(TAG, "File deleted? " + file.delete());
        }

        if (!messageSentSuccess) {
            Analytics.track("message-fail", "type", metricEvent.getValue());
        } else {
            Analytics.track("message-sent", "msg_type", metricEvent.getValue(), "recipient_count", messageBroadcastReceivers.size());
        }

        return n;
    }

    /**
     * Sends an already uploaded photo message over REST, with the receiver ids as JSON array text.
     * For an existing thread, the message is stored with the remote URL and broadcast first. A
     * private send learns its new thread id from the reply, creates the thread record and inserts
     * the message. Every failure marks the message failed.
     */
    private Message deliverPhotoMessage(String circleId, String threadId, Message message,
                                        ParticipantMap<String, MessageThread.Participant> messageBroadcastReceivers) {
        boolean privateThread = TextUtils.isEmpty(threadId);

        if (!privateThread) {
            messageStore.saveMessage(message);
            broadcastThreadUpdate(threadId);
        }

        JSONArray jsonBroadcastReceivers = new JSONArray();
        for (String id : messageBroadcastReceivers.keySet()) {
            jsonBroadcastReceivers.put(id);
        }

        Call<ResponseBody> call = Life360Platform.getInterface(this)
                .sendMessageWithPhoto(circleId, jsonBroadcastReceivers.toString(), message.text, message.id, message.photo.url,
                        message.photo.width, message.photo.height);
        Response<ResponseBody> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            // An IOException leaves response null, so the failure branch below marks the message
            // again and broadcasts with no thread id.
            markMessageFailed(message);
        }
        if (response != null && response.isSuccessful()) {
            if (privateThread) {
                // Convert to message in new thread
                String threadId2 = null;
                try {
                    JSONObject o = new JSONObject(response.body().string());
                    threadId2 = o.getString("threadId");
                } catch (IOException | JSONException e) {
                    markMessageFailed(message);
                }
                if (threadId2 != null) {
                    // persist thread info
                    MessageThread thread = new MessageThread();
                    thread.id = threadId2;
                    thread.circleId = circleId;
                    thread.names = messageBroadcastReceivers;
                    messageStore.saveThread(thread);

                    message.threadId = threadId2;
                    message.sent = true;
                    messageStore.insertMessage(message);
                    Logger.debug(TAG, "Saved message in a new thread: " + threadId2);
                } else {
                    markMessageFailed(message);
                }
                // For a private send, threadId2 stays null on failure, which suppresses the
                // broadcast.
                broadcastPhotoUploadResult(threadId2, message.photo.url);
            } else {
                // update thread with message
                Logger.debug(TAG, "Saved message in thread: " + threadId);

                message.sent = true;
                broadcastPhotoUploadResult(threadId, message.photo.url);
            }
        } else {
            markMessageFailed(message);
            broadcastPhotoUploadResult(null, message.photo.url);
        }

        return message;
    }

    /**
     * Blocking text send. For an existing thread, the message is stored and shown before the
     * request, then marked sent on success or failed otherwise. For a private message (empty
     * threadId), nothing is stored until the reply names the new thread; then the thread record
     * and the message are saved together.
     */
    public Message createTextMessage(String circleId, String threadId, ParticipantMap<String, MessageThread.Participant> participantMap, String text,
                                     Analytics.MetricEvent metricEvent) {
        // Create the temporary message
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.clientId = message.id;
        message.type = Message.Type.TEXT;
        message.senderId = SessionManager.getInstance(this).getUserId();
        message.threadId = threadId;
        message.text = text;
        message.timestamp = getTimestamp(threadId);
        message.read = true;
        message.typeProperty = metricEvent.getValue();

        boolean isPrivateMessage = TextUtils.isEmpty(threadId);
        if (!isPrivateMessage) {
            messageStore.saveMessage(message);
            broadcastThreadUpdate(threadId); // show messaging update
        }

        JSONArray jonParticipants = new JSONArray();
        for (String id : participantMap.keySet()) {
            jonParticipants.put(id);
        }

        Call<ResponseBody> call =
                Life360Platform.getInterface(MessagingService.this).sendMessage(circleId, jonParticipants.toString(), text, message.id);
        Response<ResponseBody> response = null;

        try {
            response = call.execute();
            // For a private message, a reply without "threadId" throws JSONException after sent
            // was set. The catch then marks the message failed, so the analytics below count it as
            // a failure.
            if (response.isSuccessful()) {
                message.sent = true;
                if (isPrivateMessage) {
                    // Convert to message in new thread
                    JSONObject o = new JSONObject(response.body().string());

                    String threadId2 = o.getString("threadId");

                    // persist thread info
                    MessageThread thread = new MessageThread();
                    thread.id = threadId2;
                    thread.circleId = circleId;
                    thread.names = participantMap;
                    messageStore.saveThread(thread);

                    // update message as sent
                    message.sent = true;
                    message.threadId = threadId2;
                    messageStore.insertMessage(message);
                }
            } else {
                markMessageFailed(message);
            }
        } catch (IOException | JSONException e) {
            markMessageFailed(message);
        }

        if (message.sent && !message.failedToSend) {
            Analytics.track("message-sent", "msg_type", metricEvent.getValue(), "recipient_count", jonParticipants.length());
        } else {
            Analytics.track("message-fail", "type", metricEvent.getValue());
        }

        return message;
    }

    /**
     * Retries a failed photo send on the background executor, using a copy of the message. The
     * photo URL must name an existing local file; such a path, unless it starts with "https", is
     * uploaded to S3 with the file name as key and deleted after success. When the file is gone,
     * the photo is dropped from the stored message instead.
     */
    public void resendPhotoMessage(final String circleId, final ParticipantMap<String, MessageThread.Participant> participantMap, Message message) {
        acquireWakeLock(this);
        final Message finalMessage = message;
        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Message updatedMessage = new Message(finalMessage);
                String path = updatedMessage.photo.url;
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    String key = file.getName();
                    boolean uploadResult;
                    if (!path.startsWith("https")) {
                        Logger.debug(TAG, "Resend photo: save to S3... " + file.toString());

                        uploadResult = PhotoSaver.uploadToS3(key, file);
                        if (uploadResult) {
                            Logger.debug(TAG, "File deleted? " + file.delete());
                        }
                    } else {
                        Logger.debug(TAG, "Resend photo: already saved to S3" + file.toString());

                        uploadResult = true;
                    }

                    if (uploadResult == false) {
                        Logger.error(TAG, "Photo: Saving photo to s3 failed " + file.toString());
                        markMessageFailed(updatedMessage);
                        broadcastPhotoUploadResult(updatedMessage.threadId, updatedMessage.photo.url);
                    } else {
                        Logger.debug(TAG, "Photo: Successfully uploaded photo: " + file.toString());

                        updatedMessage.photo =
                                Message.Photo.create("https://s3.amazonaws.com/example-messages/" + key, updatedMessage.photo.width,
                                        updatedMessage.photo.height);

                        updatedMessage = deliverPhotoMessage(circleId, updatedMessage.threadId, updatedMessage, participantMap);
                    }

                    if (updatedMessage.sent && !updatedMessage.failedToSend) {
                        Analytics.track("message-sent", "msg_type", finalMessage.typeProperty, "recipient_count", participantMap.size());
                    } else {
                        Analytics.track("message-fail", "type", finalMessage.typeProperty);
                    }
                } else {
                    Logger.error(TAG, "The file no longer exists");
                    // The copy without a photo is stored only for existing threads, and the UI
                    // then gets a send result carrying the old URL.
                    Message messageWithoutPhoto = new Message(updatedMessage);
                    messageWithoutPhoto.photo = null;
                    if (!TextUtils.isEmpty(messageWithoutPhoto.threadId)) {
                        messageStore.saveMessage(messageWithoutPhoto);
                        broadcastPhotoUploadResult(updatedMessage.threadId, updatedMessage.photo.url);
                    }
                }
                releaseWakeLock(MessagingService.this);
            }
        });
    }

    /**
     * Retries a failed text message in place. It clears the failure flag, moves the timestamp to
     * now or after the thread's newest message, stores and broadcasts the message, then resends it
     * with the same message id.
     */
    public void resendMessage(final String circleId, final HashMap<String, MessageThread.Participant> messageReceivers, final Message message) {
        acquireWakeLock(this);
        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean messageReceiveSuccess = false;

                message.failedToSend = false;
                // update timestamp
                message.timestamp = getTimestamp(message.threadId);
                // update in db
                messageStore.updateMessage(message);

                broadcastThreadUpdate(message.threadId);

                JSONArray messageReceiveArray = new JSONArray();
                for (String id : messageReceivers.keySet()) {
                    messageReceiveArray.put(id);
                }

                Call<ResponseBody> call =
                        Life360Platform.getInterface(MessagingService.this).sendMessage(circleId, messageReceiveArray.toString(),
                                message.text, message.id);
                Response<ResponseBody> response = null;
                try {
                    response = call.execute();

                    if (!response.isSuccessful()) {
                        markMessageFailed(message);
                    } else {
                        messageReceiveSuccess = true;
                    }
                } catch (IOException e) {
                    markMessageFailed(message);
                }

                if (!messageReceiveSuccess) {
                    Analytics.track("message-fail", "type", message.typeProperty);
                } else {
                    Analytics.track("message-sent", "msg_type", message.typeProperty, "recipient_count", messageReceivers.size());
                }
                releaseWakeLock(MessagingService.this);
            }
        });
    }

    /**
     * Must run on a background thread, which DensityUtils.checkBackgroundThread enforces. It
     * persists failedToSend and broadcasts the thread; a null thread id sends no broadcast.
     */
    private void markMessageFailed(Message message) {
        DensityUtils.checkBackgroundThread();

        message.failedToSend = true;
        messageStore.updateMessage(message);

        broadcastThreadUpdate(message.threadId);
    }

    /**
     * Publishes a receipt with a seconds timestamp to the thread's read-receipt channel. Other
     * clients store it in handleReadReceipt, and this client ignores its own copy there. Publish
     * results go to noOpListener, and a JSON error drops the receipt without notice.
     */
    public void sendReadReceipt(String threadId, String messageId) {
        final MessageReadReceipt messageReadReceipt = new MessageReadReceipt();
        messageReadReceipt.timestamp = System.currentTimeMillis() / 1000;
        messageReadReceipt.userId = SessionManager.getInstance(this).getUserId();
        messageReadReceipt.messageId = messageId;

        try {
            pubnub.publish("read-receipts|" + threadId, new JSONObject(new Gson().toJson(messageReadReceipt)), noOpListener);
        } catch (JSONException e) {

        }
    }

    /**
     * Publishes this user's typing state with a timeout of 7, which receivers turn into a 7,000 ms
     * timer that clears the flag if no follow-up event arrives.
     */
    public void sendKeyboardPresence(String threadId, boolean isTyping) {
        final KeyboardPresence presence = new KeyboardPresence();
        presence.userId = SessionManager.getInstance(this).getUserId();
        presence.typing = isTyping;
        presence.timeout = 7;

        try {
            pubnub.publish("keyboard-presence|" + threadId, new JSONObject(new Gson().toJson(presence)), noOpListener);
        } catch (JSONException e) {

        }
    }

    /**
     * Deletes locally and broadcasts first, then deletes on the server from the handler thread. A
     * network error is ignored, and a thread with no stored circle id is only reported.
     */
    public void deleteMessage2(final String threadId, final String messageId) {
        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {
                // Delete local message
                messageStore.deleteMessage(messageId);
                broadcastThreadUpdate(threadId);

                String circleId = getCircleId(threadId);

                if (!TextUtils.isEmpty(circleId)) {
                    Call<Void> call = Life360Platform.getInterface(MessagingService.this).deleteMessage(circleId, threadId, messageId);
                    try {
                        call.execute();
                    } catch (IOException e) {
                    }
                } else {
                    String errorMsg =
                            "Error in deleting message, because circleId for thread could not be found. threadId: " + threadId;
                    Logger.debug(TAG, errorMsg);
                    ErrorReporter.report(new Throwable(errorMsg));
                }
            }
        });
    }

    /**
     * Removes the photo URL from Picasso's cache before deleting the message.
     */
    public void deleteMessageWithPhoto(final String threadId, final String messageId, Message message) {
        // drop the cached photo
        if (message.hasValidPhotoData()) {
            Picasso.with(this).invalidate(message.photo.url);
        }
        deleteMessage2(threadId, messageId);
    }

    /**
     * Same order as deleteMessage2: remove the thread locally, broadcast, then delete it on the
     * server when the thread's circle id is known.
     */
    public void deleteThread2(final String threadId) {
        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {
                messageStore.deleteThread(threadId);
                broadcastThreadUpdate(threadId);
                String circleId = getCircleId(threadId);
                if (!TextUtils.isEmpty(circleId)) {
                    Call<Void> call = Life360Platform.getInterface(MessagingService.this).deleteThread(circleId, threadId);
                    try {
                        call.execute();
                    } catch (IOException ignored) {

                    }
                } else {
                    String errorMsg =
                            "Error in deleting message thread, because circleId for thread could not be found. threadId: " + threadId;
                    Logger.debug(TAG, errorMsg);
                    ErrorReporter.report(new Throwable(errorMsg));
                }
            }
        });
    }


    /**
     * Marks the whole thread read locally, records analytics, then tells the server. The early
     * return covers empty ids in case the precondition checks let them through.
     */
    public void markMessageRead(final String threadId, final String messageId, final String senderId) {
        Preconditions.checkNotEmpty(threadId);
        Preconditions.checkNotEmpty(messageId);

        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(messageId)) {
            return;
        }

        handler.postWithWakeLock(new Runnable() {
            @Override
            public void run() {

                messageStore.markThreadRead(threadId);

                Analytics.track("message-seen", "thread_id", threadId, "message_id", messageId, "sender_id", senderId);

                String circleId = getCircleId(threadId);

                if (!TextUtils.isEmpty(circleId)) {
                    Call<Void> call = Life360Platform.getInterface(MessagingService.this).markMessageAsRead(circleId, threadId, messageId);
                    try {
                        call.execute();
                    } catch (IOException ignored) {

                    }
                } else {
                    String errorMsg =
                            "Error in marking read receipt, because circleId for thread could not be found. threadId: " + threadId;
                    Logger.debug(TAG, errorMsg);
                    ErrorReporter.report(new Throwable(errorMsg));
                }
            }
        });
    }

    /**
     * Posted, so the store cache is cleared on the handler thread after any work already queued
     * there.
     */
    public void clearCache() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageStore.clearCache();
            }
        });
    }

    /**
     * Used for logout: stops PubNub, wipes all stored messaging data and stops the service;
     * onDestroy then runs the remaining teardown.
     */
    public void shutdown() {
        if (pubnub != null) {
            pubnub.shutdown();
        }
        if (messageStore != null) {
            messageStore.clearAll();
        }
        stopSelf();
    }

    /**
     * The channel group name is "cg-" followed by the user id.
     */
    private String getUserChannel() {
        return "cg-" + SessionManager.getInstance(this).getUserId();
    }

    /**
     * Classifies a channel by its prefix. Null, empty or unknown names are INVALID, and both
     * dispatch switches ignore them.
     */
    private ChannelType getChannelType(String channel) {

        if (!TextUtils.isEmpty(channel)) {
            if (channel.startsWith("nt|")) {
                return ChannelType.THREADS;
            } else if (channel.startsWith("message|")) {
                return ChannelType.MESSAGES;
            } else if (channel.startsWith("read-receipts|")) {
                return ChannelType.READ_RECEIPTS;
            } else if (channel.startsWith("keyboard-presence|")) {
                return ChannelType.KEYBOARD_PRESENCE;
            }
        }

        return ChannelType.INVALID;
    }

    /**
     * Returns the text after the last '|': "nt|c1" gives "c1", while "nt|" or a name without '|'
     * gives null.
     */
    private String getIdFromChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            int index = channel.lastIndexOf("|");
            if (index != -1 && index + 1 < channel.length()) {
                return channel.substring(index + 1);
            }
        }
        return null;
    }

    /**
     * Memoizes thread-to-circle lookups, including missing ones: a null result is cached under its
     * key and not queried again. Must run off the main thread.
     */
    private String getCircleId(String threadId) {
        DensityUtils.checkBackgroundThread();

        synchronized (circleIdCache) {
            if (!circleIdCache.containsKey(threadId)) {
                // load from the messaging db
                circleIdCache.put(threadId, messageStore.getCircleId(threadId));
            }

            return circleIdCache.get(threadId);
        }
    }

    public String findOrCreateThread(String circleId, HashMap<String, MessageThread.Participant> names) {
        return messageStore.findOrCreateThread(circleId, names);
    }

    /**
     * A seconds-based timestamp that never falls below the thread's newest stored message.
     * Example: newest 1,000 and now 990 gives 1,000, which keeps the new message last. An empty
     * thread id just uses the current time.
     */
    private long getTimestamp(String threadId) {
        DensityUtils.checkBackgroundThread();

        long timestamp;
        long now = System.currentTimeMillis() / 1000;

        if (!TextUtils.isEmpty(threadId)) {
            long latestTimestamp = messageStore.getLatestTimestamp(threadId);
            timestamp = Math.max(latestTimestamp, now);
        } else {
            timestamp = now;
        }
        return timestamp;
    }

    /**
     * Channel kinds derived from name prefixes; INVALID covers everything else.
     */
    private enum ChannelType {
        THREADS,
        MESSAGES,
        READ_RECEIPTS,
        KEYBOARD_PRESENCE,
        INVALID
    }

    /**
     * Starts the service after boot or after the app is updated; onCreate stops it again if
     * messaging is disabled.
     */
    public static class MessagingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;

            if (!TextUtils.isEmpty(action) && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(
                    Intent.ACTION_MY_PACKAGE_REPLACED))) {
                MessagingService.start(context);
            }
        }
    }

    /**
     * Reaction kinds, each paired with the text sent to the server. getValue is private but still
     * usable inside the enclosing class.
     */
    public enum ReactionType {
        CheckInLike("checkInLike");

        private final String value;

        ReactionType(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }
    }

    /**
     * Handles replies for the newest page and for retries. Storing happens on the handler thread,
     * and the wake-lock count from requestMessages is released once that work is posted.
     */
    private class MessagesCallback implements Callback<Messages> {

        private String threadId;

        public MessagesCallback(String threadId) {
            this.threadId = threadId;
        }

        @Override
        public void onResponse(Call<Messages> call, final Response<Messages> response) {
            handler.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    Messages result = response.body();

                    if (result != null && result.messages != null && result.messages.size() > 0) {
                        boolean newMessages = false;
                        // hasFullBatch stays true only while every message is saved, and one
                        // unsaved message clears it for good. Example: saved, saved, unsaved gives
                        // false, so the thread timestamp is left alone.
                        boolean hasFullBatch = true;
                        for (Message message : result.messages) {
                            message.sent = true;

                            boolean messageSaved = messageStore.saveMessage(message);
                            if (messageSaved || newMessages) {
                                newMessages = true;
                            }

                            if (!messageSaved || !hasFullBatch) {
                                hasFullBatch = false;
                            }
                        }

                        // only when every message of the batch was saved
                        if (hasFullBatch) {
                            // Uses the timestamp of the last message in the reply.
                            messageStore.updateThreadTimestamp(threadId, result.messages.get(result.messages.size() - 1).timestamp);
                        }

                        if (newMessages) {
                            broadcastThreadUpdate(threadId);
                            notifyThreadChanged(threadId);
                        }
                    }

                    // Removed only after storing, so a second fetch for this thread cannot start
                    // while this page is still being written.
                    pendingFetches.remove(threadId);
                }
            });

            releaseWakeLock(MessagingService.this);
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            pendingFetches.remove(threadId);
            releaseWakeLock(MessagingService.this);
        }
    }

    /**
     * Handles older-page replies. An empty or invalid page, or one whose messages were all already
     * known, marks the thread as having no older messages.
     */
    private class PreviousMessagesCallback implements Callback<Messages> {

        private String threadId;

        public PreviousMessagesCallback(String threadId) {
            this.threadId = threadId;
        }

        @Override
        public void onResponse(Call<Messages> call, final Response<Messages> response) {
            handler.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    Messages result = response.body();

                    boolean responseValid = result != null && result.messages != null && result.messages.size() > 0;
                    boolean anyMessagesSaved = false;
                    if (responseValid) {
                        for (Message message : result.messages) {
                            message.sent = true;

                            boolean messageSaved = messageStore.saveMessage(message);
                            if (messageSaved || anyMessagesSaved) {
                                anyMessagesSaved = true;
                            }
                        }
                    }

                    if (!responseValid || !anyMessagesSaved) {
                        messageStore.markNoOlderMessages(threadId);
                    }
                    if (anyMessagesSaved) {
                        broadcastThreadUpdate(threadId);
                        notifyThreadChanged(threadId);
                    }

                    pendingFetches.remove(threadId);
                }
            });

            releaseWakeLock(MessagingService.this);
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            pendingFetches.remove(threadId);
            releaseWakeLock(MessagingService.this);
        }
    }

    /**
     * Gives bound clients the service instance itself, so they call its public methods directly in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public MessagingService getService() {
            return MessagingService.this;
        }
    }
}
