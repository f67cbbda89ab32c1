// Stand-in for the app's backend (cannot be had): the paths the older screens and services call
// (their URLs name a host, then "/v3/" and the path), with their own state beside Store's.
package apistub;

import static apistub.ApiServer.USER;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <ul>
 * <li>users/invites/pending: [{"invitedBy", "invite": {"udid", "secret", "firstName", ...},
 * "circle"}] for the invitations the caller has not answered; invites/{id}/accept and decline take
 * the secret (403 when it is wrong, 404 for an unknown id); decline takes the caller out of the
 * circle.
 * <li>users/googlenow/token: GET answers 404 until a code was POSTed (code).
 * <li>circles/{id}/members/{id}/email (email): sets the e-mail of an invited member (or the
 * caller's own); 400 ERROR_EMAIL when it is no e-mail or another user's.
 * <li>circles/{id}/iot: {"providers": {name: {"connected", "enabled", "sites": {"name", "devices"},
 * "placeId", "state", "lights"}}}; circles/{id}/iot/{provider}/login (auth "name:password"),
 * logout, verify, reset, bind (deviceId, placeId) and command (armAway, armStay, disarm, lightsOn
 * at the bound placeId). Not signed in: 401.
 * <li>notifications/circles/{id}: {"notifications": [...]} newest first, made from the circle's
 * check-ins and place alerts (geofence/violation with type "in" or "out", placeName); DELETE
 * notifications/circles/{id}/{notification id} dismisses one for the caller.
 * <li>circles/{id}/reminders and circles/{id}/reminders/{id} (ReminderData's JSON bodies): a
 * PUT replaces the fields it holds; 404 for an unknown reminder.
 * <li>lists (ToDoList, ToDoItem): lists/{id}, lists/{id}/listItems, lists/listItems/{id},
 * lists/versions, lists/{id}/settings; a list is its owner's and, through relationships.circle,
 * shared with those circles' members (403 for others, 404 for an unknown id).
 * <li>users/partner: 404, no user has a partner here.
 * <li>circles/{id}/premium/promoCode (code): 402, as premium is never paid here.
 * </ul>
 */
final class OldApi {
    private final ApiServer server;
    private final Store store;
    /** Invite id -> an invitation not answered yet. */
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** User id -> the Google Now auth code the app sent. */
    private final Map<String, String> googleNowCodes = new LinkedHashMap<>();

    /** Circle id -> its connected-home providers' state by provider name. */
    private final Map<String, Map<String, JsonObject>> connectedHomes = new LinkedHashMap<>();
    /** User id -> the notifications that user dismissed. */
    private final Map<String, java.util.Set<String>> dismissed = new LinkedHashMap<>();
    /** Circle id -> its reminders by id, as the server answers them. */
    private final Map<String, Map<String, JsonObject>> reminders = new LinkedHashMap<>();
    /** To-do list id -> the list. */
    private final Map<String, TodoList> todoLists = new LinkedHashMap<>();

    private static final class TodoList {
        final String id = Store.newId();
        final String ownerId;
        String title;
        long created;
        long updated;
        boolean shareWithNew = true;
        final java.util.Set<String> circleIds = new java.util.LinkedHashSet<>();
        final Map<String, JsonObject> items = new LinkedHashMap<>();

        TodoList(String ownerId) {
            this.ownerId = ownerId;
        }

        JsonObject json() {
            JsonObject itemMap = new JsonObject();
            items.forEach(itemMap::add);
            JsonArray circles = new JsonArray();
            for (String circleId : circleIds) {
                circles.add(Json.obj("id", circleId));
            }
            return Json.obj("title", title, "created", created, "updated", updated, "userId", ownerId,
                    "shareWithNew", shareWithNew, "items", itemMap, "relationships", Json.obj("circle", circles));
        }
    }

    private record Invitation(String id, String secret, Store.Circle circle, Store.User inviter, Store.User invitee) {
    }

    OldApi(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** Notes an invitation that invites/share made; answers its secret (null without a circle). */
    String invited(String inviteId, Store.Circle circle, Store.User inviter, Store.User invitee) {
        if (circle == null) {
            return null;
        }
        String secret = Store.newId();
        invitations.put(inviteId, new Invitation(inviteId, secret, circle, inviter, invitee));
        return secret;
    }

    void routes() {
        server.on(USER, "GET", "users/invites/pending", r -> {
            JsonArray list = new JsonArray();
            for (Invitation invitation : invitations.values()) {
                if (invitation.invitee == r.user) {
                    Store.User invitee = invitation.invitee;
                    list.add(Json.obj("invitedBy", Json.obj("firstName", invitation.inviter.firstName,
                                    "lastName", invitation.inviter.lastName),
                            "invite", Json.obj("udid", invitation.id, "secret", invitation.secret,
                                    "firstName", invitee.firstName, "lastName", invitee.lastName,
                                    "email", invitee.email, "phone", invitee.phone),
                            "circle", invitation.circle.json(r.user)));
                }
            }
            return list;
        });
        server.on(USER, "POST", "invites/{}/accept", r -> {
            answer(r);
            return null;
        });
        server.on(USER, "POST", "invites/{}/decline", r -> {
            Invitation invitation = answer(r);
            invitation.circle.members.remove(r.user.id);
            return null;
        });

        server.on(USER, "POST", "circles/{}/members/{}/email", r -> {
            Store.Member member = ApiServer.member(server.circle(r), r.arg(1));
            if (!member.user.pending && member.user != r.user) {
                throw ApiError.forbidden("Only the member can change their e-mail");
            }
            String email = r.field("email");
            if (Store.empty(email) || !email.contains("@")) {
                throw new ApiError(400, "ERROR_EMAIL", "Please enter a valid email address.");
            }
            Store.User owner = store.userByEmail(email);
            if (owner != null && owner != member.user) {
                throw new ApiError(400, "ERROR_EMAIL", "That email is taken");
            }
            member.user.email = email.trim();
            return null;
        });

        // No partner (co-branding) is set up for anyone here.
        server.on(USER, "GET", "users/partner", r -> {
            throw ApiError.notFound("No partner");
        });

        // Premium is never granted here, so no promo code is valid.
        server.on(USER, "POST", "circles/{}/premium/promoCode", r -> {
            server.circle(r);
            throw new ApiError(402, "ERROR", "This promo code is not valid");
        });

        // A circle's connected home (IotSessionManager). The provider's own service is not had: its
        // sign-in takes any "name:password" with both parts, and gives one site with a panel.
        server.on(USER, "GET", "circles/{}/iot", r -> {
            JsonObject providers = new JsonObject();
            homesOf(server.circle(r)).forEach(providers::add);
            return Json.obj("providers", providers);
        });
        server.on(USER, "POST", "circles/{}/iot/{}/login", r -> {
            String auth = r.field("auth");
            int colon = auth == null ? -1 : auth.indexOf(':');
            if (colon < 1 || colon == auth.length() - 1) {
                throw new ApiError(401, "UNAUTHORIZED", "Wrong name or password");
            }
            JsonObject home = homesOf(server.circle(r)).computeIfAbsent(r.arg(1), p -> new JsonObject());
            home.addProperty("connected", true);
            home.addProperty("enabled", true);
            home.add("sites", Json.obj("name", auth.substring(0, colon) + "'s home", "devices",
                    Json.arr(java.util.List.of(Json.obj("id", Store.newId(), "name", "Security panel")))));
            return null;
        });
        server.on(USER, "POST", "circles/{}/iot/{}/logout", r -> {
            JsonObject home = connectedHome(r);
            home.addProperty("connected", false);
            home.remove("placeId");
            return null;
        });
        server.on(USER, "POST", "circles/{}/iot/{}/verify", r -> Json.obj("verified", connectedHome(r).get("connected").getAsBoolean()));
        server.on(USER, "POST", "circles/{}/iot/{}/reset", r -> {
            connectedHome(r).remove("placeId");
            return null;
        });
        server.on(USER, "POST", "circles/{}/iot/{}/bind", r -> {
            JsonObject home = connectedHome(r);
            if (!server.circle(r).places.containsKey(r.field("placeId"))) {
                throw ApiError.notFound("No such place");
            }
            boolean known = false;
            for (com.google.gson.JsonElement device : home.getAsJsonObject("sites").getAsJsonArray("devices")) {
                known |= device.getAsJsonObject().get("id").getAsString().equals(r.field("deviceId"));
            }
            if (!known) {
                throw ApiError.notFound("No such device");
            }
            home.addProperty("placeId", r.field("placeId"));
            return null;
        });
        server.on(USER, "POST", "circles/{}/iot/{}/command", r -> {
            JsonObject home = connectedHome(r);
            if (!home.has("placeId") || !home.get("placeId").getAsString().equals(r.field("placeId"))) {
                throw ApiError.bad("The system is not set up at this place");
            }
            String command = r.field("command");
            if ("lightsOn".equals(command)) {
                home.addProperty("lights", true);
            } else if (java.util.List.of("armAway", "armStay").contains(command)) {
                home.addProperty("state", "armAway".equals(command) ? "armedAway" : "armedStay");
            } else if ("disarm".equals(command)) {
                home.addProperty("state", "disarmed");
            } else {
                throw ApiError.bad("No such command");
            }
            return Json.obj("state", Json.str(home, "state"));
        });

        // The notification center: a circle's check-ins and place arrivals and departures.
        server.on(USER, "GET", "notifications/circles/{}", r -> {
            Store.Circle circle = server.circle(r);
            JsonArray list = new JsonArray();
            for (int i = circle.checkins.size() - 1; i >= 0; i--) {
                String id = circle.id + "-" + i;
                if (!dismissed.getOrDefault(r.user.id, java.util.Set.of()).contains(id)) {
                    list.add(notification(circle, id, circle.checkins.get(i)));
                }
            }
            return Json.obj("notifications", list);
        });
        server.on(USER, "DELETE", "notifications/circles/{}/{}", r -> {
            server.circle(r);
            dismissed.computeIfAbsent(r.user.id, id -> new java.util.HashSet<>()).add(r.arg(1));
            return null;
        });

        // Reminders of a circle (ReminderData): the fields of the JSON body replace the stored ones.
        server.on(USER, "GET", "circles/{}/reminders", r -> {
            JsonArray list = new JsonArray();
            remindersOf(server.circle(r)).values().forEach(list::add);
            return Json.obj("reminders", list);
        });
        server.on(USER, "POST", "circles/{}/reminders", r -> {
            Store.Circle circle = server.circle(r);
            if (Store.empty(Json.str(r.body(), "title"))) {
                throw ApiError.bad("The reminder needs a title");
            }
            JsonObject reminder = Json.obj("id", Store.newId(), "circleId", circle.id, "creatorUserId", r.user.id,
                    "createdDateTime", Store.now());
            remindersOf(circle).put(Json.str(reminder, "id"), reminder);
            return Json.obj("reminder", putFields(r.body(), reminder));
        });
        server.on(USER, "GET", "circles/{}/reminders/{}", r -> Json.obj("reminder", reminder(r)));
        server.on(USER, "PUT", "circles/{}/reminders/{}", r -> Json.obj("reminder", putFields(r.body(), reminder(r))));
        server.on(USER, "DELETE", "circles/{}/reminders/{}", r -> {
            remindersOf(server.circle(r)).remove(reminder(r).get("id").getAsString());
            return null;
        });

        // To-do lists: the caller's own and those shared with a circle the caller is in.
        server.on(USER, "GET", "lists/versions", r -> {
            JsonArray versions = new JsonArray();
            long newest = 0;
            for (TodoList list : visibleLists(r.user)) {
                versions.add(Json.obj("id", list.id, "updated", list.updated));
                newest = Math.max(newest, list.updated);
            }
            return Json.obj("version", String.valueOf(newest), "lists", versions);
        });
        server.on(USER, "GET", "lists", r -> {
            JsonObject lists = new JsonObject();
            double since = r.number("since", -1);
            for (TodoList list : visibleLists(r.user)) {
                if (list.updated >= since) {
                    lists.add(list.id, list.json());
                }
            }
            return Json.obj("lists", lists);
        });
        server.on(USER, "POST", "lists", r -> {
            if (Store.empty(r.field("title"))) {
                throw ApiError.bad("The list needs a title");
            }
            TodoList list = new TodoList(r.user.id);
            todoLists.put(list.id, list);
            return saveList(r, list);
        });
        server.on(USER, "GET", "lists/{}", r -> listAnswer(todoList(r)));
        server.on(USER, "PUT", "lists/{}", r -> saveList(r, todoList(r)));
        server.on(USER, "DELETE", "lists/{}", r -> {
            todoLists.remove(todoList(r).id);
            return null;
        });
        server.on(USER, "POST", "lists/{}/listItems", r -> {
            TodoList list = todoList(r);
            if (Store.empty(r.field("title"))) {
                throw ApiError.bad("The item needs a title");
            }
            JsonObject item = Json.obj("id", Store.newId(), "clientId", r.field("clientId"));
            list.items.put(Json.str(item, "id"), item);
            return saveItem(r, list, item);
        });
        server.on(USER, "PUT", "lists/listItems/{}", r -> {
            TodoList list = listOfItem(r);
            return saveItem(r, list, list.items.get(r.arg(0)));
        });
        server.on(USER, "DELETE", "lists/listItems/{}", r -> {
            listOfItem(r).items.remove(r.arg(0));
            return null;
        });
        server.on(USER, "GET", "lists/{}/settings", r -> {
            TodoList list = todoList(r);
            return Json.obj("listId", list.id, "userId", r.user.id, "receiveNotifs", true, "visible", true);
        });

        server.on(USER, "GET", "users/googlenow/token", r -> {
            if (googleNowCodes.get(r.user.id) == null) {
                throw ApiError.notFound("No token");
            }
            return Json.obj("token", true);
        });
        server.on(USER, "POST", "users/googlenow/token", r -> {
            if (Store.empty(r.field("code"))) {
                throw ApiError.bad("The code is needed");
            }
            googleNowCodes.put(r.user.id, r.field("code"));
            return Json.obj("token", true);
        });
    }

    /** The caller's invitation of the path's id, taken off the list; its secret must match. */
    private Invitation answer(Request r) {
        Invitation invitation = invitations.get(r.arg(0));
        if (invitation == null || invitation.invitee != r.user) {
            throw ApiError.notFound("No such invitation");
        }
        if (!invitation.secret.equals(r.field("secret"))) {
            throw ApiError.forbidden("This invitation is not valid");
        }
        invitations.remove(invitation.id);
        return invitation;
    }

    private java.util.List<TodoList> visibleLists(Store.User user) {
        java.util.List<TodoList> lists = new java.util.ArrayList<>();
        for (TodoList list : todoLists.values()) {
            if (canSee(user, list)) {
                lists.add(list);
            }
        }
        return lists;
    }

    private boolean canSee(Store.User user, TodoList list) {
        if (list.ownerId.equals(user.id)) {
            return true;
        }
        for (String circleId : list.circleIds) {
            Store.Circle circle = store.circles.get(circleId);
            if (circle != null && circle.members.containsKey(user.id)) {
                return true;
            }
        }
        return false;
    }

    /** The list of the path's first {}: 404 when unknown, 403 when the caller may not see it. */
    private TodoList todoList(Request r) {
        TodoList list = todoLists.get(r.arg(0));
        if (list == null) {
            throw ApiError.notFound("No such list");
        }
        if (!canSee(r.user, list)) {
            throw ApiError.forbidden("This list is not shared with you");
        }
        return list;
    }

    private TodoList listOfItem(Request r) {
        for (TodoList list : todoLists.values()) {
            if (list.items.containsKey(r.arg(0)) && canSee(r.user, list)) {
                return list;
            }
        }
        throw ApiError.notFound("No such item");
    }

    private static JsonObject listAnswer(TodoList list) {
        JsonObject lists = new JsonObject();
        lists.add(list.id, list.json());
        return Json.obj("lists", lists);
    }

    /** Takes the list's fields from the call (title, created, updated, shareWithNew, relationships). */
    private JsonObject saveList(Request r, TodoList list) {
        if (!Store.empty(r.field("title"))) {
            list.title = r.field("title").trim();
        }
        list.created = (long) r.number("created", list.created == 0 ? Store.now() : list.created);
        list.updated = (long) r.number("updated", Store.now());
        if (r.field("shareWithNew") != null) {
            list.shareWithNew = Boolean.parseBoolean(r.field("shareWithNew"));
        }
        com.google.gson.JsonElement relationships = Json.parse(r.field("relationships"));
        if (relationships != null && relationships.isJsonObject()) {
            for (com.google.gson.JsonElement circle : ApiServer.array(relationships.getAsJsonObject(), "circle")) {
                String circleId = Json.str(circle.getAsJsonObject(), "id");
                Store.Circle known = circleId == null ? null : store.circles.get(circleId);
                if (known == null || !known.members.containsKey(r.user.id)) {
                    throw ApiError.forbidden("You are not in this circle");
                }
                list.circleIds.add(circleId);
            }
        }
        return listAnswer(list);
    }

    /** Takes the item's fields from the call; answers {"items": {id: item}}. */
    private static JsonObject saveItem(Request r, TodoList list, JsonObject item) {
        for (String name : new String[]{"title", "created", "updated", "completedBy", "completedTime"}) {
            if (r.field(name) != null) {
                item.addProperty(name, r.field(name));
            }
        }
        if (r.field("completed") != null) {
            item.addProperty("completed", "1".equals(r.field("completed")));
        }
        list.updated = Store.now();
        JsonObject items = new JsonObject();
        items.add(Json.str(item, "id"), item);
        return Json.obj("items", items);
    }

    private Map<String, JsonObject> remindersOf(Store.Circle circle) {
        return reminders.computeIfAbsent(circle.id, id -> new LinkedHashMap<>());
    }

    private JsonObject reminder(Request r) {
        JsonObject reminder = remindersOf(server.circle(r)).get(r.arg(1));
        if (reminder == null) {
            throw ApiError.notFound("No such reminder");
        }
        return reminder;
    }

    private static JsonObject putFields(JsonObject from, JsonObject into) {
        for (String name : new String[]{"title", "startDateTime", "location", "usersToRemind", "recurrence", "timeZone",
                "lastCompletedDateTime", "lastCompletedUserId"}) {
            if (from.has(name)) {
                into.add(name, from.get(name));
            }
        }
        return into;
    }

    /** A check-in (it names a place) or a place alert (type "in" or "out") as a notification. */
    private JsonObject notification(Store.Circle circle, String id, JsonObject event) {
        String userId = Json.str(event, "userId");
        Store.User user = store.users.get(userId);
        String who = user == null ? "" : user.firstName;
        String place = Json.str(event, "name") != null ? Json.str(event, "name") : Json.str(event, "placeName");
        String type = Json.str(event, "type");
        String message;
        if ("in".equals(type) || "out".equals(type)) {
            message = who + ("in".equals(type) ? " arrived at " : " left ") + place;
            type = "in".equals(type) ? "gfi" : "gfo";
        } else {
            message = who + " checked in" + (place == null ? "" : " at " + place);
            type = "ch";
        }
        return Json.obj("id", id, "circleId", circle.id, "type", type, "groupId", userId, "memberId", userId,
                "message", message, "created", (long) Json.num(event, "timestamp", 0));
    }

    private Map<String, JsonObject> homesOf(Store.Circle circle) {
        return connectedHomes.computeIfAbsent(circle.id, id -> new LinkedHashMap<>());
    }

    /** The provider of the path (circle, provider), which must be signed in to: else 401. */
    private JsonObject connectedHome(Request r) {
        JsonObject home = homesOf(server.circle(r)).get(r.arg(1));
        if (home == null || !home.get("connected").getAsBoolean()) {
            throw new ApiError(401, "UNAUTHORIZED", "Sign in to your security system first");
        }
        return home;
    }
}
