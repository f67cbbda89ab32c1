/*
 * Runs a background Android service that keeps a signed-in user's circle message threads in step
 * with the server. It subscribes a pubnub object to a per-user channel, fetches threads and
 * messages with Volley requests, and writes them into CircleNotificationStore, sending broadcasts
 * when threads, circles or typing state change. Callback work is posted to a HandlerThread through
 * WakeLockHandler, and message sends run on the background executor. A shared, reference-counted
 * static wake lock is acquired before async work and released once responses are handed off. The
 * service stays up while a client is bound, for five minutes after the last activity, or while the
 * handler has queued work; otherwise it stops itself or arms a stop alarm.
 */
package com.miritec.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miritec.android.AppExecutors;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.data.SessionManager;
import com.miritec.android.database.CircleNotificationStore;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.managers.AuthenticationManager;
import com.miritec.android.models.gson.KeyboardPresence;
import com.miritec.android.models.gson.Message;
import com.miritec.android.models.gson.MessageReadReceipt;
import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.models.gson.MessageThreads;
import com.miritec.android.models.gson.Messages;
import com.miritec.android.network.RequestManager;
import com.miritec.android.services.requestservice.GsonRequest;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.android.utils.CopyableList;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.SerializableMap;
import com.miritec.android.utils.WakeLockHandler;
import com.miritec.json.JsonConverter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends Service {
    /**
     * Process-wide wake lock shared by every service instance and by the static helpers.
     * getWakeLock creates it lazily, and because it is reference counted each acquire needs a
     * matching release before the CPU may sleep.
     */
    private static PowerManager.WakeLock wakeLock;
    WakeLockHandler handler;
    /**
     * Set to true by startPubnub when a reconnect begins after the device has slept.
     */
    boolean reconnecting;
    com.e.a.p pubnub;
    boolean networkConnected;
    CircleNotificationStore store;
    /**
     * Thread ids whose messages have already been requested. An entry stops fetchMessages from
     * sending a duplicate request, and ThreadErrorListener removes it so a failed load can be
     * retried.
     */
    HashMap<String, ArrayList<Message>> threadMessages;
    /**
     * Typing state per thread. Only a thread opened through setCurrentThread has a list, and
     * handleKeyboardPresence ignores threads without one. Access is guarded by synchronizing on
     * the map itself.
     */
    HashMap<String, CopyableList<KeyboardPresence>> keyboardPresences;
    private HandlerThread handlerThread;
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    /**
     * elapsedRealtime of the last activity, or 0. Adding 300000 ms to it gives the moment after
     * which the service may stop.
     */
    private long lastActivityTime;
    private Timer timer;
    private String currentThreadId;
    /**
     * Memo from thread id to the key read from the store, filled by getCachedThreadKey.
     * notifyThreadChanged passes that key to refreshCircle as a circle id.
     */
    private HashMap<String, String> threadKeys;
    private boolean bound;
    private BroadcastReceiver receiver;
    /**
     * Seconds since the epoch. A value of 0 means no sync has happened yet, so fetchHistoryBefore
     * reloads all threads instead of reading history.
     */
    long lastSyncTime = 0;
    /**
     * Last measured gap between elapsedRealtime and uptimeMillis, or -1 until checkClockDrift
     * first runs.
     */
    private long sleepOffset = -1;
    /**
     * Maps a circle id to the elapsedRealtime of the last circle update sent for it. It throttles
     * requestCircleUpdate and is guarded by synchronizing on the map.
     */
    private final HashMap<String, Long> circleUpdateTimes = new HashMap<>();
    private final IBinder binder = new LocalBinder();
    private Response.Listener<MessageThreads> threadsListener = new ThreadsResponseListener(this);
    private Response.ErrorListener threadsErrorListener = new ThreadsErrorListener(this);
    private com.e.a.f subscribeCallback = new SubscribeCallback(this);
    com.e.a.f channelCallback = new ChannelCallback(this);
    private com.e.a.f historyCallback = new HistoryCallback(this);
    com.e.a.f threadChannelCallback = new ThreadChannelCallback(this);
    com.e.a.f circleChannelCallback = new CircleChannelCallback(this);
    private com.e.a.f publishCallback = new PublishCallback(this);

    /**
     * Kinds of channel, told apart by name prefix in getMessageType. INVALID covers empty or
     * unknown names.
     */
    enum PresenceType {
        THREADS,
        MESSAGES,
        READ_RECEIPTS,
        KEYBOARD_PRESENCE,
        INVALID
    }

    /**
     * Returned from onBind so that a bound client in the same process can call the service's
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public MessagingService getService() {
            return MessagingService.this;
        }
    }

    private static Intent createIntent(Context context) {
        return new Intent(context, MessagingService.class);
    }

    /**
     * Each call should be paired with unbind using the same connection object.
     */
    public static void bind(Context context, ServiceConnection serviceConnection) {
        context.bindService(createIntent(context), serviceConnection, 1);
    }

    private static void acquireWakeLock(Context context) {
        getWakeLock(context).acquire();
    }

    /**
     * Creation is double-checked under the class lock so that concurrent callers share one lock.
     * The first caller's context supplies the PowerManager, and later callers get that same lock
     * whatever context they pass.
     */
    private static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            synchronized (MessagingService.class) {
                if (wakeLock == null) {
                    wakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(1, MessagingService.class.getName());
                    wakeLock.setReferenceCounted(true);
                }
            }
        }
        return wakeLock;
    }

    /**
     * Releases one count only while the lock is held, so a surplus release does not throw when
     * acquires and releases get out of step.
     */
    private static void releaseWakeLock(Context context) {
        PowerManager.WakeLock lock = getWakeLock(context);
        if (lock.isHeld()) {
            lock.release();
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        onRebind(intent);
        return this.binder;
    }

    /**
     * Restarts the service after boot, or after a package replacement whose data string contains
     * this app's package name.
     */
    public static class MessagingReceiver extends BroadcastReceiver {
        public MessagingReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (!TextUtils.isEmpty(action) && (action.equals("android.intent.action.BOOT_COMPLETED") || (action.equals("android.intent.action.PACKAGE_REPLACED") && intent.getDataString().contains(context.getPackageName())))) {
                MessagingService.start(context);
            }
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        // Without a logged-in user nothing is set up and the service stops. The fields then stay
        // null, which is why onDestroy and onUnbind check them.
        if (AuthenticationManager.getInstance(this).isLoggedIn()) {
            this.handlerThread = new HandlerThread("messaging");
            this.handlerThread.start();
            // The handler runs on a dedicated looper, so store and network work happens off the
            // main thread. It is given the shared wake lock for postWithWakeLock.
            this.handler = new WakeLockHandler(this.handlerThread.getLooper(), getWakeLock(this));
            this.store = CircleNotificationStore.getInstance(this);
            this.timer = new Timer();
            this.threadKeys = new HashMap<>();
            this.threadMessages = new HashMap<>();
            this.keyboardPresences = new HashMap<>();
            this.pubnub = new com.e.a.p("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
            try {
                this.pubnub.b(false);
                this.pubnub.b("example");
                // Passes a hash of the access token, not the token itself. A
                // NoSuchAlgorithmException from hashing is reported and the service stops itself.
                this.pubnub.a(BroadcastHelper.hash(AuthenticationManager.getInstance(this).getAccessToken()));
                this.pubnub.a(false);
                registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                // Seeds the connectivity state before any connectivity broadcast arrives.
                this.networkConnected = KeyboardUtils.isConnected(this);
                subscribe();
            } catch (NoSuchAlgorithmException e) {
                Life360SilentException.report(e);
                stopSelf();
            }
            // Counts creation as activity, so the five-minute inactivity window starts now.
            markActivity(true);
            return;
        }
        stopSelf();
    }

    /**
     * Error path of a message fetch. Forgetting the thread id lets a later fetchMessages try
     * again, and the wake lock taken in fetchMessages is released.
     */
    class ThreadErrorListener implements Response.ErrorListener {
        private String threadId;

        public ThreadErrorListener(String threadId) {
            this.threadId = threadId;
        }

        @Override // com.android.volley.Response.ErrorListener
        public void onErrorResponse(VolleyError error) {
            MessagingService.this.threadMessages.remove(this.threadId);
            MessagingService.releaseWakeLock(MessagingService.this);
        }
    }

    /**
     * Used for fetches that carry a before cursor and are not refreshes. It hands the page to
     * PagedMessagesTask on the worker thread.
     */
    class PagedMessagesResponseListener implements Response.Listener {
        String threadId;

        public PagedMessagesResponseListener(String threadId) {
            this.threadId = threadId;
        }

        @Override // com.android.volley.Response.Listener
        public void onResponse(Object response, boolean fromCache) {
            handleMessages((Messages) response, fromCache);
        }

        public void handleMessages(Messages messages, boolean fromCache) {
            // postWithWakeLock keeps the device awake for the task, so the lock taken for the
            // request can be released right after posting.
            MessagingService.this.handler.postWithWakeLock(new PagedMessagesTask(this, messages));
            MessagingService.releaseWakeLock(MessagingService.this);
        }
    }

    /**
     * Used for first loads and refreshes. It hands the result to MessagesTask on the worker
     * thread.
     */
    class MessagesResponseListener implements Response.Listener {
        String threadId;

        public MessagesResponseListener(String threadId) {
            this.threadId = threadId;
        }

        @Override // com.android.volley.Response.Listener
        public void onResponse(Object response, boolean fromCache) {
            handleMessages((Messages) response, fromCache);
        }

        public void handleMessages(Messages messages, boolean fromCache) {
            MessagingService.this.handler.postWithWakeLock(new MessagesTask(this, messages));
            MessagingService.releaseWakeLock(MessagingService.this);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Teardown tolerates a partly built service: unregister errors are swallowed and each null
        // field is skipped. quitSafely lets tasks already queued on the looper finish.
        cancelStopAlarm();
        try {
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
            }
            unregisterReceiver(this.connectivityReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.pubnub != null) {
            this.pubnub.d();
            this.pubnub.f();
        }
        if (this.handlerThread != null) {
            this.handlerThread.quitSafely();
        }
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Clearing bound lets stopIfInactive either stop the service or arm the stop alarm.
        // Returning true makes the next bind arrive at onRebind.
        this.bound = false;
        if (this.handler != null) {
            clearPresenceCache();
        }
        stopIfInactive();
        return true;
    }

    @Override // android.app.Service
    public void onRebind(Intent intent) {
        // start acquires a wake lock and sends ACTION_START, and onStartCommand releases that lock
        // when it sees the action.
        start(this);
        this.bound = true;
    }

    public static void unbind(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * onStartCommand refetches threads for this action only while the user is logged in.
     */
    public static void requestThreadUpdate(Context context) {
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_UPDATE_THREADS");
        context.startService(intent);
    }

    /**
     * Logout is handled in onStartCommand whether or not the user is still logged in.
     */
    public static void requestLogout(Context context) {
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_DO_LOGOUT");
        context.startService(intent);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it skips every branch but still reaches
        // stopIfInactive.
        String action = intent != null ? intent.getAction() : null;
        if (!TextUtils.isEmpty(action) && action.endsWith(".MessagingService.ACTION_START")) {
            releaseWakeLock(this);
        }
        if (!TextUtils.isEmpty(action)) {
            if (AuthenticationManager.getInstance(this).isLoggedIn()) {
                // Checks for sleep on every command while logged in, so the first command after
                // deep sleep triggers startPubnub.
                checkClockDrift();
                if (!TextUtils.isEmpty(action) && action.endsWith(".MessagingService.ACTION_UPDATE_THREADS")) {
                    markActivity(true);
                    fetchThreads();
                }
            }
            if (action.endsWith(".MessagingService.ACTION_DO_LOGOUT")) {
                shutdown();
            }
        }
        // Every command ends with the inactivity check, which either stops the service or re-arms
        // the stop alarm.
        stopIfInactive();
        return 2;
    }

    private void markActivity(boolean active) {
        // Passing false resets the value to 0, which puts the inactivity deadline in the past.
        this.lastActivityTime = active ? SystemClock.elapsedRealtime() : 0L;
    }

    /**
     * Must run on a worker thread, as checkWorkerThread enforces. It persists the failure flag and
     * broadcasts the thread so listeners can show it.
     */
    private void markMessageFailed(Message message) {
        BroadcastHelper.checkWorkerThread();
        message.failedToSend = true;
        this.store.updateMessage(message);
        broadcastThreadUpdate(message.threadId);
    }

    /**
     * Queues UpdateTask with the id and payload; the wake lock is held while the task runs.
     */
    private void postUpdate(String channel, String id, Object payload) {
        this.handler.postWithWakeLock(new UpdateTask(this, id, payload));
    }

    private void postResponse(String channel, String id, Object payload) {
        this.handler.postWithWakeLock(new ResponseTask(this, payload));
    }

    /**
     * Delegates to postKeyboardUpdate, which queues ThreadUpdateTask without a wake lock.
     */
    final void postThreadUpdate(String channel, String id) {
        postKeyboardUpdate(channel, id);
    }

    private void postKeyboardUpdate(String channel, String id) {
        this.handler.post(new ThreadUpdateTask(this, id, channel));
    }

    /**
     * Delegates to postMessageUpdate, which queues ThreadEventTask with the wake lock held.
     */
    final void postThreadEvent(String channel, String id) {
        postMessageUpdate(channel, id);
    }

    private void postMessageUpdate(String channel, String id) {
        this.handler.postWithWakeLock(new ThreadEventTask(this, id, channel));
    }

    /**
     * Queued with plain post, so no wake lock is held while MessageEventTask runs.
     */
    final void postMessageEvent(String channel, String id, Object payload) {
        this.handler.post(new MessageEventTask(this, payload, id));
    }

    /**
     * Only the current thread's typing is tracked. Echoes of the local user's own presence are
     * dropped by comparing user ids.
     */
    final void handleKeyboardPresence(String channel, String threadId, Object payload) {
        if (threadId.equals(this.currentThreadId)) {
            KeyboardPresence keyboardPresence = ApiClient.getJsonConverter().fromJson(payload.toString(), KeyboardPresence.class);
            if (!SessionManager.getInstance(this).getUserId().equals(keyboardPresence.userId)) {
                synchronized (this.keyboardPresences) {
                    ArrayList<KeyboardPresence> arrayList = this.keyboardPresences.get(threadId);
                    // No list means setCurrentThread has not opened this thread, so the event is
                    // ignored.
                    if (arrayList != null) {
                        boolean wasTyping = false;
                        Iterator<KeyboardPresence> it = arrayList.iterator();
                        // Replace any earlier presence of the same user
                        while (it.hasNext()) {
                            KeyboardPresence next = it.next();
                            if (keyboardPresence.userId.equals(next.userId)) {
                                arrayList.remove(next);
                                if (next.timeoutTask != null) {
                                    next.timeoutTask.cancel();
                                }
                                wasTyping = next.typing;
                                break;
                            }
                        }
                        // The new presence is added even when its typing flag is unchanged, so its
                        // values replace the old entry's.
                        arrayList.add(keyboardPresence);
                        // Broadcasts only on a change. A user not seen before counts as not
                        // typing, so a first typing=true event broadcasts and a first typing=false
                        // event does not.
                        if (wasTyping != keyboardPresence.typing) {
                            broadcastKeyboardPresence(threadId);
                        }
                        if (keyboardPresence.typing) {
                            // timeout is in seconds. sendKeyboardPresence sends 7, so a typing
                            // flag expires after 7000 ms unless a newer event from the same user
                            // cancels this task first.
                            keyboardPresence.timeoutTask = new PresenceTimeoutTask(this, keyboardPresence, threadId);
                            this.timer.schedule(keyboardPresence.timeoutTask, keyboardPresence.timeout * 1000);
                        }
                    }
                }
            }
        }
    }

    final void loadHistory(String channel, String id) {
        fetchHistoryBefore(channel, id);
    }

    // History is only fetched for the last 30 days; otherwise all threads are reloaded.
    // The start time is converted from seconds to 100ns time tokens.
    private void fetchHistoryBefore(String channel, String id) {
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        // The start backs off 300 seconds to overlap the last sync: with lastSyncTime 1,000,000
        // the token is (1,000,000 − 300) × 10,000,000 = 9,997,000,000,000.
        if (this.lastSyncTime == 0 || this.lastSyncTime <= currentTimeMillis - 2592000) {
            fetchThreads();
        } else {
            this.pubnub.a(channel, (this.lastSyncTime - 300) * 10000000, true, this.historyCallback);
        }
    }

    public static void start(Context context) {
        // onStartCommand releases this lock when it sees ACTION_START, so the lock covers the
        // service start.
        acquireWakeLock(context);
        Intent intent = createIntent(context);
        intent.setAction(context.getPackageName() + ".MessagingService.ACTION_START");
        context.startService(intent);
    }

    private boolean isActive() {
        // The service is active while a client is bound, before the five-minute deadline, or while
        // the handler still has queued messages with what 0.
        return this.bound || getInactiveTimeout() > SystemClock.elapsedRealtime() || (this.handler != null && this.handler.hasMessages(0));
    }

    private long getInactiveTimeout() {
        // The deadline is 300000 ms, five minutes, after lastActivityTime; when lastActivityTime
        // is 0 it has already passed.
        return this.lastActivityTime + 300000;
    }

    private void refreshCircle(String circleId) {
        requestCircleUpdate(circleId, true);
    }

    private void loadThread(String circleId, String threadId) {
        fetchMessages(circleId, threadId, null, false);
    }

    private void refreshThreadMessages(String threadId) {
        notifyThreadChanged(threadId, true);
    }

    /**
     * The open thread is skipped. For any other thread, the cached thread key is handed to
     * refreshCircle.
     */
    private void notifyThreadChanged(String threadId, boolean force) {
        if (!TextUtils.isEmpty(threadId) && !threadId.equals(this.currentThreadId)) {
            refreshCircle(getCachedThreadKey(threadId));
        }
    }

    private void subscribe() {
        try {
            // Subscribes to the per-user channel from getChannelName. If the call throws
            // com.e.a.ac, the exception is reported and the service keeps running without the
            // subscription.
            this.pubnub.a(getChannelName(), this.subscribeCallback);
        } catch (com.e.a.ac e) {
            Life360SilentException.report(e);
        }
    }

    /**
     * Threads from the server count as sent. Only a thread the store newly adds has its messages
     * loaded, using its latest message id as the before cursor.
     */
    private boolean storeThread(MessageThread messageThread) {
        if (messageThread.message != null) {
            messageThread.message.sent = true;
        }
        boolean added = this.store.addThread(messageThread);
        if (added && messageThread.message != null) {
            loadThreadMessages(messageThread.circleId, messageThread.id, messageThread.message.id);
        }
        return added;
    }

    /**
     * Each parsed message gets the channel's thread id and is marked sent. The method returns
     * whether the store added it.
     */
    private boolean storeMessage(JsonConverter converter, String threadId, String json) {
        Message message = converter.fromJson(json, Message.class);
        message.threadId = threadId;
        message.sent = true;
        return this.store.addMessage(message);
    }

    // A growing gap between the elapsed and uptime clocks means the device slept; reconnect then.
    final boolean checkClockDrift() {
        // Example: a gap of 5,000 ms on the first call is only stored. If a later call measures
        // 7,500 ms, that exceeds 6,000, so the offset becomes 7,500 and startPubnub runs; growth
        // up to 1000 ms is tolerated.
        long elapsedRealtime = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
        if (this.sleepOffset == -1) {
            this.sleepOffset = elapsedRealtime;
        } else if (elapsedRealtime > this.sleepOffset + 1000) {
            this.sleepOffset = elapsedRealtime;
            startPubnub();
            return true;
        }
        return false;
    }

    /**
     * Example: "read-receipts|42" gives READ_RECEIPTS, while "cg-u1" gives INVALID.
     */
    final PresenceType getMessageType(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            if (channel.startsWith("nt|")) {
                return PresenceType.THREADS;
            }
            if (channel.startsWith("message|")) {
                return PresenceType.MESSAGES;
            }
            if (channel.startsWith("read-receipts|")) {
                return PresenceType.READ_RECEIPTS;
            }
            if (channel.startsWith("keyboard-presence|")) {
                return PresenceType.KEYBOARD_PRESENCE;
            }
        }
        return PresenceType.INVALID;
    }

    final void startPubnub() {
        // Takes a wake lock so the CPU stays awake while the reconnect begins.
        acquireWakeLock(this);
        this.reconnecting = true;
        this.pubnub.c();
    }

    /**
     * Example: "message|abc" gives "abc", while "message|" and names with no bar give null.
     */
    final String extractId(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            int lastIndexOf = channel.lastIndexOf("|");
            if (lastIndexOf != -1 && lastIndexOf + 1 < channel.length()) {
                return channel.substring(lastIndexOf + 1);
            }
        }
        return null;
    }

    final void fetchThreads() {
        // Results go to threadsListener and threadsErrorListener, which are set in the field
        // initializers.
        RequestManager.getInstance(this).add(new GsonRequest(this, 0, "https://api.example/v3/circles/threads", true, MessageThreads.class, ApiClient.getInstance(this).getAuthHeaders(), ApiClient.getJsonConverter(), this.threadsListener, this.threadsErrorListener));
    }

    private void fetchMessages(String circleId, String threadId, String before, boolean refresh) {
        TextUtils.isEmpty(circleId);
        TextUtils.isEmpty(threadId);
        // Both ids are required; if either is empty this call does nothing and takes no wake lock.
        if (!TextUtils.isEmpty(circleId) && !TextUtils.isEmpty(threadId)) {
            boolean containsKey = this.threadMessages.containsKey(threadId);
            // A thread that was already requested is fetched again only when refresh is true, so
            // repeated loads of one thread send a single request.
            if (!containsKey || refresh) {
                if (!containsKey) {
                    this.threadMessages.put(threadId, new ArrayList<>());
                }
                String format = String.format("https://api.example/v3/circles/%s/threads/%s", circleId, threadId);
                // Example: circle "c1", thread "t1" and before "m9" give
                // ".../circles/c1/threads/t1?before=m9".
                boolean paged = !TextUtils.isEmpty(before);
                if (paged) {
                    format = format + "?before=" + before;
                }
                // Acquired once per request; the response listener or ThreadErrorListener releases
                // it.
                acquireWakeLock(this);
                // The paged listener is used only for cursor fetches that are not refreshes; every
                // other fetch goes through MessagesResponseListener.
                RequestManager.getInstance(this).add(new GsonRequest(this, 0, format, true, Messages.class, ApiClient.getInstance(this).getAuthHeaders(), ApiClient.getJsonConverter(), (paged && !refresh) ? new PagedMessagesResponseListener(threadId) : new MessagesResponseListener(threadId), new ThreadErrorListener(threadId)));
            }
        }
    }

    final String getChannelName() {
        // Example: user id "u1" gives "cg-u1".
        return "cg-" + SessionManager.getInstance(this).getUserId();
    }

    final String getCachedThreadKey(String threadId) {
        // Worker-thread only because a cache miss reads the store. Whatever the store returns is
        // cached, including the result for an unknown id.
        BroadcastHelper.checkWorkerThread();
        synchronized (this.threadKeys) {
            if (!this.threadKeys.containsKey(threadId)) {
                this.threadKeys.put(threadId, this.store.getThreadKey(threadId));
            }
            return this.threadKeys.get(threadId);
        }
    }

    final long getThreadTimestamp(String threadId) {
        BroadcastHelper.checkWorkerThread();
        // Values are in seconds. Taking the maximum with the thread's last timestamp keeps a new
        // message from sorting before existing ones when the local clock is behind.
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        if (!TextUtils.isEmpty(threadId)) {
            return Math.max(this.store.getLastTimestamp(threadId), currentTimeMillis);
        }
        return currentTimeMillis;
    }

    private void cancelStopAlarm() {
        ((AlarmManager) getSystemService("alarm")).cancel(createStopIntent());
    }

    /**
     * When still active but unbound, an alarm fires the stop intent 500 ms after the inactivity
     * deadline. createStopIntent always builds the same PendingIntent, so arming the alarm again
     * replaces the earlier one.
     */
    private void stopIfInactive() {
        if (!isActive()) {
            stopSelf();
        } else if (!this.bound) {
            ((AlarmManager) getSystemService("alarm")).set(2, getInactiveTimeout() + 500, createStopIntent());
        }
    }

    private PendingIntent createStopIntent() {
        Intent intent = new Intent(this, MessagingService.class);
        intent.setAction(".MessagingService.ACTION_STOP_WHEN_INACTIVE");
        return PendingIntent.getService(this, 0, intent, 134217728);
    }

    /**
     * Title building is left to the store.
     */
    public String buildThreadTitle(String circleId, HashMap<String, MessageThread.Participant> participants) {
        return this.store.buildThreadTitle(circleId, participants);
    }

    /**
     * Posts ClearPresenceTask to the handler, so this needs onCreate to have set the handler up.
     */
    public void clearPresenceCache() {
        this.handler.post(new ClearPresenceTask(this));
    }

    /**
     * Opening a thread first clears the previous thread's presence list, then gives the new thread
     * an empty list so handleKeyboardPresence starts tracking it.
     */
    public void setCurrentThread(String threadId) {
        if (!TextUtils.isEmpty(this.currentThreadId)) {
            clearCurrentThread(this.currentThreadId);
        }
        if (!TextUtils.isEmpty(threadId)) {
            this.currentThreadId = threadId;
            synchronized (this.keyboardPresences) {
                if (!this.keyboardPresences.containsKey(threadId)) {
                    this.keyboardPresences.put(threadId, new CopyableList<>());
                }
            }
        }
    }

    /**
     * The timestamp is in seconds. A JSONException is swallowed, and in that case no receipt is
     * published.
     */
    public void sendReadReceipt(String threadId, String messageId) {
        MessageReadReceipt messageReadReceipt = new MessageReadReceipt();
        messageReadReceipt.timestamp = System.currentTimeMillis() / 1000;
        messageReadReceipt.userId = SessionManager.getInstance(this).getUserId();
        messageReadReceipt.messageId = messageId;
        try {
            this.pubnub.a("read-receipts|" + threadId, new JSONObject(new JsonConverter().toJson(messageReadReceipt)), this.publishCallback);
        } catch (JSONException e) {
        }
    }

    /**
     * Queues SendMessageTask on the background executor with a wake lock held.
     */
    public void fetchThreadHistory(String circleId, String threadId, SerializableMap<String, MessageThread.Participant> participants, String text) {
        acquireWakeLock(this);
        AppExecutors.getBackgroundExecutor().execute(new SendMessageTask(this, circleId, threadId, participants, text));
    }

    public void loadThreadMessages(String circleId, String threadId, String before) {
        fetchMessages(circleId, threadId, before, false);
    }

    /**
     * Queues ResendMessageTask on the background executor with a wake lock held.
     */
    public void sendMessageAsync(String circleId, HashMap<String, MessageThread.Participant> participants, Message message) {
        acquireWakeLock(this);
        AppExecutors.getBackgroundExecutor().execute(new ResendMessageTask(this, message, circleId, participants));
    }

    /**
     * timeout is in seconds; handleKeyboardPresence on the receiving side multiplies it by 1000 to
     * schedule expiry.
     */
    public void sendKeyboardPresence(String threadId, boolean typing) {
        KeyboardPresence keyboardPresence = new KeyboardPresence();
        keyboardPresence.userId = SessionManager.getInstance(this).getUserId();
        keyboardPresence.typing = typing;
        keyboardPresence.timeout = 7;
        try {
            this.pubnub.a("keyboard-presence|" + threadId, new JSONObject(new JsonConverter().toJson(keyboardPresence)), this.publishCallback);
        } catch (JSONException e) {
        }
    }

    /**
     * Makes a blocking HTTP post on the calling thread and needs a worker thread, which
     * getThreadTimestamp checks. The message uses one UUID as both id and clientId, and that id is
     * sent as clientMessageId.
     */
    public Message createAndSendMessage(String circleId, String threadId, SerializableMap<String, MessageThread.Participant> participants, String text) {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.clientId = message.id;
        message.type = Message.Type.TEXT;
        message.senderId = SessionManager.getInstance(this).getUserId();
        message.threadId = threadId;
        message.text = text;
        message.timestamp = getThreadTimestamp(threadId);
        message.read = true;
        // An empty threadId means a new conversation, so the message is not stored until the
        // server returns the thread id.
        boolean isEmpty = TextUtils.isEmpty(threadId);
        if (!isEmpty) {
            this.store.addMessage(message);
            broadcastThreadUpdate(threadId);
        }
        String format = String.format("https://api.example/v3/circles/%s/threads/message", circleId);
        JSONArray jSONArray = new JSONArray();
        // Receiver ids are the participant map's keys, sent as a JSON array string.
        Iterator<String> it = participants.keySet().iterator();
        while (it.hasNext()) {
            jSONArray.put(it.next());
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("receiverIds", jSONArray.toString());
        hashMap.put("message", text);
        hashMap.put("clientMessageId", message.id);
        try {
            HttpClient.ApiResponse response = ApiClient.post(this, format, hashMap);
            if (HttpStatus.isSuccess(response.statusCode)) {
                // A new thread gets its id from the server
                if (isEmpty) {
                    String string = response.json.getString("threadId");
                    MessageThread messageThread = new MessageThread();
                    messageThread.id = string;
                    messageThread.circleId = circleId;
                    messageThread.names = participants;
                    this.store.addThread(messageThread);
                    message.threadId = string;
                    message.sent = true;
                    this.store.replaceMessage(message);
                }
            } else {
                // A non-success status code and an IO or JSON error both mark the message as
                // failed.
                markMessageFailed(message);
            }
        } catch (IOException | JSONException e) {
            markMessageFailed(message);
        }
        // Returned whether or not the send worked; callers can check failedToSend.
        return message;
    }

    /**
     * Used for logout: stored data is cleared before the service stops.
     */
    public void shutdown() {
        if (this.pubnub != null) {
            this.pubnub.f();
        }
        if (this.store != null) {
            this.store.clear();
        }
        stopSelf();
    }

    public void clearCurrentThread(String threadId) {
        // If another thread is current, it is cleared first by recursion. That inner call ends
        // with currentThreadId null, so the recursion goes only one level deep.
        if (this.currentThreadId != null && !this.currentThreadId.equals(threadId)) {
            clearCurrentThread(this.currentThreadId);
        }
        if (!TextUtils.isEmpty(threadId)) {
            synchronized (this.keyboardPresences) {
                this.keyboardPresences.remove(threadId);
            }
            this.currentThreadId = null;
        }
    }

    public void markThreadRead(String circleId, String threadId) {
        // Runs MarkReadTask on the worker thread with the wake lock held.
        this.handler.postWithWakeLock(new MarkReadTask(this, threadId, circleId));
    }

    public void updateThread(String circleId, String threadId, String extra) {
        // Empty circle ids are ignored, and no task is queued.
        if (!TextUtils.isEmpty(circleId)) {
            this.handler.postWithWakeLock(new UpdateThreadTask(this, circleId, threadId, extra));
        }
    }

    // Sends at most one update per circle every 5 seconds; later requests may be retried after the window.
    private void requestCircleUpdate(String circleId, boolean retry) {
        if (!TextUtils.isEmpty(circleId)) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            synchronized (this.circleUpdateTimes) {
                Long lastUpdate = this.circleUpdateTimes.get(circleId);
                // Example: a last update at 10,000 ms with now at 12,000 ms is inside the window.
                // With retry set, a CircleUpdateTask is posted after 10,000 + 5000 − 12,000 + 300
                // = 3,300 ms.
                if (lastUpdate == null || lastUpdate.longValue() + 5000 <= elapsedRealtime) {
                    this.circleUpdateTimes.put(circleId, Long.valueOf(elapsedRealtime));
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("circle_id", circleId);
                        jSONObject.put("type", "fc");
                    } catch (JSONException e) {
                    }
                    // Sends the circle id with a JSON payload carrying circle_id and type "fc".
                    AppSessionStarter.start(this, circleId, jSONObject.toString());
                } else if (retry) {
                    this.handler.postDelayed(new CircleUpdateTask(this, circleId), (lastUpdate.longValue() + 5000) - elapsedRealtime + 300);
                }
            }
        }
    }

    private void broadcastThreadUpdate(String threadId) {
        if (!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_UPDATE");
            intent.putExtra("EXTRA_THREAD_ID", threadId);
            sendBroadcast(intent);
            // Besides the immediate broadcast, ThreadBroadcastTask is queued on the background
            // executor for the same thread.
            AppExecutors.getBackgroundExecutor().execute(new ThreadBroadcastTask(this, threadId));
        }
    }

    /**
     * Uses the same action as thread updates, keyed instead by a circle id extra.
     */
    private void broadcastMessagesUpdate(String circleId) {
        if (!TextUtils.isEmpty(circleId)) {
            Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_UPDATE");
            intent.putExtra("EXTRA_MESSAGE_CIRCLE_ID", circleId);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns a copy made under the lock so callers can iterate without holding it. null means no
     * presences are tracked for the thread.
     */
    public ArrayList<KeyboardPresence> getKeyboardPresences(String threadId) {
        synchronized (this.keyboardPresences) {
            CopyableList<KeyboardPresence> presences = this.keyboardPresences.get(threadId);
            if (presences == null || presences.size() <= 0) {
                return null;
            }
            return presences.copy();
        }
    }

    final void broadcastKeyboardPresence(String threadId) {
        if (!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent(getPackageName() + ".MessagingService.MESSAGING_KEYBOARD_PRESENCE_UPDATE");
            // Delivery is limited to receivers in this app's package.
            intent.setPackage(getPackageName());
            intent.putExtra("EXTRA_THREAD_ID", threadId);
            sendBroadcast(intent);
        }
    }

    /**
     * Runs ClearThreadTask on the worker thread with the wake lock held.
     */
    public void clearThread(String threadId) {
        this.handler.postWithWakeLock(new ClearThreadTask(this, threadId));
    }
}
