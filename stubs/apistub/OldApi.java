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

    private record Invitation(String id, String secret, Store.Circle circle, Store.User inviter, Store.User invitee) {
    }

    OldApi(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** Notes an invitation that invites/share made. */
    void invited(String inviteId, Store.Circle circle, Store.User inviter, Store.User invitee) {
        if (circle != null) {
            invitations.put(inviteId, new Invitation(inviteId, Store.newId(), circle, inviter, invitee));
        }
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
            Store.Circle circle = server.circle(r);
            Store.Member member = circle.members.get(r.arg(1));
            if (member == null) {
                throw ApiError.notFound("No such member");
            }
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

        // Premium is never granted here, so no promo code is valid.
        server.on(USER, "POST", "circles/{}/premium/promoCode", r -> {
            server.circle(r);
            throw new ApiError(402, "ERROR", "This promo code is not valid");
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
}
