/*
 * Base for upsell dialogs: subclasses set the metric fields and call handleLearnMore or
 * handleFreeTrial from their buttons. Learn more logs the left-button metric, opens the upsell
 * screen with a trigger type and dismisses the dialog. Free trial, when the active circle has no
 * sku, logs the right-button metric, creates a tier-2 billing manager on first use and starts
 * checkout. Otherwise free trial falls back to the upsell screen. Once the billing manager exists,
 * the dialog's result, resume and pause callbacks are forwarded to it, and onDestroy destroys it.
 */
package com.miritec.android.premium.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.PremiumUtils;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.BaseDialogFragment;

public class PremiumUpsellBaseDialog extends BaseDialogFragment
{
    private static final String ID = "PremiumUpsellBaseDialog";
    /**
     * Argument key for dialogType; its text reads like a button-metric name, but it holds the
     * dialog type.
     */
    public static final String BUNDLE_ARG_DIALOG_TYPE = "BUNDLE_ARG_RIGHT_BUTTON_METRIC";

    protected String metricKey;         //metric key for all the points fired in the feature
    protected String metricValue;       //metric value for the key for all the points fired in the feature
    protected String showMetric;        //metric for showing the dialog
    protected String leftButtonMetric;  //metric name for click on left button
    protected String rightButtonMetric; //metric name for click on right button

    protected String dialogType;        //type of different dialogs in a class-extension class

    /**
     * Null until the first free-trial tap that passes canShowFreeTrial, then reused so that init
     * runs only once.
     */
    protected PremiumInAppBillingManager premiumInAppBillingManager;
    /**
     * Replaces the default listener only if set before the manager is created; setting it later
     * does not reach an existing manager.
     */
    protected PremiumInAppBillingManager.IABListener customIabListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

        // Arguments are optional; without them dialogType stays null and handleFreeTrial skips the
        // trial-start log.
        if (getArguments() != null)
        {
            dialogType = getArguments().getString(BUNDLE_ARG_DIALOG_TYPE);
        }
    }

    protected void handleLearnMore(final PremiumUpsellHookDialog.PremiumPromoType triggerType)
    {
        // With both metricKey and metricValue set, the event carries that pair; if either is null
        // the bare event is logged; with no leftButtonMetric nothing is logged.
        if (leftButtonMetric != null)
        {
            if (metricKey != null && metricValue != null)
            {
                Analytics.logEvent(leftButtonMetric, metricKey, metricValue);
            }
            else
            {
                Analytics.logEvent(leftButtonMetric);
            }
        }

        AppboyTracker.trackLearnMore(getActivity(), true);
        // Passes triggerType on to the upsell screen, then dismisses the dialog.
        PremiumUpsellFragment.start(getActivity(), true, triggerType);
        dismiss();
    }

    /**
     * Either starts a purchase or, when the circle already has a sku, falls back to the upsell
     * screen. clickedView is made unclickable once checkout starts, and the default listener makes
     * it clickable again on completion or cancellation; a custom listener receives no such view.
     */
    protected void handleFreeTrial(final View clickedView) // View is input to make it possible to enable it when the task is done
    {
        if (canShowFreeTrial())
        {
            if (rightButtonMetric != null)
            {
                if (metricKey != null && metricValue != null)
                {
                    Analytics.logEvent(rightButtonMetric, metricKey, metricValue);
                }
                else
                {
                    Analytics.logEvent(rightButtonMetric);
                }
            }

            AppboyTracker.trackFreeTrial(getActivity(), true);
            if (!TextUtils.isEmpty(dialogType))
            {
                // Logged only when the arguments supplied a non-empty dialog type.
                PremiumUtils.logNoCommitmentTrialStarted(getContext(), dialogType);
            }

            // Created lazily and kept, so a second tap reuses the same manager and only calls
            // startCheckout again.
            if (premiumInAppBillingManager == null)
            {
                // Bound to the active circle at the moment of first creation; a later change of
                // circle is not picked up by this manager.
                premiumInAppBillingManager = new PremiumInAppBillingManager(this,
                        CircleManager.getInstance(getActivity()).getActiveCircle());
                premiumInAppBillingManager.setPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2);
                if (customIabListener != null)
                {
                    premiumInAppBillingManager.setIABListener(customIabListener);
                }
                else
                {
                    premiumInAppBillingManager.setIABListener(new PremiumInAppBillingManager.IABListener()
                    {
                        @Override
                        public void premiumStatusUpdated(PremiumStatus premiumStatus)
                        {

                        }

                        @Override
                        public void purchaseCompleted()
                        {
                            // On success, opens the premium screen, dismisses the dialog and makes
                            // the button clickable again.
                            PremiumFragment.start(getActivity());
                            PremiumUpsellBaseDialog.this.dismiss();
                            clickedView.setClickable(true);
                        }

                        @Override
                        public void purchaseCancelled()
                        {
                            // On cancellation, the dialog closes without opening any screen.
                            PremiumUpsellBaseDialog.this.dismiss();
                            clickedView.setClickable(true);
                        }
                    });
                }

                premiumInAppBillingManager.init();
            }
            premiumInAppBillingManager.startCheckout();
            // Disabled so that repeat taps are ignored while checkout is in progress.
            clickedView.setClickable(false);
        }
        else
        {
            // The fallback logs the left-button metric, the same one learn more logs, and not the
            // right-button one.
            if (leftButtonMetric != null)
            {
                if (metricKey != null && metricValue != null)
                {
                    Analytics.logEvent(leftButtonMetric, metricKey, metricValue);
                }
                else
                {
                    Analytics.logEvent(leftButtonMetric);
                }
            }

            // Unlike handleLearnMore, passes no trigger type and sends no learn-more tracking
            // event.
            PremiumUpsellFragment.start(getActivity(), true);
            dismiss();
        }
    }

    /**
     * if circle has sku do not show free trial
     */
    protected boolean canShowFreeTrial()
    {
        // Returns false when there is no active circle; a null or empty sku id counts as no sku,
        // because TextUtils.isEmpty treats both as empty.
        Circle circle = CircleManager.getInstance(getActivity()).getActiveCircle();
        return circle != null && TextUtils.isEmpty(circle.getSkuId());
    }

    public void setCustomIABListener(PremiumInAppBillingManager.IABListener iabListener)
    {
        customIabListener = iabListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that the billing manager receives results from the checkout flow; ignored
        // until a manager exists.
        if (premiumInAppBillingManager != null)
        {
            premiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (premiumInAppBillingManager != null)
        {
            // Resume and pause are forwarded only while a billing manager exists.
            premiumInAppBillingManager.onResumeHandler();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (premiumInAppBillingManager != null)
        {
            premiumInAppBillingManager.onPauseHandler();
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        if (premiumInAppBillingManager != null)
        {
            // Destroyed and set to null so that none of its work continues after the dialog is
            // gone.
            premiumInAppBillingManager.destroy();
            premiumInAppBillingManager = null;
        }
    }

    @Override
    public Analytics.Category getCategory()
    {
        return Analytics.Category.PREMIUM;
    }

    @Override
    public String getDialogId()
    {
        return ID;
    }

    /**
     * Empty in this class; subclasses may override it.
     */
    public void purchaseFinished(boolean wasSuccessful)
    {
    }
}
