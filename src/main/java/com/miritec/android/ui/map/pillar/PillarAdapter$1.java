package com.miritec.android.ui.map.pillar;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * Receives the visible pillars from invalidate.
 */
class PillarAdapter$1 extends Subscriber<PillarView> {
    final PillarAdapter adapter;
    private final ArrayList<PillarView> pillarViews = new ArrayList<>();

    PillarAdapter$1(PillarAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCompleted() {
        // The pass's pillars replace the shown ones and the adapter is notified once, when the
        // whole pass completes.
        adapter.mVisiblePillarViews.clear();
        adapter.mVisiblePillarViews.addAll(pillarViews);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(PillarView pillarView) {
        pillarViews.add(pillarView);
    }
}
