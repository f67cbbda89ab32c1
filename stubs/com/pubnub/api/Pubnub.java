// Stand-in for PubNub 3.x (not served by any registry): channels kept in memory in this process,
// with no network. Clients with the same subscribe key share channels: publish stores the message
// with a time token and hands a copy to every client subscribed to the channel; history pages
// through what was published; time answers the current time token (100 ns units). Callbacks run
// on the calling thread.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pubnub {
    private static final int MAX_HISTORY_PAGE = 100;
    private static final int ERROR_SHUT_DOWN = 100;

    private static final Object LOCK = new Object();
    /** Published messages per "subscribeKey/channel", oldest first. */
    private static final Map<String, List<Stored>> HISTORY = new HashMap<>();
    /** Channel groups per "subscribeKey/group". */
    private static final Map<String, Set<String>> GROUPS = new HashMap<>();
    /** Clients with at least one subscription. */
    private static final Set<Pubnub> SUBSCRIBED = new LinkedHashSet<>();
    private static long lastTimetoken;

    /**
     * Never checked: publishing works with any publish key, whereas the PubNub service refuses a
     * publish key that does not belong to the same keyset as the subscribe key.
     */
    private final String publishKey;
    private final String subscribeKey;
    private final Map<String, Callback> subscriptions = new LinkedHashMap<>();
    /**
     * resumeOnReconnect, cacheBusting, origin and authKey are stored but never read here; the
     * library uses origin as the host prefix of its requests and sends authKey with each request
     * for access control.
     */
    private boolean resumeOnReconnect = true;
    private boolean cacheBusting = true;
    private String origin = "pubsub";
    private String authKey;
    private boolean shutDown;

    private static final class Stored {
        final long timetoken;
        final String json;

        Stored(long timetoken, String json) {
            this.timetoken = timetoken;
            this.json = json;
        }
    }

    public Pubnub(String publishKey, String subscribeKey) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    public void setResumeOnReconnect(boolean resumeOnReconnect) {
        this.resumeOnReconnect = resumeOnReconnect;
    }

    public void setCacheBusting(boolean cacheBusting) {
        this.cacheBusting = cacheBusting;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void subscribe(String channel, Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty()) {
            throw new PubnubException("Invalid channel: " + channel);
        }
        synchronized (LOCK) {
            if (shutDown) {
                throw new PubnubException("Client is shut down");
            }
            subscriptions.put(channel, callback);
            SUBSCRIBED.add(this);
        }
        callback.connectCallback(channel, new JSONArray().put(1).put("Subscribe connected").put(channel));
    }

    public void publish(String channel, JSONObject message, Callback callback) {
        String json = message.toString();
        long timetoken = 0;
        List<Callback> receivers = new ArrayList<>();
        synchronized (LOCK) {
            if (!shutDown) {
                timetoken = nextTimetoken();
                HISTORY.computeIfAbsent(key(channel), k -> new ArrayList<>()).add(new Stored(timetoken, json));
                for (Pubnub client : SUBSCRIBED) {
                    Callback subscriber = client.subscriptions.get(channel);
                    if (subscriber != null && client.subscribeKey.equals(subscribeKey)) {
                        receivers.add(subscriber);
                    }
                }
            }
        }
        if (timetoken == 0) {
            callback.errorCallback(channel, new PubnubError(ERROR_SHUT_DOWN, "Client is shut down"));
            return;
        }
        for (Callback receiver : receivers) {
            receiver.successCallback(channel, parse(json));
        }
        callback.successCallback(channel, new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken)));
    }

    /**
     * With reverse, the messages after the start time token, oldest first; without, the newest
     * ones before it. At most 100, always listed oldest to newest, as [[messages], first, last].
     */
    public void history(String channel, long start, boolean reverse, Callback callback) {
        List<Stored> page = new ArrayList<>();
        synchronized (LOCK) {
            List<Stored> all = HISTORY.get(key(channel));
            if (all != null) {
                List<Stored> matching = new ArrayList<>();
                for (Stored stored : all) {
                    if (reverse ? stored.timetoken > start : stored.timetoken < start) {
                        matching.add(stored);
                    }
                }
                int size = Math.min(MAX_HISTORY_PAGE, matching.size());
                page.addAll(reverse ? matching.subList(0, size) : matching.subList(matching.size() - size, matching.size()));
            }
        }
        callback.successCallback(channel, historyResult(page));
    }

    /** The newest count messages (at most 100), oldest first, as [[messages], first, last]. */
    public void history(String channel, int count, Callback callback) {
        List<Stored> page = new ArrayList<>();
        synchronized (LOCK) {
            List<Stored> all = HISTORY.get(key(channel));
            if (all != null) {
                int size = Math.max(0, Math.min(Math.min(count, MAX_HISTORY_PAGE), all.size()));
                page.addAll(all.subList(all.size() - size, all.size()));
            }
        }
        callback.successCallback(channel, historyResult(page));
    }

    /** The current time token, as [timetoken]. */
    public void time(Callback callback) {
        long timetoken;
        synchronized (LOCK) {
            // The token comes from this machine's clock, not from the PubNub servers as in the
            // library.
            timetoken = nextTimetoken();
        }
        callback.successCallback("", new JSONArray().put(timetoken));
    }

    /** Adds a channel to a channel group (how a server would fill the groups); answers {"status":200}. */
    public void channelGroupAddChannel(String group, String channel, Callback callback) {
        synchronized (LOCK) {
            GROUPS.computeIfAbsent(key(group), k -> new LinkedHashSet<>()).add(channel);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("status", 200);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.successCallback(group, result);
    }

    /** The channels of a group, as {"group": group, "channels": [...]}. */
    public void channelGroupListChannels(String group, Callback callback) {
        JSONArray channels = new JSONArray();
        synchronized (LOCK) {
            Set<String> members = GROUPS.get(key(group));
            if (members != null) {
                for (String channel : members) {
                    channels.put(channel);
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("group", group);
            result.put("channels", channels);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.successCallback(group, result);
    }

    /** Drops and renews every subscription of this client; each callback hears of the reconnect. */
    public void disconnectAndResubscribe() {
        Map<String, Callback> current;
        synchronized (LOCK) {
            if (shutDown) {
                return;
            }
            current = new LinkedHashMap<>(subscriptions);
        }
        for (Map.Entry<String, Callback> entry : current.entrySet()) {
            entry.getValue().reconnectCallback(entry.getKey(),
                    new JSONArray().put(1).put("Subscribe reconnected").put(entry.getKey()));
        }
    }

    public void unsubscribeAll() {
        synchronized (LOCK) {
            subscriptions.clear();
            SUBSCRIBED.remove(this);
        }
    }

    /** Ends this client: no more deliveries to it, and later calls are refused. */
    public void shutdown() {
        synchronized (LOCK) {
            subscriptions.clear();
            SUBSCRIBED.remove(this);
            shutDown = true;
        }
    }

    private String key(String name) {
        return subscribeKey + "/" + name;
    }

    private static long nextTimetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000L, lastTimetoken + 1);
        return lastTimetoken;
    }

    private static JSONArray historyResult(List<Stored> page) {
        JSONArray messages = new JSONArray();
        for (Stored stored : page) {
            messages.put(parse(stored.json));
        }
        long first = page.isEmpty() ? 0 : page.get(0).timetoken;
        long last = page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken;
        return new JSONArray().put(messages).put(first).put(last);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
