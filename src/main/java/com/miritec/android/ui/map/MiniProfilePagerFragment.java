/*
 * Hosts a ViewPager with one MiniProfileFragment page per circle member, leaving out null and
 * invited members. The inner adapter holds its own copy of the list and the selected member id.
 * Circle update or switch broadcasts rebuild the list, and select-member broadcasts or
 * selectMember move the pager to that member's page. Swiping while expanded reports the new choice
 * through MainMapManager.selectMember. The pager is created translated below the screen.
 */
package com.miritec.android.ui.map;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment that low detail info about members - presented either as a small strip or multiple pages
 */
public class MiniProfilePagerFragment extends BaseFragment {

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;

    private List<FamilyMember> mMembers;
    /**
     * Read by the adapter; while false, swiping between pages does not change or broadcast the
     * selection.
     */
    boolean mExpanded;

    public boolean isExpanded() {
        return mExpanded;
    }


    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /**
     * Needs mAdapter to exist, so it is first called in onCreateView after the adapter is built.
     * With no active circle, the adapter keeps its previous members.
     */
    private void invalidateMembers() {
        final Circle circle = getCirclesManager().getActiveCircle();
        if (circle != null) {
            mMembers = circle.getFamilyMembers();

            // Remove missing and invited members
            Iterator<FamilyMember> iterator = mMembers.iterator();
            while (iterator.hasNext()) {
                FamilyMember member = iterator.next();
                if (member == null || member.getState() == FamilyMember.State.INVITED) {
                    // Null entries and invited members are removed from the list returned by the
                    // circle before it is handed to the adapter.
                    iterator.remove();
                }
            }

            mAdapter.setFamilyMembers(mMembers);
        }
    }

    public static MiniProfilePagerFragment newInstance() {
        final MiniProfilePagerFragment fragment = new MiniProfilePagerFragment();
        return fragment;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".MainMapManager.ACTION_SELECT_MEMBER",
                ".MainMapManager.ACTION_CLEAR_SELECTION"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        final String action = intent.getAction();
        // Both an update and a switch of the active circle rebuild the pages, because either can
        // change the member list.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
            invalidateMembers();
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            invalidateMembers();
        } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
            final String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
            if (!TextUtils.isEmpty(memberId)) {
                mAdapter.selectMember(memberId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle bundle) {
        mViewPager = (ViewPager) inflate.inflate(R.layout.miniprofile_pager, container, false);
        mAdapter = new PagerAdapter(this, mViewPager);
        invalidateMembers();

        // Slide the viewpager out of view to start with
        final Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(size);
        // The height is at least 1000 px; for example, an 800 px tall display gives 1000, so the
        // strip ends fully below the screen.
        final int height = Math.max(size.y, 1000);  // at least 1000 px
        // Start and end values are the same, so this just places the pager at that offset.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(mViewPager, "translationY", height, height);
        animator.start();

        return mViewPager;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateMembers();
    }

    public void selectMember(String id) {
        mAdapter.selectMember(id);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private final Context aContext;

        private final List<FamilyMember> aMembers;
        private final ViewPager aViewPager;

        /**
         * Id of the selected member, kept across list rebuilds so setFamilyMembers can return to
         * the same page.
         */
        private String aSelectedMemberId;

        public PagerAdapter(Fragment fragment, ViewPager aViewPager) {
            super(fragment.getChildFragmentManager());

            aContext = fragment.getActivity();

            aMembers = new ArrayList<FamilyMember>();
            this.aViewPager = aViewPager;

            this.aViewPager.setAdapter(this);
            this.aViewPager.setOnPageChangeListener(this);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // NOP
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // NOP
        }

        @Override
        public void onPageSelected(int pos) {
            // Trigger new selection
            final FamilyMember member = aMembers.get(pos);
            // Fires only when the page shows a member other than the stored selection. When
            // selectMember moves the pager, it has already stored the id, so that move is not
            // broadcast back.
            if (member != null && !TextUtils.equals(member.id, aSelectedMemberId)) {
                // Only react to paging while expanded
                if (MiniProfilePagerFragment.this.isExpanded()) {
                    // Track swipe
                    Analytics.track("mini-profile-swipe");

                    // Save new selection
                    aSelectedMemberId = member.id;

                    MainMapManager.selectMember(aContext, member.id);
                }
            }
        }

        @Override
        public Fragment getItem(int pos) {
            final int count = getCount();
            final FamilyMember member = aMembers.get(pos);
            // A null entry produces no page fragment; each page is built from the member id alone,
            // so it reloads its own data.
            return member != null
                    ? MiniProfileFragment.newInstance(member.id)
                    : null;
        }

        @Override
        public int getCount() {
            return aMembers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Always recreate pages when data changes
            return POSITION_NONE;
        }

        public void selectMember(String id) {
            // Re-selecting the stored member does nothing. The id is stored before setCurrentItem,
            // so the resulting onPageSelected finds no change.
            if (!TextUtils.equals(id, aSelectedMemberId)) {

                // Find the member's page
                final int count = aMembers.size();
                for (int index = 0; index < count; index++) {
                    final FamilyMember member = aMembers.get(index);
                    if (TextUtils.equals(member.id, id)) {
                        aSelectedMemberId = id;
                        aViewPager.setCurrentItem(index);
                        return;
                    }
                }

                // Member not found - clear selection
                aSelectedMemberId = null;
            }
        }

        public void setFamilyMembers(List<FamilyMember> familyMembers) {
            // The list is copied into the adapter's own list; null input leaves it empty.
            aMembers.clear();
            int index = -1;
            if (familyMembers != null) {
                aMembers.addAll(familyMembers);

                // Select current member if any
                if (aSelectedMemberId != null) {
                    // Finds the position of the previously selected member in the new list, so the
                    // selection survives a reorder. For example, if the member moves from index 0
                    // to 2, the pager is set to 2.
                    int position = 0;
                    for (FamilyMember member : aMembers) {
                        if (member != null
                                && TextUtils.equals(aSelectedMemberId, member.id)) {
                            index = position;
                            break;
                        }
                        position++;
                    }
                }
            }

            // Notifying before moving the page makes the pager see the new count first; otherwise
            // setCurrentItem could be clamped to the old number of pages.
            notifyDataSetChanged();

            if (index != -1) {
                aViewPager.setCurrentItem(index);
            }
        }
    }

}
