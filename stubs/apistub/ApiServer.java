// Stand-in for the app's backend (cannot be had): a small in-memory HTTP server for the paths of
// the app's Retrofit API interface (in core/network), on the JDK's com.sun.net.httpserver.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The app's API, in memory: tests and the start command run it in-process and point the setting
 * pref_key_debug_api_url at {@link #baseUrl()}. Every answer is built from what earlier calls
 * stored. Calls carry "Authorization: Bearer <token>"; sign-up, sign-in, users/lookup,
 * invites/{id}/exchange and users/sendValidationSms carry any "Basic ..." instead, and
 * users/checkLogin and users/forgotPassword need neither. No token: 401; unknown circle: 404;
 * a circle the caller is not in: 403. Errors are {"errorMessage", "errorCode"}.
 *
 * <p>What the calls take where the app leaves it open:
 * <ul>
 * <li>POST users (form): firstName, lastName, email, password (6+ characters), phone, countryCode;
 * an email or a phone is needed. A used email: 400 ERROR_EMAIL; a used phone: 400 ERROR. Signing
 * up with the email or phone of someone invited (not signed in yet) takes over that user.
 * <li>POST oauth2/token (form): grant_type=password, username (email, or phone with countryCode;
 * "email" or "phone" also do), password. Wrong or unknown: 403 FORBIDDEN. Both answer
 * {"access_token", "token_type": "Bearer", "user": {...}}.
 * <li>PUT users (form): firstName, lastName, name ("first last"), email, phone ("delete" clears
 * it), countryCode, password, dateOfBirth (yyyy-MM-dd), settings[a][b] (stored under settings.a.b).
 * <li>GET users/lookup?email= or ?phone=&countryCode=: the user's public fields, else 404.
 * users/checkLogin (email, phone): 400 ERROR_EMAIL / ERROR when taken. users/forgotPassword:
 * 404 for an unknown email or phone.
 * <li>Circles: the creator is admin; DELETE circles/{id}, permissions and the watchlist are for
 * admins; a member leaves with DELETE members/{own id}; a circle without members is gone.
 * Circle codes (6 letters or digits) last 7 days; join/{code} adds the caller.
 * <li>Avatars (multipart): nothing is kept; the answer is {"avatar": "<baseUrl>/uploads/..."}.
 * <li>users/sendValidationSms(Tim) (phone, countryCode; else the caller's) makes a code
 * ({@link #lastSmsCode()}); users/validatePhone(Tim)/{code} checks it and sets the phone.
 * <li>PUT locations: Geolocation "geo:lat,lon,alt;lmode=..;u=accuracy", X-Location-Metadata
 * (base64 JSON: battery, charge, wifiState, timestamp, speed...), X-UserContext (JSON or base64
 * JSON; drive=1 means in transit). The caller's location is set in each circle that shares it
 * (name = the place it is in); the answer lists the places of those circles within 50 km.
 * POST locations/batch: batch = one such JSON object, an array, or {"sent_time_ms", "locations":
 * [...]} as LocationBatchingService sends it (latitude, longitude, accuracy...).
 * <li>members/history?since=s: {"locations": [...]} newest first (userId, startTimestamp,
 * endTimestamp and the location's fields, as text). members/{id}/request: {"requestId"};
 * circles/members/request/{id}: {"status": "A"} once that member sent a location since, else "P".
 * <li>invites/share (shares, circleId): known users join the circle, others become invited users;
 * {"shares": [{"sentSMS": true, "userId", "inviteId"}], "totalSent"}. invites/{inviteId}/exchange
 * signs the invited user in.
 * <li>places/{id}/alerts: {"alerts": [{"memberId", "arrives", "leaves"}]}; PUT takes
 * alerts[i][memberId|arrives|leaves]. Alerts and low-battery alerts start off.
 * <li>threads/message: receiverIds (JSON array or commas), message, clientMessageId, photoURL,
 * photoWidth, photoHeight; a thread is the set of its participants; answers {"threadId",
 * "messageId", "message"}. GET threads/{id}?before=messageId: the 20 before it, oldest first.
 * <li>checkin (CheckinRequest JSON) and membercheckin (latitude, longitude, name) set the
 * caller's location in that circle and tell receiverIds in a message; membercheckin with
 * user_id sets that member's (404 for someone not in the circle).
 * <li>driverbehavior/events {"events": [...]} builds each trip (tripId) from its events:
 * TRIP_START/TRIP_END give start and end time (TRIP_END also distance, topSpeed), the rest are
 * its events, locations its waypoints. stats?week=n: the week n weeks back (Sunday first).
 * trips?startTime&endTime&eventType: {"drives": [...], "drive": the latest}. watchlist POST:
 * {"watchlist": [member ids]}; driverbehavior/status {"enabled": state} shows in sdkEnabled.
 * <li>circles/{id}/status (type): type "panic" is a help alert, told to the circle's other
 * members in a message.
 * <li>Premium: never paid (users/premium has nothing owned); purchases and orders answer 402, premium
 * features (lost phone, advisor) 403. crimes, offenders and safetyPoints: empty lists.
 * <li>GET experiments: {"flag": {"user": value, "<circle or user id>": value}} for the flags
 * set with {@link #setFlag}; all others are off.
 * </ul>
 */
public class ApiServer {
    static final int OPEN = 0;
    static final int CLIENT = 1;
    static final int USER = 2;
    private static final double GEOFENCE_METERS = 50_000;
    private static final double NEARBY_METERS = 2_000;
    private static final int PAGE = 20;

    interface Handler {
        JsonElement handle(Request r);
    }

    private record Route(String method, String[] pattern, int auth, Handler handler) {
    }

    final Store store = new Store();
    private final OldApi oldApi = new OldApi(this);
    private final Map<String, JsonObject> flags = new TreeMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int port;
    private String lastSmsCode;

    public ApiServer() {
        routes();
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and answers the bound port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serve);
        server.createContext("/maps/api/staticmap", this::staticMap);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    /** Stops without holding the lock, so that a request being answered can finish. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** E.g. "http://127.0.0.1:PORT/v3", the value for the setting pref_key_debug_api_url. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port + "/v3";
    }

    /** Sets a feature flag for everyone (0 is off). */
    public synchronized void setFlag(String name, int value) {
        setFlag(name, "user", value);
    }

    /** Sets a feature flag for one circle or user id ("user" is everyone's default). */
    public synchronized void setFlag(String name, String id, int value) {
        flags.computeIfAbsent(name, n -> new JsonObject()).addProperty(id, value);
    }

    /** The validation code last "sent" by SMS; null before any. */
    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    // ---------------------------------------------------------------------------------------
    // Serving

    void on(int auth, String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            Request r = new Request(exchange);
            synchronized (this) {
                body = dispatch(r);
            }
            status = body == null ? 204 : 200;
        } catch (ApiError e) {
            status = e.status;
            body = e.json();
        } catch (NumberFormatException e) {
            status = 400;
            body = ApiError.bad("Not a number: " + e.getMessage()).json();
        } catch (RuntimeException e) {
            status = 500;
            body = new ApiError(500, "ERROR", String.valueOf(e)).json();
        }
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * Stands in for the maps service's static map pictures (the map widget's, when its setting
     * pref_key_debug_static_map_url points here): a plain grey PNG of the asked size ("WxH").
     */
    private void staticMap(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String size = query == null ? "" : query.replaceAll(".*(?:^|&)size=(\\d+x\\d+).*", "$1");
        // A missing or malformed size gives a 100 by 100 picture here, and every other parameter,
        // the key among them, is ignored; the maps service itself requires both a key and a size
        // and answers an error when either is missing.
        int width = size.matches("\\d+x\\d+") ? Integer.parseInt(size.split("x")[0]) : 100;
        int height = size.matches("\\d+x\\d+") ? Integer.parseInt(size.split("x")[1]) : 100;
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(new java.awt.Color(0xE0, 0xE0, 0xE0));
        g.fillRect(0, 0, width, height);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
        exchange.close();
    }

    private JsonElement dispatch(Request r) {
        Route route = match(r);
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            r.token = auth.substring(7).trim();
            r.user = store.users.get(store.tokens.get(r.token));
        }
        if (route.auth == USER && r.user == null) {
            throw new ApiError(401, "UNAUTHORIZED", "Please sign in again");
        }
        if (route.auth == CLIENT && auth == null) {
            throw new ApiError(401, "UNAUTHORIZED", "Client credentials are missing");
        }
        return route.handler.handle(r);
    }

    private Route match(Request r) {
        for (Route route : routes) {
            if (route.method.equals(r.method) && route.pattern.length == r.path.size()) {
                List<String> args = new ArrayList<>();
                boolean matches = true;
                for (int i = 0; i < route.pattern.length && matches; i++) {
                    if (route.pattern[i].equals("{}")) {
                        args.add(r.path.get(i));
                    } else {
                        matches = route.pattern[i].equals(r.path.get(i));
                    }
                }
                if (matches) {
                    r.args.addAll(args);
                    return route;
                }
            }
        }
        throw ApiError.notFound("No such call: " + r.method + " " + String.join("/", r.path));
    }

    private void routes() {
        // Accounts
        on(CLIENT, "POST", "users", this::signUp);
        on(CLIENT, "POST", "oauth2/token", this::signIn);
        on(USER, "DELETE", "oauth2/token", r -> {
            store.tokens.remove(r.token);
            return null;
        });
        on(USER, "GET", "users/me", r -> r.user.json());
        on(USER, "PUT", "users", this::updateUser);
        on(USER, "DELETE", "users", this::deleteUser);
        on(CLIENT, "GET", "users/lookup", this::lookupUser);
        on(OPEN, "POST", "users/checkLogin", this::checkLogin);
        on(OPEN, "POST", "users/forgotPassword", r -> {
            if (store.userByLogin(r.anyField("email", "phone", "username"), r.field("countryCode")) == null) {
                throw ApiError.notFound("No account has this email or phone number");
            }
            return null;
        });
        on(CLIENT, "POST", "users/sendValidationSms", this::sendSms);
        on(USER, "POST", "users/sendValidationSmsTim", this::sendSms);
        on(USER, "POST", "users/validatePhone/{}", this::validatePhone);
        on(USER, "POST", "users/validatePhoneTim/{}", this::validatePhone);
        on(USER, "POST", "users/devices", r -> {
            JsonObject device = new JsonObject();
            r.form.forEach(device::addProperty);
            r.user.devices.put(String.valueOf(r.field("deviceUdid")), device);
            return null;
        });
        on(USER, "POST", "users/avatar", r -> {
            r.user.avatar = uploadUrl(r.user.id);
            return Json.obj("avatar", r.user.avatar);
        });
        on(USER, "GET", "users/premium", r -> Json.obj("owned", new JsonArray(), "packages", new JsonArray()));
        on(USER, "POST", "users/activities", r -> {
            r.user.activities.add(r.field("activities"));
            return null;
        });
        on(USER, "POST", "users/paidAcquisition", r -> null);
        on(USER, "POST", "users/emergencyResponse/cancel", r -> null);
        on(USER, "POST", "invites/share", this::share);
        on(CLIENT, "POST", "invites/{}/exchange", r -> {
            Store.User invited = store.users.get(store.invites.get(r.arg(0)));
            if (invited == null) {
                throw ApiError.notFound("This invitation is not valid");
            }
            invited.pending = false;
            return credentials(invited);
        });

        // Circles and members
        on(USER, "GET", "circles/threads", this::listThreads);
        on(USER, "GET", "circles/members/request/{}", this::locationRequestStatus);
        on(USER, "GET", "circles/code/{}", r -> circleByCode(r.arg(0)).codeJson());
        on(USER, "GET", "circles", r -> {
            JsonArray list = new JsonArray();
            for (Store.Circle circle : store.circlesOf(r.user)) {
                list.add(circle.json(r.user));
            }
            return Json.obj("circles", list);
        });
        on(USER, "POST", "circles", r -> {
            if (Store.empty(r.field("name"))) {
                throw ApiError.bad("The circle needs a name");
            }
            Store.Circle circle = new Store.Circle(r.field("name").trim(), circleType(r.field("type")), r.user.id);
            circle.members.put(r.user.id, new Store.Member(r.user, true));
            store.circles.put(circle.id, circle);
            return circle.json(r.user);
        });
        on(USER, "GET", "circles/{}", r -> circle(r).json(r.user));
        on(USER, "PUT", "circles/{}", r -> {
            Store.Circle circle = circle(r);
            if (!Store.empty(r.field("name"))) {
                circle.name = r.field("name").trim();
            }
            if (!Store.empty(r.field("type"))) {
                circle.type = circleType(r.field("type"));
            }
            return circle.json(r.user);
        });
        on(USER, "DELETE", "circles/{}", r -> {
            store.circles.remove(admin(r).id);
            return null;
        });
        on(USER, "DELETE", "circles/{}/members/{}", r -> {
            Store.Circle circle = circle(r);
            member(circle, r.arg(1));
            if (!r.arg(1).equals(r.user.id) && !circle.members.get(r.user.id).admin) {
                throw ApiError.forbidden("Only an admin can remove members");
            }
            removeMember(circle, r.arg(1));
            return null;
        });
        on(USER, "PUT", "circles/{}/members/{}/permissions", r -> {
            Store.Member member = member(admin(r), r.arg(1));
            member.admin = isTrue(r.field("isAdmin"));
            return Json.obj("memberId", r.arg(1), "isAdmin", member.admin);
        });
        on(USER, "POST", "circles/{}/members/{}/avatar", r -> {
            Store.Circle circle = circle(r);
            Store.Member member = member(circle, r.arg(1));
            if (member.user != r.user && !circle.members.get(r.user.id).admin) {
                throw ApiError.forbidden("Only an admin can change other members' photos");
            }
            member.user.avatar = uploadUrl(member.user.id);
            return Json.obj("avatar", member.user.avatar);
        });
        on(USER, "GET", "circles/{}/members/history", r -> {
            double since = r.number("since", 0);
            JsonArray locations = new JsonArray();
            for (JsonObject location : circle(r).history) {
                if (Json.num(location, "endTimestamp", 0) >= since) {
                    locations.add(location);
                }
            }
            return Json.obj("locations", locations);
        });
        on(USER, "POST", "circles/{}/members/{}/request", r -> {
            member(circle(r), r.arg(1));
            String requestId = Store.newId();
            store.locationRequests.put(requestId, new String[]{r.arg(0), r.arg(1), "" + System.currentTimeMillis()});
            return Json.obj("requestId", requestId);
        });
        on(USER, "POST", "circles/{}/startSmartRealTimes", r -> {
            circle(r);
            return null;
        });
        on(USER, "GET", "circles/{}/member/preferences", r -> preferences(me(r)));
        on(USER, "PUT", "circles/{}/member/preferences", this::putPreferences);
        on(USER, "GET", "circles/{}/member/alerts", this::memberAlerts);
        on(USER, "PUT", "circles/{}/member/alerts", r -> {
            Store.Member me = me(r);
            for (JsonElement e : array(r.body(), "alerts")) {
                JsonObject alert = e.getAsJsonObject();
                me.lowBatteryAlerts.put(Json.str(alert, "memberId"), isTrue(Json.str(alert, "lowBattery")));
            }
            return null;
        });
        on(USER, "POST", "circles/{}/status", r -> {
            me(r).status = r.field("type");
            List<String> others = new ArrayList<>(circle(r).members.keySet());
            others.remove(r.user.id);
            if ("panic".equals(r.field("type")) && !others.isEmpty()) {
                post(circle(r), r.user, others, "Sent a help alert", null, null);
            }
            return Json.obj("type", r.field("type"));
        });

        // Places
        on(USER, "GET", "circles/{}/places", r -> placeList(circle(r).places.values()));
        on(USER, "GET", "circles/{}/allplaces", r -> placeList(circle(r).places.values()));
        on(USER, "POST", "circles/{}/places", this::createPlace);
        on(USER, "GET", "circles/{}/places/alerts", this::allPlaceAlerts);
        on(USER, "GET", "circles/{}/places/{}", r -> place(r).json());
        on(USER, "PUT", "circles/{}/places/{}", this::updatePlace);
        on(USER, "DELETE", "circles/{}/places/{}", r -> {
            Store.Place place = place(r);
            circle(r).places.remove(place.id);
            return null;
        });
        on(USER, "GET", "circles/{}/places/{}/alerts", r -> placeAlerts(circle(r), place(r)));
        on(USER, "PUT", "circles/{}/places/{}/alerts", this::putPlaceAlerts);
        on(USER, "POST", "circles/{}/geofence/violation", r -> {
            JsonObject violation = Json.obj("userId", r.user.id, "timestamp", Store.now());
            r.form.forEach(violation::addProperty);
            circle(r).checkins.add(violation);
            return Json.obj("violation", violation);
        });
        on(USER, "GET", "circles/{}/nearbyplaces/{}/{}", r -> {
            double latitude = Double.parseDouble(r.arg(1));
            double longitude = Double.parseDouble(r.arg(2));
            return placeList(near(List.of(circle(r)), latitude, longitude, NEARBY_METERS));
        });

        // Emergency contacts (the caller's, in that circle)
        on(USER, "GET", "circles/{}/emergencyContacts", r ->
                Json.obj("emergencyContacts", Json.arr(me(r).emergencyContacts.values())));
        on(USER, "POST", "circles/{}/emergencyContacts", r -> {
            JsonObject body = r.body();
            String id = Store.newId();
            JsonObject contact = Json.obj("id", id, "firstName", Json.str(body, "firstName"),
                    "lastName", Json.str(body, "lastName"), "phoneNumbers", array(body, "phoneNumbers"),
                    "emails", array(body, "emails"), "urlKey", Json.str(body, "urlKey"));
            me(r).emergencyContacts.put(id, contact);
            return Json.obj("emergencyContact", contact);
        });
        on(USER, "DELETE", "circles/{}/emergencyContacts/{}", r -> {
            if (me(r).emergencyContacts.remove(r.arg(1)) == null) {
                throw ApiError.notFound("No such emergency contact");
            }
            return null;
        });
        on(USER, "POST", "circles/{}/emergencyContacts/{}/avatar", r -> {
            JsonObject contact = me(r).emergencyContacts.get(r.arg(1));
            if (contact == null) {
                throw ApiError.notFound("No such emergency contact");
            }
            contact.addProperty("avatar", uploadUrl(r.arg(1)));
            return Json.obj("avatar", Json.str(contact, "avatar"), "emergencyContact", contact);
        });

        // Messages, check-ins, reactions
        on(USER, "POST", "circles/{}/threads/message", this::sendMessage);
        on(USER, "GET", "circles/{}/threads/{}", this::getThread);
        on(USER, "DELETE", "circles/{}/threads/{}", r -> {
            thread(r).hiddenFor.add(r.user.id);
            return null;
        });
        on(USER, "POST", "circles/{}/threads/{}/messages/{}/read", r -> {
            message(r).seenBy.add(r.user.id);
            return null;
        });
        on(USER, "DELETE", "circles/{}/threads/{}/messages/{}", r -> {
            Store.Message message = message(r);
            if (!message.senderId.equals(r.user.id)) {
                throw ApiError.forbidden("Only the sender can delete a message");
            }
            message.deleted = true;
            return null;
        });
        on(USER, "POST", "circles/{}/checkin", r -> checkin(r, r.body(), r.user));
        on(USER, "POST", "circles/{}/membercheckin", r -> {
            JsonObject fields = new JsonObject();
            r.form.forEach(fields::addProperty);
            return checkin(r, fields, r.field("user_id") == null ? r.user : member(circle(r), r.field("user_id")).user);
        });
        on(USER, "POST", "reactions", r -> react(r, Json.obj("account_id", r.field("account_id"),
                "user_id", r.field("user_id"), "type", r.field("type"), "source", r.field("source"),
                "sourceId", r.field("sourceId"), "name", r.field("name"))));
        on(USER, "POST", "reactions/checkin", r -> react(r, r.body()));

        // Circle codes
        on(USER, "GET", "circles/{}/code", r -> {
            Store.Circle circle = circle(r);
            if (circle.code == null || circle.codeExpiry < Store.now()) {
                throw ApiError.notFound("This circle has no active code");
            }
            return circle.codeJson();
        });
        on(USER, "POST", "circles/{}/code", this::generateCode);
        on(USER, "POST", "circles/{}/join/{}", r -> {
            Store.Circle circle = circleByCode(r.arg(1));
            if (!circle.id.equals(r.arg(0))) {
                throw ApiError.notFound("This code is not the circle's");
            }
            circle.members.putIfAbsent(r.user.id, new Store.Member(r.user, false));
            return null;
        });

        // Premium: never paid
        for (String buy : new String[]{"purchase", "order"}) {
            on(USER, "POST", "circles/{}/premium/" + buy, r -> {
                circle(r);
                throw new ApiError(402, "ERROR", "Purchases are not available");
            });
        }
        for (String feature : new String[]{"lostPhone", "advisor", "advisor/hangup"}) {
            on(USER, "POST", "circles/{}/premium/" + feature, r -> {
                circle(r);
                throw ApiError.forbidden("This needs a Premium circle");
            });
        }

        // Drives
        on(USER, "GET", "circles/{}/driverbehavior/watchlist", r -> watchlist(circle(r)));
        on(USER, "POST", "circles/{}/driverbehavior/watchlist", r -> {
            Store.Circle circle = admin(r);
            circle.watchlist.clear();
            for (JsonElement id : array(r.body(), "watchlist")) {
                member(circle, id.getAsString());
                circle.watchlist.add(id.getAsString());
            }
            return watchlist(circle);
        });
        on(USER, "POST", "driverbehavior/events", this::driveEvents);
        on(USER, "POST", "driverbehavior/status", r -> {
            r.user.driveStatus = Json.str(r.body(), "enabled");
            return null;
        });
        on(USER, "GET", "circles/{}/users/{}/driverbehavior/trips/{}", r -> Json.obj("drive", drive(r)));
        on(USER, "PUT", "circles/{}/users/{}/driverbehavior/trips/{}", r -> {
            JsonObject drive = drive(r);
            drive.addProperty("userTag", (int) r.number("usertag"));
            return Json.obj("drive", drive);
        });
        on(USER, "GET", "circles/{}/users/{}/driverbehavior/stats", this::driveStats);
        on(USER, "GET", "circles/{}/users/{}/driverbehavior/trips", this::drives);

        // Safety data: none is known to this server
        on(USER, "GET", "crimes", r -> Json.obj("crimes", new JsonArray()));
        on(USER, "GET", "offenders", r -> Json.obj("offenders", new JsonArray()));
        on(USER, "GET", "safetyPoints", r -> Json.obj("safetyPoints", new JsonArray()));

        on(USER, "GET", "experiments", r -> {
            JsonObject answer = new JsonObject();
            flags.forEach((name, values) -> answer.add(name, values.deepCopy()));
            return answer;
        });
        on(USER, "PUT", "locations", this::putLocation);
        on(USER, "POST", "locations/batch", r -> {
            JsonElement batch = Json.parse(r.field("batch"));
            if (batch != null && batch.isJsonObject() && batch.getAsJsonObject().has("locations")) {
                batch = batch.getAsJsonObject().get("locations");
            }
            JsonArray points = batch == null ? new JsonArray() : batch.isJsonArray() ? batch.getAsJsonArray() : Json.arr(List.of(batch));
            for (JsonElement point : points) {
                JsonObject meta = point.getAsJsonObject();
                if (Json.str(meta, "latitude") != null && Json.str(meta, "longitude") != null) {
                    locate(r.user, Json.num(meta, "latitude", 0), Json.num(meta, "longitude", 0),
                            Json.num(meta, "accuracy", 0), meta, Json.decodeObject(Json.str(meta, "user_context")));
                }
            }
            return null;
        });

        // Settings: location logs sent for support
        on(USER, "POST", "users/logs", r -> {
            if (!r.files.contains("log")) {
                throw ApiError.bad("The log file is missing");
            }
            r.user.logs.add(Json.obj("email", r.field("email"), "phone", r.field("phone"), "received", Store.now()));
            return null;
        });
        oldApi.routes();
    }

    // ---------------------------------------------------------------------------------------
    // Lookups that fail with the right answer

    /** The circle of the path's first {}, which the caller must be in. */
    Store.Circle circle(Request r) {
        Store.Circle circle = store.circles.get(r.arg(0));
        if (circle == null) {
            throw ApiError.notFound("No such circle");
        }
        if (!circle.members.containsKey(r.user.id)) {
            throw ApiError.forbidden("You are not in this circle");
        }
        return circle;
    }

    private Store.Circle admin(Request r) {
        Store.Circle circle = circle(r);
        if (!circle.members.get(r.user.id).admin) {
            throw ApiError.forbidden("Only an admin of the circle can do this");
        }
        return circle;
    }

    private Store.Member me(Request r) {
        return circle(r).members.get(r.user.id);
    }

    static Store.Member member(Store.Circle circle, String id) {
        Store.Member member = circle.members.get(id);
        if (member == null) {
            throw ApiError.notFound("No such member in this circle");
        }
        return member;
    }

    private Store.Place place(Request r) {
        Store.Place place = circle(r).places.get(r.arg(1));
        if (place == null) {
            throw ApiError.notFound("No such place");
        }
        return place;
    }

    private Store.MessageThread thread(Request r) {
        Store.MessageThread thread = circle(r).thread(r.arg(1));
        if (thread == null || !thread.participants.contains(r.user.id)) {
            throw ApiError.notFound("No such conversation");
        }
        return thread;
    }

    private Store.Message message(Request r) {
        for (Store.Message message : thread(r).messages) {
            if (message.id.equals(r.arg(2))) {
                return message;
            }
        }
        throw ApiError.notFound("No such message");
    }

    private Store.Circle circleByCode(String code) {
        for (Store.Circle circle : store.circles.values()) {
            if (code.equalsIgnoreCase(circle.code) && circle.codeExpiry >= Store.now()) {
                return circle;
            }
        }
        throw ApiError.notFound("No circle has this code");
    }

    // ---------------------------------------------------------------------------------------
    // Accounts

    private JsonElement signUp(Request r) {
        String email = r.anyField("email");
        String phone = Store.digits(r.field("phone"));
        String countryCode = Store.digits(r.field("countryCode"));
        String password = r.field("password");
        if (email == null && phone.isEmpty()) {
            throw ApiError.bad("An email or a phone number is needed");
        }
        if (password == null || password.length() < 6) {
            throw ApiError.bad("The password needs at least 6 characters");
        }
        Store.User user = store.userByEmail(email);
        if (user != null && !user.pending) {
            throw new ApiError(400, "ERROR_EMAIL", "An account with this email already exists");
        }
        Store.User byPhone = store.userByPhone(phone, countryCode);
        if (byPhone != null && !byPhone.pending && byPhone != user) {
            throw ApiError.bad("An account with this phone number already exists");
        }
        if (user == null) {
            user = byPhone;
        }
        if (user == null) {
            user = new Store.User();
            store.users.put(user.id, user);
        }
        user.pending = false;
        user.password = password;
        user.firstName = r.anyField("firstName") != null ? r.anyField("firstName") : user.firstName;
        user.lastName = r.anyField("lastName") != null ? r.anyField("lastName") : user.lastName;
        user.email = email != null ? email : user.email;
        if (!phone.isEmpty()) {
            user.phone = phone;
            user.countryCode = countryCode.isEmpty() ? null : countryCode;
        }
        return credentials(user);
    }

    private JsonElement signIn(Request r) {
        String grant = r.field("grant_type");
        if (grant != null && !grant.equals("password")) {
            throw ApiError.bad("Unsupported grant_type " + grant);
        }
        Store.User user = store.userByLogin(r.anyField("username", "email", "phone"), r.field("countryCode"));
        if (user == null || user.password == null || !user.password.equals(r.field("password"))) {
            throw ApiError.forbidden("The email, phone number or password is wrong");
        }
        return credentials(user);
    }

    private JsonObject credentials(Store.User user) {
        return Json.obj("access_token", store.issueToken(user), "token_type", "Bearer", "user", user.json());
    }

    private JsonElement updateUser(Request r) {
        Store.User user = r.user;
        for (Map.Entry<String, String> field : r.form.entrySet()) {
            String name = field.getKey();
            String value = field.getValue();
            if (name.equals("email")) {
                Store.User other = store.userByEmail(value);
                if (other != null && other != user) {
                    throw new ApiError(400, "ERROR_EMAIL", "An account with this email already exists");
                }
                user.email = Store.empty(value) ? null : value.trim();
            } else if (name.equals("phone")) {
                Store.User other = store.userByPhone(value, r.field("countryCode"));
                if (other != null && other != user) {
                    throw ApiError.bad("An account with this phone number already exists");
                }
                user.phone = value.equals("delete") || Store.digits(value).isEmpty() ? null : Store.digits(value);
            } else if (name.equals("countryCode")) {
                user.countryCode = Store.digits(value);
            } else if (name.equals("firstName")) {
                user.firstName = value;
            } else if (name.equals("lastName")) {
                user.lastName = value;
            } else if (name.equals("name")) {
                int space = value.trim().indexOf(' ');
                user.firstName = space < 0 ? value.trim() : value.trim().substring(0, space);
                user.lastName = space < 0 ? "" : value.trim().substring(space + 1).trim();
            } else if (name.equals("password")) {
                if (r.form.containsKey("oldPassword") && !r.field("oldPassword").equals(user.password)) {
                    throw ApiError.forbidden("The current password is wrong");
                }
                user.password = value;
            } else if (name.equals("settings[crimeAlerts]")) {
                // Saved as a flag, the user reads it back as settings.alerts.crime.
                if (!user.settings.has("alerts")) {
                    user.settings.add("alerts", new JsonObject());
                }
                user.settings.getAsJsonObject("alerts").addProperty("crime", isTrue(value));
            } else if (name.equals("dateOfBirth")) {
                user.dateOfBirth = value;
            } else if (name.startsWith("settings[")) {
                JsonObject at = user.settings;
                String[] keys = name.substring(9, name.length() - 1).split("\\]\\[");
                for (int i = 0; i < keys.length - 1; i++) {
                    if (!at.has(keys[i]) || !at.get(keys[i]).isJsonObject()) {
                        at.add(keys[i], new JsonObject());
                    }
                    at = at.getAsJsonObject(keys[i]);
                }
                at.addProperty(keys[keys.length - 1], value);
            }
        }
        return user.json();
    }

    private JsonElement deleteUser(Request r) {
        for (Store.Circle circle : store.circlesOf(r.user)) {
            removeMember(circle, r.user.id);
        }
        store.tokens.values().removeIf(r.user.id::equals);
        store.users.remove(r.user.id);
        return null;
    }

    private void removeMember(Store.Circle circle, String userId) {
        circle.members.remove(userId);
        circle.watchlist.remove(userId);
        if (circle.members.isEmpty()) {
            store.circles.remove(circle.id);
        }
    }

    private JsonElement lookupUser(Request r) {
        String email = r.field("email");
        Store.User user = email != null ? store.userByEmail(email) : store.userByPhone(r.field("phone"), r.field("countryCode"));
        if (user == null || user.pending) {
            throw ApiError.notFound("No account has this email or phone number");
        }
        return Json.obj("exists", true, "firstName", user.firstName, "lastName", user.lastName,
                "email", user.email, "phone", user.phone, "countryCode", user.countryCode, "avatar", user.avatar);
    }

    private JsonElement checkLogin(Request r) {
        Store.User byEmail = store.userByEmail(r.field("email"));
        if (byEmail != null && !byEmail.pending) {
            throw new ApiError(400, "ERROR_EMAIL", "An account with this email already exists");
        }
        Store.User byPhone = store.userByPhone(r.field("phone"), r.field("countryCode"));
        if (byPhone != null && !byPhone.pending) {
            throw ApiError.bad("An account with this phone number already exists");
        }
        return null;
    }

    /** The full number (country code and national digits) of the call's phone, else the caller's. */
    private static String phoneOf(Request r) {
        if (!Store.digits(r.field("phone")).isEmpty()) {
            return Store.digits(r.field("countryCode")) + Store.digits(r.field("phone"));
        }
        if (r.user == null || r.user.phone == null) {
            throw ApiError.bad("A phone number is needed");
        }
        return r.user.fullPhone();
    }

    private JsonElement sendSms(Request r) {
        lastSmsCode = String.format("%04d", random.nextInt(10000));
        store.smsCodes.put(phoneOf(r), lastSmsCode);
        return null;
    }

    private JsonElement validatePhone(Request r) {
        String phone = phoneOf(r);
        if (!r.arg(0).equals(store.smsCodes.get(phone))) {
            throw ApiError.bad("The code is wrong");
        }
        store.smsCodes.remove(phone);
        if (!Store.digits(r.field("phone")).isEmpty()) {
            r.user.phone = Store.digits(r.field("phone"));
            r.user.countryCode = Store.digits(r.field("countryCode"));
        }
        return Json.obj("validated", true, "user", r.user.json());
    }

    private String uploadUrl(String ownerId) {
        return baseUrl() + "/uploads/" + ownerId + "/" + (++store.uploads) + ".jpg";
    }

    private JsonElement share(Request r) {
        Store.Circle circle = Store.empty(r.field("circleId")) ? null : store.circles.get(r.field("circleId"));
        if (circle != null && !circle.members.containsKey(r.user.id)) {
            throw ApiError.forbidden("You are not in this circle");
        }
        JsonElement shares = Json.parse(r.field("shares"));
        if (shares == null || !shares.isJsonArray()) {
            throw ApiError.bad("shares must be a JSON array");
        }
        JsonArray answers = new JsonArray();
        for (JsonElement element : shares.getAsJsonArray()) {
            JsonObject share = element.getAsJsonObject();
            String email = first(array(share, "email"));
            String phone = first(array(share, "phone"));
            String countryCode = first(array(share, "countryCode"));
            Store.User invited = email != null ? store.userByEmail(email) : null;
            if (invited == null && phone != null) {
                invited = store.userByPhone(phone, countryCode);
            }
            if (invited == null) {
                invited = new Store.User();
                invited.pending = true;
                String name = Json.str(share, "name") == null ? "" : Json.str(share, "name").trim();
                invited.firstName = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
                invited.lastName = name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "";
                invited.email = email;
                invited.phone = phone == null ? null : Store.digits(phone);
                invited.countryCode = countryCode;
                store.users.put(invited.id, invited);
            }
            if (circle != null) {
                circle.members.putIfAbsent(invited.id, new Store.Member(invited, false));
            }
            String inviteId = Store.newId();
            store.invites.put(inviteId, invited.id);
            // The invitation's secret goes in the link the invitee gets (the SMS sent).
            String secret = oldApi.invited(inviteId, circle, r.user, invited);
            answers.add(Json.obj("sentSMS", true, "userId", invited.id, "inviteId", inviteId, "secret", secret));
        }
        return Json.obj("shares", answers, "totalSent", answers.size());
    }

    // ---------------------------------------------------------------------------------------
    // Members

    private static String circleType(String type) {
        String t = type == null ? "" : type.toLowerCase();
        return List.of("basic", "caregivers", "extended", "temporary").contains(t) ? t : "basic";
    }

    private JsonElement locationRequestStatus(Request r) {
        String[] request = store.locationRequests.get(r.arg(0));
        Store.Circle circle = request == null ? null : store.circles.get(request[0]);
        if (circle == null || !circle.members.containsKey(r.user.id)) {
            throw ApiError.notFound("No such request");
        }
        Store.Member member = circle.members.get(request[1]);
        boolean answered = member != null && member.locatedAt >= Long.parseLong(request[2]);
        return Json.obj("requestId", r.arg(0), "status", answered ? "A" : member == null ? "E" : "P");
    }

    private static JsonObject preferences(Store.Member member) {
        return Json.obj("email", member.emailAlerts, "push", member.pushAlerts, "shareLocation", member.shareLocation ? 1 : 0);
    }

    private JsonElement putPreferences(Request r) {
        Store.Member me = me(r);
        if (r.field("email") != null) {
            me.emailAlerts = isTrue(r.field("email")) ? 1 : 0;
        }
        if (r.field("push") != null) {
            me.pushAlerts = isTrue(r.field("push")) ? 1 : 0;
        }
        if (r.field("shareLocation") != null) {
            me.shareLocation = isTrue(r.field("shareLocation"));
            me.shareOffTimestamp = me.shareLocation ? -1 : Store.now();
        }
        return preferences(me);
    }

    private JsonElement memberAlerts(Request r) {
        Store.Circle circle = circle(r);
        Store.Member me = circle.members.get(r.user.id);
        JsonArray alerts = new JsonArray();
        for (String id : circle.members.keySet()) {
            if (!id.equals(r.user.id)) {
                alerts.add(Json.obj("memberId", id, "lowBattery", me.lowBatteryAlerts.getOrDefault(id, false)));
            }
        }
        return Json.obj("alerts", alerts);
    }

    // ---------------------------------------------------------------------------------------
    // Places

    private static JsonObject placeList(Iterable<Store.Place> places) {
        JsonArray list = new JsonArray();
        for (Store.Place place : places) {
            list.add(place.json());
        }
        return Json.obj("places", list);
    }

    /** The places of these circles within a distance of the point, nearest first. */
    private static List<Store.Place> near(List<Store.Circle> circles, double latitude, double longitude, double meters) {
        List<Store.Place> list = new ArrayList<>();
        for (Store.Circle circle : circles) {
            for (Store.Place place : circle.places.values()) {
                if (Store.meters(latitude, longitude, place.latitude, place.longitude) <= meters) {
                    list.add(place);
                }
            }
        }
        list.sort(Comparator.comparingDouble(p -> Store.meters(latitude, longitude, p.latitude, p.longitude)));
        return list;
    }

    private JsonElement createPlace(Request r) {
        Store.Circle circle = circle(r);
        if (Store.empty(r.field("name"))) {
            throw ApiError.bad("The place needs a name");
        }
        Store.Place place = new Store.Place(circle.id, r.user.id);
        place.name = r.field("name").trim();
        place.latitude = r.number("latitude");
        place.longitude = r.number("longitude");
        place.radius = (float) r.number("radius");
        place.type = (int) r.number("type", 0);
        place.address = r.field("address");
        if (!Store.empty(r.field("source"))) {
            place.source = r.field("source");
        }
        circle.places.put(place.id, place);
        return place.json();
    }

    private JsonElement updatePlace(Request r) {
        Store.Place place = place(r);
        if (!Store.empty(r.field("name"))) {
            place.name = r.field("name").trim();
        }
        place.latitude = r.number("latitude", place.latitude);
        place.longitude = r.number("longitude", place.longitude);
        place.radius = (float) r.number("radius", place.radius);
        place.address = r.field("address") == null ? place.address : r.field("address");
        return place.json();
    }

    /** As PlaceAlertSettings reads it: each member's alerts for each place. */
    private JsonElement allPlaceAlerts(Request r) {
        Store.Circle circle = circle(r);
        JsonArray members = new JsonArray();
        for (String memberId : circle.members.keySet()) {
            JsonArray alerts = new JsonArray();
            for (Store.Place place : circle.places.values()) {
                boolean[] on = place.alertsOf(memberId);
                alerts.add(Json.obj("placeId", place.id, "placeName", place.name, "placeType", place.type,
                        "arrives", on[0], "leaves", on[1]));
            }
            members.add(Json.obj("memberId", memberId, "alerts", alerts));
        }
        return Json.obj("members", members);
    }

    private static JsonObject placeAlerts(Store.Circle circle, Store.Place place) {
        JsonArray alerts = new JsonArray();
        for (String memberId : circle.members.keySet()) {
            boolean[] on = place.alertsOf(memberId);
            alerts.add(Json.obj("memberId", memberId, "arrives", on[0], "leaves", on[1]));
        }
        return Json.obj("placeId", place.id, "alerts", alerts);
    }

    private JsonElement putPlaceAlerts(Request r) {
        Store.Circle circle = circle(r);
        Store.Place place = place(r);
        for (int i = 0; r.field("alerts[" + i + "][memberId]") != null; i++) {
            boolean[] on = place.alertsOf(member(circle, r.field("alerts[" + i + "][memberId]")).user.id);
            if (r.field("alerts[" + i + "][arrives]") != null) {
                on[0] = isTrue(r.field("alerts[" + i + "][arrives]"));
            }
            if (r.field("alerts[" + i + "][leaves]") != null) {
                on[1] = isTrue(r.field("alerts[" + i + "][leaves]"));
            }
        }
        return placeAlerts(circle, place);
    }

    // ---------------------------------------------------------------------------------------
    // Locations

    private JsonElement putLocation(Request r) {
        JsonObject meta = Json.decodeObject(r.header("X-Location-Metadata"));
        JsonObject context = Json.decodeObject(r.header("X-UserContext"));
        if (context.has("user_context")) {
            // SendLocationService sends its batch entry here, with the user context inside
            context = Json.decodeObject(Json.str(context, "user_context"));
        }
        String geo = r.header("Geolocation");
        if (geo != null && geo.startsWith("geo:")) {
            String[] parts = geo.substring(4).split(";");
            String[] coordinates = parts[0].split(",");
            if (coordinates.length < 2) {
                throw ApiError.bad("Geolocation needs latitude and longitude");
            }
            double accuracy = 0;
            for (String part : parts) {
                accuracy = part.startsWith("u=") ? Double.parseDouble(part.substring(2)) : accuracy;
            }
            locate(r.user, Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]), accuracy, meta, context);
        }
        JsonArray places = new JsonArray();
        JsonObject last = lastLocation(r.user);
        if (last != null) {
            for (Store.Place place : near(store.circlesOf(r.user), Json.num(last, "latitude", 0),
                    Json.num(last, "longitude", 0), GEOFENCE_METERS)) {
                places.add(Json.obj("id", place.id, "latitude", "" + place.latitude,
                        "longitude", "" + place.longitude, "radius", "" + place.radius));
            }
        }
        return Json.obj("places", places);
    }

    private JsonObject lastLocation(Store.User user) {
        JsonObject last = null;
        for (Store.Circle circle : store.circlesOf(user)) {
            JsonObject location = circle.members.get(user.id).location;
            if (location != null && (last == null || Json.num(location, "timestamp", 0) > Json.num(last, "timestamp", 0))) {
                last = location;
            }
        }
        return last;
    }

    /** Sets the user's location in each circle that the user shares it with. */
    private void locate(Store.User user, double latitude, double longitude, double accuracy,
                        JsonObject meta, JsonObject context) {
        for (Store.Circle circle : store.circlesOf(user)) {
            if (circle.members.get(user.id).shareLocation) {
                setLocation(circle, user, latitude, longitude, accuracy, null, meta, context);
            }
        }
    }

    /**
     * The member's location as MapLocationTypeAdapter reads it (all values as text): name is the
     * given one, else the place the point is in; since is kept while the name stays.
     */
    private void setLocation(Store.Circle circle, Store.User user, double latitude, double longitude,
                             double accuracy, String name, JsonObject meta, JsonObject context) {
        Store.Member member = circle.members.get(user.id);
        JsonObject old = member.location == null ? new JsonObject() : member.location;
        if (name == null && circle.placeAt(latitude, longitude) != null) {
            name = circle.placeAt(latitude, longitude).name;
        }
        String timestamp = Json.str(meta, "timestamp") != null ? Json.str(meta, "timestamp") : "" + Store.now();
        String since = name != null && name.equals(Json.str(old, "name")) ? Json.str(old, "since") : timestamp;
        boolean driving = "1".equals(Json.str(context, "drive")) || "1".equals(Json.str(context, "inTransit"));
        JsonObject location = Json.obj("latitude", "" + latitude, "longitude", "" + longitude,
                "accuracy", "" + accuracy, "timestamp", timestamp, "name", name, "since", since,
                "battery", orOld(meta, old, "battery"), "charge", orOld(meta, old, "charge"),
                "wifiState", orOld(meta, old, "wifiState"), "speed", orOld(meta, old, "speed"),
                "inTransit", driving ? "1" : "0");
        member.location = location;
        member.locatedAt = System.currentTimeMillis();
        JsonObject entry = location.deepCopy();
        entry.addProperty("userId", user.id);
        entry.addProperty("startTimestamp", timestamp);
        entry.addProperty("endTimestamp", timestamp);
        circle.history.add(0, entry);
        if (circle.history.size() > 1000) {
            circle.history.remove(circle.history.size() - 1);
        }
    }

    private static String orOld(JsonObject meta, JsonObject old, String name) {
        return Json.str(meta, name) != null ? Json.str(meta, name) : Json.str(old, name);
    }

    // ---------------------------------------------------------------------------------------
    // Messages, check-ins, reactions

    private JsonElement listThreads(Request r) {
        List<JsonObject> threads = new ArrayList<>();
        for (Store.Circle circle : store.circlesOf(r.user)) {
            for (Store.MessageThread thread : circle.threads) {
                if (thread.participants.contains(r.user.id) && !thread.hiddenFor.contains(r.user.id)
                        && !thread.messages.isEmpty()) {
                    threads.add(thread.json(circle, store.users, r.user.id));
                }
            }
        }
        threads.sort(Comparator.comparingDouble(t -> -Json.num(t.getAsJsonObject("message"), "timestamp", 0)));
        return Json.obj("threads", Json.arr(threads));
    }

    private JsonElement sendMessage(Request r) {
        Store.Circle circle = circle(r);
        String text = r.field("message");
        JsonObject photo = Store.empty(r.field("photoURL")) ? null : Json.obj("url", r.field("photoURL"),
                "width", (int) r.number("photoWidth", 0), "height", (int) r.number("photoHeight", 0));
        if (Store.empty(text) && photo == null) {
            throw ApiError.bad("The message is empty");
        }
        Store.Message message = post(circle, r.user, ids(r.field("receiverIds")), text, photo, null);
        message.clientId = r.field("clientMessageId");
        return Json.obj("threadId", message.threadId, "messageId", message.id, "message", message.json(r.user.id));
    }

    /** Adds a message from the sender to the thread of the sender and receivers (made if new). */
    private static Store.Message post(Store.Circle circle, Store.User sender, List<String> receivers,
                                      String text, JsonObject photo, JsonObject location) {
        TreeSet<String> participants = new TreeSet<>(receivers);
        participants.add(sender.id);
        for (String id : participants) {
            member(circle, id);
        }
        Store.MessageThread thread = null;
        for (Store.MessageThread candidate : circle.threads) {
            thread = candidate.participants.equals(participants) ? candidate : thread;
        }
        if (thread == null) {
            thread = new Store.MessageThread();
            thread.participants.addAll(participants);
            circle.threads.add(thread);
        }
        Store.Message message = new Store.Message();
        message.threadId = thread.id;
        message.senderId = sender.id;
        message.senderName = sender.firstName;
        message.text = text;
        message.photo = photo;
        message.location = location;
        message.seenBy.add(sender.id);
        thread.messages.add(message);
        thread.hiddenFor.clear();
        return message;
    }

    private JsonElement getThread(Request r) {
        List<Store.Message> messages = thread(r).messages;
        int end = messages.size();
        for (int i = 0; i < messages.size(); i++) {
            end = messages.get(i).id.equals(r.field("before")) ? i : end;
        }
        JsonArray page = new JsonArray();
        for (Store.Message message : messages.subList(Math.max(0, end - PAGE), end)) {
            page.add(message.json(r.user.id));
        }
        return Json.obj("messages", page);
    }

    /** Sets the caller's location in the circle to the place checked in at and tells receiverIds. */
    private JsonElement checkin(Request r, JsonObject checkin, Store.User who) {
        Store.Circle circle = circle(r);
        double latitude = Json.num(checkin, "latitude", Json.num(checkin, "user_latitude", Double.NaN));
        double longitude = Json.num(checkin, "longitude", Json.num(checkin, "user_longitude", Double.NaN));
        String name = Json.str(checkin, "name");
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw ApiError.bad("A check-in needs latitude and longitude");
        }
        setLocation(circle, who, latitude, longitude, 0, name, new JsonObject(), new JsonObject());
        JsonObject stored = checkin.deepCopy();
        stored.addProperty("userId", who.id);
        stored.addProperty("timestamp", Store.now());
        circle.checkins.add(stored);
        List<String> receivers = checkin.has("receiverIds") ? ids(checkin.get("receiverIds").toString()) : ids(null);
        if (!receivers.isEmpty()) {
            JsonObject location = Json.obj("latitude", latitude, "longitude", longitude, "name", name,
                    "timestamp", Store.now(), "address1", Json.str(checkin, "address"));
            post(circle, r.user, receivers, "Checked in" + (name == null ? "" : " at " + name), null, location);
        }
        return null;
    }

    private JsonElement react(Request r, JsonObject reaction) {
        Store.Circle circle = store.circles.get(Json.str(reaction, "account_id"));
        if (circle == null) {
            throw ApiError.notFound("No such circle");
        }
        if (!circle.members.containsKey(r.user.id)) {
            throw ApiError.forbidden("You are not in this circle");
        }
        JsonObject stored = reaction.deepCopy();
        stored.addProperty("from", r.user.id);
        stored.addProperty("timestamp", Store.now());
        circle.reactions.add(stored);
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Circle codes

    private JsonElement generateCode(Request r) {
        Store.Circle circle = circle(r);
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(letters.charAt(random.nextInt(letters.length())));
            }
            code = sb.toString();
        } while (codeTaken(code));
        circle.code = code;
        circle.codeExpiry = Store.now() + 7 * 24 * 3600;
        return circle.codeJson();
    }

    private boolean codeTaken(String code) {
        for (Store.Circle circle : store.circles.values()) {
            if (code.equals(circle.code)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Drives

    private JsonObject watchlist(Store.Circle circle) {
        JsonObject sdk = new JsonObject();
        for (Store.Member member : circle.members.values()) {
            if (member.user.driveStatus != null) {
                sdk.addProperty(member.user.id, member.user.driveStatus);
            }
        }
        return Json.obj("watchlist", Json.arr(circle.watchlist), "sdkEnabled", sdk);
    }

    /** Builds the caller's drives (DrivesFromHistory.Drive) from the SDK's events. */
    private JsonElement driveEvents(Request r) {
        for (JsonElement element : array(r.body(), "events")) {
            JsonObject event = element.getAsJsonObject();
            String tripId = Json.str(event, "tripId");
            if (tripId == null) {
                continue;
            }
            JsonObject drive = r.user.drives.computeIfAbsent(tripId, id -> Json.obj("tripId", id, "startTime", 0,
                    "endTime", 0, "distance", 0, "topSpeed", 0, "userTag", 0,
                    "waypoints", new JsonArray(), "events", new JsonArray()));
            long time = (long) Json.num(event, "eventTime", Store.now());
            String type = Json.str(event, "eventType") == null ? "" : Json.str(event, "eventType");
            JsonObject location = event.has("location") && event.get("location").isJsonObject()
                    ? event.getAsJsonObject("location") : null;
            if (location != null) {
                drive.getAsJsonArray("waypoints").add(Json.obj("latitude", Json.num(location, "latitude", 0),
                        "longitude", Json.num(location, "longitude", 0), "timestamp", (long) Json.num(location, "timestamp", time)));
            }
            if (type.equals("TRIP_START") || Json.num(drive, "startTime", 0) == 0) {
                drive.addProperty("startTime", (long) Json.num(event, "startTime", time));
            }
            if (type.equals("TRIP_END")) {
                drive.addProperty("endTime", (long) Json.num(event, "endTime", time));
                drive.addProperty("distance", Json.num(event, "distance", Json.num(drive, "distance", 0)));
                drive.addProperty("topSpeed", Json.num(event, "topSpeed", Json.num(drive, "topSpeed", 0)));
            } else if (!type.equals("TRIP_START")) {
                drive.getAsJsonArray("events").add(Json.obj("eventType", type, "eventTime", time, "location",
                        location == null ? null : Json.obj("latitude", Json.num(location, "latitude", 0),
                                "longitude", Json.num(location, "longitude", 0), "timestamp", time)));
                drive.addProperty("endTime", Math.max(time, (long) Json.num(drive, "endTime", 0)));
            }
        }
        boolean watched = false;
        for (Store.Circle circle : store.circlesOf(r.user)) {
            watched |= circle.watchlist.contains(r.user.id);
        }
        return Json.obj("beingWatched", watched);
    }

    /** The member of the path's second {} (in the caller's circle). */
    private Store.User driver(Request r) {
        return member(circle(r), r.arg(1)).user;
    }

    private JsonObject drive(Request r) {
        JsonObject drive = driver(r).drives.get(r.arg(2));
        if (drive == null) {
            throw ApiError.notFound("No such drive");
        }
        return drive;
    }

    private JsonElement drives(Request r) {
        double from = r.number("startTime", 0);
        double to = r.number("endTime", Double.MAX_VALUE);
        String type = r.field("eventType");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject drive : driver(r).drives.values()) {
            long start = (long) Json.num(drive, "startTime", 0);
            boolean hasType = Store.empty(type);
            for (JsonElement event : drive.getAsJsonArray("events")) {
                hasType |= type.equalsIgnoreCase(Json.str(event.getAsJsonObject(), "eventType"));
            }
            if (start >= from && start <= to && hasType) {
                list.add(drive);
            }
        }
        list.sort(Comparator.comparingDouble(d -> -Json.num(d, "startTime", 0)));
        return Json.obj("drives", Json.arr(list), "drive", list.isEmpty() ? null : list.get(0));
    }

    /** As DriveReportStats reads it: per day (yyyyMMdd) and for the week, Sunday to Saturday. */
    private JsonElement driveStats(Request r) {
        Store.User driver = driver(r);
        ZoneId zone = ZoneId.systemDefault();
        int weeksBack = Math.abs((int) r.number("week", 0));
        LocalDate sunday = LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).minusWeeks(weeksBack);
        JsonArray daily = new JsonArray();
        double weekDistance = 0;
        double topSpeed = 0;
        int trips = 0;
        int speedingTrips = 0;
        for (int day = 0; day < 7; day++) {
            LocalDate date = sunday.plusDays(day);
            double distance = 0;
            int count = 0;
            long duration = 0;
            Map<String, Integer> events = new TreeMap<>();
            for (JsonObject drive : driver.drives.values()) {
                long start = (long) Json.num(drive, "startTime", 0);
                if (!Instant.ofEpochSecond(start).atZone(zone).toLocalDate().equals(date)) {
                    continue;
                }
                count++;
                distance += Json.num(drive, "distance", 0);
                duration += Math.max(0, (long) Json.num(drive, "endTime", start) - start);
                topSpeed = Math.max(topSpeed, Json.num(drive, "topSpeed", 0));
                boolean speeding = false;
                for (JsonElement event : drive.getAsJsonArray("events")) {
                    String type = Json.str(event.getAsJsonObject(), "eventType");
                    events.merge(type, 1, Integer::sum);
                    speeding |= "SPEEDING".equals(type);
                }
                speedingTrips += speeding ? 1 : 0;
            }
            trips += count;
            weekDistance += distance;
            daily.add(Json.obj("date", date.format(DateTimeFormatter.BASIC_ISO_DATE), "distance", distance,
                    "trips", count, "duration", duration, "distractedCount", events.getOrDefault("DISTRACTED", 0),
                    "hardBrakingCount", events.getOrDefault("HARD_BRAKING", 0),
                    "rapidAccelerationCount", events.getOrDefault("RAPID_ACCELERATION", 0),
                    "speedingCount", events.getOrDefault("SPEEDING", 0)));
        }
        return Json.obj("daily", daily, "week", Json.obj("distance", weekDistance, "topSpeed", topSpeed,
                "excessSpeedTrips", speedingTrips, "totalTrips", trips), "user", Json.obj("userId", driver.id));
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    private static boolean isTrue(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
    }

    static JsonArray array(JsonObject object, String name) {
        JsonElement e = object.get(name);
        if (e != null && e.isJsonPrimitive()) {
            e = Json.parse(e.getAsString());
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String first(JsonArray array) {
        return array.isEmpty() || !array.get(0).isJsonPrimitive() ? null : array.get(0).getAsString();
    }

    /** Ids from a JSON array text, or from a comma-separated list. */
    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        JsonElement parsed = text == null ? null : Json.parse(text);
        if (parsed != null && parsed.isJsonArray()) {
            for (JsonElement id : parsed.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        } else if (!Store.empty(text)) {
            for (String id : text.split(",")) {
                if (!id.isBlank()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
