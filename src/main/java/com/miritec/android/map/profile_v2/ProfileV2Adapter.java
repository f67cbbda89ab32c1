/*
 * Feeds a RecyclerView with one member row followed by one row per stay or trip of the member's
 * day. loadMember picks the member and clears the rows, and refreshContent starts a
 * HistoryFetchTask for today. onHistoryLoaded takes the result through refresh only if it is still
 * for the chosen member. setMember supplies the data for the member row separately, and no rows
 * show until it is set. The hosting screen checks hasPendingChanges to know when to call
 * refreshContent again.
 */
package com.miritec.android.map.profile_v2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailViewModel;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.views.BatteryDisplayView;
import com.miritec.android.shared.views.MemberFirstNameTextView;
import com.miritec.android.shared.views.MemberReactionView;
import com.miritec.android.shared.views.MemberStatusTextView;
import com.miritec.android.shared.views.StatusAvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected member's profile under the map: a row with the member (avatar, name, status,
 * battery) and then their day so far, stays and trips newest first, from the history API. A member
 * chosen with loadMember has pending changes until refreshContent loads their day; a day that
 * arrives while the profile is not active is kept for the next refreshContent.
 */
public class ProfileV2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HistoryFetchTask.HistoryFetchCallback {
    /**
     * Position 0 is always the member row; every later position is an entry.
     */
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_ENTRY = 1;

    private final NewBaseFragmentActivity activity;
    private FamilyMember member;
    private String memberId;
    private String circleId;
    /** The member's day as shown, and whether the profile is active (on screen). */
    List<TripSummary2> currentData = new ArrayList<>();
    boolean currentState;
    /** The billing manager of a premium purchase started from the profile, until it is done. */
    PremiumInAppBillingManager billingManager;
    /**
     * Set by loadMember and by a result that arrives while inactive; cleared by refreshContent and
     * reset.
     */
    private boolean pendingChanges;

    public ProfileV2Adapter(NewBaseFragmentActivity activity) {
        this.activity = activity;
    }

    public void setActive(boolean active) {
        this.currentState = active;
    }

    public void setMember(FamilyMember member) {
        this.member = member;
        notifyDataSetChanged();
    }

    /** Chooses whose day to show; it is loaded by refreshContent. */
    public void loadMember(String memberId, String circleId) {
        this.memberId = memberId;
        this.circleId = circleId;
        // The previous member's day is dropped at once so it never shows under the new member.
        currentData = new ArrayList<>();
        pendingChanges = true;
        notifyDataSetChanged();
    }

    public boolean hasPendingChanges() {
        return pendingChanges;
    }

    public void refreshContent() {
        // The flag is cleared before the fetch starts. The fetch always asks for today (offset 0)
        // with requestType 0, and nothing happens until a member id is chosen.
        pendingChanges = false;
        if (memberId != null) {
            new HistoryFetchTask(activity, circleId, memberId, 0, 0, this).execute();
        }
    }

    public void reset() {
        // With member null, getItemCount is 0, so the list empties.
        member = null;
        memberId = null;
        currentData = new ArrayList<>();
        pendingChanges = false;
        notifyDataSetChanged();
    }

    /** A trip was tagged on its detail screen. */
    public void notifyTagChanged(String tripId, TransitDetailViewModel.TagMode mode) {
        // Updates the matching drive in place; entries without a drive are skipped.
        for (TripSummary2 trip : currentData) {
            if (trip.getDrive() != null && TextUtils.equals(trip.getDrive().tripId, tripId)) {
                trip.getDrive().userTag = mode.getValue();
            }
        }
        notifyDataSetChanged();
    }

    /** A place of the history got a name: the day is read again. */
    public void onHistoryPlaceNamed(Intent data) {
        // Reloads the whole day rather than patching one entry.
        refreshContent();
    }

    public void onPremiumPurchased() {
        refreshContent();
    }

    @Override
    public void onHistoryLoaded(String key, String loadedMemberId, int requestType, List<TripSummary2> responseData, boolean error) {
        // Results with an error, or for a member other than the one now chosen (a fetch started
        // before loadMember switched members), are dropped and the rows stay as they are.
        if (error || !TextUtils.equals(loadedMemberId, memberId)) {
            return;
        }
        // The active flag is passed as refresh's state, so refresh decides from it whether to mark
        // pending changes.
        refresh(responseData, currentState);
    }

    /** Shows the day; when the profile is not active it is also marked to be read again by the next refreshContent. */
    void refresh(List<TripSummary2> data, boolean state) {
        currentData = data;
        currentState = state;
        // Rows are redrawn either way; only the inactive case also sets pendingChanges.
        if (state) {
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
            pendingChanges = true;
        }
    }

    @Override
    public int getItemCount() {
        // No member gives no rows even when data is loaded; otherwise three summaries give four
        // rows.
        return member == null ? 0 : 1 + currentData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_MEMBER : TYPE_ENTRY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Entries use the platform two-line list item, with the title in text1 and the time range
        // in text2.
        int layout = viewType == TYPE_MEMBER ? R.layout.pillar_family_person_item : android.R.layout.simple_list_item_2;
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // ViewHolder is abstract, so an empty subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            ((StatusAvatarView) view.findViewById(R.id.avatar)).setFamilyMember(member);
            ((MemberFirstNameTextView) view.findViewById(R.id.name)).setFamilyMember(member);
            ((MemberStatusTextView) view.findViewById(R.id.status)).setFamilyMember(member);
            ((BatteryDisplayView) view.findViewById(R.id.battery_display)).setFamilyMember(member);
            // The reaction view is given the activity as well as the member.
            MemberReactionView reaction = (MemberReactionView) view.findViewById(R.id.reaction);
            reaction.setActivity(activity);
            reaction.setFamilyMember(member);
            return;
        }
        // Entries are offset by the member row: position 1 is currentData[0], the newest summary.
        TripSummary2 trip = currentData.get(position - 1);
        ((TextView) view.findViewById(android.R.id.text1)).setText(trip.getTitle(activity));
        ((TextView) view.findViewById(android.R.id.text2)).setText(trip.getTimeRange(activity));
    }

    /** A row with the member's weekly drive summary. */
    static class DriveReportViewHolder extends RecyclerView.ViewHolder {
        TextView summaryText;

        DriveReportViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /** A row that sells premium; a purchase made from it (PremiumPurchaseListener) redraws the profile. */
    static class PremiumPurchaseHolder extends RecyclerView.ViewHolder {
        final ProfileV2Adapter adapter;

        PremiumPurchaseHolder(View view, ProfileV2Adapter adapter) {
            super(view);
            this.adapter = adapter;
        }
    }
}
