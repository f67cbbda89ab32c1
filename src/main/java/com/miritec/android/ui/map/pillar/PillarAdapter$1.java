package com.miritec.android.ui.map.pillar;

import rx.Subscriber;

/**
 * Receives the visible pillars from invalidate.
 */
class PillarAdapter$1 extends Subscriber<PillarView> {
    final PillarAdapter adapter;

    PillarAdapter$1(PillarAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCompleted() {
        // The adapter is notified once, when the whole pass completes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(PillarView pillarView) {
        adapter.mVisiblePillarViews.add(pillarView);
    }
}
