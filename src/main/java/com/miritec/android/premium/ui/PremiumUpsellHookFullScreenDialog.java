/*
 * Shows a full-screen crash-detection promo with close, learn-more and free-trial buttons, bound
 * through ButterKnife. onCreate reads the optional metric names from the arguments into inherited
 * fields and logs the show. The learn-more and free-trial actions go to the inherited
 * handleLearnMore and handleFreeTrial, and purchaseFinished makes the trial button clickable
 * again.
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

public class PremiumUpsellHookFullScreenDialog extends PremiumUpsellBaseDialog
{
    /**
     * createBundle and onCreate both use these constants, so a value is read back under the same
     * key it was stored with.
     */
    public static final String BUNDLE_ARG_SHOW_METRIC          = "BUNDLE_ARG_SHOW_METRIC";
    public static final String BUNDLE_ARG_LEFT_BUTTON_METRIC   = "BUNDLE_ARG_LEFT_BUTTON_METRIC";
    public static final String BUNDLE_ARG_RIGHT_BUTTON_METRIC  = "BUNDLE_ARG_RIGHT_BUTsTON_METRIC";

    @BindView(R.id.btn_free_trial)
    TextView btnFreeTrial;

    @BindView(R.id.btn_learn_more)
    TextView btnLearnMore;

    public static PremiumUpsellHookFullScreenDialog newInstance(final String showMetric, final String leftButtonMetric, final String rightButtonMetric)
    {
        final PremiumUpsellHookFullScreenDialog frag = new PremiumUpsellHookFullScreenDialog();

        final Bundle args = createBundle(showMetric, leftButtonMetric, rightButtonMetric);
        frag.setArguments(args);
        return frag;
    }

    private static Bundle createBundle(final String showMetric, final String leftButtonMetric, final String rightButtonMetric)
    {
        final Bundle args = new Bundle();
        args.putString(BUNDLE_ARG_SHOW_METRIC, showMetric);
        args.putString(BUNDLE_ARG_LEFT_BUTTON_METRIC, leftButtonMetric);
        args.putString(BUNDLE_ARG_RIGHT_BUTTON_METRIC, rightButtonMetric);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        showMetric          = getArguments().getString(BUNDLE_ARG_SHOW_METRIC);
        leftButtonMetric    = getArguments().getString(BUNDLE_ARG_LEFT_BUTTON_METRIC);
        rightButtonMetric   = getArguments().getString(BUNDLE_ARG_RIGHT_BUTTON_METRIC);

        if (showMetric != null)
        {
            Analytics.trackEvent(showMetric);
        }

        // Always logs the show as a DP promo in the "crash-detection" category, matching the
        // CRASH_DETECTION type passed to handleLearnMore.
        AppboyTracker.logPromoShown(getActivity(), true, "crash-detection");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.premium_upsell_hook_screen, container, true);

        // Binding must follow inflation and come before the buttons are used below, because it
        // assigns both button fields and wires the click handlers.
        ButterKnife.bind(this, view);

        // When no free trial can be offered, the learn-more button is hidden and the trial button
        // takes its label. Otherwise, a feature value above 0 relabels the trial button as
        // subscribe.
        if (!canShowFreeTrial())
        {
            btnLearnMore.setVisibility(View.GONE);
            btnFreeTrial.setText(R.string.learn_more);
        }
        else if (Features.get(getContext(), "premiumNoCommitStatus") > 0)
        {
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
        handleLearnMore(PremiumUpsellHookDialog.PremiumPromoType.CRASH_DETECTION);
    }

    @OnClick(R.id.btn_free_trial)
    void onClickFreeTrial()
    {
        // Passes the button itself to the base class; purchaseFinished below makes it clickable
        // again.
        handleFreeTrial(btnFreeTrial);
    }

    @Override
    public void purchaseFinished(boolean success)
    {
        btnFreeTrial.setClickable(true);
    }
}
