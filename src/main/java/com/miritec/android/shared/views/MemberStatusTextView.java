package com.miritec.android.shared.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.location.LocationController;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.utils360.CustomTypefaceSpan;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Two-part member status, refreshed when location, state, issues or transit change. Times show
 * as the clock time (since) or relative to now (last updated).
 */
public class MemberStatusTextView extends TextView {

    Context mContext;
    FamilyMember mMember;

    private Object mPrimaryColorTextSpan;
    private Object mRegularTextSpan;
    private Object mSecondaryColorTextSpan;
    private Object mSizeTextSpan;

    private Disposable mSubscription;

    /**
     * Runs when an address lookup started by stateActive finishes, and re-renders from the current
     * member.
     */
    private final MapLocation.AddressUpdateListener mAddressUpdateListener = new MapLocation.AddressUpdateListener() {
        @Override
        public void onAddressUpdate(String address) {
            if (mMember == null) {
                return;
            }
            if (mMember.isAddressSpecified()) {
                stateActive();
            } else if (mMember.isInTransit()) {
                setStatus(mContext.getString(R.string.in_transit));
            } else {
                setStatus(R.string.unknown_address);
            }
        }
    };

    public MemberStatusTextView(Context context) {
        super(context);
        init(context);
    }

    public MemberStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemberStatusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The first line gets the primary colour. Everything from the first newline on gets the
     * regular typeface and secondary colour. E.g. "At Home\nSince 9am" (17 chars) is primary over
     * 0-7 and secondary over 7-17. Without a newline the whole text is primary.
     */
    private SpannableString applyStyle(String text) {
        SpannableString spannable = new SpannableString(text);

        int length = text.length();
        int firstLineBreakIndex = text.indexOf("\n");
        int firstLineBreakLength = firstLineBreakIndex;
        if (firstLineBreakLength == -1) {
            firstLineBreakLength = length;
        }

        spannable.setSpan(mSizeTextSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(mPrimaryColorTextSpan, 0, firstLineBreakLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (firstLineBreakIndex != -1) {
            spannable.setSpan(mRegularTextSpan, firstLineBreakLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(mSecondaryColorTextSpan, firstLineBreakLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    private void init(Context context) {
        mContext = context;

        mRegularTextSpan = new CustomTypefaceSpan("", Typeface.DEFAULT);
        mSizeTextSpan = new AbsoluteSizeSpan(DensityUtils.dpToPx(mContext, 16));
        mPrimaryColorTextSpan = new ForegroundColorSpan(Color.parseColor("#3E3E3E"));
        mSecondaryColorTextSpan = new ForegroundColorSpan(Color.parseColor("#929393"));
    }

    private void invalidateFamilyMember() {
        if (mMember == null) {
            setStatus("");
        } else {
            boolean isMe = TextUtils.equals(mMember.id, SessionManager.getInstance(mContext).getUserId());
            FamilyMember.State memberState = mMember.getState();
            // The signed-in user counts as active whatever their state. States other than active
            // and stale leave the text unchanged.
            if (isMe || (memberState == FamilyMember.State.ACTIVE)) {
                if (mMember.features.shareLocation) {
                    stateActive();
                } else {
                    statePaused();
                }
            } else if (memberState == FamilyMember.State.STALE) {
                stateStale();
            }
        }
    }

    private void invalidateSubscription() {
        unsubscribeIfSubscribed();

        if (mMember != null) {
            mSubscription = ApiProvider.getInstance(mContext).observeMember(mMember).filter(new Predicate<MemberChangeStream.ApiResult<FamilyMember>>() {
                @Override
                public boolean test(MemberChangeStream.ApiResult<FamilyMember> result) {
                    FamilyMember oldMember = result.getPrevious();
                    FamilyMember newMember = result.getData();
                    // Passes only changes that alter the status. The references differ, so at most
                    // one is null. The XOR handles that case first, so the later checks never
                    // dereference null.
                    return (oldMember != newMember) && ((oldMember == null) ^ (newMember == null)
                            || !LocationController.isSameLocation(newMember.location, oldMember.location)
                            || oldMember.getState() != newMember.getState()
                            || !DensityUtils.areEqual(newMember.issues, oldMember.issues)
                            || oldMember.isInTransit() != newMember.isInTransit());
                }
            }).subscribe(new Consumer<MemberChangeStream.ApiResult<FamilyMember>>() {
                @Override
                public void accept(MemberChangeStream.ApiResult<FamilyMember> result) {
                    privateSetFamilyMember(result.getData());
                }
            });
        }
    }

    final void privateSetFamilyMember(FamilyMember member) {
        mMember = member;

        invalidateFamilyMember();
    }

    private void setStatus(int resId) {
        setStatus(mContext.getString(resId));
    }

    private void setStatus(String status) {
        // Empty or null text skips styling. A zero-length SPAN_EXCLUSIVE_EXCLUSIVE span is
        // rejected, and SpannableString throws on null.
        if (!TextUtils.isEmpty(status)) {
            setText(applyStyle(status));
        } else {
            setText(status);
        }
    }

    final void stateActive() {
        // With an address, the first line is the place, in-transit or formatted address1. If none
        // applies it is omitted, leaving one primary-coloured block. The last line is the "since"
        // time, or address2 and the last update when placeSince is -1.
        if (mMember.isAddressSpecified()) {
            StringBuilder builder = new StringBuilder();

            String placeName = mMember.getPlaceName();
            if (!TextUtils.isEmpty(placeName)) {
                builder.append(mContext.getString(R.string.at_place_name, placeName)).append("\n");
            } else if (mMember.isInTransit()) {
                builder.append(mContext.getString(R.string.in_transit)).append("\n");
            } else if (!TextUtils.isEmpty(mMember.getAddress1())) {
                builder.append(mMember.getAddress1()).append("\n");
            }

            long placeSince = mMember.getPlaceSince();
            if (placeSince != -1) {
                builder.append(mContext.getString(R.string.since_time, DateUtils.formatDateTime(mContext, placeSince * 1000L, DateUtils.FORMAT_SHOW_TIME)));
            } else {
                builder.append(mMember.getAddress2()).append(" - ").append(relativeTime(mMember.getLastLocationUpdate()));
            }

            setStatus(builder.toString());
        } else {
            // No address yet: show loading or unknown, and start a lookup whose listener
            // re-renders.
            String statusString = "";
            if (mMember.isInTransit()) {
                statusString += mContext.getString(R.string.in_transit) + "\n";
            }

            if (mMember.hasValidLocation()) {
                statusString += mContext.getString(R.string.loading);
            } else {
                statusString += mContext.getString(R.string.unknown_address);
            }

            if (mMember.hasValidLocation()) {
                mMember.location.requestAddress(mContext, mAddressUpdateListener);
            }

            setStatus(statusString);
        }
    }

    private void statePaused() {
        StringBuilder statusString = new StringBuilder();
        statusString.append(mContext.getString(R.string.location_paused)).append("\n");
        statusString.append(mContext.getString(R.string.last_updated_x, relativeTime(mMember.features.shareOffTimestamp)));
        setStatus(statusString.toString());
    }

    private void stateStale() {
        // Default text for issue types not listed below.
        int staleCode = R.string.no_network_phone_off;
        switch (mMember.issues.type) {
            case BACKGROUND_REFRESH_OFF:
            case LOCATION_SERVICES_OFF:
                staleCode = R.string.gps_turned_off;
                break;
            case LOGGED_OUT:
                staleCode = R.string.logged_out;
                break;
        }

        StringBuilder statusString = new StringBuilder();
        statusString.append(mContext.getString(staleCode));

        // The last-updated line is added only when a timestamp exists.
        if (mMember.getLastLocationUpdate() > 0) {
            statusString.append("\n").append(mContext.getString(R.string.last_updated_x, relativeTime(mMember.getLastLocationUpdate())));
        }

        setStatus(statusString.toString());
    }

    private void unsubscribeIfSubscribed() {
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
    }

    /** A time in seconds since the epoch, as "5 minutes ago". */
    private CharSequence relativeTime(long seconds) {
        return DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public void setIsSingleLine(boolean singleLine) {
        setSingleLine(singleLine);
    }

    public boolean hasFamilyMember() {
        return mMember != null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Updates follow window focus while attached. Losing focus unsubscribes and
        // regaining it resubscribes.
        if (hasWindowFocus) {
            invalidateSubscription();
        } else {
            unsubscribeIfSubscribed();
        }
    }

    public void setFamilyMember(FamilyMember member) {
        privateSetFamilyMember(member);
        invalidateSubscription();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hasWindowFocus()) {
            invalidateSubscription();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unsubscribeIfSubscribed();
        super.onDetachedFromWindow();
    }
}
