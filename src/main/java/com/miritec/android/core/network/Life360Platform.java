/*
 * Keeps one shared pair of Retrofit API clients built over OkHttp. One client's auth interceptor
 * also adds location and user-context headers; the other only handles auth. Every static getter
 * goes through the synchronized getPlatform, which rebuilds both clients whenever either is
 * missing or checkAuthToken reports true. Before building, it stores the base URL and an optional
 * NetworkManager in shared state that createLife360Interface then reads.
 */
package com.miritec.android.core.network;

import android.content.Context;
import android.text.TextUtils;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miritec.android.core.adapters.BooleanTypeAdapter;
import com.miritec.android.core.adapters.FamilyMemberTypeAdapter;
import com.miritec.android.core.adapters.MapLocationTypeAdapter;
import com.miritec.android.core.adapters.PlaceTypeAdapter;
import com.miritec.android.core.adapters.PlaceTypeEnumAdapter;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.location.LocationBatcher;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.ApiConstants;
import com.miritec.android.shared.utils.Base64Encoder;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.error.ErrorReporter;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Life360Platform extends Life360PlatformBase
{
	public static final String SMS_REQUEST_CODE_URL = "/sendValidationSms";
    /**
     * Created when the class loads; the constructor is private, so this is the only instance and
     * every static getter reads and writes its fields.
     */
    private static final Life360Platform INSTANCE = new Life360Platform();
	/**
	 * Client whose interceptor adds the location metadata, geolocation and user-context headers.
	 */
	private Life360Api              apiInterface;

	/**
	 * Client that uses the plain auth interceptor and sends no location headers.
	 */
	private Life360Api              apiInterfaceNoLocationData;

	private Life360Platform()
	{
	}

    private static Life360Platform getInstance() {
        return INSTANCE;
    }

	/**
	 * Interceptors run in the order they are added: auth headers first, then response logging,
	 * then the NetworkManager's interceptor when one is set. The trailing slash is needed because
	 * Retrofit resolves endpoint paths against the base URL and rejects a base URL without one.
	 */
	private Life360Api createLife360Interface(Context context, boolean includeLocationData)
	{
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
		httpClientBuilder.addInterceptor(constructAuthInterceptor(context, authToken, includeLocationData));
		httpClientBuilder.addInterceptor(constructResponseInterceptor(context));

		if (networkManager != null)
		{
			httpClientBuilder.addInterceptor(networkManager.getInterceptor());
		}

		return new Retrofit.Builder()
				.baseUrl(baseUrl + "/")
				.addConverterFactory(GsonConverterFactory.create(getGson()))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.client(httpClientBuilder.build())
				.build()
				.create(Life360Api.class);
	}

	public static Life360Api getInterface(Context context)
	{
		return getPlatform(context).apiInterface;
	}

	/**
	 * Synchronized so that two threads cannot rebuild the clients at the same time. baseUrl and
	 * networkManager are assigned before the two create calls because createLife360Interface reads
	 * both. When the feature check fails, networkManager keeps whatever value it already had.
	 */
	private static synchronized Life360Platform getPlatform(Context context)
	{
        Life360Platform platform = getInstance();
		Preconditions.checkNotNull(context);
		if (context != null)
		{
			boolean authTokenChanged = platform.checkAuthToken(context);
			String baseUrl = getBaseUrl(context);

			if (platform.apiInterface == null || platform.apiInterfaceNoLocationData == null || authTokenChanged)
			{
				Life360Platform.baseUrl = baseUrl;
				if (Features.isEnabledForActiveCircle(context, "networkManager"))
				{
					platform.networkManager = new NetworkManager(context);
				}

				platform.apiInterface = platform.createLife360Interface(context, true);
				platform.apiInterfaceNoLocationData = platform.createLife360Interface(context, false);
			}
		}
		return platform;
	}

	public static Life360Api getInterfaceNoLocationData(Context context)
	{
		return getPlatform(context).apiInterfaceNoLocationData;
	}

	/**
	 * Replaces both clients and resets the base URL to ApiConstants.BASE_URL; a later getPlatform
	 * call still rebuilds them if either is null or checkAuthToken reports true.
	 */
	public static void setInterfaces(Life360Api apiInterface,Life360Api apiInterfaceNoLocationData)
	{
        getInstance().apiInterface = apiInterface;
        getInstance().apiInterfaceNoLocationData = apiInterfaceNoLocationData;

		baseUrl = ApiConstants.BASE_URL;
	}

	//
	// Helper methods
	//

	private static Interceptor constructAuthInterceptor(Context context, String authToken, boolean includeLocationData)
	{
		return includeLocationData ? new AuthInterceptorWithLocationHeaders(context, authToken) : new AuthInterceptor(context, authToken);
	}

	private static Interceptor constructResponseInterceptor(Context context)
	{
		return new ResponseLoggerInterceptor(context);
	}

	/**
	 * Returns a new Gson on each call, so each client gets its own instance with the same
	 * registered adapters.
	 */
	public static Gson getGson()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
		gsonBuilder.registerTypeAdapter(FamilyMember.class, new FamilyMemberTypeAdapter());
		gsonBuilder.registerTypeAdapter(Place.class, new PlaceTypeAdapter());
		gsonBuilder.registerTypeAdapter(Place.Type.class, new PlaceTypeEnumAdapter());
		gsonBuilder.registerTypeAdapter(MapLocation.class, new MapLocationTypeAdapter());

		return gsonBuilder.create();
	}

	//
	// Multi-part upload
	//

	public static MultipartBody.Part getMultiPartFromFile(String filePath)
	{
		// Only a non-empty path yields a part, a form field named "photo" that carries the file
		// under its own name; otherwise null is returned.
		Preconditions.checkNotEmpty(filePath);
		MultipartBody.Part photoPart = null;
		if (!TextUtils.isEmpty(filePath))
		{
			File file = new File(filePath);
			RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
			photoPart = MultipartBody.Part.createFormData("photo", file.getName(), requestBody);
		}

		return photoPart;
	}

	public static MultipartBody.Part getMultiPartParam(String key, String value)
	{
		return MultipartBody.Part.createFormData(key, value);
	}

	/**
	 * Goes through getPlatform, so the clients may be rebuilt first; the result can be null, and
	 * NetworkDiagnosticFragment checks for that.
	 */
	public static NetworkManager getNetworkManager(Context context)
	{
		return getPlatform(context).networkManager;
	}

	//
	// AuthInterceptor
	//

	private static class AuthInterceptor extends AuthInterceptorBase
	{
		AuthInterceptor(Context context, String authToken)
		{
			super(context, authToken);
		}

		/**
		 * True selects basic auth instead of the token. "/oauth2/token" qualifies for every verb
		 * except DELETE, so a POST there uses basic auth and a DELETE does not. "/users" qualifies
		 * only for POST, while "/exchange" and "/users/lookup" qualify for any verb.
		 */
		@Override
		public boolean shouldUseBasicAuth(final String url, final String verb)
		{
			return (url.endsWith(SMS_REQUEST_CODE_URL) && !url.contains("Tim")) ||
				   (url.endsWith("/exchange")) ||
				   (url.endsWith("/users/lookup")) ||
				   (url.endsWith("/oauth2/token") && !"DELETE".equals(verb)) ||
				   (url.endsWith("/users") && "POST".equals(verb));
		}
	}

	private static class AuthInterceptorWithLocationHeaders extends AuthInterceptor
	{
		private static final String HEADER_LOCATION_METADATA = "X-Location-Metadata";
		private static final String HEADER_X_USER_CONTEXT = "X-UserContext";
		private static final String HEADER_GEOLOCATION = "Geolocation";

		/**
		 * Intercept requests and add auth headers if needed.
		 *
		 * @param context   Context of the app
		 * @param authToken Auth token to use
		 */
		AuthInterceptorWithLocationHeaders(Context context, String authToken)
		{
			super(context, authToken);
		}

		/**
		 * Starts from the base builder for the chain's request and adds headers before proceeding.
		 * The metadata header is always sent: it holds the Base64 text of whatever JSON
		 * addLocationMetadata wrote, which is "{}" if it wrote nothing. Geolocation is added only
		 * when that call returns a value.
		 */
		@Override
		public Response intercept(final Interceptor.Chain chain) throws IOException
		{
			Request.Builder request = getRequestBuilder(chain);

			// Location metadata
			JSONObject locationData = new JSONObject();
			String geolocation = LocationDispatch.addLocationMetadata(context, locationData);
			if (geolocation != null)
			{
				request.addHeader(HEADER_GEOLOCATION, geolocation);
			}

			request.addHeader(HEADER_LOCATION_METADATA, Base64Encoder.encodeToString(locationData.toString().getBytes(), 2));

			// UserContext
			try
			{
				// The user-context header is added only for a non-empty string; a JSONException is
				// reported and the request still proceeds without that header.
				final String contextString = LocationBatcher.getUserContext(context);
				if (!TextUtils.isEmpty(contextString))
				{
					request.addHeader(HEADER_X_USER_CONTEXT, Base64Encoder.encodeToString(contextString.getBytes(), 2));
				}
			}
			catch (JSONException e)
			{
				ErrorReporter.report(e);
			}

			return chain.proceed(request.build());
		}
	}
}
