// Stand-in for Play services places, old API (not served by any registry). GEO_DATA_API and
// PLACE_DETECTION_API are real Api objects (play-services-base 16) that GoogleApiClient.Builder.addApi
// takes; their client is a plain GmsClient. The answers come from the table of places given with
// setPlaces (none until then), delivered on the main thread: the current places are the table's,
// and autocomplete finds the places whose address holds the query, within the bounds given.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class Places {
    private static final Api.ClientKey<PlacesClient> GEO_DATA_KEY = new Api.ClientKey<>();
    private static final Api.ClientKey<PlacesClient> PLACE_DETECTION_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<>("Places.GEO_DATA_API", new PlacesClientBuilder(), GEO_DATA_KEY);
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API =
            new Api<>("Places.PLACE_DETECTION_API", new PlacesClientBuilder(), PLACE_DETECTION_KEY);

    private static final List<Place> TABLE = new CopyOnWriteArrayList<>();

    /**
     * The filter argument is ignored, so filter restrictions do not narrow these predictions,
     * unlike Play services, where a filter limits the kinds of results.
     */
    public static final GeoDataApi GeoDataApi = (client, query, bounds, filter) ->
            new ReadyResult<>(new AutocompletePredictionBuffer(predictions(query, bounds), Status.RESULT_SUCCESS));

    /**
     * The filter is ignored and every table place is returned whatever the device's position,
     * whereas Play services picks the likely places around the device.
     */
    public static final PlaceDetectionApi PlaceDetectionApi = (client, filter) -> {
        List<PlaceLikelihood> likely = new ArrayList<>();
        for (Place place : TABLE) {
            likely.add(() -> place);
        }
        return new ReadyResult<>(new PlaceLikelihoodBuffer(likely, Status.RESULT_SUCCESS));
    };

    private Places() {
    }

    /** The places this stand-in knows from now on: the places around the device. */
    public static void setPlaces(List<? extends Place> places) {
        TABLE.clear();
        TABLE.addAll(places);
    }

    /** The table's places whose address holds the query (any case) and lie within the bounds; the style marks the match. */
    private static List<AutocompletePrediction> predictions(String query, LatLngBounds bounds) {
        List<AutocompletePrediction> found = new ArrayList<>();
        String wanted = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (Place place : TABLE) {
            String address = String.valueOf(place.getAddress());
            int at = address.toLowerCase(Locale.ROOT).indexOf(wanted);
            if (at >= 0 && (bounds == null || bounds.contains(place.getLatLng()))) {
                found.add((CharacterStyle style) -> {
                    SpannableString text = new SpannableString(address);
                    if (style != null && !wanted.isEmpty()) {
                        text.setSpan(CharacterStyle.wrap(style), at, at + wanted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    return text;
                });
            }
        }
        return found;
    }

    private static final class PlacesClientBuilder
            extends Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions> {
        @Override
        public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new PlacesClient(context, looper, settings, callbacks, failedListener);
        }
    }

    private static final class PlacesClient extends GmsClient<IInterface> {
        PlacesClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, 65, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.location.places.GeoDataApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.location.places.internal.IGooglePlacesService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return () -> binder;
        }
    }

    /** A result that is already there; callbacks get it on the main thread. */
    private static final class ReadyResult<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        ReadyResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            // The result is always posted to the main looper, even when it is already there; a
            // cancel made before that post runs suppresses the callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    callback.onResult(result);
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            // The timeout is ignored, since the result is already available.
            setResultCallback(callback);
        }
    }
}
