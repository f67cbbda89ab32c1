/*
 * Starts an API server on a free loopback port, saves its address as the app's API address and
 * drops the built API clients, so later client calls from the app and from these helpers go to
 * that server. The helpers then sign users up, make circles and add members through the app's own
 * API client. Each one leaves the chosen user's credentials in the app's settings, as a real
 * sign-in would. stop() must run at the end of each test, after any app work still in flight,
 * because each instance owns its own server.
 */
package com.miritec.android.testing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import apistub.ApiServer;

import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Test setup: the API stand-in on a loopback port, the app pointed at it, and a user signed up and
 * signed in through the app's own API client.
 */
public final class Backend {
    /**
     * Created with the instance and started in the constructor, so each Backend, and so each test,
     * gets its own server.
     */
    public final ApiServer server = new ApiServer();
    private final Context context;

    public Backend(Context context) {
        this.context = context;
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the
        // address the app is pointed at comes from baseUrl() after the start.
        server.start(0);
        // The address has to be saved before the clients are dropped on the next line, so that the
        // rebuilt clients read the new address.
        SettingsPrefs.putStrings(context, Life360Platform.PREF_API_URL, server.baseUrl());
        // The API clients are built again for this server, as after a new sign-in.
        Life360Platform.setInterfaces(null, null);
    }

    /** Signs up a user and keeps the credentials as the app does; returns the user's id. */
    public String signUp(String firstName, String email, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("firstName", firstName);
        params.put("lastName", "Tester");
        params.put("email", email);
        params.put("password", password);
        // The body is read without checking the status; on an error response body() is null, so a
        // refused sign-up ends in an exception instead of a wrong id.
        Response<ResponseBody> response = Life360Platform.getInterface(context).createUser(params).execute();
        JSONObject body = new JSONObject(response.body().string());
        String userId = body.getJSONObject("user").getString("id");
        // Saving the token makes the new user the signed-in one for every later client call, which
        // is why addMember has to put the earlier user back.
        SettingsPrefs.saveCredentials(context, userId, body.getString("access_token"), body.getString("token_type"));
        return userId;
    }

    /** Creates a circle of the signed-in user through the app's API client; returns its id. */
    public String createCircle(String name) throws Exception {
        return Life360Platform.getInterface(context).createCircle(name, "basic").execute().body().getId();
    }

    /**
     * Signs up another user who joins the circle by its code; the user signed in before is signed
     * in again. Returns the new member's id.
     */
    public String addMember(String circleId, String firstName, String email) throws Exception {
        return addMember(circleId, firstName, email, null);
    }

    /** As above; the new member's phone first sends the given location ("geo:lat,lng;u=m") unless null. */
    public String addMember(String circleId, String firstName, String email, String geo) throws Exception {
        // Read before signUp below overwrites them, so the caller's session can be restored at the
        // end.
        String userId = SettingsPrefs.getUserId(context);
        String token = SettingsPrefs.getAccessToken(context);
        // The code is made while the circle's owner is still signed in; the new user needs it to
        // join.
        String code = Life360Platform.getInterface(context).generateCircleCode(circleId).execute().body().code;
        String memberId = signUp(firstName, email, "secret1");
        Life360Api api = Life360Platform.getInterface(context);
        // A join that the server answers with anything but 204 fails the test here.
        assertEquals(204, api.joinCircleWithCode(circleId, code).execute().code());
        if (geo != null) {
            api.sendLocation("{}", geo, "{}").execute();
        }
        // The earlier token type is not kept, so the restored session always has the type Bearer.
        SettingsPrefs.saveCredentials(context, userId, token, "Bearer");
        return memberId;
    }

    /** Lets app code still running for this test finish against its own app, then stops the server. */
    public void stop() {
        try {
            TestApp.awaitLeftoverThreads();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to stop the server, so an interrupted
            // test does not leave the port open.
            Thread.currentThread().interrupt();
        }
        server.stop();
    }
}
