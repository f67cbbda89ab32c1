/*
 * Builds a premium upsell dialog for one kind of driving event. newInstance packs the event type
 * and three analytics event names into the fragment arguments. onCreate reads them back, derives
 * the page metric and logs the view, and onCreateView fills in the title, message, icon and tint
 * for that event type. The arguments bundle is the only input to the dialog, so it must be created
 * through newInstance. Button clicks go to the base class's learn-more and free-trial handlers,
 * and purchaseFinished makes the free-trial button clickable again afterwards.
 */
package com.miritec.android.premium.ui;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.utils360.units.SpeedFormatter;

public class PremiumUpsellDialog extends PremiumUpsellBaseDialog {
    public static final String BUNDLE_ARG_DRIVE_TYPE = "BUNDLE_ARG_DRIVE_TYPE";

    public static final String BUNDLE_ARG_SHOW_METRIC = "BUNDLE_ARG_SHOW_METRIC";
    public static final String BUNDLE_ARG_LEFT_BUTTON_METRIC = "BUNDLE_ARG_LEFT_BUTTON_METRIC";
    public static final String BUNDLE_ARG_RIGHT_BUTTON_METRIC = "BUNDLE_ARG_RIGHT_BUTTON_METRIC";

    public static final String DIALOG_TYPE_DP_DETAILS = "dp-details-incidents";

    @BindView(R.id.text_title) TextView textTitle;
    @BindView(R.id.text_message) TextView textMessage;
    @BindView(R.id.icon) ImageView imgIcon;
    @BindView(R.id.btn_learn_more) TextView btnLearnMore;
    @BindView(R.id.btn_free_trial) TextView btnFreeTrial;
    @BindView(R.id.dialog_main) LinearLayout layout;

    /**
     * Event type restored from the arguments in onCreate; both setMetricValue and onCreateView
     * switch on it, so it must be set before either of them runs.
     */
    private DriveEventType driveType;

    public static PremiumUpsellDialog newInstance(DriveEventType driveType,
            String showMetric, String leftButtonMetric, String rightButtonMetric) {
        PremiumUpsellDialog dialog = new PremiumUpsellDialog();
        Bundle args = createBundle(driveType, showMetric, leftButtonMetric, rightButtonMetric);
        dialog.setArguments(args);
        return dialog;
    }

    private static Bundle createBundle(DriveEventType driveType, String showMetric, String leftButtonMetric, String rightButtonMetric) {
        Bundle bundle = new Bundle();
        // Stored by enum name so onCreate can restore it with valueOf; a null driveType throws
        // here.
        bundle.putString(BUNDLE_ARG_DRIVE_TYPE, driveType.name());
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
        // The arguments must hold a drive type name written by createBundle; a missing name or an
        // unknown one makes valueOf throw, and the dialog fails to create.
        driveType = DriveEventType.valueOf(getArguments().getString(BUNDLE_ARG_DRIVE_TYPE));
        showMetric = getArguments().getString(BUNDLE_ARG_SHOW_METRIC);
        leftButtonMetric = getArguments().getString(BUNDLE_ARG_LEFT_BUTTON_METRIC);
        rightButtonMetric = getArguments().getString(BUNDLE_ARG_RIGHT_BUTTON_METRIC);
        // The key is set before tracking so the view event carries it; for example, a SPEEDING
        // dialog logs showMetric with page=speed.
        metricKey = "page";
        setMetricValue();
        // No show event is logged when the caller passed a null showMetric, but the Appboy upsell
        // view below is tracked either way.
        if (showMetric != null) {
            if (metricValue != null && metricKey != null) {
                Analytics.trackEvent(showMetric, metricKey, metricValue);
            } else {
                Analytics.trackEvent(showMetric);
            }
        }
        AppboyTracker.trackUpsellViewed(getActivity(), true, "driver-behavior");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.premium_upsell_dialog, container, true);
        ButterKnife.bind(this, rootView);

        String message = "";
        int title = 0;
        int icon = 0;
        int lottieColor = 0;

        switch (driveType) {
            case HARD_BRAKING:
                title = R.string.hard_braking;
                message = getContext().getString(R.string.hard_braking_details);
                lottieColor = R.color.text_watermelon_600;
                icon = R.drawable.prem_brake_icon;
                break;
            case RAPID_ACCELERATION:
                title = R.string.rapid_accel;
                message = getContext().getString(R.string.rapid_acceleration_details);
                lottieColor = R.color.text_kiwi_600;
                icon = R.drawable.prem_accel_icon;
                break;
            case SPEEDING:
                // The speeding text embeds the speed 75.0, formatted by SpeedFormatter for the
                // current context and uppercased, into the high_speed_details format string.
                String speed = SpeedFormatter.formatSpeed(getContext(), 75.0);
                speed = speed.toUpperCase();
                title = R.string.high_speed;
                message = String.format(getContext().getString(R.string.high_speed_details), speed);
                lottieColor = R.color.text_mango_600;
                icon = R.drawable.prem_speed_icon;
                break;
            case DISTRACTED:
                title = R.string.phone_usage;
                message = getContext().getString(R.string.phone_usage_explanation);
                lottieColor = R.color.text_kale_600;
                icon = R.drawable.prem_phone_icon;
                break;
        }
        textTitle.setText(title);
        textMessage.setText(message);
        imgIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon, null));

        // Tints the main layout with the color resource picked for the event; for example,
        // HARD_BRAKING uses text_watermelon_600.
        BatteryUtils.tintBackground(getResources(), layout, lottieColor);

        // Without a free trial, the learn-more button is hidden and the trial button becomes the
        // single Learn more button. With a free trial and a premiumNoCommitStatus feature value
        // above zero, the trial button reads Subscribe. Otherwise the layout's own label stays.
        if (!canShowFreeTrial()) {
            btnLearnMore.setVisibility(View.GONE);
            btnFreeTrial.setText(R.string.learn_more);
        } else if (Features.get(getContext(), "premiumNoCommitStatus") > 0) {
            btnFreeTrial.setText(R.string.subscribe);
        }

        return rootView;
    }

    /**
     * Maps the drive type to the short value sent with the page key. It reads driveType, so
     * onCreate calls it only after restoring that field.
     */
    private void setMetricValue() {
        switch (driveType) {
            case DISTRACTED:
                metricValue = "phone";
                break;
            case RAPID_ACCELERATION:
                metricValue = "accel";
                break;
            case HARD_BRAKING:
                metricValue = "brake";
                break;
            case SPEEDING:
                metricValue = "speed";
                break;
        }

    }

    @OnClick(R.id.back_icon)
    void onClickClose() {
        dismiss();
    }

    @OnClick(R.id.btn_learn_more)
    void onClickLearnMore() {
        // Always opens the driving-behavior promo, whatever the event type shown.
        handleLearnMore(PremiumUpsellHookDialog.PremiumPromoType.DRIVING_BEHAVIOR);
    }

    @OnClick(R.id.btn_free_trial)
    void onClickFreeTrial() {
        handleFreeTrial(btnFreeTrial);
    }

    @Override
    public void purchaseFinished(boolean success) {
        // Runs when a purchase flow ends, whether it succeeded or not, and makes the free-trial
        // button clickable again.
        btnFreeTrial.setClickable(true);
    }
}
