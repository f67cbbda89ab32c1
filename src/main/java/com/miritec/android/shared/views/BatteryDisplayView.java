/*
 * Shows a battery icon and percentage for one family member, optionally preceded by a bullet
 * separator. setFamilyMember stores the member, refreshes the child views and subscribes. That
 * subscription replaces the stored member on each change to its location field and refreshes
 * again. For the current user, an ACTION_BATTERY_CHANGED receiver also triggers refreshes.
 * Attaching to a window resubscribes, and detaching releases both the subscription and the
 * receiver. The static helpers derive level, visibility, text and icon, so callers can use them
 * without an instance.
 */
package com.miritec.android.shared.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberIssues;
import com.miritec.android.res.ViewStyleables;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Displays battery information for a given family member.
 */
public class BatteryDisplayView extends LinearLayout {
    private static final String LOG_TAG = "BatteryDisplayView";

    /**
     * Lower bounds, in percent, of the icon bands that getBatteryIcon checks from highest to
     * lowest; for example, 50 lands in the medium band because it is below 67 but at least 34.
     */
    public static final float FULL_BATTERY_MINIMUM = 100f;
    public static final float HIGH_BATTERY_MINIMUM = 67f;
    public static final float MEDIUM_BATTERY_MINIMUM = 34f;
    public static final float LOW_BATTERY_MINIMUM = 20f;
    public static final float LOW_RED_BATTERY_MINIMUM = 0f;

    private FamilyMember mFamilyMember;
    private TextView mBatteryPercentText;
    private ImageView mBatteryImage;
    private Disposable mMemberBatterySubscription;
    private BroadcastReceiver mBatteryChangedReceiver;
    /**
     * Resource id of the icon currently shown, so setImageResource runs only when the icon
     * changes; the initial -1 forces the first set.
     */
    private int mLastBatteryDrawable = -1;

    public BatteryDisplayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Attribute index 0 of the styleable is read as the separator flag; it defaults to true
        // when absent or when no styled attributes are returned.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ViewStyleables.Styleable.BatteryDisplayView, 0, 0);
        boolean showSeparator = true;
        if (a != null) {
            try {
                showSeparator = a.getBoolean(0, true);
            } finally {
                a.recycle();
            }
        }
        if (showSeparator) {
            // The separator, icon and text are built with this layout's attrs, so attributes set
            // on the outer view in XML also apply to them.
            TextView separatorLabel = new TextView(context, attrs);
            separatorLabel.setText(" \u00b7 ");  //A bullet
            addView(separatorLabel);
        }

        mBatteryImage = new ImageView(context, attrs);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int horizontalMargin = DensityUtils.dpToPx(context, 5);
        // A 1dp top margin and a 5dp right margin separate the icon from the percentage text.
        params.setMargins(0, DensityUtils.dpToPx(context, 1), horizontalMargin, 0);
        mBatteryImage.setLayoutParams(params);
        addView(mBatteryImage);

        mBatteryPercentText = new TextView(context, attrs);
        mBatteryPercentText.setLines(1);
        addView(mBatteryPercentText);
    }

    /**
     * Update this view to reflect the battery information for the given family member (if possible).
     */
    public void setFamilyMember(FamilyMember familyMember) {
        mFamilyMember = familyMember;
        updateView();
        // Refreshing before subscribing shows the data already held immediately; later changes
        // then arrive through the subscription.
        tryToSubscribeToMember();
    }

    private void updateView() {
        float batteryLevel = getBatteryLevel();
        // The whole layout is hidden when the member or level is not displayable, so text and icon
        // are refreshed only while it is visible.
        if (isBatteryPillarDisplayEnabled(getContext(), mFamilyMember, batteryLevel)) {
            setVisibility(VISIBLE);
            updateBatteryText(batteryLevel);
            updateBatteryIcon(batteryLevel);
        } else {
            setVisibility(GONE);
        }
    }

    private float getBatteryLevel() {
        return getBatteryLevelForMember(getContext(), mFamilyMember);
    }

    /**
     * Returns -1 for a null member. For the current user, the live device reading from
     * BatteryUtils is preferred, falling back to the member's stored value when that reading is
     * outside 0..100. Other members use the stored value.
     */
    public static float getBatteryLevelForMember(Context context, FamilyMember member) {
        float level;
        if (member == null) {
            level = -1;
        } else if (member.isCurrentUser(context)) {
            level = BatteryUtils.getBatteryLevel(context);
            if (!isValidBatteryLevel(level)) {
                level = member.getBattery();
            }
        } else {
            level = member.getBattery();
        }
        return level;
    }

    /**
     * For the current user this is the device charging state; for others it is the charging flag
     * of their last location, or false when there is no location.
     */
    private boolean isCharging() {
        return mFamilyMember != null &&
                (mFamilyMember.isCurrentUser(getContext()) ?
                BatteryUtils.isCharging(getContext()) : mFamilyMember.location != null && mFamilyMember.location.charging);
    }

    private boolean isOutOfBattery() {
        return isOutOfBattery(getContext(), mFamilyMember);
    }

    /**
     * The current user never counts as out of battery; for other members it depends on the issue
     * type reported on the member.
     */
    private static boolean isOutOfBattery(Context context, FamilyMember member) {
        return member != null
                && !member.isCurrentUser(context)
                && member.issues != null
                && member.issues.type == FamilyMemberIssues.Type.OUT_OF_BATTERY;
    }

    private static boolean isValidBatteryLevel(float level) {
        return level >= 0 && level <= 100;
    }

    /**
     * Display needs a non-null member, a level within 0..100, and either an ACTIVE state or an
     * out-of-battery issue; for example, an inactive member at 40% with no issue is hidden.
     */
    public static boolean isBatteryPillarDisplayEnabled(Context context, FamilyMember member, float batteryLevel) {
        return member != null
                && isValidBatteryLevel(batteryLevel)
                && (member.getState() == FamilyMember.State.ACTIVE || isOutOfBattery(context, member));
    }

    private void updateBatteryText(float batteryLevel) {
        mBatteryPercentText.setText(getBatteryDisplayString(batteryLevel));
    }

    public static String getBatteryDisplayString(float batteryLevel) {
        // Below 20 the text is empty, so only the icon shows; otherwise the level is truncated,
        // for example 67.9 gives "67%".
        return (batteryLevel < LOW_BATTERY_MINIMUM) ? "" : (String.valueOf((int) batteryLevel) + "%");
    }

    private void updateBatteryIcon(float batteryLevel) {
        int battery = getBatteryIcon(batteryLevel, isCharging(), isOutOfBattery());
        if (mLastBatteryDrawable != battery) {
            mLastBatteryDrawable = battery;
            mBatteryImage.setImageResource(mLastBatteryDrawable);
        }
    }

    /**
     * Charging wins over out-of-battery, which wins over the level bands. For example, 15% while
     * not charging gives the low-red icon, and a negative level logs a warning and keeps the full
     * icon.
     */
    public static int getBatteryIcon(float batteryLevel, boolean charging, boolean outOfBattery) {
        int iconId = R.drawable.ic_battery_full;

        if (charging) {
            iconId = R.drawable.ic_battery_charging;
        } else if (outOfBattery) {
            iconId = R.drawable.ic_battery_out;
        } else if (batteryLevel >= FULL_BATTERY_MINIMUM) {
            iconId = R.drawable.ic_battery_full;
        } else if (batteryLevel >= HIGH_BATTERY_MINIMUM) {
            iconId = R.drawable.ic_battery_high;
        } else if (batteryLevel >= MEDIUM_BATTERY_MINIMUM) {
            iconId = R.drawable.ic_battery_medium;
        } else if (batteryLevel >= LOW_BATTERY_MINIMUM) {
            iconId = R.drawable.ic_battery_low;
        } else if (batteryLevel >= LOW_RED_BATTERY_MINIMUM) {
            iconId = R.drawable.ic_battery_low_red;
        } else {
            // invalid battery level (probably -1)
            Logger.w(LOG_TAG, "updateBatteryIcon() battery level is invalid... defaulting to full battery icon");
        }
        return iconId;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        tryToSubscribeToMember();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unsubscribeFromMember();
    }

    private void tryToSubscribeToMember() {
        // Releasing first keeps repeated calls from setFamilyMember and onAttachedToWindow from
        // stacking a second subscription or receiver.
        unsubscribeFromMember();
        if (mFamilyMember != null) {
            // subscribe to family member
            mMemberBatterySubscription = ApiProvider.getInstance(getContext())
                    .observeField(mFamilyMember, "location")
                    .subscribe(new Consumer<MemberChangeStream.ApiResult<FamilyMember>>() {
                        @Override
                        public void accept(MemberChangeStream.ApiResult<FamilyMember> apiResult) throws Exception {
                            // The emitted member replaces the stored one, so later checks such as
                            // isCharging read its updated location.
                            mFamilyMember = apiResult.getData();
                            updateView();
                        }
                    });
            // subscribe for OS battery changes if the member being watched is the current user
            if (mFamilyMember.isCurrentUser(getContext())) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                mBatteryChangedReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        updateView();
                    }
                };
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest
                // battery intent at once and triggers an immediate refresh.
                getContext().registerReceiver(mBatteryChangedReceiver, filter);
            }
        }
    }

    private void unsubscribeFromMember() {
        // Only a subscription not yet disposed is disposed, but the field is cleared either way so
        // the next subscribe starts fresh.
        if (mMemberBatterySubscription != null && !mMemberBatterySubscription.isDisposed()) {
            mMemberBatterySubscription.dispose();
        }
        mMemberBatterySubscription = null;
        if (mBatteryChangedReceiver != null) {
            getContext().unregisterReceiver(mBatteryChangedReceiver);
            mBatteryChangedReceiver = null;
        }
    }
}
