/*
 * Exposes feature-flag and debug-experiment operations across processes through
 * ContentProvider.call. Each nested ProviderMethod subclass pairs a static callMethod with a
 * handleCall. callMethod runs on the client: it packs arguments into a Bundle and sends it through
 * the ContentResolver to FeaturesContract.getUri, using its own class name as the method string.
 * handleCall runs inside the provider: it unpacks the Bundle, delegates to the shared
 * FeaturesImplBase, and packs any result. call dispatches on that class name through methodMap,
 * which initMethodMap must fill before the first call arrives.
 */
package com.miritec.android.shared.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.checks.Preconditions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderBase extends ContentProvider {

    public static final String LOG_TAG = "DataProviderBase";

    /**
     * This map is keyed by the fully qualified class name of each ProviderMethod. It is null until
     * initMethodMap runs.
     */
    HashMap<String, ProviderMethod> methodMap;

    // Data is only exposed through call(); the table operations are unused
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) { return 0; }

    @Override
    public String getType(Uri arg0) { return null; }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) { return null; }

    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3, String arg4) { return null; }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) { return 0; }

    @Override
    public boolean onCreate() { return true; }

    /**
     * The method string must equal a registered class name, which every callMethod guarantees by
     * passing X.class.getName(). An unknown name is reported and logged, then falls back to the
     * base ContentProvider.call, which returns null.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = null;

        ProviderMethod pModule = methodMap.get(method);
        if (pModule != null)
            bundle = pModule.handleCall(arg, extras);
        else {
            Preconditions.reportFailure("Feature method not found in the method map");
            Logger.error(LOG_TAG, "Feature method not found in the method map");
            bundle = super.call(method, arg, extras);
        }

        return bundle;
    }

    /**
     * Every method object shares one context and one features instance. DataProvider.onCreate
     * calls this so the map exists before any call.
     */
    protected void initMethodMap(FeaturesImplBase featuresLib) {
        Context ctx = getContext();

        methodMap = new HashMap<String, ProviderMethod>();

        // Features methods
        addNewMethod(new InitializeMethod(ctx, featuresLib));
        addNewMethod(new IsInitializedMethod(ctx, featuresLib));
        addNewMethod(new GetMethod(ctx, featuresLib));
        addNewMethod(new UpdateMethod(ctx, featuresLib));
        addNewMethod(new ClearMethod(ctx, featuresLib));

        addNewMethod(new GetDebugExperimentsEnabledMethod(ctx, featuresLib));
        addNewMethod(new ToggleDebugMethod(ctx, featuresLib));
        addNewMethod(new SetDebugExperimentMethod(ctx, featuresLib));
        addNewMethod(new GetSupportedDebugExperimentValuesMethod(ctx, featuresLib));
        addNewMethod(new GetCurrentDebugExperimentValueMethod(ctx, featuresLib));
        addNewMethod(new GetDebugExperimentsListMethod(ctx, featuresLib));
    }

    private void addNewMethod(ProviderMethod method) {
        // Keying by the runtime class name ties the registration to the name clients send. A
        // second instance of the same class would replace the first.
        methodMap.put(method.getClass().getName(), method);
    }

    protected static abstract class ProviderMethod {
        protected final Context context;

        ProviderMethod(Context ctx) {
            context = ctx;
        }

        public abstract Bundle handleCall(String arg, Bundle extras);
    }

    private static abstract class FeaturesMethod extends ProviderMethod {
        protected final FeaturesImplBase features;

        FeaturesMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx);
            features = featuresLib;
        }
    }


    protected static class InitializeMethod extends FeaturesMethod {

        private static final String EXTRA_PARAM_JSON_OBJECT = "EXTRA_PARAM_JSON_OBJECT";

        /**
         * The JSON object is flattened to a string because the Bundle carries it as a String. An
         * IllegalArgumentException from ContentResolver.call, thrown when the authority cannot be
         * resolved, is swallowed, so the initialize request is silently dropped.
         */
        static void callMethod(Context ctx, JSONObject json) {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_PARAM_JSON_OBJECT, json.toString());

            try {
                ctx.getContentResolver().call(FeaturesContract.getUri(ctx), InitializeMethod.class.getName(), null, extras);
            } catch(IllegalArgumentException e) { }
        }

        InitializeMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            // If the string does not parse as JSON, the error is logged and features are left
            // uninitialized. Either way the client receives null.
            String jsonString = extras.getString(EXTRA_PARAM_JSON_OBJECT);
            JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, e.getMessage());
                return null;
            }
            features.initialize(json);
            return null;
        }
    }

    protected static class IsInitializedMethod extends FeaturesMethod {

        final static String EXTRA_RETURN_IS_INITIALIZED = "EXTRA_RETURN_IS_INITIALIZED";

        /**
         * This reports false when the provider cannot be reached or returns no bundle, so callers
         * cannot tell "not initialized" apart from "unreachable".
         */
        static boolean callMethod(Context ctx) {
            boolean isInitialized = false;
            
            Bundle r = null;
            try {
                r = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), IsInitializedMethod.class.getName(), null, null);
            } catch(IllegalArgumentException e) { 
                return isInitialized;
            }
            
            if(r != null) {
                isInitialized = r.getBoolean(EXTRA_RETURN_IS_INITIALIZED);
            }

            return isInitialized;
        }

        IsInitializedMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            boolean isInitialized = features.isInitialized();

            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_RETURN_IS_INITIALIZED, isInitialized);
            return bundle;
        }
    }
    
    protected static class GetMethod extends FeaturesMethod {

        private static final String EXTRA_PARAM_FEATURE_NAME = "EXTRA_PARAM_FEATURE_NAME";
        private static final String EXTRA_PARAM_CIRCLE_ID = "EXTRA_PARAM_CIRCLE_ID";

        private static final String EXTRA_RETURN_FLAG = "EXTRA_RETURN_FLAG";

        /**
         * The result is -1 when the call throws or the provider returns null. Otherwise it is
         * whatever int the provider packed.
         */
        static int callMethod(Context ctx, String featureName, String circleID) {
            int featureFlag = -1;

            Bundle params = new Bundle();
            params.putString(EXTRA_PARAM_FEATURE_NAME, featureName);
            params.putString(EXTRA_PARAM_CIRCLE_ID, circleID);
            Bundle r = null;
            try {
                r = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), GetMethod.class.getName(), null, params);
            } catch(IllegalArgumentException e) { }

            if(r != null) {
                featureFlag = r.getInt(EXTRA_RETURN_FLAG);
            }
            return featureFlag;
            
            
        }

        GetMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            String featureName = extras.getString(EXTRA_PARAM_FEATURE_NAME);
            String circleID = extras.getString(EXTRA_PARAM_CIRCLE_ID);

            Bundle b = new Bundle();
            // A null or empty circle ID selects the global flag lookup. Any other ID asks for the
            // flag scoped to that circle.
            if(TextUtils.isEmpty(circleID)) {
                int flagVal = features.getFlag(featureName);
                b.putInt(EXTRA_RETURN_FLAG, flagVal);
            }
            else {
                int flagVal = features.getFlag(featureName, circleID);
                b.putInt(EXTRA_RETURN_FLAG, flagVal);
            }
            return b;
        }
    }
    
    protected static class UpdateMethod extends FeaturesMethod {

        private static final String EXTRA_PARAM_FORCE_UPDATE = "EXTRA_PARAM_JSON_OBJECT";
        private static final String EXTRA_PARAM_UPDATE_LISTENER = "EXTRA_PARAM_UPDATE_LISTENER";

        /**
         * The listener travels as a Serializable inside the Bundle, so the object handed to update
         * is the one read back from the Bundle.
         */
        static void callMethod(Context ctx, boolean forceUpdate, FeaturesContract.FeaturesUpdatedListener FeaturesUpdatedListener) {
            Bundle params = new Bundle();
            params.putBoolean(EXTRA_PARAM_FORCE_UPDATE, forceUpdate);
            params.putSerializable(EXTRA_PARAM_UPDATE_LISTENER, FeaturesUpdatedListener);
            
            try {
            ctx.getContentResolver().call(FeaturesContract.getUri(ctx), UpdateMethod.class.getName(), null, params);
            } catch(IllegalArgumentException e) { }
        }

        UpdateMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            FeaturesContract.FeaturesUpdatedListener FeaturesUpdatedListener = null;
            try {
                // If the stored value is not a FeaturesUpdatedListener, the cast failure is logged
                // and update still runs with a null listener.
                FeaturesUpdatedListener = (FeaturesContract.FeaturesUpdatedListener)extras.getSerializable(EXTRA_PARAM_UPDATE_LISTENER);
            }
            catch (ClassCastException e) {
                Logger.debug(LOG_TAG, e.getMessage(), e);
            }

            // getBoolean returns false when the key is absent, so a missing flag means a
            // non-forced update that honours the refresh interval.
            features.update(extras.getBoolean(EXTRA_PARAM_FORCE_UPDATE), FeaturesUpdatedListener);

            return null;
        }
    }
    
    
    protected static class ClearMethod extends FeaturesMethod {

        /**
         * There are no arguments or result. Only the method name is sent.
         */
        static void callMethod(Context ctx) {
            try {
            ctx.getContentResolver().call(FeaturesContract.getUri(ctx), ClearMethod.class.getName(), null, null);
            } catch(IllegalArgumentException e) { }
        }

        ClearMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            features.clear();
            return null;
        }
    }
    
    protected static class ToggleDebugMethod extends FeaturesMethod {

        private static final String EXTRA_PARAM_ENABLE = "EXTRA_PARAM_ENABLE";

        static void callMethod(Context ctx, boolean enabled) {
            Bundle params = new Bundle();
            params.putBoolean(EXTRA_PARAM_ENABLE, enabled);
            try {
            ctx.getContentResolver().call(FeaturesContract.getUri(ctx), ToggleDebugMethod.class.getName(), null, params);
            } catch(IllegalArgumentException e) { }
        }

        ToggleDebugMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            // A missing flag reads as false, which turns debug experiments off.
            features.setDebugExperimentEnabled(extras.getBoolean(EXTRA_PARAM_ENABLE));
            return null;
        }
    }
    
    protected static class GetDebugExperimentsEnabledMethod extends FeaturesMethod {

        private static final String EXTRA_RETURN_IS_ENABLED = "EXTRA_RETURN_IS_ENABLED";

        static boolean callMethod(Context ctx) {
            boolean r = false;
            Bundle b = null;
            try {
                b = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), GetDebugExperimentsEnabledMethod.class.getName(), null, null);
            } catch(IllegalArgumentException e) { }
            // Both a null bundle and a missing key produce false.
            if (b != null && b.getBoolean(EXTRA_RETURN_IS_ENABLED, false))
                    r = true;
            
            return r;
        }

        GetDebugExperimentsEnabledMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            boolean r = features.getDebugExperimentEnabled();

            Bundle b = new Bundle();
            b.putBoolean(EXTRA_RETURN_IS_ENABLED, r);
            return b;
        }
    }
    
    protected static class SetDebugExperimentMethod extends FeaturesMethod {

        private static final String EXTRA_EXPERIMENT_NAME = "EXTRA_EXPERIMENT_NAME";
        private static final String EXTRA_EXPERIMENT_VALUE = "EXTRA_EXPERIMENT_VALUE";

        /**
         * The name and value are sent as-is. The provider passes them straight to
         * setDebugExperimentValue.
         */
        static void callMethod(Context ctx, String experimentName, int value) {
            Bundle params = new Bundle();
            params.putString(EXTRA_EXPERIMENT_NAME, experimentName);
            params.putInt(EXTRA_EXPERIMENT_VALUE, value);
            
            try {
            ctx.getContentResolver().call(FeaturesContract.getUri(ctx), SetDebugExperimentMethod.class.getName(), null, params);
            } catch(IllegalArgumentException e) { }
        }

        SetDebugExperimentMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            String experimentName = extras.getString((EXTRA_EXPERIMENT_NAME));
            int experimentValue = extras.getInt(EXTRA_EXPERIMENT_VALUE);
            features.setDebugExperimentValue(experimentName, experimentValue);
            return null;
        }
    }

    protected static class GetCurrentDebugExperimentValueMethod extends FeaturesMethod {

        private static final String EXTRA_EXPERIMENT_NAME = "EXTRA_EXPERIMENT_NAME";
        private static final String EXTRA_EXPERIMENT_VALUE = "EXTRA_EXPERIMENT_VALUE";

        /**
         * The result is 0 when the call fails or returns no bundle, and also when the key is
         * missing, since getInt defaults to 0.
         */
        static int callMethod(Context ctx, String experimentName) {
            int r = 0;
            Bundle param = new Bundle();
            param.putString(EXTRA_EXPERIMENT_NAME, experimentName);
            Bundle b = null;
            try {
                b = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), GetCurrentDebugExperimentValueMethod.class.getName(), null, param);
            } catch(IllegalArgumentException e) { }
            if (b != null)
                    r = b.getInt(EXTRA_EXPERIMENT_VALUE);

            return r;
        }

        GetCurrentDebugExperimentValueMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            String experimentName = (extras.getString(EXTRA_EXPERIMENT_NAME));
            int r = features.getCurrentDebugExperimentValue(experimentName);

            Bundle b = new Bundle();
            b.putInt(EXTRA_EXPERIMENT_VALUE, r);
            return b;
        }
    }

    protected static class GetSupportedDebugExperimentValuesMethod extends FeaturesMethod {

        private static final String EXTRA_EXPERIMENT_NAME = "EXTRA_EXPERIMENT_NAME";
        private static final String EXTRA_EXPERIMENT_VALUES = "EXTRA_EXPERIMENT_VALUES";

        /**
         * b starts out as the request bundle. If the call throws, b still holds that bundle, which
         * has no values array, so getIntArray returns null and the result is an empty array. A
         * null reply also gives an empty array through the new int[0] path.
         */
        static Integer[] callMethod(Context ctx, String experimentName) {
            Integer[] r;
            Bundle param = new Bundle();
            param.putString(EXTRA_EXPERIMENT_NAME, experimentName);
            Bundle b = param;
            try {
                b = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), GetSupportedDebugExperimentValuesMethod.class.getName(), null, param);
            } catch(IllegalArgumentException e) { }
            
            int[] intValues;
            if(b != null) {
                intValues = b.getIntArray(EXTRA_EXPERIMENT_VALUES);
            } else {
                intValues = new int[0];
            }
            
            // The default stays empty when the returned bundle lacks the values key.
            r = new Integer[0];
            
            if(intValues != null) {
                // The int array is boxed into Integer one element at a time. For example, [1, 2]
                // becomes Integer[]{1, 2}.
                r = new Integer[intValues.length];
                for(int i = 0; i < intValues.length; i++) {
                    r[i] = intValues[i];
                }
            }
            return r;
        }

        GetSupportedDebugExperimentValuesMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            String experimentName = (extras.getString(EXTRA_EXPERIMENT_NAME));
           Integer[] intArr = features.getSupportedDebugExperimentValues(experimentName);

           Bundle b = new Bundle();
           // The Integer array is unboxed to int[] because Bundle stores primitive int arrays.
           int[] valueList = new int[intArr.length];
           for(int i = 0; i < intArr.length; i++) {
               valueList[i] = intArr[i];
           }
           b.putIntArray(EXTRA_EXPERIMENT_VALUES, valueList);
            return b;
        }
    }

    protected static class GetDebugExperimentsListMethod extends FeaturesMethod {

        private static final String EXTRA_EXPERIMENT_LIST = "EXTRA_EXPERIMENT_LIST";

        /**
         * A null reply gives an empty array. A reply bundle without the list key gives null,
         * because getStringArray returns null for a missing key.
         */
        static String[] callMethod(Context ctx) {
            String[] r;
            Bundle b = null;
            
            try {
                b = ctx.getContentResolver().call(FeaturesContract.getUri(ctx), GetDebugExperimentsListMethod.class.getName(), null, null);
            } catch(IllegalArgumentException e) { }
            
            if(b != null) {
                r = b.getStringArray(EXTRA_EXPERIMENT_LIST);
            } else
                r = new String[0];
            return r;
        }

        GetDebugExperimentsListMethod(Context ctx, FeaturesImplBase featuresLib) {
            super(ctx, featuresLib);
        }

        @Override
        public Bundle handleCall(String arg, Bundle extras) {
            // The array is passed through unchanged, so whatever getDebugExperimentsList returns,
            // including null, reaches the client.
            String[] arr = features.getDebugExperimentsList();

            Bundle b = new Bundle();
            b.putStringArray(EXTRA_EXPERIMENT_LIST, arr);
            return b;
        }
    }
}
