/*
 * Runs one acknowledgement off the main thread. It posts the reaction type and location to the
 * server through Retrofit and, only after a successful response, records it locally through
 * ReactionsSqlHelper, which posts to listeners registered for that member and circle. Failures are
 * returned as an Exception rather than thrown. onPostExecute routes a null result to the success
 * callback and anything else to the error callback. The listener is held weakly, so a collected
 * listener receives nothing.
 */
package com.miritec.android.map.pillar.reactions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.InvalidRequestException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends an acknowledgement for a family member to the server and stores it locally
 */
public class SendAcknowledgmentTask extends AsyncTask<Void, Void, Exception> {

    public static enum AcknowledgementType {
        Like("like");

        private final String mTypeString;

        private AcknowledgementType(String typeString) {
            mTypeString = typeString;
        }

        private String getTypeString() {
            return mTypeString;
        }
    }

    private final Context mContext;
    private final AcknowledgementType mType;
    private final FamilyMember mFamilyMember;
    private final MapLocation mLocation;
    /**
     * The reference is weak so the task does not keep the listener alive while the request runs;
     * callbacks are dropped once the listener is collected.
     */
    private final WeakReference<Listener> mListener;

    private ReactionsSqlHelper mReactionsHelper;

    public interface Listener {
        void onBackgroundTaskResult(Exception result);

        void onBackgroundTaskError(Exception result);

        void onBackgroundTaskCancelled();
    }

    public SendAcknowledgmentTask(Context context, AcknowledgementType type,
            FamilyMember familyMember,
            MapLocation location, Listener listener) {
        TextUtils.isEmpty(familyMember.id);
        TextUtils.isEmpty(familyMember.circleId);

        mContext = context;
        mType = type;
        mFamilyMember = familyMember;
        mLocation = location;
        mListener = new WeakReference<SendAcknowledgmentTask.Listener>(listener);

        // getInstance holds the application context, so the shared helper outlives any activity
        // passed in here.
        mReactionsHelper = ReactionsSqlHelper.getInstance(context);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Inputs are validated here rather than in the constructor; an invalid request returns
        // InvalidRequestException without any network call.
        if (mContext == null || mType == null || mFamilyMember == null
                || TextUtils.isEmpty(mFamilyMember.id) || TextUtils.isEmpty(mFamilyMember.circleId)
                || mLocation == null) {
            return new InvalidRequestException();
        }

        // Send the reaction to the server
        final Call<Void> call = Life360Platform.getInterface(mContext)
                .reactTo(mFamilyMember.circleId, mFamilyMember.id, mType.getTypeString(),
                        mLocation.latitude,
                        mLocation.longitude, mLocation.accuracy);

        final Response<Void> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // A network-level failure becomes an ApiException carrying the localized server_fail
            // text, and the IOException itself is dropped.
            return new ApiException(mContext.getString(R.string.server_fail));
        }

        if (response == null || !response.isSuccessful()) {
            // A null or non-2xx response is turned into an exception by the platform helper, and
            // nothing is stored locally.
            return Life360Platform.createApiException(mContext, response);
        }

        // The local write happens only after the server call succeeded. reactTo can return false,
        // for example on a failed insert, which yields ClientDataWriteException even though the
        // server call went through.
        if (!mReactionsHelper.reactTo(mFamilyMember.id, mFamilyMember.circleId,
                mFamilyMember.getPlaceName())) {
            return new ClientDataWriteException(mContext.getString(R.string.generic_processing_error));
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            final Listener listener = mListener.get();
            if (listener != null) {
                listener.onBackgroundTaskCancelled();
            }
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
        if (mListener != null) {
            final Listener listener = mListener.get();
            if (listener != null) {
                if (result == null) {
                    // result is always null on this branch, so the success callback receives null.
                    listener.onBackgroundTaskResult(result);
                } else {
                    listener.onBackgroundTaskError(result);
                }
            }
        }
    }

    public static class ClientDataWriteException extends Exception {
        public ClientDataWriteException(String message) {
            super(message);
        }

        @Override
        public String getLocalizedMessage() {
            return super.getLocalizedMessage();
        }
    }
}
