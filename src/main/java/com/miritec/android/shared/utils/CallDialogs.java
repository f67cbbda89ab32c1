/*
 * A dialog fragment whose title comes from its arguments and whose Call button starts an
 * asynchronous request for the active circle's advisor number. On an answer with a number the
 * dialer opens with it; any other answer or a network failure ends in a toast. The request
 * outlives the dialog, so everything after the click works on the application context.
 */
package com.miritec.android.shared.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.PhoneNumberContainer;
import com.miritec.android.core.network.Life360Platform;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog offering a call to a premium service line; Call asks the API for the active circle's
 * number and opens the dialer with it.
 */
public class CallDialogs extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";

    /** The service lines that can be called. */
    public enum CallType {
        LIVE_ADVISOR
    }

    public static CallDialogs newInstance(int titleRes, CallType type) {
        // The title lives in the arguments so it survives the fragment being recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        CallDialogs dialog = new CallDialogs();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is non-null only while the fragment is attached, so the context is fetched
        // here rather than in the late callback.
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(R.string.live_advisor_intro)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        call(context);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    private static void call(final Context context) {
        String circleId = CircleManager.getInstance(context).getActiveCircleId();
        Life360Platform.getInterface(context).premiumAdvisorPhoneNumber(circleId).enqueue(new Callback<PhoneNumberContainer>() {
            @Override
            public void onResponse(Call<PhoneNumberContainer> call, Response<PhoneNumberContainer> response) {
                // An error status, an empty body or an empty number all go to the error message
                // instead.
                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().phoneNumber)) {
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + response.body().phoneNumber));
                    // ACTION_DIAL only fills in the dialer, so no call permission is needed;
                    // NEW_TASK is required to start an activity from a non-activity context.
                    context.startActivity(dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    Toast.makeText(context, Life360Platform.getErrorMessage(context, response), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<PhoneNumberContainer> call, Throwable t) {
                // Reached when no answer arrived at all, e.g. with no connection.
                Toast.makeText(context, R.string.failed_communication, Toast.LENGTH_LONG).show();
            }
        });
    }
}
