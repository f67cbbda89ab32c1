/*
 * Models a chat message that moves between JSON, a database cursor and ContentValues. Gson fills
 * the public fields using the SerializedName keys, and the Cursor constructor rebuilds a message
 * from a query row. toInsertContentValues, toUpdateContentValues and toPhotoContentValues write a
 * message back as column maps. List and map fields are flattened into text columns: intentions
 * become a comma-joined list of enum names and activity receivers become JSON. The readers
 * cursorToIntentions and getActivityReceivers turn that text back into objects. Columns such as
 * client_id, has_location, reaction, photo_key, property_type and the intention and activity
 * columns are probed before reading, while the rest are read without a presence check.
 */
package com.miritec.android.core.models.gson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.error.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Message
{
    private static final String LOG_TAG = "gson/Message";

    /**
     * Values for the int reaction field, which is written as-is to the reaction column and read
     * back only when that column exists.
     */
    public static final int REACTION_NONE = 0;
    public static final int REACTION_HEART = 1;

    /**
     * JSON uses the SerializedName codes, while the type column stores name(). UNSUPPORTED has no
     * JSON code and is the fallback returned by getFromName and used as the field default.
     */
    public static enum Type
    {
        @SerializedName("m")
        TEXT,
        @SerializedName("p")
        PHOTO,
        @SerializedName("v")
        VIDEO,
        @SerializedName("a")
        AUDIO,
        @SerializedName("s")
        STICKER,
        UNSUPPORTED
    }

    /**
     * Each intention carries the fixed set of Actions it enables, held in immutable enum sets
     * shared by all messages. JSON uses the SerializedName keys, but the database stores name(),
     * and cursorToIntentions accepts only the name() spelling.
     */
    public static enum Intention
    {
        @SerializedName("chr")
        ONE_TIME_LOCATE(Sets.immutableEnumSet(Action.CHECK_IN)),
        @SerializedName("slr")
        ALWAYS_LOCATE(Sets.immutableEnumSet(Action.ENABLE_LOCATION_SHARING)),
        @SerializedName("pan")
        HELP(Sets.immutableEnumSet(Action.CALL, Action.GET_DIRECTIONS)),
        @SerializedName("map")
        SHOW_MAP(Sets.immutableEnumSet(Action.SHOW_MAP)),
        @SerializedName("act")
        ACT(Sets.immutableEnumSet(Action.ACT)),
        @SerializedName("img")
        IMG(Sets.immutableEnumSet(Action.IMG));

        public final Set<Action> actions;

        Intention(Set<Action> actions)
        {
            this.actions = actions;
        }
    }

    public static enum Action
    {
        CHECK_IN,
        ENABLE_LOCATION_SHARING,
        CALL,
        GET_DIRECTIONS,
        SHOW_MAP,
        ACT,
        IMG
    }

    /**
     * Read from the actionKey JSON field, while the database column holds name(). NONE is what the
     * readers return for a missing, empty or unknown value.
     */
    public static enum UserActivityAction
    {
        @SerializedName ("PlaceReaction")
        PLACE_REACTION,
        @SerializedName ("CheckInReaction")
        CHECK_IN_REACTION,
        NONE
    }

    // what type of activity notification is this message?
    public static enum ActivityMessageType
    {
        SENDER,
        RECEIVER,
        THIRD_PERSON
    }

    public String id;

    /**
     * Defaults to NONE so a payload without actionKey still has a value. The ContentValues
     * builders also reset null to NONE before calling name().
     */
    @SerializedName("actionKey")
    public UserActivityAction userActivityAction = UserActivityAction.NONE;

    /**
     * Maps the clientMessageId JSON key. Only toInsertContentValues writes it to client_id, and
     * the Cursor constructor reads it only when that column is present.
     */
    @SerializedName("clientMessageId")
    public String clientId;
    public String threadId;
    public String senderId;
    public String senderName;

    public Type type = Type.UNSUPPORTED;

    public String text;
    /**
     * Treated as seconds: the Cursor constructor multiplies it by 1000 before comparing it with
     * System.currentTimeMillis().
     */
    public long timestamp;

    public boolean sent;
    public boolean read;
    public boolean deleted;
    public boolean first;
    @Deprecated
    public boolean showMap;
    /**
     * Derived rather than simply copied when loaded from a cursor; see the Cursor constructor.
     */
    public boolean failedToSend;

    public Location location;
    public int reaction;

    /**
     * Null, not empty, when the seen_by_concatenated_participants column is empty or null.
     */
    public ArrayList<String> seenBy;

    public long seenByTimestamp;
    public Photo photo;
    public String typeProperty;

    /**
     * Contains list of {@link Intention} assigned to this message.
     */
    @SerializedName("interfaces")
    public List<Intention> intentions;

    @SerializedName("directObject")
    public String activityDirectObject;

    /**
     * Stored in activity_receivers as a JSON object of strings. It is null when the column is
     * absent or empty.
     */
    @SerializedName("messageObjects")
    public HashMap<String, String> activityReceivers;

    public Message()
    {
    }

    /**
     * Builds a message from the current row of c without moving the cursor. Optional columns are
     * probed with getColumnIndex, which returns -1 when the projection lacks them.
     */
    public Message(Cursor c)
    {
        this.id = c.getString(c.getColumnIndex("_id"));
        if (c.getColumnIndex("client_id") > -1) {
            this.clientId = c.getString(c.getColumnIndex("client_id"));
        }
        this.threadId = c.getString(c.getColumnIndex("thread_id"));
        this.senderId = c.getString(c.getColumnIndex("sender_id"));
        this.senderName = c.getString(c.getColumnIndex("sender_name"));
        this.type = getFromName(c.getString(c.getColumnIndex("type")));
        this.text = c.getString(c.getColumnIndex("content"));
        this.timestamp = c.getLong(c.getColumnIndex("created_at"));
        this.sent = c.getInt(c.getColumnIndex("sent")) > 0;
        this.read = c.getInt(c.getColumnIndex("read")) > 0;
        this.deleted = c.getInt(c.getColumnIndex("deleted")) > 0;
        this.first = c.getInt(c.getColumnIndex("first")) > 0;
        this.showMap = c.getInt(c.getColumnIndex("show_map")) > 0;
        // An unsent message counts as failed when the row says so or when it is over a minute old.
        // Example: a timestamp of 1,000,000 s and a current time of 1,000,061,000 ms give 61,000
        // ms elapsed, which is over 60,000, so failedToSend is true. A sent message is never
        // marked failed here.
        this.failedToSend = !this.sent && (c.getInt(c.getColumnIndex("failed_to_send")) > 0 ||
                System.currentTimeMillis() - this.timestamp * 1000 > 60000);

        final int hasLocationIndex = c.getColumnIndex("has_location");
        // has_location gates every location_* read, so those columns are touched only when the
        // flag column exists and is positive. Otherwise location stays null.
        final boolean hasLocation = hasLocationIndex != -1 && c.getInt(hasLocationIndex) > 0;
        if (hasLocation) {
            this.location = new Location();
            this.location.latitude = c.getDouble(c.getColumnIndex("location_latitude"));
            this.location.longitude = c.getDouble(c.getColumnIndex("location_longitude"));
            this.location.name = c.getString(c.getColumnIndex("location_name"));
            this.location.timestamp = c.getLong(c.getColumnIndex("location_timestamp"));
            this.location.accuracy = c.getFloat(c.getColumnIndex("location_accuracy"));
            this.location.address1 = c.getString(c.getColumnIndex("location_address1"));
            this.location.address2 = c.getString(c.getColumnIndex("location_address2"));
        }

        int reactionColIdx = c.getColumnIndex("reaction");
        if(reactionColIdx > -1){
            this.reaction = c.getInt(reactionColIdx);
        }

        final int photoKeyIndex = c.getColumnIndex("photo_key");
        // A Photo is created whenever the photo_key column exists, even if the row holds no photo.
        // Use hasValidPhotoData to test for a real photo.
        if (photoKeyIndex != -1) {
            this.photo = new Photo();
            this.photo.url = c.getString(photoKeyIndex);
            this.photo.width = c.getInt(c.getColumnIndex("photo_width"));
            this.photo.height = c.getInt(c.getColumnIndex("photo_height"));
        }

        // Example: "a,b" becomes the list [a, b].
        final String seenByListJoined = c.getString(c.getColumnIndex("seen_by_concatenated_participants"));
        if (!TextUtils.isEmpty(seenByListJoined)) {
            this.seenBy = new ArrayList<String>();
            Collections.addAll(this.seenBy, seenByListJoined.split(","));
        }
        this.seenByTimestamp = c.getLong(c.getColumnIndex("seen_by_timestamp"));

        // Both read optional columns and fall back to empty results, so rows without intention or
        // activity data still load.
        setActions(c);
        setActivity(c);

        int propertyTypeIdx = c.getColumnIndex("property_type");
        // Left null when the column is missing or SQL NULL, so both ContentValues builders then
        // skip property_type.
        if (propertyTypeIdx > -1 && !c.isNull(propertyTypeIdx)) {
            this.typeProperty = c.getString(propertyTypeIdx);
        }
    }

    /**
     * Copies m so that later edits to one message's list, map, Location or Photo do not show in
     * the other. Strings and enum values are shared because they cannot be changed.
     */
    public Message(Message m)
    {
        this.id = m.id;
        this.clientId = m.clientId;
        this.threadId = m.threadId;
        this.senderId = m.senderId;
        this.senderName = m.senderName;
        this.type = m.type;
        this.text = m.text;
        this.timestamp = m.timestamp;
        this.sent = m.sent;
        this.read = m.read;
        this.deleted = m.deleted;
        this.first = m.first;
        this.showMap = m.showMap;
        this.failedToSend = m.failedToSend;

        this.location = m.location != null ? new Location(m.location) : null;
        this.reaction = m.reaction;
        this.seenBy = m.seenBy != null ? new ArrayList<String>(m.seenBy) : null;
        this.seenByTimestamp = m.seenByTimestamp;

        this.intentions = m.intentions != null ? new ArrayList<Intention>(m.intentions) : null;

        this.userActivityAction = m.userActivityAction;
        this.activityDirectObject = m.activityDirectObject;
        this.activityReceivers = m.activityReceivers != null ?
                new HashMap<String, String>(m.activityReceivers) : null;

        this.photo = m.photo != null ? new Photo(m.photo) : null;
        this.typeProperty = m.typeProperty;
    }

    // Set assigned intentions.
    public void setActions(Cursor c) {
        this.intentions = cursorToIntentions(c);
    }

    // Convert comma separated string from database into a list of intentions.
    public static List<Intention> cursorToIntentions(Cursor c){
        List<Intention> intentionsList = new ArrayList<Intention>();
        if (c != null) {
            final int intentionsListIndex = c.getColumnIndex("intentions");
            // Returns an empty list, never null, when c is null or the intentions column is
            // missing or NULL.
            if (intentionsListIndex != -1 && !c.isNull(intentionsListIndex)) {
                String intentionsListConcatenated = c.getString(intentionsListIndex);
                String[] intentionsListSplit = intentionsListConcatenated.split(",");
                for (String intentionString : intentionsListSplit) {
                    try {
                        // valueOf needs the exact enum names written by intentionsToContentValues.
                        // Unknown or blank pieces, such as the single empty string produced by
                        // splitting "", are dropped. Example: "HELP,FOO,ACT" gives [HELP, ACT].
                        Intention intention = Intention.valueOf(intentionString);
                        intentionsList.add(intention);
                    } catch (IllegalArgumentException e) {
                        // Ignore this intention
                    }
                }
            }
        }
        return intentionsList;
    }

    /**
     * Joins non-null intentions by name() with commas, the format cursorToIntentions parses.
     * Example: [HELP, null, ACT] gives "HELP,ACT". A null or empty list, or one holding only
     * nulls, gives an empty string.
     */
    public static String intentionsToContentValues(List<Intention> messageIntentionList) {
        if (messageIntentionList != null && messageIntentionList.size() != 0) {
            StringBuilder intentionBuilder = new StringBuilder();
            for (Intention intention : messageIntentionList) {
                if (intention != null) {
                    intentionBuilder.append(intention.name()).append(",");
                }
            }
            if (intentionBuilder.length() > 0) {
                return intentionBuilder.substring(0, intentionBuilder.length() - 1); // remove trailing comma
            }
        }
        return "";
    }

    // Sets the activity action, direct object and receivers from the cursor.
    public void setActivity(Cursor c) {
        this.userActivityAction = getActivityAction(c);
        this.activityDirectObject = getDirectObject(c);
        this.activityReceivers = getActivityReceivers(c);
    }

    /**
     * Returns NONE for a null cursor, a missing, NULL or empty column, or a name that matches no
     * constant. Only the last case is reported through ErrorReporter.
     */
    public static Message.UserActivityAction getActivityAction(Cursor c) {
        if (c == null) return UserActivityAction.NONE;
        final int actionIndex = c.getColumnIndex("activity_action");
        if (actionIndex != -1 && !c.isNull(actionIndex)) {
            String actionName = c.getString(actionIndex);
            if (TextUtils.isEmpty(actionName)) return UserActivityAction.NONE;
            try {
                return UserActivityAction.valueOf(actionName);
            } catch (IllegalArgumentException e) {
                ErrorReporter.report(e);
                return UserActivityAction.NONE;
            }
        }
        return UserActivityAction.NONE;
    }

    /**
     * Turns every absent case into an empty string, never null. Because of that, the ContentValues
     * builders write an empty activity_direct_object for a cursor-loaded message rather than
     * skipping or nulling the column.
     */
    public String getDirectObject(Cursor c) {
        if (c == null) return "";
        final int directObjectIndex = c.getColumnIndex("activity_direct_object");
        if (directObjectIndex != -1 && !c.isNull(directObjectIndex)) {
            String directObjectId = c.getString(directObjectIndex);
            return (directObjectId == null) ? "" : directObjectId;
        }
        return "";
    }

    /**
     * Parses the activity_receivers JSON back into a map, the inverse of
     * activityReceiversToContentValues. Returns null for a null cursor or a missing, NULL or empty
     * column, and the empty case also clears this message's own field. Malformed JSON is not
     * caught here, so Gson's parse exception reaches the caller.
     */
    @SuppressWarnings ("unchecked")
    public HashMap<String, String> getActivityReceivers(Cursor c) {
        if (c == null) return null;
        final int activityReceiversIndex = c.getColumnIndex("activity_receivers");
        if (activityReceiversIndex != -1 && !c.isNull(activityReceiversIndex)) {
            String json = c.getString(activityReceiversIndex);
            if (TextUtils.isEmpty(json)) {
                this.activityReceivers = null;
            } else {
                Gson gson = new Gson();
                // The TypeToken keeps the generic type so Gson builds a HashMap of strings rather
                // than a raw map.
                java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                HashMap<String, String> map = gson.fromJson(json, type);
                Logger.debug(LOG_TAG, "Activity receivers map: " + map.toString());
                return map;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty string, for a null or empty map, so callers can skip or null the
     * column. Otherwise it returns pretty-printed JSON that getActivityReceivers can parse back.
     */
    public String activityReceiversToContentValues(HashMap<String, String> activityReceivers) {

        String json = null;
        if (activityReceivers != null && activityReceivers.keySet().size() != 0) {
            json = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create().toJson(activityReceivers);
            Logger.debug(LOG_TAG, "Activity receivers json string: " + json);
        }
        return json;
    }

    /**
     * Matches by substring on the lowercase, comma-joined names via containsIntention. "act"
     * occurs in no other current Intention name, so this tests for ACT. Example: [HELP, ACT] joins
     * to "help,act", which contains "act", so the result is true.
     */
    public boolean isActivityMessage() {
        if(this.intentions == null || this.intentions.size() == 0) return false;
        return containsIntention(this.intentions, Action.ACT.name().toLowerCase());
    }

    /**
     * Runs the same test as isActivityMessage directly on a row's intentions column, without
     * building a Message. Returns false for a null cursor.
     */
    public static boolean isActivityMessageFromCursor(Cursor c) {
        if (c != null) {
            List<Intention> intentionList = cursorToIntentions(c);
            if (intentionList == null || intentionList.size() == 0) return false;
            return containsIntention(intentionList, Action.ACT.name().toLowerCase());
        }
        return false;
    }

    /**
     * The joined names are lowercased but intentionType is not, so the argument must already be
     * lowercase to match. A null or empty type returns false.
     */
    public static boolean containsIntention(List<Intention> intentionList, String intentionType) {

        if (!TextUtils.isEmpty(intentionType)) {
            String intentionString = intentionsToContentValues(intentionList).toLowerCase();
            if (!TextUtils.isEmpty(intentionString) && intentionString.contains(intentionType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-column readers for callers that need one value from a row without building a whole
     * Message. They do not check for a missing column.
     */
    public static String getId(Cursor c) {
        return c.getString(c.getColumnIndex("_id"));
    }

    public static String getSenderId(Cursor c) {
        return c.getString(c.getColumnIndex("sender_id"));
    }

    public static long getCreatedAt(Cursor c) {
        return c.getLong(c.getColumnIndex("created_at"));
    }

    /**
     * Inverse of the type.name() stored by toInsertContentValues. A null or empty name gives
     * UNSUPPORTED silently. A non-matching name is reported through ErrorReporter and also gives
     * UNSUPPORTED.
     */
    public static Type getFromName(String typeName)
    {
        if (!TextUtils.isEmpty(typeName)) {
            try {
                return Type.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                ErrorReporter.report(e);
            }
        }
        return Type.UNSUPPORTED;
    }

    /**
     * Uses the same photo mapping as the Cursor constructor, for callers such as MessageThread
     * that read a row without building a full Message. Returns null when photo_key is absent, and
     * c must not be null.
     */
    public static Photo getPhotoData(Cursor c) {
        Preconditions.checkNotNull(c);
        Photo photo = null;
        final int photoKeyIndex = c.getColumnIndex("photo_key");
        if (photoKeyIndex != -1) {
            photo = new Photo();
            photo.url = c.getString(photoKeyIndex);
            photo.width = c.getInt(c.getColumnIndex("photo_width"));
            photo.height = c.getInt(c.getColumnIndex("photo_height"));
        }
        return photo;
    }

    /**
     * Builds the full row for a new message. Every scalar column is written and has_location is
     * set to 1 or 0. activity_direct_object, activity_receivers and property_type are written only
     * when present. Photo columns are left out; toPhotoContentValues supplies them separately.
     */
    public ContentValues toInsertContentValues() {

        ContentValues values = new ContentValues();
        values.put("_id", this.id);
        values.put("client_id", this.clientId);
        values.put("thread_id", this.threadId);
        values.put("sender_id", this.senderId);
        // A null type is stored as UNSUPPORTED. name() is stored so that getFromName can read it back.
        if (this.type == null) {
            this.type = Type.UNSUPPORTED;
        }
        values.put("type", this.type.name());
        values.put("content", this.text);
        values.put("created_at", this.timestamp);
        values.put("failed_to_send", this.failedToSend);
        values.put("sent", this.sent);
        values.put("read", this.read);
        values.put("deleted", this.deleted);
        values.put("first", this.first);
        values.put("show_map", this.showMap);
        values.put("intentions", intentionsToContentValues(this.intentions));

        if (this.location != null) {
            values.put("has_location", 1);
            values.put("location_latitude", this.location.latitude);
            values.put("location_longitude", this.location.longitude);
            values.put("location_name", this.location.name);
            values.put("location_timestamp", this.location.timestamp);
            values.put("location_accuracy", this.location.accuracy);
            values.put("location_address1", this.location.address1);
            values.put("location_address2", this.location.address2);
        } else {
            values.put("has_location", 0);
        }
        // As with type above, the default is written back into the field itself, not only into the
        // ContentValues.
        if (this.userActivityAction == null) {
            this.userActivityAction = UserActivityAction.NONE;
        }
        values.put("activity_action", this.userActivityAction.name());
        if (this.activityDirectObject != null) {
            values.put("activity_direct_object", this.activityDirectObject);
        }
        String activityReceiversAsJson = activityReceiversToContentValues(this.activityReceivers);
        if (activityReceiversAsJson != null) {
            values.put("activity_receivers", activityReceiversAsJson);
        }

        values.put("reaction", this.reaction);

        if (this.typeProperty != null) values.put("property_type", this.typeProperty);

        return values;
    }

    /**
     * Builds a partial row for updating an existing message. It omits client_id, sender_id, type,
     * content and show_map, and writes location columns only when a location is set, so
     * has_location is never cleared here. sent, read, deleted and first are written only when
     * true, so an update can set these flags but never reset them to false.
     */
    public ContentValues toUpdateContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("_id", this.id);
        values.put("thread_id", this.threadId);
        values.put("created_at", this.timestamp);
        values.put("failed_to_send", this.failedToSend);
        values.put("intentions", intentionsToContentValues(this.intentions));

        if (this.location != null) {
            values.put("has_location", 1);
            values.put("location_latitude", this.location.latitude);
            values.put("location_longitude", this.location.longitude);
            values.put("location_timestamp", this.location.timestamp);
            values.put("location_name", this.location.name);
            values.put("location_accuracy", this.location.accuracy);
            values.put("location_address1", this.location.address1);
            values.put("location_address2", this.location.address2);
        }

        if (this.userActivityAction == null) {
            this.userActivityAction = UserActivityAction.NONE;
        }
        values.put("activity_action", this.userActivityAction.name());
        if (this.activityDirectObject != null) {
            values.put("activity_direct_object", this.activityDirectObject);
        } else {
            // Unlike the insert path, absent activity data is written as an explicit NULL so the
            // update clears old values in the row.
            values.putNull("activity_direct_object");
        }
        String activityReceiversAsJson = activityReceiversToContentValues(this.activityReceivers);
        if (activityReceiversAsJson != null) {
            values.put("activity_receivers", activityReceiversAsJson);
        } else {
            values.putNull("activity_receivers");
        }

        if (this.sent) values.put("sent", this.sent);
        if (this.read) values.put("read", this.read);
        if (this.deleted) values.put("deleted", this.deleted);
        if (this.first) values.put("first", this.first);
        values.put("reaction", this.reaction);

        if (this.typeProperty != null) values.put("property_type", this.typeProperty);

        return values;
    }

    /**
     * Check this before toPhotoContentValues or display: a Photo built from a row with photo_key
     * present can still lack a url or a size.
     */
    public boolean hasValidPhotoData()
    {
        return this.photo != null &&
                !TextUtils.isEmpty(this.photo.url) &&
                this.photo.width > 0 &&
                this.photo.height > 0;
    }

    public String getPhotoMessageText(Context c)
    {
        if (TextUtils.isEmpty(this.text)) {
            return "";
        }
        // Cuts the text at the first occurrence of the update_app_to_view_photo string and trims
        // what comes before it. If the string is absent, the text is returned unchanged. Example:
        // "Nice view", a space, that string and more text gives "Nice view".
        final int idx = this.text.indexOf(c.getString(R.string.update_app_to_view_photo));
        return idx > -1 ? this.text.substring(0, idx).trim() : this.text;
    }

    /**
     * Needs a non-null photo, since its fields are read without a check. Writes only _id and the
     * three photo columns, for updating a row that toInsertContentValues created.
     */
    public ContentValues toPhotoContentValues()
    {
        ContentValues msgValues = new ContentValues();
        msgValues.put("_id", this.id);
        msgValues.put("photo_key", this.photo.url);
        msgValues.put("photo_width", this.photo.width);
        msgValues.put("photo_height", this.photo.height);

        return msgValues;
    }

    /**
     * Value holder whose copy constructor lets each Message copy own its Location.
     */
    public static class Location {
        public double latitude;
        public double longitude;
        public String name;
        public long timestamp;
        public float accuracy;
        public String address1;
        public String address2;

        public Location() {
        }

        public Location(Location l) {
            this.latitude = l.latitude;
            this.longitude = l.longitude;
            this.name = l.name;
            this.timestamp = l.timestamp;
            this.accuracy = l.accuracy;
            this.address1 = l.address1;
            this.address2 = l.address2;
        }

    }

    /**
     * Carries the values stored in photo_key, photo_width and photo_height.
     */
    public static class Photo
    {
        public String url;
        public int width;
        public int height;

        public static Photo create(String url, int width, int height)
        {
            Photo photo = new Photo();
            photo.url = url;
            photo.width = width;
            photo.height = height;
            return photo;
        }

        public Photo()
        {
        }

        public Photo(Photo photo)
        {
            this.url = photo.url;
            this.width = photo.width;
            this.height = photo.height;
        }
    }
}
