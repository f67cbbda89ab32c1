// Stand-in for the app's backend (cannot be had): what the server keeps, in memory, and how each
// thing is shown in the JSON shapes the app's Gson models read.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

final class Store {
    final Map<String, User> users = new LinkedHashMap<>();
    /** Access token -> user id. */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Circle> circles = new LinkedHashMap<>();
    /** Invite id -> the invited user's id. */
    final Map<String, String> invites = new HashMap<>();
    /** Location request id -> {circle id, member id, server time in ms when asked}. */
    final Map<String, String[]> locationRequests = new HashMap<>();
    /** Full phone number (digits) -> the validation code last sent to it. */
    final Map<String, String> smsCodes = new HashMap<>();
    int uploads;

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    static boolean empty(String text) {
        return text == null || text.isBlank();
    }

    String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (!empty(email) && email.trim().equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    /** By national number, or by the number with its country code in front. */
    User userByPhone(String phone, String countryCode) {
        String number = digits(phone);
        for (User user : users.values()) {
            if (!number.isEmpty() && user.phone != null && (number.equals(user.phone)
                    || number.equals(user.fullPhone()) || (digits(countryCode) + number).equals(user.fullPhone()))) {
                return user;
            }
        }
        return null;
    }

    /** An email when it has an "@", else a phone number. */
    User userByLogin(String login, String countryCode) {
        return login == null ? null : login.contains("@") ? userByEmail(login) : userByPhone(login, countryCode);
    }

    List<Circle> circlesOf(User user) {
        List<Circle> list = new ArrayList<>();
        for (Circle circle : circles.values()) {
            if (circle.members.containsKey(user.id)) {
                list.add(circle);
            }
        }
        return list;
    }

    /** A person with an account, or invited and not signed in yet (pending). */
    static final class User {
        final String id = newId();
        final long createdAt = now();
        String firstName = "";
        String lastName = "";
        String email;
        /** National number, digits only. */
        String phone;
        String countryCode;
        String password;
        String avatar;
        /** yyyy-MM-dd, as the age check sent it. */
        String dateOfBirth;
        boolean pending;
        /** The user's settings as PUT users sent them ("settings[map][police]" -> map.police). */
        final JsonObject settings = new JsonObject();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final List<String> activities = new ArrayList<>();
        /** Drives as the app sent their events, by trip id. */
        final Map<String, JsonObject> drives = new LinkedHashMap<>();
        /** The drive analysis state the app last reported. */
        String driveStatus;
        /** Location logs the app sent for support. */
        final List<JsonObject> logs = new ArrayList<>();

        String fullPhone() {
            return phone == null ? null : digits(countryCode) + phone;
        }

        /** As core/models/gson/User reads it. */
        JsonObject json() {
            return Json.obj("id", id, "firstName", firstName, "lastName", lastName, "loginEmail", email,
                    "loginPhone", phone == null ? null : "+" + fullPhone(), "countryCode", countryCode,
                    "avatar", avatar, "dateOfBirth", dateOfBirth, "created", createdAt, "settings", settings);
        }
    }

    /** A user's place in one circle. */
    static final class Member {
        final User user;
        final long joinedAt = now();
        boolean admin;
        boolean shareLocation = true;
        long shareOffTimestamp = -1;
        int emailAlerts = 1;
        int pushAlerts = 1;
        String status;
        /** The last location, as MapLocationTypeAdapter reads it; null before the first one. */
        JsonObject location;
        /** Server time (ms) of the last location. */
        long locatedAt;
        /** Low-battery alerts this member wants, by the other member's id. */
        final Map<String, Boolean> lowBatteryAlerts = new HashMap<>();
        final Map<String, JsonObject> emergencyContacts = new LinkedHashMap<>();

        Member(User user, boolean admin) {
            this.user = user;
            this.admin = admin;
        }

        /** As FamilyMember reads it. */
        JsonObject json(Circle circle, int position) {
            JsonArray communications = new JsonArray();
            if (user.email != null) {
                communications.add(Json.obj("channel", "Email", "value", user.email, "type", "Email"));
            }
            if (user.phone != null) {
                communications.add(Json.obj("channel", "Voice", "value", "+" + user.fullPhone(), "type", "Mobile"));
            }
            JsonObject features = Json.obj("device", true, "smartphone", true, "nonSmartphoneLocating", false,
                    "shareLocation", shareLocation, "shareOffTimestamp", shareOffTimestamp,
                    "pendingInvite", user.pending, "mapDisplay", true);
            return Json.obj("id", user.id, "firstName", user.firstName, "lastName", user.lastName,
                    "loginEmail", user.email, "avatar", user.avatar, "isAdmin", admin, "createdAt", joinedAt,
                    "circleId", circle.id, "position", position, "communications", communications,
                    "features", features, "location", location);
        }
    }

    static final class Circle {
        final String id = newId();
        final long createdAt = now();
        final String ownerId;
        String name;
        String type;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Place> places = new LinkedHashMap<>();
        /** Locations of the members, newest first, as members/history answers them. */
        final List<JsonObject> history = new ArrayList<>();
        final List<MessageThread> threads = new ArrayList<>();
        final Set<String> watchlist = new LinkedHashSet<>();
        final List<JsonObject> checkins = new ArrayList<>();
        final List<JsonObject> reactions = new ArrayList<>();
        String code;
        long codeExpiry;

        Circle(String name, String type, String ownerId) {
            this.name = name;
            this.type = type;
            this.ownerId = ownerId;
        }

        MessageThread thread(String threadId) {
            for (MessageThread thread : threads) {
                if (thread.id.equals(threadId)) {
                    return thread;
                }
            }
            return null;
        }

        /** The place whose circle holds the point (the nearest if several); null when none does. */
        Place placeAt(double latitude, double longitude) {
            Place at = null;
            for (Place place : places.values()) {
                double distance = meters(latitude, longitude, place.latitude, place.longitude);
                if (distance <= place.radius && (at == null
                        || distance < meters(latitude, longitude, at.latitude, at.longitude))) {
                    at = place;
                }
            }
            return at;
        }

        /** As Circle reads it, members included; unread messages counted for the viewer. */
        JsonObject json(User viewer) {
            JsonArray memberList = new JsonArray();
            for (Member member : members.values()) {
                memberList.add(member.json(this, memberList.size()));
            }
            int unread = 0;
            for (MessageThread thread : threads) {
                if (thread.participants.contains(viewer.id)) {
                    for (Message message : thread.messages) {
                        unread += message.seenBy.contains(viewer.id) ? 0 : 1;
                    }
                }
            }
            JsonObject features = Json.obj("premium", false, "priceMonth", 4.99, "priceYear", 49.99, "ownerId", ownerId);
            return Json.obj("id", id, "name", name, "type", type, "createdAt", createdAt,
                    "memberCount", members.size(), "unreadMessages", unread, "unreadNotifications", 0,
                    "features", features, "members", memberList);
        }

        /** As CircleCodeInfo reads it. */
        JsonObject codeJson() {
            JsonArray firstMembers = new JsonArray();
            for (Member member : members.values()) {
                if (firstMembers.size() < 3) {
                    firstMembers.add(Json.obj("firstName", member.user.firstName, "avatar", member.user.avatar));
                }
            }
            return Json.obj("circleId", id, "circleName", name, "code", code, "expiry", codeExpiry,
                    "membersInfoList", firstMembers);
        }
    }

    static final class Place {
        final String id = newId();
        final String circleId;
        final String ownerId;
        String name;
        double latitude;
        double longitude;
        float radius;
        String address;
        int type;
        String source = "l";
        String sourceId = id;
        /** Arrive/leave alerts by member id: {arrives, leaves}. */
        final Map<String, boolean[]> alerts = new HashMap<>();

        Place(String circleId, String ownerId) {
            this.circleId = circleId;
            this.ownerId = ownerId;
        }

        boolean[] alertsOf(String memberId) {
            return alerts.computeIfAbsent(memberId, id -> new boolean[2]);
        }

        /**
         * As both core/models/gson/Place and places/data/models/PlaceInfo read it (type is an id;
         * source "l" and selection_type "p": a place the platform keeps).
         */
        JsonObject json() {
            return Json.obj("id", id, "circleId", circleId, "ownerId", ownerId, "owner_id", ownerId, "name", name,
                    "latitude", latitude, "longitude", longitude, "radius", radius, "address", address,
                    "type", type, "source", source, "sourceId", sourceId, "source_id", sourceId,
                    "selection_type", "p");
        }
    }

    /** A conversation between some members of a circle. */
    static final class MessageThread {
        final String id = newId();
        final Set<String> participants = new TreeSet<>();
        final List<Message> messages = new ArrayList<>();
        /** Participants who deleted the thread; it shows again for them with the next message. */
        final Set<String> hiddenFor = new HashSet<>();

        /** As MessageThread reads it: participants' names by id, and the last message. */
        JsonObject json(Circle circle, Map<String, User> users, String viewerId) {
            JsonObject names = new JsonObject();
            for (String participant : participants) {
                User user = users.get(participant);
                names.add(participant, Json.obj("name", user == null ? "" : user.firstName));
            }
            return Json.obj("id", id, "circleId", circle.id, "names", names,
                    "message", messages.isEmpty() ? null : messages.get(messages.size() - 1).json(viewerId));
        }
    }

    static final class Message {
        final String id = newId();
        final long timestamp = now();
        String threadId;
        String clientId;
        String senderId;
        String senderName;
        String text;
        JsonObject photo;
        JsonObject location;
        boolean deleted;
        final Set<String> seenBy = new LinkedHashSet<>();

        /** As core/models/gson/Message reads it ("m" text, "p" photo). */
        JsonObject json(String viewerId) {
            return Json.obj("id", id, "clientMessageId", clientId, "threadId", threadId, "senderId", senderId,
                    "senderName", senderName, "type", photo == null ? "m" : "p", "text", text,
                    "timestamp", timestamp, "sent", true, "read", seenBy.contains(viewerId), "deleted", deleted,
                    "seenBy", seenBy, "photo", photo, "location", location);
        }
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
