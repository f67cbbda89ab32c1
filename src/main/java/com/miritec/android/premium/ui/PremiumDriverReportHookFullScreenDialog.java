/*
 * Shows a full-screen premium upsell for driver reports, built through newInstance so that its
 * analytics event names travel in the fragment arguments. onCreate reads those names back into
 * fields inherited from PremiumUpsellBaseDialog and logs the show event. onCreateView binds the
 * two buttons and relabels them based on free-trial eligibility and a feature value. Button clicks
 * go to the base dialog's learn-more and free-trial handlers, and purchaseFinished sets the
 * free-trial button clickable.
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

public class PremiumDriverReportHookFullScreenDialog extends PremiumUpsellBaseDialog
{
    public static final String BUNDLE_ARG_SHOW_METRIC = "BUNDLE_ARG_SHOW_METRIC";
    public static final String BUNDLE_ARG_LEFT_BUTTON_METRIC = "BUNDLE_ARG_LEFT_BUTTON_METRIC";
    public static final String BUNDLE_ARG_RIGHT_BUTTON_METRIC = "BUNDLE_ARG_RIGHT_BUTsTON_METRIC";

    public static final String DIALOG_TYPE_DP_REPORT = "dp-report-crash";

    @BindView(R.id.btn_free_trial)
    TextView btnFreeTrial;
    @BindView(R.id.btn_learn_more)
    TextView btnLearnMore;

    /**
     * Stores the three metric names in the arguments bundle so they survive fragment re-creation;
     * any of them may be null.
     */
    public static PremiumDriverReportHookFullScreenDialog newInstance(String showMetric, String leftButtonMetric, String rightButtonMetric)
    {
        PremiumDriverReportHookFullScreenDialog driverReportHookFullScreenDialog = new PremiumDriverReportHookFullScreenDialog();
        driverReportHookFullScreenDialog.setArguments(createBundle(showMetric, leftButtonMetric, rightButtonMetric));
        return driverReportHookFullScreenDialog;
    }

    private static Bundle createBundle(String showMetric, String leftButtonMetric, String rightButtonMetric)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ARG_SHOW_METRIC, showMetric);
        bundle.putString(BUNDLE_ARG_LEFT_BUTTON_METRIC, leftButtonMetric);
        bundle.putString(BUNDLE_ARG_RIGHT_BUTTON_METRIC, rightButtonMetric);
        bundle.putString("BUNDLE_ARG_RIGHT_BUTTON_METRIC", DIALOG_TYPE_DP_REPORT);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() returns null unless arguments were set, as newInstance does, so a dialog
        // constructed directly fails here.
        showMetric = getArguments().getString(BUNDLE_ARG_SHOW_METRIC);
        leftButtonMetric = getArguments().getString(BUNDLE_ARG_LEFT_BUTTON_METRIC);
        rightButtonMetric = getArguments().getString(BUNDLE_ARG_RIGHT_BUTTON_METRIC);

        // A null show metric skips logging, so callers can open the dialog without recording a
        // show event.
        if (showMetric != null)
        {
            Analytics.logEvent(showMetric);
        }

        AppboyTracker.logScreen(getActivity(), true, "driver-behavior");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.premium_drive_report_hook_screen, container, true);
        ButterKnife.bind(this, view);

        // There are three outcomes. With no free trial available, learn-more is hidden and the
        // free-trial button becomes the only button, labelled learn more. With a positive
        // "premiumNoCommitStatus" value, the button is labelled subscribe. Otherwise the layout's
        // own labels stay.
        if (!canShowFreeTrial()) {
            btnLearnMore.setVisibility(View.GONE);
            btnFreeTrial.setText(R.string.learn_more);
        } else if (Features.get(getContext(), "premiumNoCommitStatus") > 0) {
            btnFreeTrial.setText(R.string.subscribe);
        }

        return view;
    }

    @OnClick(R.id.back_icon)
    void onClickClose()
    {
        dismiss();
    }

    @OnClick(R.id.btn_learn_more)
    void onClickLearnMore()
    {
        handleLearnMore(PremiumUpsellHookDialog.PremiumPromoType.DRIVING_BEHAVIOR);
    }

    @OnClick(R.id.btn_free_trial)
    void onClickFreeTrial()
    {
        // Passes the button itself to the base handler; purchaseFinished later sets it clickable.
        handleFreeTrial(btnFreeTrial);
    }

    /**
     * Whatever isPurchase is, the only effect here is making the free-trial button clickable.
     */
    @Override
    public void purchaseFinished(boolean isPurchase)
    {
        btnFreeTrial.setClickable(true);
    }
}
