/*
 * Renders the family card: the active circle's members followed by an add-member row, plus a
 * waiting-for-others notice while the session is blocked until invite. FamilyAdapter produces the
 * rows, and invalidateFamily adds them straight into a LinearLayout, so each rebuild inflates
 * every row anew. A circle subscription is held while the card is attached and its window is
 * focused. It is dropped on detach or on focus loss. shouldShow always returns true.
 */
package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.views.MemberFirstNameTextView;
import com.miritec.android.ui.views.MemberStatusTextView;
import com.miritec.android.ui.views.StatusAvatarView;

import java.util.List;

import rx.Subscription;

public class FamilyPillarView extends PillarView {
    final AppCompatActivity mActivity;
    private FamilyAdapter mFamilyAdapter;
    private LinearLayout mFamilyList;
    private Subscription mSubscription;
    private TextView mWaitingForOthersText;

    public FamilyPillarView(final AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
        mFamilyAdapter = new FamilyAdapter(mActivity);
        // These lookups need the getLayout layout to be in place once super returns; otherwise
        // invalidateFamily would dereference null views.
        mFamilyList = (LinearLayout) findViewById(R.id.family_list);
        mWaitingForOthersText = (TextView) findViewById(R.id.waiting_for_others_text);
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_family;
    }

    @Override
    public boolean shouldShow() {
        return true;
    }

    final void invalidateFamily(final Circle circle) {
        // The notice is re-read from the session on every call, unlike the adapter's flag, which
        // is fixed when the adapter is built.
        if (SessionManager.getInstance(mActivity)
            .isBlockedUntilInvite()) {
            mWaitingForOthersText.setVisibility(VISIBLE);
        } else {
            mWaitingForOthersText.setVisibility(GONE);
        }

        // A null circle leaves members null, which the adapter counts as an empty family, so only
        // the add-member row is drawn.
        List<FamilyMember> members = null;

        if (circle != null) {
            members = circle.getFamilyMembers();
        }

        mFamilyAdapter.setFamily(members);
        // Old rows are removed first, so each call rebuilds the whole list. For two members the
        // loop adds three views: positions 0 and 1 for the members and 2 for the link.
        mFamilyList.removeAllViews();

        int count = mFamilyAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mFamilyList.addView(mFamilyAdapter.getView(i, null, mFamilyList));
        }
    }

    private void subscribeIfUnsubscribed() {
        // A new subscription is made only when none exists or the last one was cancelled, so
        // repeated attach and focus events do not stack subscriptions.
        if (mSubscription == null || mSubscription.isUnsubscribed()) {
            mSubscription = CircleDataManager.getInstance(mActivity)
                .getCircleObservable()
                .a(CircleDataManager.getScheduler())
                .b(new FamilyPillarView$2(this))
                .a(new FamilyPillarView$1(this));
        }
    }

    private void unsubscribe() {
        // The field keeps the cancelled subscription, and its unsubscribed state is what lets
        // subscribeIfUnsubscribed make a new one later.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        subscribeIfUnsubscribed();
    }

    @Override
    public void onDetachedFromWindow() {
        unsubscribe();

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus pauses circle updates while the view stays attached. Regaining focus
        // resumes them through the same duplicate guard.
        if (hasFocus) {
            subscribeIfUnsubscribed();
        } else {
            unsubscribe();
        }
    }

    @Override
    public int getViewType() {
        return 0;
    }

    /**
     * Builds the family card's rows: one per member, typed person or invitee by the member's
     * state, then one trailing add-member link. aActivity and aIsBlockedUntilInvite are
     * package-visible so the listener classes can read them.
     */
    static class FamilyAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_INVITEE = 1;
        private static final int VIEW_TYPE_LINK = 2;
        private static final int VIEW_TYPE_PERSON = 0;
        final AppCompatActivity aActivity;
        /**
         * Read once from the session in the constructor; later session changes are not seen by
         * this adapter.
         */
        final boolean aIsBlockedUntilInvite;
        private List<FamilyMember> aFamily;
        private View.OnClickListener aAddMemberClickListener = new FamilyPillarView$FamilyAdapter$3(this);

        public FamilyAdapter(final AppCompatActivity activity) {
            aActivity = activity;
            aIsBlockedUntilInvite = SessionManager.getInstance(aActivity)
                .isBlockedUntilInvite();
        }

        @Override
        public int getCount() {
            // The count is the member total plus one link row, so a null family yields 1 and three
            // members yield 4.
            int count = 0;
            if (aFamily != null) {
                count = aFamily.size();
            }

            // add the "add a circle member link"
            count++;

            return count;
        }

        @Override
        public FamilyMember getItem(int position) {
            // Returns null when no family is set. Member positions are only asked for below
            // getCount() - 1, and those exist only when the family is non-null.
            FamilyMember member = null;
            if (aFamily != null) {
                member = aFamily.get(position);
            }
            return member;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // The last position is always the link row. Earlier positions are members: INVITED or
            // NOT_CONNECTED gives the invitee type, and any other state gives the person type.
            if (position < getCount() - 1) {
                FamilyMember member = getItem(position);
                FamilyMember.State memberState = member.getState();
                if (memberState == FamilyMember.State.INVITED || memberState
                    == FamilyMember.State.NOT_CONNECTED) {
                    viewType = VIEW_TYPE_INVITEE;
                } else {
                    viewType = VIEW_TYPE_PERSON;
                }
            } else {
                viewType = VIEW_TYPE_LINK;
            }
            return viewType;
        }

        public void setFamily(final List<FamilyMember> family) {
            aFamily = family;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            int viewType = getItemViewType(position);
            // convertView is ignored, and every call inflates a new row.
            if (viewType == VIEW_TYPE_PERSON) {
                convertView = LayoutInflater.from(aActivity)
                    .inflate(R.layout.pillar_family_person_item, parent, false);
                final ViewHolder viewHolder = new ViewHolder(convertView);
                final FamilyMember member = getItem(position);
                viewHolder.container.setOnClickListener(new FamilyPillarView$FamilyAdapter$1(this, member));
                viewHolder.avatar.setFamilyMember(member);
                viewHolder.name.setFamilyMember(member);
                viewHolder.status.setFamilyMember(member);
            } else if (viewType == VIEW_TYPE_INVITEE) {
                convertView = LayoutInflater.from(aActivity)
                    .inflate(R.layout.pillar_family_invitee_item, parent, false);
                final ViewHolder viewHolder = new ViewHolder(convertView);
                final FamilyMember member = getItem(position);
                viewHolder.container.setOnClickListener(new FamilyPillarView$FamilyAdapter$2(this, member));
                viewHolder.name.setFamilyMember(member);
                // An invitee without an avatar shows the placeholder icon. With an avatar the icon
                // is made INVISIBLE rather than GONE, so it keeps its space in the row.
                if (TextUtils.isEmpty(member.avatar)) {
                    viewHolder.avatar.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.avatar.setFamilyMember(member);
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                }
            } else if (viewType == VIEW_TYPE_LINK) {
                convertView = LayoutInflater.from(aActivity)
                    .inflate(R.layout.pillar_family_link_item, parent, false);
                convertView.setOnClickListener(aAddMemberClickListener);
            }
            return convertView;
        }

        /**
         * Holds a row's views. findViewById returns null for ids a layout lacks, so only the
         * fields each row type uses are touched for it.
         */
        private static class ViewHolder {
            private StatusAvatarView avatar;
            private View container;
            private ImageView icon;
            private MemberFirstNameTextView name;
            private MemberStatusTextView status;

            public ViewHolder(final View view) {
                container = view;
                avatar = (StatusAvatarView) view.findViewById(R.id.avatar);
                name = (MemberFirstNameTextView) view.findViewById(R.id.name);
                status = (MemberStatusTextView) view.findViewById(R.id.status);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }
    }
}
