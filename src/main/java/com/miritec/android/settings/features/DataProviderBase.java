/*
 * Exposes one feature-flag store to other components through ContentProvider.call instead of table
 * queries. On creation the provider builds a single FeaturesImplBase and registers one handler per
 * operation in a map keyed by the handler's nested class name. Each handler class pairs a
 * provider-side handleCall with a static callMethod used by clients. callMethod packs arguments
 * into a Bundle, sends them through the ContentResolver to the URI from FeaturesContract, and
 * unpacks the reply. Both sides rely on the same class name and the same extra keys, so the two
 * halves of a handler must be changed together.
 */
package com.miritec.android.settings.features;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.logging.DebugLog;
import com.miritec.android.settings.AppSettingsFactory;
import com.miritec.android.settings.data.AppSettings;
import com.miritec.android.settings.features.debug.DebugFeaturesCore;
import com.miritec.android.settings.features.internal.AndroidSharedPreferencesProvider;
import com.miritec.android.settings.features.internal.Life360FeaturesPlatform;
import com.miritec.utils360.error.ErrorLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderBase extends ContentProvider
{
    public static final String LOG_TAG = "DataProviderBase";
    /**
     * Filled by initMethodMap during onCreate; call looks handlers up here by the method string,
     * so the map must exist before the first call arrives.
     */
    HashMap<String, ProviderMethod> methodMap;

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        AppSettings appSettings = AppSettingsFactory.getAppSettings(context);
        // Passing null JSON makes the FeaturesImplBase constructor fall back to the stored copy,
        // or to a forced network update if nothing usable is stored.
        initMethodMap(
            new FeaturesImplBase(context, null,
                new AndroidSharedPreferencesProvider(context),
                appSettings,
                new Life360FeaturesPlatform(getContext(), appSettings).getFeaturesApi(),
                DebugFeaturesCore.getInstance(context)
            )
        );

        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        // Clients send X.class.getName() as the method, so a get request arrives as
        // "com.miritec.android.settings.features.DataProviderBase$GetMethod" and matches the key
        // made by addNewMethod.
        ProviderMethod methodCall = methodMap.get(method);
        if (methodCall != null)
        {
            return methodCall.handleCall(arg, extras);
        }
        ErrorLogger.log("Feature method not found in the method map");
        DebugLog.error(LOG_TAG, "Feature method not found in the method map");
        // An unknown name is logged and handed to the base ContentProvider.call, which returns
        // null, so the client sees the same result as a call with no reply.
        return super.call(method, arg, extras);
    }

    /**
     * The store is reached only through call; this and the other table operations below return
     * null or zero and change nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    protected void initMethodMap(FeaturesImplBase features)
    {
        Context context = getContext();

        // A fresh map is built on each call, so calling this again replaces every handler and the
        // features object they share.
        this.methodMap = new HashMap<>();
        addNewMethod(new InitializeMethod(context, features));
        addNewMethod(new IsInitializedMethod(context, features));
        addNewMethod(new GetMethod(context, features));
        addNewMethod(new UpdateMethod(context, features));
        addNewMethod(new ClearMethod(context, features));
    }

    private void addNewMethod(ProviderMethod method)
    {
        // Keys are runtime class names, so two handlers of the same class would overwrite each
        // other; each nested class is registered once above.
        this.methodMap.put(method.getClass().getName(), method);
    }

    protected static class InitializeMethod extends FeaturesMethod
    {
        private static final String EXTRA_PARAM_JSON_OBJECT = "EXTRA_PARAM_JSON_OBJECT";

        InitializeMethod(Context context, FeaturesImplBase features)
        {
            super(context, features);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras)
        {
            // The client sends the whole feature JSON as one string; text that fails to parse is
            // logged and the call returns without touching the features.
            String strJsonObj = extras.getString(EXTRA_PARAM_JSON_OBJECT);
            JSONObject jsonObj;
            try
            {
                jsonObj = new JSONObject(strJsonObj);
            }
            catch (JSONException e)
            {
                DebugLog.error(LOG_TAG, e.getMessage());

                return null;
            }
            // An empty object "{}" is not applied as data: initialize treats it like null and
            // reloads from storage or starts an update.
            features.initialize(jsonObj);

            return null;
        }

        static void callMethod(Context context, JSONObject jsonObject)
        {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_PARAM_JSON_OBJECT, jsonObject.toString());

            try
            {
                // No reply is read, and handleCall for this method always returns null.
                context.getContentResolver().call(FeaturesContract.getUri(context), InitializeMethod.class.getName(),
                    null, extras);
            }
            catch (IllegalArgumentException e)
            {

            }
        }
    }

    protected static class IsInitializedMethod extends FeaturesMethod
    {
        static final String EXTRA_RETURN_IS_INITIALIZED = "EXTRA_RETURN_IS_INITIALIZED";

        IsInitializedMethod(Context context, FeaturesImplBase features)
        {
            super(context, features);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras)
        {
            // True once a feature map exists, whether it came from passed JSON, storage or the
            // network.
            boolean initialized = features.isInitialized();
            Bundle returnBundle = new Bundle();
            returnBundle.putBoolean(EXTRA_RETURN_IS_INITIALIZED, initialized);

            return returnBundle;
        }

        static boolean callMethod(Context context)
        {
            Bundle callBundle = null;
            try
            {
                callBundle = context.getContentResolver().call(FeaturesContract.getUri(context),
                    IsInitializedMethod.class.getName(), null, null);
            }
            catch (IllegalArgumentException e)
            {

            }

            // A missing reply, or an IllegalArgumentException thrown by the resolver call, reads
            // as false.
            return callBundle != null && callBundle.getBoolean(EXTRA_RETURN_IS_INITIALIZED);
        }
    }


    protected static class ClearMethod extends FeaturesMethod
    {
        ClearMethod(Context context, FeaturesImplBase features)
        {
            super(context, features);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras)
        {
            // Afterwards isInitialized reports false, and lookups through GetMethod return -1
            // unless a debug override applies, until new data is loaded.
            features.clear();

            return null;
        }

        static void callMethod(Context context)
        {
            try
            {
                context.getContentResolver().call(FeaturesContract.getUri(context), ClearMethod.class.getName(), null, null);
            }
            catch (IllegalArgumentException e)
            {

            }
        }
    }

    protected static class GetMethod extends FeaturesMethod
    {
        private static final String EXTRA_PARAM_FEATURE_NAME = "EXTRA_PARAM_FEATURE_NAME";
        private static final String EXTRA_PARAM_CIRCLE_ID = "EXTRA_PARAM_CIRCLE_ID";
        private static final String EXTRA_RETURN_FLAG = "EXTRA_RETURN_FLAG";

        GetMethod(Context context, FeaturesImplBase features)
        {
            super(context, features);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras)
        {
            String featureName = extras.getString(EXTRA_PARAM_FEATURE_NAME);
            String circleId = extras.getString(EXTRA_PARAM_CIRCLE_ID);
            Bundle returnBundle = new Bundle();
            // A null or empty circle id selects the lookup across any circle; otherwise the flag
            // is read for that circle only.
            if (TextUtils.isEmpty(circleId))
            {
                returnBundle.putInt(EXTRA_RETURN_FLAG, features.getFlag(featureName));
            }
            else
            {
                returnBundle.putInt(EXTRA_RETURN_FLAG, features.getFlag(featureName, circleId));
            }

            return returnBundle;
        }

        static int callMethod(Context context, String featureName, String circleId)
        {
            Bundle call = new Bundle();
            call.putString(EXTRA_PARAM_FEATURE_NAME, featureName);
            call.putString(EXTRA_PARAM_CIRCLE_ID, circleId);

            Bundle callBundle = null;
            try
            {
                callBundle = context.getContentResolver().call(FeaturesContract.getUri(context),
                    GetMethod.class.getName(), null, call);

            }
            catch (IllegalArgumentException e)
            {

            }

            // -1 covers both a call with no reply and an uninitialized store, since getFlag also
            // answers -1 there; a reply lacking the key would read as 0.
            return callBundle == null ? -1 : callBundle.getInt(EXTRA_RETURN_FLAG);
        }
    }

    protected static class UpdateMethod extends FeaturesMethod
    {
        private static final String EXTRA_PARAM_FORCE_UPDATE = "EXTRA_PARAM_JSON_OBJECT";
        private static final String EXTRA_PARAM_FORCE_FEATURES = "EXTRA_PARAM_FORCE_FEATURES";
        private static final String EXTRA_PARAM_UPDATE_LISTENER = "EXTRA_PARAM_UPDATE_LISTENER";

        UpdateMethod(Context context, FeaturesImplBase features)
        {
            super(context, features);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras)
        {
            FeaturesUpdatedListener updateListener = null;
            try
            {
                // The listener travels as a Serializable extra; an object of another type is
                // logged and the update proceeds with no listener.
                updateListener = (FeaturesUpdatedListener) extras.getSerializable(EXTRA_PARAM_UPDATE_LISTENER);
            }
            catch (ClassCastException e)
            {
                DebugLog.debug(LOG_TAG, e.getMessage(), e);
            }
            // forceUpdate becomes ignoreLast, skipping the six-hour wait, and forceFeatures lets
            // an update start even while another is in progress.
            features.update(extras.getBoolean(EXTRA_PARAM_FORCE_UPDATE), extras.getBoolean(EXTRA_PARAM_FORCE_FEATURES),
                updateListener);

            return null;
        }

        static void callMethod(Context context, boolean forceUpdate, boolean forceFeatures,
            FeaturesUpdatedListener listener)
        {
            Bundle call = new Bundle();
            call.putBoolean(EXTRA_PARAM_FORCE_UPDATE, forceUpdate);
            call.putBoolean(EXTRA_PARAM_FORCE_FEATURES, forceFeatures);
            call.putSerializable(EXTRA_PARAM_UPDATE_LISTENER, listener);

            try
            {
                context.getContentResolver().call(FeaturesContract.getUri(context),
                    UpdateMethod.class.getName(), null, call);

            }
            catch (IllegalArgumentException e)
            {

            }
        }
    }

    private static abstract class FeaturesMethod extends ProviderMethod
    {
        /**
         * The single FeaturesImplBase built in onCreate, shared by every handler so they all read
         * and write the same map.
         */
        protected final FeaturesImplBase features;

        FeaturesMethod(Context context, FeaturesImplBase features)
        {
            super(context);
            this.features = features;
        }
    }

    protected static abstract class ProviderMethod
    {
        protected final Context context;

        ProviderMethod(Context context)
        {
            this.context = context;
        }

        /**
         * Provides instance specific behavior for calling
         * {@link com.miritec.android.settings.features.DataProviderBase#call
         * (String method, String arg, Bundle extras)}
         * @return the result of the method call or null
         */
        public abstract Bundle handleCall(String arg, Bundle extras);
    }
}
