/*
 * Shows the members of the circle from mCirclesManager.a() as a horizontally scrolling gallery on
 * the map, with extra tiles: an advisor tile, an ADT home tile when d.a(mActivity).b() is true,
 * and an add-member tile. Broadcast actions arrive through invalidateData. A circle switch
 * rebuilds the gallery, a circle update patches or rebuilds it, and other actions select, clear,
 * show or hide it. getMembers records the list it returns in mCurFamilyList, which later updates
 * are compared against. selectMember caches child spacing on its first call until the circle
 * switches.
 */
package com.miritec.android.ui.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.a.d;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.FamilyMember$State;
import com.miritec.android.partner.f;
import com.miritec.android.ui.a.a;
import com.miritec.android.ui.a.i;
import com.miritec.android.ui.base.FamilyGalleryFragment;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.c.ay;
import com.miritec.android.ui.d.j;
import com.miritec.android.ui.members.k;
import com.miritec.android.ui.onboarding.OnboardingAddCircleOverviewActivity;
import com.miritec.android.ui.premium.z;
import com.miritec.android.ui.views.GalleryMemberView;
import com.miritec.android.ui.views.GalleryTextIconView;
import com.miritec.android.ui.views.StatefulAvatarView;
import com.miritec.android.utils.ai;
import com.miritec.android.utils.n;

import java.util.ArrayList;
import java.util.List;

public class MapFamilyGalleryFragment extends FamilyGalleryFragment {
    /**
     * setGalleryVisibility sends this action with the package name as prefix, and invalidateData
     * matches it by suffix.
     */
    private static final String ACTION_SET_VISIBILITY = ".FamilyGalleryFragment.ACTION_SET_VISIBILITY";
    private static final String EXTRA_IS_VISIBLE = "EXTRA_IS_VISIBLE";
    public static final String LOG_TAG = "MapFamilyGalleryFragment";
    private View mAdtView;
    private View mAdvisorView;
    /**
     * Premium circles go straight to the call dialog. Other circles get a translucent intro dialog
     * whose buttons close it; learn-more also hands a PendingIntent to z.a. Nothing happens when
     * a() returns no circle.
     */
    private View.OnClickListener mAdvisorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Circle circle = MapFamilyGalleryFragment.this.mCirclesManager.a();
            if (circle != null) {
                if (circle.isPremium()) {
                    MapFamilyGalleryFragment.this.showCallDialog();
                } else {
                    final Dialog dialog = new Dialog(MapFamilyGalleryFragment.this.mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.live_advisor_intro_popup);
                    // When f.b is true for the activity, the limitation text is replaced with the
                    // partner wording.
                    if (f.b(MapFamilyGalleryFragment.this.mActivity)) {
                        ((TextView) dialog.findViewById(R.id.limitation)).setText(R.string.partner_live_advisor_limitation);
                    }
                    dialog.findViewById(R.id.btn_learn_more).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The listener is removed after the first tap, so further taps on this
                            // button do nothing while the dialog is still closing.
                            v.setOnClickListener(null);
                            Bundle bundle = com.miritec.android.utils.j.b(R.string.live_advisor_title, n.LIVE_ADVISOR);
                            // The PendingIntent wraps an intent from
                            // MainFragmentActivity.createIntent for the j class and the bundle
                            // built from the title and LIVE_ADVISOR. Both use the application
                            // context rather than the activity.
                            Intent intent = MainFragmentActivity.createIntent(MapFamilyGalleryFragment.this.getActivity().getApplicationContext(), com.miritec.android.utils.j.class, bundle);
                            PendingIntent pendingIntent = PendingIntent.getActivity(MapFamilyGalleryFragment.this.getActivity().getApplicationContext(), 0, intent, 67108864);
                            z.a(MapFamilyGalleryFragment.this.mActivity.getSupportFragmentManager(), pendingIntent);
                            ai.a("advisor-learnmore", new Object[0]);
                        }
                    });
                    dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            v.setOnClickListener(null);
                            ai.a("advisor-close", new Object[0]);
                        }
                    });
                    dialog.show();
                    ai.a("advisor-popup", new Object[0]);
                }
            }
        }
    };
    private View mAddMemberView;
    /**
     * Admins go to ui.account.n.a with the circle id from c(). Any other member gets a dialog
     * titled adding_members whose positive button calls OnboardingAddCircleOverviewActivity.a and
     * whose negative button only closes it. When e() returns no user the tap is ignored.
     */
    private View.OnClickListener mAddMemberClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            FamilyMember user = getCirclesManager().e();
            if (user != null) {
                if (user.isAdmin()) {
                    ai.a("member-list-add", new Object[0]);
                    com.miritec.android.ui.account.n.a(MapFamilyGalleryFragment.this.mActivity.getSupportFragmentManager(), MapFamilyGalleryFragment.this.mCirclesManager.c());
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MapFamilyGalleryFragment.this.mActivity);
                builder.setTitle(R.string.adding_members).setMessage(R.string.add_member_body);
                builder.setPositiveButton(R.string.create_circle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OnboardingAddCircleOverviewActivity.a(MapFamilyGalleryFragment.this.mActivity);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.show();
            }
        }
    };
    /**
     * Opens a.a when d.a(mActivity).c() is true and i.a otherwise, both on the activity's support
     * fragment manager.
     */
    private View.OnClickListener mAdtHomeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ai.a("Myhome", new Object[0]);
            if (d.a(MapFamilyGalleryFragment.this.mActivity).c()) {
                a.a(MapFamilyGalleryFragment.this.mActivity.getSupportFragmentManager());
            } else {
                i.a(MapFamilyGalleryFragment.this.mActivity.getSupportFragmentManager());
            }
        }
    };
    /**
     * While this is null, doInvalidateActiveCircleUpdate ignores circle updates. It is set to null
     * before the full rebuilds that follow a circle switch or a change in membership.
     */
    private List<FamilyMember> mCurFamilyList;
    private List<View> mExtraViews;
    private HorizontalScrollView mScrollView;
    private View mView;
    /**
     * Layout cache for selectMember. mCalculated marks it filled, mChildSize is the left-edge
     * distance between the first two children, mHalfChild is half of that, and mScrollCenter is
     * half the scroll view width. mDontScroll is true when the whole row fits.
     * doInvalidateCircleChange resets mCalculated so the next selection measures again.
     */
    boolean mCalculated = false;
    boolean mDontScroll = false;
    int mScrollCenter = 0;
    int mChildSize = 0;
    int mHalfChild = 0;
    int mNumberChildren = 0;

    /**
     * The gallery shows itself for true and becomes GONE for false. A broadcast missing the extra
     * counts as false.
     */
    public static void setGalleryVisibility(Context context, boolean isVisible) {
        Intent i = new Intent(context.getPackageName() + ACTION_SET_VISIBILITY);
        i.putExtra(EXTRA_IS_VISIBLE, isVisible);
        context.sendBroadcast(i);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the view, which must contain a HorizontalScrollView with the
        // family_gallery id. Extra views are added to the list in order: advisor, optional ADT
        // home, then add member.
        this.mView = super.onCreateView(inflater, container, savedInstanceState);
        this.mScrollView = (HorizontalScrollView) this.mView.findViewById(R.id.family_gallery);
        this.mAdvisorView = GalleryTextIconView.getAdvisorView(this.mActivity);
        this.mAddMemberView = GalleryTextIconView.getAddMemberView(this.mActivity);
        this.mAddMemberView.setOnClickListener(this.mAddMemberClickListener);
        this.mAdvisorView.setOnClickListener(this.mAdvisorClickListener);
        this.mExtraViews = new ArrayList<>();
        this.mExtraViews.add(this.mAdvisorView);
        if (d.a(this.mActivity).b()) {
            this.mAdtView = GalleryTextIconView.getAdtHomeView(this.mActivity);
            this.mAdtView.setOnClickListener(this.mAdtHomeClickListener);
            this.mExtraViews.add(this.mAdtView);
        }
        this.mExtraViews.add(this.mAddMemberView);
        return this.mView;
    }

    /**
     * Returns a one-element list holding the member selected through MainMapManager. It returns
     * null, not an empty list, when nothing is selected or when f returns null for that id.
     */
    public List<FamilyMember> getSelectedMembers() {
        if (MainMapManager.isMemberSelected()) {
            FamilyMember member = getCirclesManager().f(MainMapManager.getSelectedMemberId());
            if (member != null) {
                List<FamilyMember> members = new ArrayList<>();
                members.add(member);
                return members;
            }
        }
        return null;
    }

    protected List<FamilyMember> getMembers() {
        Circle circle = this.mCirclesManager.a();
        // With no circle an empty list is both returned and recorded in mCurFamilyList.
        this.mCurFamilyList = circle != null ? circle.getFamilyMembers() : new ArrayList<>();
        return this.mCurFamilyList;
    }

    protected List<View> getExtraViews() {
        return this.mExtraViews;
    }

    /**
     * ACTIVE members are selected on the map and ay.a is opened. INVITED members open j.a with the
     * circle and member ids. Any other state opens k.a with those ids and true.
     */
    protected void doClick(GalleryMemberView galleryMemberView) {
        FamilyMember familyMember = galleryMemberView.getFamilyMember();
        String circleId = getCirclesManager().c();
        if (familyMember.getState() == FamilyMember$State.ACTIVE) {
            ai.a("mini-profile-gallery", new Object[0]);
            MainMapManager.selectMember(this.mActivity, familyMember.getId());
            ay.a(this.mActivity, getFragmentManager());
        } else if (familyMember.getState() == FamilyMember$State.INVITED) {
            j.a(this.mActivity.getSupportFragmentManager(), circleId, familyMember.getId());
        } else {
            k.a(this.mActivity.getSupportFragmentManager(), circleId, familyMember.id, true);
        }
    }

    protected void invalidateData(Intent intent) {
        super.invalidateData(intent);
        String action = intent.getAction();
        // Actions are compared by suffix because senders such as setGalleryVisibility prefix them
        // with the package name.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
            Circle circle = (Circle) intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
            // An update broadcast without a circle extra is ignored.
            if (circle != null) {
                doInvalidateActiveCircleUpdate(circle);
            }
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            doInvalidateCircleChange();
        } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
            String selectedMemberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
            // A select broadcast with an empty or missing member id changes nothing.
            if (!TextUtils.isEmpty(selectedMemberId)) {
                selectMember(selectedMemberId);
            }
        } else if (action.endsWith(ACTION_SET_VISIBILITY)) {
            boolean shouldSetVisible = intent.getBooleanExtra(EXTRA_IS_VISIBLE, false);
            if (shouldSetVisible) {
                getView().setVisibility(View.VISIBLE);
            } else {
                getView().setVisibility(View.GONE);
            }
        } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
            clearSelection();
        }
    }

    // Updates member views in place; rebuilds the gallery when members were added, removed or changed state.
    private void doInvalidateActiveCircleUpdate(Circle newCircle) {
        List<FamilyMember> newFamilyList = newCircle.getFamilyMembers();
        // Nothing is compared until getMembers has filled mCurFamilyList.
        if (this.mCurFamilyList != null) {
            boolean newListSameSize = newFamilyList.size() == this.mCurFamilyList.size();
            for (FamilyMember newMember : newFamilyList) {
                boolean memberFound = false;
                for (FamilyMember oldMember : this.mCurFamilyList) {
                    // For a member already present, its StatefulAvatarView is found by id. A
                    // changed state or shareLocation flag rebuilds the whole gallery and returns
                    // at once, without clearing mCurFamilyList; otherwise the view just receives
                    // the new member object. Example: a member going from INVITED to ACTIVE
                    // triggers invalidateMembers.
                    if (TextUtils.equals(newMember.getId(), oldMember.getId())) {
                        for (int k = 0; k < this.mContainer.getChildCount(); k++) {
                            if (this.mContainer.getChildAt(k) instanceof StatefulAvatarView) {
                                StatefulAvatarView memberView = (StatefulAvatarView) this.mContainer.getChildAt(k);
                                FamilyMember member = memberView.getFamilyMember();
                                if (member != null && TextUtils.equals(member.getId(), newMember.getId())) {
                                    if (newMember.getState() != member.getState() || newMember.features.shareLocation != member.features.shareLocation) {
                                        invalidateMembers();
                                        return;
                                    } else {
                                        memberView.setFamilyMember(newMember);
                                        break;
                                    }
                                }
                            }
                        }
                        memberFound = true;
                        break;
                    }
                }
                // A member missing from the old list, or any difference in list size, clears
                // mCurFamilyList and rebuilds. With old size 3 and new size 4, this happens right
                // after the first new member is checked.
                if (!memberFound || !newListSameSize) {
                    this.mCurFamilyList = null;
                    invalidateMembers();
                    return;
                }
            }
        }
    }

    /**
     * On a circle switch the old list and the layout cache are dropped, and the selection is
     * cleared before the gallery is rebuilt.
     */
    private void doInvalidateCircleChange() {
        this.mCurFamilyList = null;
        this.mCalculated = false;
        clearSelection();
        invalidateMembers();
    }

    protected void invalidateMembers() {
        super.invalidateMembers();
    }

    /**
     * Shows the gallery and, for a non-null member, selects it 500 ms later through the view's
     * queue. selectMember reads child left edges and caches them on its first call, and those
     * edges need laid-out children.
     */
    public void doOnMapVisible(final FamilyMember member) {
        this.mView.setVisibility(View.VISIBLE);
        if (member != null) {
            this.mView.postDelayed(new Runnable() {
                public void run() {
                    MapFamilyGalleryFragment.this.selectMember(member.getId());
                }
            }, 500);
        }
    }

    public void hide() {
        this.mView.setVisibility(View.GONE);
    }

    /**
     * The advisor tile uses this for premium circles; the dialog is tagged callDialog in the
     * fragment manager.
     */
    final void showCallDialog() {
        com.miritec.android.utils.j.a(R.string.live_advisor_title, n.LIVE_ADVISOR).show(getFragmentManager(), "callDialog");
    }

    /**
     * When the row is wider than the scroll view, the matching member's view is centred. That view
     * is selected and every other member view is dimmed. If no GalleryMemberView has this id, the
     * selection is cleared instead.
     */
    protected void selectMember(String id) {
        if (!this.mCalculated) {
            this.mCalculated = true;
            this.mNumberChildren = this.mContainer.getChildCount();
            // Spacing needs at least three children here; with two or fewer, scrolling is switched
            // off.
            if (this.mNumberChildren > 2) {
                int left = this.mContainer.getChildAt(0).getLeft();
                this.mChildSize = this.mContainer.getChildAt(1).getLeft() - left;
                // Example: 5 children 100 px apart in a 400 px scroll view give 500 > 400, so
                // scrolling stays on. This gives mScrollCenter 200 and mHalfChild 50.
                this.mDontScroll = this.mChildSize * this.mNumberChildren <= this.mScrollView.getWidth();
                this.mScrollCenter = this.mScrollView.getWidth() / 2;
                this.mHalfChild = this.mChildSize / 2;
            } else {
                this.mDontScroll = true;
            }
        }
        boolean isSelected = false;
        for (int i = 0; i < this.mNumberChildren; i++) {
            View child = this.mContainer.getChildAt(i);
            if (child instanceof GalleryMemberView) {
                GalleryMemberView memberView = (GalleryMemberView) child;
                if (memberView.getFamilyMemberId().equals(id)) {
                    int left;
                    if (!this.mDontScroll) {
                        left = memberView.getLeft();
                        // Continuing the example, a member with left 300 scrolls to 300 + 50 - 200
                        // = 150, which places its centre at the middle of the view. One with left
                        // 150, at or before the centre, scrolls back to 0.
                        if (left > this.mScrollCenter) {
                            this.mScrollView.smoothScrollTo((left + this.mHalfChild) - this.mScrollCenter, 0);
                        } else {
                            this.mScrollView.smoothScrollTo(0, 0);
                        }
                    }
                    memberView.select();
                    isSelected = true;
                } else {
                    memberView.dim();
                }
            }
        }
        if (!isSelected) {
            clearSelection();
        }
    }

    /**
     * These are the five actions that invalidateData branches on.
     */
    protected String[] getActionListenerList() {
        return new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH", ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED", ".MainMapManager.ACTION_SELECT_MEMBER", ".MainMapManager.ACTION_CLEAR_SELECTION", ACTION_SET_VISIBILITY};
    }
}
