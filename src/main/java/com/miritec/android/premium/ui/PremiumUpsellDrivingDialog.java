/*
 * Shows a general driving-behavior premium upsell with a fixed layout. newInstance stores three
 * analytics event names in the fragment arguments, onCreate restores them and logs the view, and
 * onCreateView binds the two buttons and chooses their labels. Unlike the per-event dialog, it
 * takes no drive type and logs the show event without a page key. Clicks go to the base class's
 * learn-more and free-trial handlers, and the dialog must be built through newInstance so that
 * onCreate finds its arguments.
 */
package com.miritec.android.premium.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.utils.Analytics;

public class PremiumUpsellDrivingDialog extends PremiumUpsellBaseDialog {
    public static final String BUNDLE_ARG_SHOW_METRIC = "BUNDLE_ARG_SHOW_METRIC";
    public static final String BUNDLE_ARG_LEFT_BUTTON_METRIC = "BUNDLE_ARG_LEFT_BUTTON_METRIC";
    public static final String BUNDLE_ARG_RIGHT_BUTTON_METRIC = "BUNDLE_ARG_RIGHT_BUTTON_METRIC";

    public static final String DIALOG_TYPE_DP_DETAILS = "dp-details-incidents";

    @BindView(R.id.btn_learn_more) TextView btnLearnMore;
    @BindView(R.id.btn_free_trial) TextView btnFreeTrial;

    public static PremiumUpsellDrivingDialog newInstance(String showMetric,
            String leftButtonMetric, String rightButtonMetric) {
        PremiumUpsellDrivingDialog dialog = new PremiumUpsellDrivingDialog();
        Bundle args = createBundle(showMetric, leftButtonMetric, rightButtonMetric);
        dialog.setArguments(args);
        return dialog;
    }

    private static Bundle createBundle(String showMetric, String leftButtonMetric, String rightButtonMetric) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ARG_SHOW_METRIC, showMetric);
        bundle.putString(BUNDLE_ARG_LEFT_BUTTON_METRIC, leftButtonMetric);
        bundle.putString(BUNDLE_ARG_RIGHT_BUTTON_METRIC, rightButtonMetric);
        // The right button metric is always replaced by the details dialog type
        bundle.putString(BUNDLE_ARG_RIGHT_BUTTON_METRIC, DIALOG_TYPE_DP_DETAILS);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments holds these names only when the dialog came from newInstance; without
        // arguments this line throws a NullPointerException.
        showMetric = getArguments().getString(BUNDLE_ARG_SHOW_METRIC);
        leftButtonMetric = getArguments().getString(BUNDLE_ARG_LEFT_BUTTON_METRIC);
        rightButtonMetric = getArguments().getString(BUNDLE_ARG_RIGHT_BUTTON_METRIC);
        // A null showMetric skips the analytics event, but the Appboy upsell view is still tracked
        // with the driver-behavior source.
        if (showMetric != null) {
            Analytics.trackEvent(showMetric);
        }
        AppboyTracker.trackUpsellViewed(getActivity(), true,
                "driver-behavior");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.premium_upsell_driving_dialog, container, true);
        ButterKnife.bind(this, rootView);

        // With no free trial, the learn-more button is hidden and the trial button is reused as
        // Learn more. With a trial available and premiumNoCommitStatus above zero, the trial
        // button reads Subscribe.
        if (!canShowFreeTrial()) {
            btnLearnMore.setVisibility(View.GONE);
            btnFreeTrial.setText(R.string.learn_more);
        } else if (Features.get(getContext(), "premiumNoCommitStatus") > 0) {
            btnFreeTrial.setText(R.string.subscribe);
        }

        return rootView;
    }

    @OnClick(R.id.back_icon)
    void onClickClose() {
        dismiss();
    }

    @OnClick(R.id.btn_learn_more)
    void onClickLearnMore() {
        // Always opens the driving-behavior promo type.
        handleLearnMore(PremiumUpsellHookDialog.PremiumPromoType.DRIVING_BEHAVIOR);
    }

    @OnClick(R.id.btn_free_trial)
    void onClickFreeTrial() {
        handleFreeTrial(btnFreeTrial);
    }
}
