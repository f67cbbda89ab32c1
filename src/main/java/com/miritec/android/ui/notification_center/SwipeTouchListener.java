/*
 * Tracks one row per gesture: the row under the finger at touch-down follows the finger sideways,
 * and on lift it is clicked, dismissed through the callback, or snapped back. Swiping pauses while
 * the list is being dragged, which this class learns only if the listener from getScrollListener
 * is attached to the list. Every event returns false, so the list still receives the touches and
 * can scroll.
 */
package com.miritec.android.ui.notification_center;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe to dismiss: a row dragged sideways past half its width is handed to the callback; a row
 * touched without moving is clicked. No row is swiped while the list scrolls.
 */
class SwipeTouchListener implements View.OnTouchListener {
    interface SwipeCallback {
        boolean canSwipe(int position);

        void onDismiss(RecyclerView recyclerView, int position);
    }

    private final RecyclerView recyclerView;
    private final SwipeCallback callback;
    /**
     * True while the list's scroll state is dragging.
     */
    private boolean paused;
    private float downX;
    private View downView;

    SwipeTouchListener(RecyclerView recyclerView, SwipeCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
    }

    RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                paused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While paused no row is taken, so the whole gesture is ignored.
                downView = paused ? null : recyclerView.findChildViewUnder(event.getX(), event.getY());
                downX = event.getRawX();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView != null) {
                    downView.setTranslationX(event.getRawX() - downX);
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (downView != null) {
                    // The position is read before the translation is reset, so it refers to the
                    // row as it was pressed.
                    int position = recyclerView.getChildAdapterPosition(downView);
                    downView.setTranslationX(0);
                    // A list drag that began during the gesture cancels it; the row has just been
                    // snapped back.
                    if (paused) {
                        downView = null;
                        return false;
                    }
                    float moved = Math.abs(event.getRawX() - downX);
                    // A move below the touch slop counts as a tap, and a move between the slop and
                    // half the width only snaps the row back. For example, on a 1080 px row a 600
                    // px move dismisses it and a 300 px move does nothing.
                    if (moved < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                        downView.performClick();
                    } else if (moved > downView.getWidth() / 2f && position != RecyclerView.NO_POSITION
                            && callback.canSwipe(position)) {
                        callback.onDismiss(recyclerView, position);
                    }
                    downView = null;
                }
                return false;
            // A cancel, or any other action such as a second finger, drops the gesture and snaps
            // the row back.
            default:
                if (downView != null) {
                    downView.setTranslationX(0);
                    downView = null;
                }
                return false;
        }
    }
}
