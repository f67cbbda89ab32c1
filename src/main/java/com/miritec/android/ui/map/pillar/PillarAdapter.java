/*
 * Feeds a RecyclerView with pillar cards, where each row's view is the pillar view object itself.
 * invalidate starts a pass over the PILLAR_VIEWS classes, and the pass ends in a PillarAdapter$1
 * subscriber that swaps in the collected pillars and notifies once. View types come from each
 * pillar's getViewType, and onCreateViewHolder maps a type back to the shown pillar that owns it.
 */
package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.ui.map.pillar.consecutiveactions.ConsecutiveActionAvatarPillarView;
import com.miritec.android.ui.map.pillar.consecutiveactions.ConsecutiveActionMessagePillarView;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.a.b.a_2;
import rx.f.e;

public class PillarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The pillar classes handed to each invalidate pass; the static block below fills the list
     * once, when the class loads.
     */
    private static final ArrayList<Class<? extends PillarView>> PILLAR_VIEWS = new ArrayList<>();

    static {
        PILLAR_VIEWS.add(ConsecutiveActionAvatarPillarView.class);
        PILLAR_VIEWS.add(ConsecutiveActionMessagePillarView.class);
        PILLAR_VIEWS.add(FamilyPillarView.class);
        PILLAR_VIEWS.add(StartConversationPillarView.class);
        PILLAR_VIEWS.add(InPersonSetupPillarView.class);
        PILLAR_VIEWS.add(AddHomePillarView.class);
        PILLAR_VIEWS.add(LiveAdvisorPillarView.class);
        PILLAR_VIEWS.add(LogoutPillarView.class);
        PILLAR_VIEWS.add(ConnectedHomePillarView.class);
    }

    final AppCompatActivity mActivity;
    final ArrayList<PillarView> mVisiblePillarViews;
    private Subscription mSubscription;

    public PillarAdapter(final AppCompatActivity activity) {
        mActivity = activity;
        mVisiblePillarViews = new ArrayList<>();
    }

    private void triggerViewedMetric(int position) {
        // Only position 0 logs a view event, and it logs on every bind of that row, not once per
        // pass.
        switch (position) {
            case 0:
                Analytics.logEvent("member-list-viewed");
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mVisiblePillarViews.size();
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so an id changes whenever the visible set shifts.
        return position;
    }

    // NOTE: depends on the implemented pillar view providing an exclusive and
    // repeatable viewType
    @Override
    public int getItemViewType(final int position) {
        return mVisiblePillarViews.get(position).getViewType();
    }

    public void invalidate() {
        // Cancels any pass still running, so a stale pass cannot replace the list.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mSubscription = Observable.a(PILLAR_VIEWS)
            .b(e.a())
            .a(a_2.a())
            .b(new PillarAdapter$3(this))
            .a(new PillarAdapter$2(this))
            .b()
            .b(new PillarAdapter$1(this));
    }

    public boolean isInitialized() {
        // False until a pass has shown at least one pillar.
        return mVisiblePillarViews.size() > 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Nothing is bound here, because each holder's view is the pillar itself.
        triggerViewedMetric(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The first visible pillar with a matching type is used. Two pillars sharing a type would
        // both map to the first one's view, and a type with no visible pillar returns null.
        for (final PillarView pillarView : mVisiblePillarViews) {
            if (viewType == pillarView.getViewType()) {
                return new ViewHolder(pillarView);
            }
        }
        return null;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(final View pillarView) {
            super(pillarView);
        }
    }
}
