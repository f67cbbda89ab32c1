/*
 * Shows the active circle's members as a horizontal row of avatar views, with separate add-member,
 * live-advisor and smart-home tiles in the same scroll view. The base fragment routes the listed
 * broadcast actions into invalidateData. That method then patches changed avatars in place,
 * rebuilds the row, selects a member or clears the selection. rebuildCarousel reuses existing
 * avatar children by position, adds or removes views to match the member list, and resets the
 * scroll geometry that selectMember measures lazily to centre a chosen avatar. Tapping an avatar
 * opens either the invited-member dialog or the member's mini profile, and a flag-gated coach-mark
 * tour is attached once avatars exist.
 */
package com.miritec.android.ui.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.z;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.adt.AdtHomeManager;
import com.miritec.android.coachmarks.CoachMark;
import com.miritec.android.coachmarks.CoachMarkOverlayFlipper;
import com.miritec.android.coachmarks.CoachMarkShowListener;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.CobrandingResources;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.partner.CobrandingManager;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.swrve.SwrveFeatureFlags;
import com.miritec.android.ui.account.AddMemberLauncher;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.profile.MiniProfileLauncher;
import com.miritec.android.ui.family.InvitedMemberDialog;
import com.miritec.android.ui.onboarding.OnboardingAddCircleOverviewActivity;
import com.miritec.android.ui.premium.PremiumLauncher;
import com.miritec.android.ui.views.CarouselAvatarView;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.CallDialogFragment;
import com.miritec.android.utils.CallType;
import com.miritec.android.ui.smarthome.AdtHomeLauncher;
import com.miritec.android.ui.smarthome.SmartHomeLauncher;

import java.util.ArrayList;
import java.util.List;

public class MapCarouselFragment extends BaseFragment {

    /**
     * Last member list the row was built from; invalidateMembers compares the next list against it
     * position by position.
     */
    private List<FamilyMember> mMembers;
    /**
     * -1 marks the sizes as not yet read; buildImageViewForMember loads all four together on first
     * use.
     */
    private int mAvatarSize = -1;
    private int mItemMargin = -1;
    private int mStrokeSize = -1;
    private int mViewSize = -1;
    LinearLayout mCarousel;
    View mAddMemberView;
    private HorizontalScrollView mScrollView;

    /**
     * With no active circle an empty list is returned, so rebuildCarousel removes every avatar.
     */
    private List<FamilyMember> getMembers() {
        Circle circle = mCirclesManager.getActiveCircle();
        return circle != null ? circle.getFamilyMembers() : new ArrayList<FamilyMember>();
    }

    @Override
    protected String[] getActionListenerList() {
        // These are suffixes; invalidateData matches them with endsWith, so any prefix on the
        // action name is accepted.
        return new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH", ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".MainMapManager.ACTION_SELECT_MEMBER", ".MainMapManager.ACTION_CLEAR_SELECTION"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        // An update broadcast without the circle extra is ignored.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
            Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
            if (circle != null) {
                invalidateMembers(circle);
            }
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            invalidateCircle();
        } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
            String id = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
            if (!TextUtils.isEmpty(id)) {
                selectMember(id);
            }
        } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
            clearSelection();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the scroll view itself becomes the fragment's view, and
        // mCarousel inside it holds only avatar views.
        mScrollView = (HorizontalScrollView) inflater.inflate(R.layout.map_carousel, null);
        mCarousel = (LinearLayout) mScrollView.findViewById(R.id.carousel);
        mAddMemberView = mScrollView.findViewById(R.id.add_member);
        mAddMemberView.setOnClickListener(mAddMemberClickListener);

        CobrandingResources resources = CobrandingManager.getInstance(getActivity()).getResources();
        View liveAdvisor = mScrollView.findViewById(R.id.live_advisor);
        // Missing cobranding resources count as enabled; otherwise the resource flag decides, and
        // a disabled tile keeps its layout visibility and gets no listener.
        if (resources == null || resources.liveAdvisorEnabled) {
            liveAdvisor.setVisibility(View.VISIBLE);
            liveAdvisor.setOnClickListener(mAdvisorClickListener);
        }

        View smartHomeView = mScrollView.findViewById(R.id.smart_home);
        if (AdtHomeManager.getInstance(mActivity).isEnabled()) {
            smartHomeView.setOnClickListener(mAdtHomeClickListener);
            smartHomeView.setVisibility(View.VISIBLE);
        }

        return mScrollView;
    }

    /*
    * Forcing a rebuild on resume
    */
    @Override
    public void onResume() {
        super.onResume();
        rebuildCarousel();
    }

    /**
     * Walks members (i) and existing children (j) together: each child is rebound to the member at
     * the same index, extra members get new views appended, and extra children are removed. With 3
     * members and 5 children, indexes 0 to 2 are rebound, then index 3 is removed twice, leaving 3
     * avatars.
     */
    protected void rebuildCarousel() {
        mMembers = getMembers();
        // The child count may change, so the geometry that selectMember cached must be measured
        // again.
        mCalculated = false;

        int membersSize = mMembers != null ? mMembers.size() : 0;
        int children = mCarousel.getChildCount();

        int i = 0;
        int j = 0;
        while (i < membersSize || j < children) {
            if (i < membersSize) {
                FamilyMember member = mMembers.get(i);

                CarouselAvatarView view;
                if (j < children) {
                    view = (CarouselAvatarView) mCarousel.getChildAt(j);
                } else {
                    view = buildImageViewForMember(member, i);
                }

                view.setFamilyMember(member);
                view.setOnClickListener(mFamilyClickListener);
                // Selection is taken from the map manager's selected member id, so a rebuild keeps
                // the highlight.
                view.setSelected(TextUtils.equals(member.id, MainMapManager.getSelectedMemberId()));

                if (j >= children) {
                    mCarousel.addView(view);
                }
            } else {
                // Removing shifts later children left, so j and children step back and the next
                // pass removes the child now at the same index.
                mCarousel.removeViewAt(j);
                j--;
                children--;
            }
            j++;
            i++;
        }

        // Coach marks need at least one avatar to point at.
        if (membersSize > 0) {
            initCoachMarkOverlay();
        }
    }

    /**
     * Switching circles drops the highlight before rebuilding, so no avatar from the old circle
     * stays selected.
     */
    private void invalidateCircle() {
        mCalculated = false;
        clearSelection();
        rebuildCarousel();
    }

    /**
     * Does nothing until a first build has set mMembers. When the stored list, the new list and
     * the child count all match, an avatar whose member id is unchanged is refreshed only if its
     * state or location sharing changed; an id mismatch or any count difference leads to
     * rebuildCarousel.
     */
    private void invalidateMembers(Circle circle) {
        List<FamilyMember> members = circle.getFamilyMembers();
        if (mMembers != null) {
            int prevMembersSize = mMembers.size();
            int membersSize = members.size();
            if (prevMembersSize == membersSize && membersSize == mCarousel.getChildCount()) {
                for (int i = 0; i < membersSize; i++) {
                    FamilyMember prev = mMembers.get(i);
                    FamilyMember current = members.get(i);
                    if (TextUtils.equals(prev.getId(), current.getId())) {
                        if (prev.getState() != current.getState() ||
                                prev.features.shareLocation != current.features.shareLocation) {
                            ((CarouselAvatarView) mCarousel.getChildAt(i)).setFamilyMember(current);
                        }
                    } else {
                        rebuildCarousel();
                    }
                }
                // Later comparisons run against this new list.
                mMembers = members;
            } else {
                rebuildCarousel();
            }
        }
    }

    /**
     * Only avatar children are deselected, and the cached geometry is left as it is.
     */
    protected void clearSelection() {
        int children = mCarousel.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = mCarousel.getChildAt(i);
            if (child instanceof CarouselAvatarView) {
                child.setSelected(false);
            }
        }
    }

    private View.OnClickListener mAddMemberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens while the current member is unknown; admins go to add-member for the
            // active circle.
            FamilyMember me = getCirclesManager().getMe();
            if (me != null) {
                if (me.isAdmin()) {
                    Analytics.trackEvent("member-list-add", new Object[0]);
                    AddMemberLauncher.launch(mActivity, mCirclesManager.getActiveCircleId());
                } else {
                    z builder = new z(mActivity);
                    builder.a(R.string.adding_members).b(R.string.add_member_body);
                    // For non-admins, the listener given with the create_circle string launches
                    // the onboarding flow for adding a new circle.
                    builder.a(R.string.create_circle, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OnboardingAddCircleOverviewActivity.launch(mActivity);
                        }
                    });
                    builder.b(R.string.btn_cancel, null);
                    builder.b();
                }
            }
        }
    };

    final View.OnClickListener mFamilyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapCarouselFragment.this.onClick((CarouselAvatarView) v);
        }
    };

    /**
     * The avatar's stored member id is looked up again in the circles manager. Invited members get
     * the invited-member dialog, while other members are selected on the map before their mini
     * profile opens.
     */
    protected void onClick(CarouselAvatarView carouselAvatar) {
        String memberId = carouselAvatar.getFamilyMemberId();
        FamilyMember member = getCirclesManager().getMemberById(memberId);
        String circleId = getCirclesManager().getActiveCircleId();

        if (member.getState() == FamilyMember.State.INVITED) {
            InvitedMemberDialog.show(mActivity.getSupportFragmentManager(), circleId, member.getId());
        } else {
            Analytics.trackEvent("mini-profile-gallery", new Object[0]);
            MainMapManager.selectMember(mActivity, member.getId());
            MiniProfileLauncher.launch(mActivity, getFragmentManager());
        }
    }

    /**
     * Avatars are square, sized as avatar plus stroke on both sides, with the item margin on the
     * left. For example, a 48 px avatar and a 2 px stroke give a 52 × 52 view.
     */
    protected CarouselAvatarView buildImageViewForMember(FamilyMember member, int position) {
        if (mAvatarSize == -1 || mItemMargin == -1 || mStrokeSize == -1 || mViewSize == -1) {
            mAvatarSize = getResources().getDimensionPixelSize(R.dimen.grape_map_avatar);
            mItemMargin = getResources().getDimensionPixelSize(R.dimen.grape_carousel_item_margin);
            mStrokeSize = getResources().getDimensionPixelSize(R.dimen.grape_map_avatar_stroke);
            mViewSize = mAvatarSize + mStrokeSize * 2;
        }
        CarouselAvatarView view = new CarouselAvatarView(getActivity());
        view.setPosition(position);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mViewSize, mViewSize);
        params.leftMargin = mItemMargin;

        view.setLayoutParams(params);
        view.setFamilyMember(member);

        return view;
    }

    private View.OnClickListener mAdvisorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Premium circles go straight to the call dialog; other circles see an intro popup
            // with a learn-more link to premium and a close button.
            Circle circle = mCirclesManager.getActiveCircle();
            if (circle != null) {
                if (circle.isPremium()) {
                    showCallDialog();
                } else {
                    final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.live_advisor_intro_popup);
                    TextView text = (TextView) dialog.findViewById(R.id.limitation);
                    CobrandingResources resources = CobrandingManager.getInstance(mActivity.getApplicationContext()).getResources();
                    // Without cobranding resources, the limitation text stays as the layout sets
                    // it.
                    if (resources != null) {
                        text.setText(resources.liveAdvisorLimitation);
                    }
                    dialog.findViewById(R.id.btn_learn_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // After dismissing, the listener is cleared, so a second tap before
                            // the popup closes does nothing.
                            v.setOnClickListener(null);
                            PremiumLauncher.launch(mActivity, true);
                            Analytics.trackEvent("advisor-learnmore", new Object[0]);
                        }
                    });
                    dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            v.setOnClickListener(null);
                            Analytics.trackEvent("advisor-close", new Object[0]);
                        }
                    });
                    dialog.show();
                    Analytics.trackEvent("advisor-popup", new Object[0]);
                }
            }
        }
    };

    private View.OnClickListener mAdtHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.trackEvent("Myhome", new Object[0]);
            // ADT-enabled homes open the ADT launcher; all others open the generic smart-home
            // launcher.
            if(AdtHomeManager.getInstance(mActivity).isAdtEnabled()) {
                AdtHomeLauncher.launch(mActivity);
            } else {
                SmartHomeLauncher.launch(mActivity);
            }
        }
    };

    final void showCallDialog() {
        final int title = R.string.live_advisor_title;
        final CallDialogFragment newFragment = CallDialogFragment.newInstance(title, CallType.LIVE_ADVISOR);
        newFragment.show(getFragmentManager(), "callDialog");
    }

    /**
     * Cached row geometry for selectMember; mCalculated false forces it to be measured again on
     * the next selection.
     */
    boolean mCalculated = false;
    boolean mDontScroll = false;
    int mScrollCenter = 0;
    int mChildSize = 0;
    int mHalfChild = 0;
    int mNumberChildren = 0;
    CoachMark mCoachMarkOverlay;
    boolean mCoachMarkInitialized;

    /**
     * Geometry is measured once and reused until rebuildCarousel resets mCalculated, including
     * the child count used by the loop. Spacing comes from the left offsets of the first two
     * children, so it includes the item margin.
     */
    protected void selectMember(String memberId) {
        if (!mCalculated) {
            mCalculated = true;
            mNumberChildren = mCarousel.getChildCount();
            // At least three children are needed; with one or two the row is never scrolled.
            if (mNumberChildren > 2) {
                int firstChildLeft = mCarousel.getChildAt(0).getLeft();
                mChildSize = mCarousel.getChildAt(1).getLeft() - firstChildLeft;
                int totalChildrenSize = mChildSize * mNumberChildren;
                int scrollViewSize = mScrollView.getWidth();
                // With 60 px spacing and 8 children, the total is 480 px. In a 400 px wide view
                // that enables scrolling, with a centre of 200 and a half child of 30.
                mDontScroll = totalChildrenSize <= scrollViewSize;
                mScrollCenter = scrollViewSize / 2;
                mHalfChild = mChildSize / 2;
            } else {
                mDontScroll = true;
            }
        }
        boolean found = false;
        for (int i = 0; i < mNumberChildren; i++) {
            View child = mCarousel.getChildAt(i);
            if (child instanceof CarouselAvatarView) {
                CarouselAvatarView avatar = (CarouselAvatarView) child;
                if (TextUtils.equals(avatar.getFamilyMemberId(), memberId)) {
                    if (!mDontScroll) {
                        int childLeft = avatar.getLeft();
                        // Centres the chosen avatar: a child at left 330 scrolls to 330 + 30 − 200
                        // = 160. A child left of the centre resets the row to its start.
                        if (childLeft > mScrollCenter) {
                            mScrollView.smoothScrollTo(childLeft + mHalfChild - mScrollCenter, 0);
                        } else {
                            mScrollView.smoothScrollTo(0, 0);
                        }
                    }
                    avatar.setSelected(true);
                    found = true;
                } else {
                    avatar.setSelected(false);
                }
            }
        }
        // When no avatar matches the id, every avatar is deselected.
        if (!found) {
            clearSelection();
        }
    }

    /**
     * Runs only when the feature flag is on. The work is posted to the flipper so it reads
     * children after layout. It builds the tour at most once per fragment, and only when no
     * overlay is already showing and at least one avatar exists.
     */
    private void initCoachMarkOverlay() {
        if (SwrveFeatureFlags.isEnabled(SwrveFeature.MapCoachMarksEnable)) {
            final CoachMarkOverlayFlipper flipper = (CoachMarkOverlayFlipper) mActivity.findViewById(R.id.coachmarks);
            flipper.post(new Runnable() {
                @Override
                public void run() {
                    final int count = mCarousel.getChildCount();
                    if (!mCoachMarkInitialized && !flipper.isOverlayShowing() && count > 0) {
                        mCoachMarkInitialized = true;
                        mCoachMarkOverlay = new CoachMark(mActivity);
                        mCoachMarkOverlay.setOnShowListener(new CoachMarkShowListener() {
                            @Override
                            public void onShow(CoachMark coachMark) {
                                Analytics.trackEvent("coachmark-1", new Object[0]);
                            }
                        });
                        for (int i = 0; i < count; i++) {
                            View child = mCarousel.getChildAt(i);
                            // Exactly one mark carries the text: the second avatar when there are
                            // two or more, otherwise the add-member tile below.
                            if (i == 1) {
                                mCoachMarkOverlay.addCoachMark(child, R.string.add_or_locate_anyone_);
                            } else {
                                mCoachMarkOverlay.addCoachMark(child);
                            }
                        }
                        if (count == 1) {
                            mCoachMarkOverlay.addCoachMark(mAddMemberView, R.string.add_or_locate_anyone_);
                        } else {
                            mCoachMarkOverlay.addCoachMark(mAddMemberView);
                        }
                        flipper.showCoachMark(mCoachMarkOverlay, 0);
                    }
                }
            });
        }
    }
}
