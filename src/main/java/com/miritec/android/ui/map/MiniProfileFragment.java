/*
 * Shows a compact card for one circle member, found by the id kept in the fragment arguments.
 * onCreateView loads the member from the circles manager, inflates the card and fills it through
 * invalidateUi, which refreshes the address lines through invalidateAddressUi and may request an
 * ETA from the active member to this member. Circle-update and instant-location broadcasts reach
 * invalidateData and reload the member. A refresh click sets mLocating and spins the update icon
 * until an instant-location broadcast for the same member id arrives, or until onResume finds no
 * request running for it. The buttons open messaging, history, add-place, navigation and the full
 * profile.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.w;
import com.belroria.android.c.R;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.eta.EtaRequester;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.data.map.MapLocation.AddressUpdateListener;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.history.HistoryLauncher;
import com.miritec.android.ui.members.MemberIntents;
import com.miritec.android.ui.messages.MessageThreadActivity;
import com.miritec.android.ui.places.AddPlaceLauncher;
import com.miritec.android.ui.premium.PremiumDialogs;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.LocationPermissionPrompt;
import com.miritec.android.utils.LocationUtils;
import com.miritec.android.utils.TimeFormatter;

/**
 * Mini profile for member
 */
public class MiniProfileFragment extends BaseFragment {

    /**
     * Arguments key for the member id, written by newInstance and read in onCreate, so a fragment
     * the system re-creates still knows its member.
     */
    private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";

    private TextView mNameView;
    TextView mAddress1View;
    private TextView mAddress2View;
    private TextView mDetailsView;
    private ImageView mUpdateLocationView;
    private TextView mMessageView;
    private TextView mAddPlaceView;
    private TextView mHistoryView;
    TextView mNavigationView;

    /**
     * True when this card's member id equals the circle's active member id; decided once in
     * onCreate. It shows address and refresh controls regardless of sharing, and hides the message
     * and navigation buttons.
     */
    private boolean mIsActiveMember;

    /** membr id stored in arguments - so this fragment contains right info after re-creation. */
    String mMemberId;
    FamilyMember mMember;

    /**
     * The member and active member locations used for the last ETA request. invalidateUi compares
     * them coordinate by coordinate so a new request goes out only after one side has moved.
     */
    private Location mMemberLastEtaLocation;
    private Location mActiveMemberLastEtaLocation;

    /**
     * True while an instant location request for this member is believed to be running;
     * invalidateAddressUi then shows the locating text instead of an address.
     */
    private boolean mLocating;

    private Animation mUpdateLocationAnimation;

    private final w<Integer> mEtaListener = new w<Integer>() {
        @Override
        public void onResponse(Integer etaSeconds, boolean cached) {
            // A response arriving after the fragment left the resumed state is dropped, so views
            // are not updated in the background.
            if (!isResumed()) return;
            // Rounds up to whole minutes, and a zero result counts as 1. Example: 90 seconds gives
            // ceil(1.5) = 2, shown as 2 minutes; 3600 seconds gives 60, which exceeds 59 and falls
            // back to the route label, as does -1.
            int etaMinutes = etaSeconds == 0 ? 1 : (int) Math.ceil(etaSeconds / 60f);
            if (etaSeconds == -1 || etaMinutes > 59) {
                mNavigationView.setText(R.string.route_all_caps);
            } else {
                mNavigationView.setText(String.format(getString(R.string.x_min_all_caps),
                        etaMinutes));
            }
        }
    };

    private View.OnClickListener mMiniProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Intent intent = MemberIntents.createProfileIntent(mActivity, mCirclesManager.getActiveCircleId(),
                    mMemberId, true);
            // SINGLE_TOP lets an existing profile activity on top of the stack receive the intent
            // instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActivity.startActivity(intent);
        }
    };


    private View.OnClickListener mLocationUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (LocationUtils.isLocationAvailable(mActivity)) {
                Analytics.track("actionbar-update");
                // startLocationUpdate must run before invalidateAddressUi so mLocating is already
                // true and the address line switches to the locating text at once.
                startLocationUpdate();
                invalidateAddressUi();
                InstantLocationService.requestLocation(mActivity, mMemberId, mCirclesManager.getActiveCircleId());
            } else {
                // Without location available, no request is sent; the permission prompt is shown
                // instead.
                LocationPermissionPrompt.show((Context) mActivity);
            }
        }
    };


    private View.OnClickListener mMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.track("actionbar-message");
            MessageThreadActivity.start(mActivity, mCirclesManager.getActiveCircleId(), mMember.getId(), true);
        }
    };

    private View.OnClickListener mAddPlaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.track("actionbar-addplace");
            if (mCirclesManager.getActiveCircle().canAddPlace()) {
                // Passes null when the member has no location, so the add-place screen opens
                // without a starting point.
                LatLng ll = mMember.location != null ? mMember.location.getPoint() : null;
                AddPlaceLauncher.start(mActivity, ll);
            }
            else {
                PremiumDialogs.create(mActivity).show();
            }
        }
    };

    private View.OnClickListener mHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.track("actionbar-history");
            HistoryLauncher.start(mActivity, mCirclesManager.getActiveCircleId(), mMember.getId());
        }
    };

    private View.OnClickListener mNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.track("actionbar-eta");
            LocationUtils.startNavigation(mActivity, mMember.location);
        }
    };

    private void invalidateMember() {
        TextUtils.isEmpty(mMemberId);

        // Re-reads the member on every call, so circle updates replace a stale copy. The UI is
        // refreshed only after onCreateView has bound the views (mNameView non-null) and while
        // resumed; from onCreateView itself this call just loads mMember.
        mMember = mCirclesManager.getMember(mMemberId);
        if (mMember != null && mNameView != null && isResumed()) {
            invalidateUi();
        }
    }

    /**
     * Requires mMember to be loaded. The address lines are filled for the active member, or for an
     * active member who shares location; everyone else gets both lines hidden.
     */
    final void invalidateAddressUi() {
        // Handle address info - always hide if member location is not active
        if (mIsActiveMember ||
                (mMember.getState() == FamilyMember.State.ACTIVE && mMember.features.shareLocation)) {
            mAddress1View.setVisibility(View.VISIBLE);
            mAddress2View.setVisibility(View.VISIBLE);
            if (mLocating) {
                mAddress1View.setText(R.string.locating);
                mAddress2View.setText("");
            } else if (!mMember.isAddressSpecified()) {
                mAddress2View.setText("");

                // Has valid location?
                if (mMember.hasValidLocation()) {
                    // Yes - but placemark has not been fetched yet
                    mAddress1View.setText(R.string.loading);

                    // Save current location
                    final MapLocation location = mMember.location;

                    // Start address update
                    mMember.location.startAddressUpdate(mActivity, new AddressUpdateListener() {
                        @Override
                        public void onAddressUpdate(String address) {
                            // Ignores a lookup that finished after the fragment paused or after a
                            // newer location replaced the one it was started for, so an outdated
                            // address never overwrites current data.
                            if (!isResumed() || !location.equals(mMember.location)) {
                                return;
                            }
                            if (mMember.isAddressSpecified()) {
                                // With the address now filled in, the second pass takes the
                                // address branch and shows both lines with the time of the last
                                // update.
                                invalidateAddressUi();
                            } else {
                                mAddress1View.setText(R.string.unknown_address);
                            }
                        }
                    });
                } else {
                    mAddress1View.setText(R.string.unknown_address);
                }
            } else {
                String address = mMember.getAddress1();
                mAddress1View.setText(address);

                // Second line joins the second address part with a relative time, for example the
                // address part, then a dash, then the time-ago text.
                mAddress2View.setText(mMember.getAddress2() + " - "
                                + TimeFormatter.getTimeAgo(mActivity, mMember.getLastLocationUpdate()));
            }
        } else {
            mAddress1View.setVisibility(View.INVISIBLE);
            mAddress2View.setVisibility(View.INVISIBLE);
        }
    }

    private void invalidateUi() {
        boolean showDetails;

        mNameView.setText(mMember.firstName);
        // Details text is hidden when the address lines carry the information. An active member
        // with sharing off gets the date sharing stopped. A stale member gets the reconnect
        // message with the issue status and last fix time, left empty when there is no location.
        // Any other state shows the details view with its existing text.
        if (mIsActiveMember ||
                (mMember.getState() == FamilyMember.State.ACTIVE && mMember.features.shareLocation)) {
            showDetails = false;

        } else if (mMember.getState() == FamilyMember.State.ACTIVE) {
            showDetails = true;

            mDetailsView.setText(
                    getString(R.string.location_sharing_turned_off_,
                    TimeFormatter.formatDate(mMember.features.shareOffTimestamp)));
        } else if (mMember.getState() == FamilyMember.State.STALE) {
            showDetails = true;

            String lastUpdateTime = "";
            if (mMember.location != null) lastUpdateTime = TimeFormatter.formatTime(mMember.location.getTime());
            mDetailsView.setText(
                    getString(R.string._ask_them_to_reconnect, mMember.issues.status, lastUpdateTime));
        } else {
            showDetails = true;
        }
        mDetailsView.setVisibility(showDetails ? View.VISIBLE : View.GONE);

        invalidateAddressUi();

        // The refresh icon appears only for the active member or a sharing member, and never while
        // the member is marked disconnected.
        boolean showUpdateLocation = (mIsActiveMember || mMember.features.shareLocation)
                && !mMember.issues.disconnected;
        mUpdateLocationView.setVisibility(showUpdateLocation ? View.VISIBLE : View.GONE);
        mHistoryView.setVisibility(mMember.isHistoryEnabled() ? View.VISIBLE : View.GONE);
        mNavigationView.setVisibility(!mIsActiveMember && mMember.showOnMap() && mMember.hasValidLocation()
                ? View.VISIBLE : View.GONE);

        // ETA - do that only if active member location or selected member has changed
        if (!mIsActiveMember && mMember.hasValidLocation()) {
            // Get latest active member location
            FamilyMember activeMember = mCirclesManager.getActiveMember();
            if (activeMember != null && activeMember.hasValidLocation()) {
                // Does the ETA request need to be updated?
                boolean show = false;
                if (mActiveMemberLastEtaLocation == null
                        || mMemberLastEtaLocation == null
                        || mActiveMemberLastEtaLocation.getLatitude() != activeMember.location.getLatitude()
                        || mActiveMemberLastEtaLocation.getLongitude() != activeMember.location.getLongitude()
                        || mMemberLastEtaLocation.getLatitude() != mMember.location.getLatitude()
                        || mMemberLastEtaLocation.getLongitude() != mMember.location.getLongitude()) {
                    show = true;
                }
                if (show) {
                    EtaRequester.requestEta(mActivity, activeMember.location, mMember.location,
                            mEtaListener);
                    // The pair is recorded when the request is sent, not when it answers, so a
                    // refresh before the response arrives does not send a duplicate.
                    mActiveMemberLastEtaLocation = activeMember.location;
                    mMemberLastEtaLocation = mMember.location;
                }
            }
        }
    }


    public static MiniProfileFragment newInstance(String memberId) {
        MiniProfileFragment fragment = new MiniProfileFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MEMBER_ID, memberId);
        fragment.setArguments(args);
        return fragment;
    }


    final void startLocationUpdate() {
        mLocating = true;
        // One full turn about the icon's centre (pivot 0.5 of its own width and height) every 1000
        // ms, at constant speed and repeating until stopLocationUpdate clears it.
        mUpdateLocationAnimation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mUpdateLocationAnimation.setDuration(1000);
        mUpdateLocationAnimation.setInterpolator(new LinearInterpolator());
        mUpdateLocationAnimation.setRepeatCount(Animation.INFINITE);
        mUpdateLocationView.startAnimation(mUpdateLocationAnimation);
    }

    private void stopLocationUpdate() {
        mLocating = false;
        // Clears the animation only if one was started, so calling this repeatedly, as onResume
        // may, is harmless.
        if (mUpdateLocationAnimation != null) {
            mUpdateLocationView.clearAnimation();
            mUpdateLocationAnimation = null;
        }
    }


    @Override
    protected String[] getActionListenerList() {
        return new String[] {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".instantlocationservice.updated"
        };
    }

    public String getMemberId() {
        return mMemberId;
    }

    @Override
    protected void invalidateData(Intent intent) {
        // A null intent or an empty action is ignored. Actions are matched by suffix, which leaves
        // out whatever prefix comes before it.
        final String action = intent == null ? null : intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
                invalidateMember();
            } else if (action.endsWith(".instantlocationservice.updated")) {
                if (intent.hasExtra(".instantlocationservice.updated.userId")) {
                    String userId = intent.getStringExtra(".instantlocationservice.updated.userId");
                    // The id match ignores case; only a result for this card's member stops the
                    // spinner and reloads the member so the new location and address appear.
                    if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(mMemberId)) {
                        stopLocationUpdate();

                        invalidateMember();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Arguments are expected to be set by newInstance()
        getArguments().containsKey(EXTRA_MEMBER_ID);
        if (getArguments() != null) {
            mMemberId = getArguments().getString(EXTRA_MEMBER_ID);
            mIsActiveMember = mCirclesManager.getActiveMember() != null
                    && TextUtils.equals(mCirclesManager.getActiveMember().id, mMemberId);
        }

        if (TextUtils.isEmpty(mMemberId)) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final ViewGroup view;

        invalidateMember();

        // A member missing from the active circle yields no view, and none of the view fields are
        // bound.
        if (mMember == null) {
            view = null;
        } else {
            view = (ViewGroup) inflater.inflate(R.layout.miniprofile, null);

            mNameView = (TextView) view.findViewById(R.id.name);
            mAddress1View = (TextView) view.findViewById(R.id.details_singleline_1);
            mAddress2View = (TextView) view.findViewById(R.id.details_singleline_2);
            mDetailsView = (TextView) view.findViewById(R.id.details);
            mUpdateLocationView = (ImageView) view.findViewById(R.id.update_location);
            mMessageView = (TextView) view.findViewById(R.id.message);
            mAddPlaceView = (TextView) view.findViewById(R.id.add_place);
            mHistoryView = (TextView) view.findViewById(R.id.history);
            mNavigationView = (TextView) view.findViewById(R.id.navigation);


            // Tapping anywhere on the card that is not a button opens the full profile.
            view.setOnClickListener(mMiniProfileClickListener);

            // Data
            invalidateUi();

            mUpdateLocationView.findViewById(R.id.update_location).setOnClickListener(
                    mLocationUpdateClickListener);

            // The message button is offered only for other members, and add-place only on the
            // active member's card.
            mMessageView.setVisibility(mIsActiveMember
                    ? View.GONE
                    : View.VISIBLE);
            mMessageView.setOnClickListener(mMessageClickListener);

            mAddPlaceView.setVisibility(mIsActiveMember
                    ? View.VISIBLE
                    : View.GONE);
            mAddPlaceView.setOnClickListener(mAddPlaceClickListener);
            mHistoryView.setOnClickListener(mHistoryClickListener);
            mNavigationView.setOnClickListener(mNavigationClickListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update view state in case update is going on
        if (InstantLocationService.isLocating(mMemberId)) {
            mLocating = true;
            startLocationUpdate();
        } else {
            stopLocationUpdate();
        }

        invalidateMember();
    }
}
