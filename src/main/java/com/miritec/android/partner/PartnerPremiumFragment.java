/*
 * Shows the premium offer first from the partner data kept by f, then asks the server for the
 * partner, keeps a successful answer through f and shows the offer again. show reads the kept data
 * each time, so the second pass picks up whatever the task stored. The main button opens premium
 * and ends the activity with RESULT_OK; "not now" ends it with RESULT_CANCELED.
 */
package com.miritec.android.partner;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.models.gson.PartnerData;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;

import org.json.JSONException;

/**
 * The premium offer of the user's partner: its title, text and button as the partner gives them
 * (the app's own without a partner), the partner's brand, and "not now". The partner is asked of
 * the server first.
 */
public class PartnerPremiumFragment extends Fragment {
    private static final String PARTNER_URL = "https://api.example/v3/users/partner";

    /**
     * The inflated layout, set in onCreateView before show first runs; show finds every view in
     * it.
     */
    private View view;

    public static PartnerPremiumFragment newInstance() {
        return new PartnerPremiumFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.partner_premium, container, false);
        show();
        view.findViewById(R.id.partner_premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumFragment.start(getActivity());
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        view.findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        // Taken once on the main thread, so the background call still has a context if the
        // fragment detaches.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    HttpClient.ApiResponse answer = ApiClient.get(activity, PARTNER_URL);
                    // Only an answer with a successful status is stored. Otherwise, and on
                    // IOException or JSONException, the kept data stays as it was.
                    if (HttpStatus.isSuccessful(answer.status)) {
                        f.a(activity, answer.json.toString());
                        return true;
                    }
                } catch (IOException | JSONException ignored) {
                    // The partner last known is shown.
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean fetched) {
                // show runs whether or not the fetch worked, but only while the fragment is still
                // added, because show uses getActivity and getString.
                if (isAdded()) {
                    show();
                }
            }
        }.execute();
        return view;
    }

    private void show() {
        PartnerData partner = f.a(getActivity());
        // Each text falls back on its own: a partner with a title but an empty upsell shows its
        // own title with the app's upsell.
        PartnerData.Assets assets = partner != null ? partner.assets : null;
        ((TextView) view.findViewById(R.id.partner_premium_title)).setText(assets != null && !TextUtils.isEmpty(assets.premiumTitle)
                ? assets.premiumTitle : getString(R.string.premium_title));
        ((TextView) view.findViewById(R.id.partner_premium_upsell)).setText(assets != null && !TextUtils.isEmpty(assets.premiumUpsell)
                ? assets.premiumUpsell : getString(R.string.partner_premium_upsell));
        ((Button) view.findViewById(R.id.partner_premium_button)).setText(assets != null && !TextUtils.isEmpty(assets.premiumButtonText)
                ? assets.premiumButtonText : getString(R.string.partner_premium_button));
        // The brand row is shown only while f.a returns a partner.
        view.findViewById(R.id.partner_combo).setVisibility(partner != null ? View.VISIBLE : View.GONE);
    }
}
