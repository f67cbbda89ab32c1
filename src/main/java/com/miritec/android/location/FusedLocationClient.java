/*
 * One GoogleApiClient per process carries location requests to the fused provider.
 * requestLocationUpdates stores the request as pending and starts connecting if needed;
 * onConnected then sends it, so callers need not wait for the connection. Only one request is
 * pending at a time: a newer one replaces it, and removal, disconnect or a failed connection drops
 * it. connectionFailing is set by onConnectionFailed, cleared by onConnected and read through
 * isConnectionFailing.
 */
package com.miritec.android.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DebugLog;

/**
 * The fused location provider of Play services, through one GoogleApiClient. A request made
 * while the client connects is sent once it is connected; a failed connection is remembered
 * until the next successful one.
 */
public class FusedLocationClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "FusedLocationClient";
    private static FusedLocationClient instance;

    private final GoogleApiClient client;
    /**
     * True from a failed connection until the next successful one.
     */
    private boolean connectionFailing;
    /**
     * The last request not yet sent; null once it is sent or dropped.
     */
    private FusedRequest pendingRequest;

    /** A location request and the PendingIntent its results go to. */
    public static class FusedRequest {
        final PendingIntent pendingIntent;
        final LocationRequest request;

        public FusedRequest(PendingIntent pendingIntent, LocationRequest request) {
            this.pendingIntent = pendingIntent;
            this.request = request;
        }
    }

    private FusedLocationClient(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public static synchronized FusedLocationClient getInstance(Context context) {
        if (instance == null) {
            // Application context, so the client does not hold a short-lived component.
            instance = new FusedLocationClient(context.getApplicationContext());
        }
        return instance;
    }

    /** True when connected; otherwise starts connecting. */
    private boolean ensureConnected() {
        if (client.isConnected()) {
            return true;
        }
        // Avoids a second connect call while one is under way.
        if (!client.isConnecting()) {
            client.connect();
        }
        return false;
    }

    /** The provider's last location; null while not connected or without permission. */
    @SuppressLint("MissingPermission")
    public Location getLastLocation(Context context) {
        // The check also starts a connection, so a later call may succeed where this one returned
        // null.
        if (!ensureConnected() || !BatteryUtils.hasLocationPermission(context)) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(client);
    }

    public static boolean isConnectionFailing(Context context) {
        FusedLocationClient fused = getInstance(context);
        // Calling this starts a connection attempt as a side effect, so the flag may change
        // afterwards.
        fused.ensureConnected();
        return fused.connectionFailing;
    }

    public static void requestLocationUpdates(Context context, FusedRequest request) {
        FusedLocationClient fused = getInstance(context);
        // Stored before connecting, so onConnected finds it if the connection completes later.
        fused.pendingRequest = request;
        if (fused.ensureConnected()) {
            fused.sendPendingRequest();
        }
    }

    /** Throws IllegalStateException while the client is not connected. */
    public static void removeLocationUpdates(Context context, PendingIntent pendingIntent) {
        FusedLocationClient fused = getInstance(context);
        // Clearing the pending request first keeps a connection in progress from sending it
        // afterwards.
        fused.pendingRequest = null;
        LocationServices.FusedLocationApi.removeLocationUpdates(fused.client, pendingIntent);
    }

    public static void disconnect(Context context) {
        FusedLocationClient fused = getInstance(context);
        fused.pendingRequest = null;
        fused.client.disconnect();
    }

    @SuppressLint("MissingPermission")
    private void sendPendingRequest() {
        if (pendingRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(client, pendingRequest.request,
                    pendingRequest.pendingIntent);
            // Cleared after sending, so a later reconnect does not repeat the request.
            pendingRequest = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        connectionFailing = false;
        sendPendingRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DebugLog.logInfo(TAG, "Connection suspended, cause " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connectionFailing = true;
        // The request is dropped, not retried; the caller has to request again.
        pendingRequest = null;
        DebugLog.logInfo(TAG, "Connection failed: " + result);
    }
}
