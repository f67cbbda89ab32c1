/*
 * Runs location work on the task-queue service: sending a location to the server, geocoding an
 * address and reverse-geocoding a coordinate. Callers build a ServiceRequest with one of the
 * static factory methods and pass it to addRequest. The base service then asks getOperation for
 * the task that matches the request's type code. Put-location tasks share one Volley queue held in
 * a static field, while geocode tasks use lazily created 64-entry LRU caches owned by the service
 * instance. On devices judged to have App Standby, an ongoing notification appears while uploads
 * run, at most once every fifteen minutes, with the last display time kept in default shared
 * preferences between service instances.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.NotificationBuilder;

import java.io.File;

public class LocationRequestService extends TaskQueueService {

    protected static final String TAG = "TQS";

    /**
     * Extra keys for request bundles; both reverse-geocode factories write the latitude and
     * longitude keys, and only the bounded geocode request writes the SW and NE keys.
     */
    public static final String PARAM_LATITUDE = "com.miritec.android.location.PARAM_LATITUDE";

    public static final String PARAM_LONGITUDE = "com.miritec.android.location.PARAM_LONGITUDE";

    public static final String PARAM_LOCATION = "com.miritec.android.location.PARAM_LOCATION";

    public static final String PARAM_SENDLOC = "com.miritec.android.location.PARAM_SENDLOC";

    public static final String PARAM_EXTRAS = "com.miritec.android.location.PARAM_EXTRAS";

    public static final String PARAM_AUTH_STR =
            "com.miritec.android.location.PARAM_AUTH_STR";

    public static final String PARAM_LMODE =
            "com.miritec.android.location.PARAM_LMODE";

    public static final String PARAM_ADDRESS = "com.miritec.android.location.PARAM_ADDRESS";

    public static final String PARAM_SW_LAT = "com.miritec.android.location.PARAM_SW_LAT";

    public static final String PARAM_SW_LON = "com.miritec.android.location.PARAM_SW_LON";

    public static final String PARAM_NE_LAT = "com.miritec.android.location.PARAM_NE_LAT";

    public static final String PARAM_NE_LON = "com.miritec.android.location.PARAM_NE_LON";

    /**
     * Request type codes; getOperation, shouldHoldWakelock and requestTypeName all switch on these
     * exact values, and a code unknown to getOperation gets a null operation.
     */
    public static final int REQUEST_TYPE_REVERSE_GEOCODE = 2;

    public static final int REQUEST_TYPE_GEOCODE = 4;

    public static final int REQUEST_TYPE_PUT_LOCATION = 8;

    /**
     * Created on first use and kept for the life of this service instance, so cached addresses are
     * lost when the service is destroyed.
     */
    private LruCache<String, Address> geocodeCache;

    private LruCache<String, Address> reverseGeocodeCache;

    /**
     * Static, so all instances in the process share one queue; onDestroy stops it but keeps the
     * reference, and getRequestQueue starts it again.
     */
    private static RequestQueue requestQueue;

    /**
     * True only when onCreate judged App Standby to be supported; it guards all notification work
     * and the saving of lastNotificationTime.
     */
    private boolean foregroundNotificationEnabled;

    /**
     * Milliseconds of the last foreground notification; it is 0 when nothing is stored, so the
     * first upload shows the notification.
     */
    private long lastNotificationTime;

    public LocationRequestService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Check if the device supports foreground service notification by app standby policy
        // When this feature is on for the active circle, foregroundNotificationEnabled stays
        // false, and no notification is shown or cancelled by this instance.
        if (Features.isEnabledForActiveCircle(getApplicationContext(), "turn-off-fg-notif-for-app-standby")) {
            return;
        }
        // API 23 and later have App Standby; before that, one manufacturer's devices count as
        // supporting it when a specific system package is installed.
        boolean appStandbyEnabled = Build.VERSION.SDK_INT > 22;
        if (!appStandbyEnabled && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            PackageManager pm = getPackageManager();
            try {
                // If the package is missing, the lookup throws and the flag stays false.
                PackageInfo pi = pm.getPackageInfo("com.samsung.android.sm",
                        PackageManager.GET_META_DATA);
                appStandbyEnabled = (pi != null);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        if (appStandbyEnabled) {
            Log.d(TAG, "Device supports App Standby");

            foregroundNotificationEnabled = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    this);
            lastNotificationTime =
                    prefs.getLong("PREF_LAST_FOREGROUND_SERVICE_NOTIFICATION_TIME", 0);
        }
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            // Cancels the queued requests the shutdown filter selects, then stops the dispatcher
            // threads.
            requestQueue.cancelAll(new ShutdownRequestFilter(this));
            requestQueue.stop();
        }

        if (foregroundNotificationEnabled) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(
                            this);
            // Saved so the next instance keeps the fifteen-minute spacing.
            prefs.edit().putLong("PREF_LAST_FOREGROUND_SERVICE_NOTIFICATION_TIME", lastNotificationTime).apply();

            // Clears any notification left by an upload that was still running.
            onRequestEnded(REQUEST_TYPE_PUT_LOCATION);
        }

        super.onDestroy();
    }

    @Override
    protected int getMaxThreads() {
        // Number of worker threads reported to the base service.
        return 3;
    }

    public static ServiceRequest newReverseGeocodeRequest(double latitude,
                                                          double longitude) {
        if (debugLogging)
            Log.v(TAG, String.format("newReverseGeocodeRequest: %.6f, %.6f",
                    latitude, longitude));
        ServiceRequest request = new ServiceRequest(REQUEST_TYPE_REVERSE_GEOCODE);
        request.putDouble(PARAM_LATITUDE, latitude);
        request.putDouble(PARAM_LONGITUDE, longitude);
        return request;
    }

    /**
     * A null location yields a null request, and addRequest calls getType on its argument, so
     * callers must check the result before adding it.
     */
    public static ServiceRequest newReverseGeocodeRequestFromLocation(Location location) {
        if (location == null) {
            return null;
        }
        if (debugLogging) {
            Log.v(TAG, String.format("newReverseGeocodeRequest: %.6f, %.6f", location.getLatitude(), location.getLongitude()));
        }
        ServiceRequest request = new ServiceRequest(REQUEST_TYPE_REVERSE_GEOCODE);
        // The full Location travels with its coordinates, so the task can use either.
        request.putParcelable(PARAM_LOCATION, location);
        request.putDouble(PARAM_LATITUDE, location.getLatitude());
        request.putDouble(PARAM_LONGITUDE, location.getLongitude());
        return request;
    }

    public static ServiceRequest newPutLocationRequest(Location location,
                                                       String lmode,
                                                       Bundle extras,
                                                       String authStr) {

        // With debug logging on, extras must not be null, since its toString is called here.
        if (debugLogging) {
            LocationDispatch.logLocation(location, TAG, "newPutLocationRequest");
            Log.v(TAG, String.format("newPutLocationRequest: %s, %s", lmode,
                    extras.toString()));
        }
        ServiceRequest request = new ServiceRequest(REQUEST_TYPE_PUT_LOCATION);
        request.putParcelable(PARAM_SENDLOC, location);
        request.putBundle(PARAM_EXTRAS, extras);
        request.putString(PARAM_AUTH_STR, authStr);
        request.putString(PARAM_LMODE, lmode);
        return request;
    }

    public static ServiceRequest newGeocodeRequest(String address) {
        ServiceRequest request = new ServiceRequest(REQUEST_TYPE_GEOCODE);
        request.putString(PARAM_ADDRESS, address);
        return request;
    }

    /**
     * The bounds are the south-west and north-east corners of the area to search.
     */
    public static ServiceRequest newGeocodeRequestInBounds(String address,
                                                           double swLat, double swLon,
                                                           double neLat, double neLon) {
        ServiceRequest request = new ServiceRequest(REQUEST_TYPE_GEOCODE);
        request.putString(PARAM_ADDRESS, address);
        request.putDouble(PARAM_SW_LAT, swLat);
        request.putDouble(PARAM_SW_LON, swLon);
        request.putDouble(PARAM_NE_LAT, neLat);
        request.putDouble(PARAM_NE_LON, neLon);
        return request;
    }

    public static void addRequest(Context context, ServiceRequest request) {
        if (debugLogging)
            Log.v(TAG, "LocationRequestService.addRequest: " + requestTypeName(request.getType()));
        // Only put-location requests get the flag that asks for a wakelock.
        if (shouldHoldWakelock(request)) {
            request.putBoolean("should_hold_wakelock", true);
        }
        TaskQueueService.addTask(context, request, LocationRequestService.class);
    }

    private static boolean shouldHoldWakelock(ServiceRequest request) {
        switch (request.getType()) {
            case REQUEST_TYPE_PUT_LOCATION:
                return true;
            default:
                return false;
        }
    }

    public static String formatLatLonKey(double latitude, double longitude) {
        // Four decimals per coordinate, e.g. 37.774929 and -122.419416 give "37.7749-122.4194";
        // String.format uses the default locale, so the decimal separator follows it.
        return String.format("%.4f%.4f", latitude, longitude);
    }

    public static void removeRequestListener(Context context, ServiceRequest request) {
        if (debugLogging)
            Log.v(TAG, "LocationRequestService.removeRequestListener: " + requestTypeName(request.getType()));
        // The removal goes to this service, where the request waits.
        Intent intent = new Intent(context, LocationRequestService.class);
        intent.setAction("taskservice.action.remove");
        intent.putExtra("taskservice.extra.request", request);
        startWithWakeLock(context, intent);
    }

    private RequestQueue getRequestQueue() {
        // Built once per process; Volley's start() stops any running dispatchers before starting
        // new ones, so each call restarts the queue, including after onDestroy stopped it.
        if (requestQueue == null) {
            // As Volley.newRequestQueue builds it, without naming the pre-Gingerbread client that
            // the platform no longer has.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(createHttpStack()));
            VolleyLog.setTag("TQS-VOLLEY");
        }
        requestQueue.start();
        return requestQueue;
    }

    /**
     * Used for log output; an unknown type gives null.
     */
    public static String requestTypeName(int type) {
        switch (type) {
            case REQUEST_TYPE_PUT_LOCATION:
                return "REQUEST_TYPE_PUT_LOCATION";
            case REQUEST_TYPE_GEOCODE:
                return "REQUEST_TYPE_GEOCODE";
            case REQUEST_TYPE_REVERSE_GEOCODE:
                return "REQUEST_TYPE_REVERSE_GEOCODE";
            default:
                break;
        }
        return null;
    }

    /**
     * Creates an HttpStack for the urls, depending on the device version
     * and whether a proxy is configured.
     *
     * @return A new HttpStack.
     */
    private BaseHttpStack createHttpStack() {
        // Both properties must be set and the port must be positive; a missing port makes parseInt
        // throw, which leaves port at 0 and disables the proxy.
        String network = System.getProperty("http.proxyHost");
        int port = 0;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort"));
        } catch (NumberFormatException e) {
            // ignore
        }

        boolean proxyPresent = false;
        if (network != null && port > 0) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The proxy is used only on a mobile data connection; any other network type, or no
            // active network, gets the plain stack.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                proxyPresent = true;
            }
        }

        BaseHttpStack stack = null;
        // HurlStack over HttpURLConnection (the pre-Gingerbread AndroidHttpClient branch is gone:
        // that class and the org.apache.http types of the old HttpStack are not in the platform
        // any more).
        if (proxyPresent) {
            // ProxyHurlStack receives the host and port read above.
            stack = new ProxyHurlStack(network, port);
        } else {
            stack = new HurlStack();
        }
        return stack;
    }

    private LruCache<String, Address> getGeocodeCache() {
        // Holds 64 entries; beyond that the least recently used address is evicted.
        if (geocodeCache == null) {
            geocodeCache = new LruCache<>(64);
        }
        if (debugLogging) {
            Log.v(TAG, String.format("mGeocodeCache size: %d, hitCount: %d, missCount: %d",
                    geocodeCache.size(), geocodeCache.hitCount(), geocodeCache.missCount()));
        }
        return geocodeCache;
    }

    private LruCache<String, Address> getReverseGeocodeCache() {
        if (reverseGeocodeCache == null) {
            reverseGeocodeCache = new LruCache<String, Address>(64);
        }
        if (debugLogging) {
            Log.v(TAG, String.format("mRevGeocodeCache size: %d, hitCount: %d, missCount: %d",
                    reverseGeocodeCache.size(), reverseGeocodeCache.hitCount(), reverseGeocodeCache.missCount()));
        }
        return reverseGeocodeCache;
    }

    @Override
    public RequestOperation getOperation(int requestType) {
        // An unknown type returns null.
        RequestOperation op = null;
        switch(requestType) {
            case REQUEST_TYPE_PUT_LOCATION:
                // Each put-location task gets the shared queue, which getRequestQueue also
                // restarts.
                op = new PutLocationTask(getRequestQueue());
                break;
            case REQUEST_TYPE_GEOCODE:
                op = new GeocodeTask(getGeocodeCache());
                break;
            case REQUEST_TYPE_REVERSE_GEOCODE:
                op = new ReverseGeocodeTask(getReverseGeocodeCache());
                break;
            default:
                break;
        }
        return op;
    }

    @Override
    public void onRequestStarted(int type) {
        if (foregroundNotificationEnabled) {
            switch (type) {
                case REQUEST_TYPE_PUT_LOCATION:
                    // Example: with lastNotificationTime at 0 the first upload shows the
                    // notification; after one shown at time T, it shows again only for an upload
                    // that starts more than fifteen minutes after T.
                    long now = System.currentTimeMillis();
                    // Don't show the notification more than once per 15 minutes
                    final long minInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    if (lastNotificationTime + minInterval < now) {
                        lastNotificationTime = now;
                        Log.d(TAG, "Showing foreground service notification");

                        // Tapping opens the main map, reusing it if it is already on top;
                        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code
                        // 0.
                        Intent i = MainMapActivity.createIntent(this);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi = PendingIntent.getActivity(this, 0,
                                i, PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationBuilder builder = new NotificationBuilder(this);
                        // onRequestEnded cancels id 2000, so the two ids must match.
                        builder.setId(2000)
                                .setText(getString(R.string.updating))
                                .setContentIntent(pi)
                                .setPriority(0)
                                .setType(NotificationBuilder.NotificationType.ONGOING)
                                .setAutoCancel(false)
                                .setOngoing(true)
                                .show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestEnded(int type) {
        // Id 2000 is cancelled at the end of every upload, whether or not that upload showed the
        // notification.
        if (foregroundNotificationEnabled) {
            switch (type) {
                case REQUEST_TYPE_PUT_LOCATION:
                    Log.d(TAG, "Removing foreground service notification");
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(2000);
                    break;
            }
        }
    }
}
