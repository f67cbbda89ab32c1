/*
 * Shows a promo dialog for one premium feature, and its two buttons either open the full upsell
 * screen or start an in-app purchase. newInstance packs the promo type and three optional
 * analytics event names into the fragment arguments. onCreate unpacks them and logs the show, and
 * onCreateView picks the illustration, texts and button colors by promo type. The billing manager
 * is created lazily on the first right-button click, and after that the fragment forwards its
 * activity-result, resume, pause and destroy callbacks to it. setPlaceType must be called before
 * onCreate to affect the show event, and setCustomIABListener before the first right click.
 */
package com.miritec.android.premium.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Logger;

public class PremiumUpsellHookDialog extends PremiumDialogFragment
{
    public static final String TAG = "PremiumUpsellHookDialog";

    private static final String ID = "PremiumUpsellHookDialog";

    @Override
    public String getDialogId() { return ID; }

    /**
     * Puts the values in the fragment arguments, so they survive when the system re-creates the
     * fragment. promoType must be non-null because createBundle calls name() on it, while any
     * metric may be null to skip that event.
     */
    public static PremiumUpsellHookDialog newInstance(final PremiumPromoType promoType, final String showMetric, final String leftButtonMetric, final String rightButtonMetric)
    {
        final PremiumUpsellHookDialog frag = new PremiumUpsellHookDialog();

        final Bundle args = createBundle(promoType, showMetric, leftButtonMetric, rightButtonMetric);
        frag.setArguments(args);
        return frag;
    }

    public static final String BUNDLE_ARG_PROMO_TYPE           = "BUNDLE_ARG_PROMO_TYPE";
    public static final String BUNDLE_ARG_SHOW_METRIC          = "BUNDLE_ARG_SHOW_METRIC";
    public static final String BUNDLE_ARG_LEFT_BUTTON_METRIC   = "BUNDLE_ARG_LEFT_BUTTON_METRIC";
    public static final String BUNDLE_ARG_RIGHT_BUTTON_METRIC  = "BUNDLE_ARG_RIGHT_BUTTON_METRIC";

    /**
     * Stores the enum by its name so onCreate can rebuild it with valueOf; for example, HISTORY is
     * stored as the string "HISTORY".
     */
    private static Bundle createBundle(final PremiumPromoType promoType, final String showMetric, final String leftButtonMetric, final String rightButtonMetric)
    {
        final Bundle args = new Bundle();

        args.putString(BUNDLE_ARG_PROMO_TYPE,           promoType.name());

        args.putString(BUNDLE_ARG_SHOW_METRIC,          showMetric);
        args.putString(BUNDLE_ARG_LEFT_BUTTON_METRIC,   leftButtonMetric);
        args.putString(BUNDLE_ARG_RIGHT_BUTTON_METRIC,  rightButtonMetric);

        return args;
    }

    /**
     * getTierForPromoType maps PLACES, HISTORY, CRIME and PLUS_GENERAL to TIER_1 and the other
     * three to TIER_2, and isDP is true for exactly those three TIER_2 types.
     */
    public enum PremiumPromoType
    {
        PLACES,
        HISTORY,
        CRIME,
        LIVE_ADVISOR,
        CRASH_DETECTION,
        DRIVING_BEHAVIOR,
        PLUS_GENERAL
    }

    private PremiumPromoType mPromoType;

    /**
     * Analytics event names from the arguments; a null name means that event is not tracked.
     */
    protected String mShowMetric;
    protected String mLeftButtonMetric;
    protected String mRightButtonMetric;

    /**
     * Sent as the "type" parameter with each tracked event. It is kept only in this field, not in
     * the arguments, so it must be set on each new instance.
     */
    protected String mPlaceType;

    /**
     * Created on the first right-button click and released in onDestroy; the lifecycle methods
     * below forward to it only while it is non-null.
     */
    private PremiumInAppBillingManager mPremiumInAppBillingManager;

    /**
     * If set before the first right click, it replaces the default listener that opens the premium
     * screen after a purchase.
     */
    private PremiumInAppBillingManager.IABListener mCustomIabListener;

    public void setCustomIABListener(final PremiumInAppBillingManager.IABListener listener)
    {
        mCustomIabListener = listener;
    }

    public void setPlaceType(final String placeType)
    {
        mPlaceType = placeType;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        // getArguments is non-null only when arguments were set, as newInstance does.
        mPromoType = PremiumPromoType.valueOf(getArguments().getString(BUNDLE_ARG_PROMO_TYPE));

        mShowMetric         = getArguments().getString(BUNDLE_ARG_SHOW_METRIC);
        mLeftButtonMetric   = getArguments().getString(BUNDLE_ARG_LEFT_BUTTON_METRIC);
        mRightButtonMetric  = getArguments().getString(BUNDLE_ARG_RIGHT_BUTTON_METRIC);

        // With a show metric "promo_shown" and place type "gym", this tracks "promo_shown" with
        // "type" = "gym"; with no place type it tracks the bare event.
        if (mShowMetric != null)
        {
            if (mPlaceType != null)
            {
                Analytics.trackEvent(mShowMetric, "type", mPlaceType);
            }
            else
            {
                Analytics.trackEvent(mShowMetric);
            }
        }

        // Logs the show with the tier flag from isDP and the category from getAppBoyCategory,
        // which is empty for LIVE_ADVISOR and PLUS_GENERAL.
        AppboyTracker.logPromoShown(getActivity(), isDP(), getAppBoyCategory());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Because attachToRoot is true, inflate returns container itself when container is
        // non-null, and the lookups below then search from it.
        final View view = inflater.inflate(R.layout.premium_upsell_hook_dialog, container, true);

        final ImageView imageView = (ImageView)view.findViewById(R.id.illustration_image);

        // These ids start at 0, and only the PLACES, HISTORY and CRIME cases fill them in.
        int illustrationImageRes = 0;

        // text
        int headerTextRes = 0;
        int headerTextColorRes = 0;
        int titleTextRes = 0;
        String bodyText = "";

        // button
        int leftButtonColorRes = 0;
        int rightButtonColorRes = 0;

        switch (mPromoType)
        {
            case PLACES:
            {
                illustrationImageRes   = R.drawable.hook_places;

                headerTextRes = R.string.premium_promo_plus_tier;
                // The header text and the right button share the light tier color, while the left
                // button gets the dark one.
                headerTextColorRes = rightButtonColorRes = R.color.prem_tier1_light;

                titleTextRes = R.string.premium_promo_title_places;

                // The body is a format string whose single argument is another string resource,
                // resolved first.
                bodyText = getActivity().getString(R.string.premium_promo_body_text_places_new, getActivity().getString(R.string.life360_plus));

                leftButtonColorRes = R.color.prem_tier1_dark;

                break;
            }

            case HISTORY:
            {
                illustrationImageRes   = R.drawable.hook_history;

                headerTextRes = R.string.premium_promo_plus_tier;
                headerTextColorRes = rightButtonColorRes = R.color.prem_tier1_light;

                titleTextRes = R.string.premium_promo_title_history;

                bodyText = getActivity().getString(R.string.premium_promo_body_text_history_new, getActivity().getString(R.string.life360_plus));

                leftButtonColorRes = R.color.prem_tier1_dark;

                // Only the HISTORY case makes this bubble view visible.
                view.findViewById(R.id.premium_hook_places_bubble).setVisibility(View.VISIBLE);

                break;
            }




            case CRIME:
            {
                illustrationImageRes   = R.drawable.hook_crime;

                headerTextRes = R.string.premium_promo_plus_tier;
                headerTextColorRes = rightButtonColorRes = R.color.prem_tier1_light;

                titleTextRes = R.string.premium_hook_title_crime;

                bodyText = getActivity().getString(R.string.premium_hook_message_crime_new, getActivity().getString(R.string.life360_plus));

                leftButtonColorRes = R.color.prem_tier1_dark;

                break;
            }



            default:
            {
                // Other promo types are only logged at debug level and keep the 0 values set
                // above.
                Logger.d(TAG, "Unsupported PremiumPromoType: " + mPromoType);
                break;
            }
        }

        imageView.setImageResource(illustrationImageRes);

        final TextView headerTextView = (TextView)view.findViewById(R.id.tier_text);
        headerTextView.setText(headerTextRes);
        // getColor(int) resolves the color id without a theme.
        headerTextView.setTextColor(getResources().getColor(headerTextColorRes));

        final TextView titleTextView = (TextView)view.findViewById(R.id.title_text);
        titleTextView.setText(titleTextRes);

        final TextView bodyTextView = (TextView)view.findViewById(R.id.body_text);
        bodyTextView.setText(bodyText);

        final View leftButton = view.findViewById(R.id.left_button);
        BatteryUtils.tintBackground(getResources(), leftButton, leftButtonColorRes);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Tracks the left metric the same way as the show metric, with the place type when
                // one is set.
                if (mLeftButtonMetric != null)
                {
                    if (mPlaceType != null)
                    {
                        Analytics.trackEvent(mLeftButtonMetric, "type", mPlaceType);
                    }
                    else
                    {
                        Analytics.trackEvent(mLeftButtonMetric);
                    }
                }

                AppboyTracker.logPromoLeftClicked(getActivity(), isDP());

                // Opens the upsell screen for this promo type, then closes this dialog.
                PremiumUpsellFragment.start(getActivity(), true, mPromoType);

                PremiumUpsellHookDialog.this.dismiss();
            }
        });

        final View rightButton = view.findViewById(R.id.right_button);

        // for DP with no commit upsell, update the button text to "subscribe"
        if (getTierForPromoType(mPromoType) == PremiumInAppBillingManager.PremiumTier.TIER_2 && Features.get(getContext(), "premiumNoCommitStatus") > 0)
        {
            final TextView rightButtonTextView = (TextView) view.findViewById(R.id.right_button_text);
            rightButtonTextView.setText(R.string.subscribe);
        }

        BatteryUtils.tintBackground(getResources(), rightButton, rightButtonColorRes);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (mRightButtonMetric != null)
                {
                    if (mPlaceType != null)
                    {
                        Analytics.trackEvent(mRightButtonMetric, "type", mPlaceType);
                    }
                    else
                    {
                        Analytics.trackEvent(mRightButtonMetric);
                    }
                }

                AppboyTracker.logPromoRightClicked(getActivity(), isDP());

                // Initialize background billing service
                if (mPremiumInAppBillingManager == null)
                {
                    mPremiumInAppBillingManager = new PremiumInAppBillingManager(PremiumUpsellHookDialog.this, CircleManager.getInstance(getActivity()).getActiveCircle());

                    mPremiumInAppBillingManager.setPremiumTier(getTierForPromoType(mPromoType));

                    // A custom listener set before this first click is used. One set later is
                    // ignored, because this block does not run again.
                    if (mCustomIabListener != null)
                    {
                        mPremiumInAppBillingManager.setIABListener(mCustomIabListener);
                    }
                    else
                    {
                        mPremiumInAppBillingManager.setIABListener(new PremiumInAppBillingManager.IABListener()
                        {
                            // The default listener ignores status updates.
                            @Override
                            public void premiumStatusUpdated(PremiumStatus status)
                            {

                            }

                            @Override
                            public void purchaseCompleted()
                            {
                                // After a completed purchase the premium screen opens. On both
                                // completion and cancellation the dialog closes and the right
                                // button becomes clickable again.
                                PremiumFragment.start(getActivity());

                                PremiumUpsellHookDialog.this.dismiss();
                                rightButton.setClickable(true);
                            }

                            @Override
                            public void purchaseCancelled()
                            {
                                PremiumUpsellHookDialog.this.dismiss();
                                rightButton.setClickable(true);
                            }
                        });
                    }

                    mPremiumInAppBillingManager.init();
                }

                // Each click starts a checkout and then disables the right button, so a second tap
                // cannot start another checkout. The default listener re-enables the button when
                // the purchase ends.
                mPremiumInAppBillingManager.startCheckout();
                rightButton.setClickable(false);
            }
        });

        return view;
    }

    /**
     * All seven current constants are listed, so the null branch is not reached with them.
     */
    private PremiumInAppBillingManager.PremiumTier getTierForPromoType(final PremiumPromoType promoType)
    {
        switch (promoType)
        {
            case PLACES:
            case HISTORY:
            case CRIME:
            case PLUS_GENERAL:
            {
                return PremiumInAppBillingManager.PremiumTier.TIER_1;
            }
            case LIVE_ADVISOR:
            case DRIVING_BEHAVIOR:
            case CRASH_DETECTION:
            {
                return PremiumInAppBillingManager.PremiumTier.TIER_2;
            }
            default:
                return null;
        }
    }

    /**
     * Category name sent with the promo show; LIVE_ADVISOR and PLUS_GENERAL fall through to the
     * empty string.
     */
    private String getAppBoyCategory()
    {
        switch (mPromoType)
        {
            case PLACES:
                return "places";
            case HISTORY:
                return "history";
            case CRIME:
                return "crime";
            case DRIVING_BEHAVIOR:
                return "driver-behavior";
            case CRASH_DETECTION:
                return "crash-detection";
            default:
                return "";
        }
    }

    /**
     * True for the three TIER_2 promo types, matching getTierForPromoType.
     */
    private boolean isDP()
    {
        switch (mPromoType)
        {
            case LIVE_ADVISOR:
            case DRIVING_BEHAVIOR:
            case CRASH_DETECTION:
                return true;
            default:
                return false;
        }
    }

    // In-App Billing Helpers

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(resultCode, requestCode, data);

        // The purchase flow's result reaches the manager only after a right click has created one;
        // before that, the result is only passed to super.
        if (mPremiumInAppBillingManager != null)
        {
            mPremiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resume and pause are forwarded only while a manager exists.
        if (mPremiumInAppBillingManager != null)
        {
            mPremiumInAppBillingManager.onResumeHandler();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mPremiumInAppBillingManager != null)
        {
            mPremiumInAppBillingManager.onPauseHandler();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mPremiumInAppBillingManager != null)
        {
            mPremiumInAppBillingManager.destroy();
            // Clearing the field stops the checks above from using a released manager, and a later
            // click would create a fresh one.
            mPremiumInAppBillingManager = null;
        }
    }
}
