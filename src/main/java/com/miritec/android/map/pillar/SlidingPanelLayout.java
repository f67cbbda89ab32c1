/*
 * Holds a bottom panel over the map in one of three states and moves it only through translationY.
 * offsetFor turns a state into an offset from the layout's height, and moveTo sets the state,
 * visibility and offset together. Touches pass through a GestureDetector whose onScroll drags the
 * panel and sets dragging. Once dragging is set, onInterceptTouchEvent takes the gesture from the
 * children, and on release onTouchEvent snaps the panel to expanded or resting. A downward fling
 * at rest hides the panel and calls onPanelHidden.
 */
package com.miritec.android.map.pillar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belroria.android.c.R;

/**
 * A panel over the bottom of the map that the user drags up and down. At rest only its top
 * (the resting height) shows; expanded it fills the layout; hidden it is gone. A fling down from
 * rest hides it. While expanded, drags go to the scrollable view inside until that is back at its
 * top.
 */
public class SlidingPanelLayout extends FrameLayout implements GestureDetector.OnGestureListener {
    private static final int HIDDEN = 0;
    private static final int RESTING = 1;
    private static final int EXPANDED = 2;

    private GestureDetector gestures;
    /**
     * Only moveTo changes the state, so during a drag it keeps its value from before the drag
     * until release.
     */
    private int state = RESTING;
    private int restingHeight;
    private View scrollableView;
    private boolean dragging;

    public SlidingPanelLayout(Context context) {
        super(context);
        init(context);
    }

    public SlidingPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlidingPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestures = new GestureDetector(context, this);
        restingHeight = getResources().getDimensionPixelSize(R.dimen.grape_pillar_panel_height);
    }

    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public int getRestingPanelHeight() {
        return restingHeight;
    }

    public void setRestingPanelHeight(int height) {
        restingHeight = height;
        // Re-applies the current state so the new height takes effect at once.
        moveTo(state);
    }

    public void hide() {
        moveTo(HIDDEN);
    }

    public void showResting() {
        moveTo(RESTING);
    }

    public void showExpanded() {
        moveTo(EXPANDED);
    }

    public boolean isHidden() {
        return state == HIDDEN;
    }

    /** True when the panel is shown away from its resting position. */
    public boolean isScrolled() {
        return state != HIDDEN && getTranslationY() != offsetFor(RESTING);
    }

    public void scrollToRestingPosition() {
        moveTo(RESTING);
    }

    /** Called when the user flings the panel away. */
    protected void onPanelHidden() {
    }

    /**
     * EXPANDED gives 0, RESTING leaves restingHeight showing, and HIDDEN pushes the panel down by
     * its full height; with height 1000 and restingHeight 200 these are 0, 800 and 1000. A resting
     * height larger than the panel clamps to 0.
     */
    private float offsetFor(int panelState) {
        int height = getHeight();
        return panelState == EXPANDED ? 0 : panelState == RESTING ? Math.max(0, height - restingHeight) : height;
    }

    private void moveTo(int panelState) {
        state = panelState;
        setVisibility(panelState == HIDDEN ? GONE : VISIBLE);
        setTranslationY(offsetFor(panelState));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Offsets depend on the height, which is 0 before the first layout, so the current state
        // is re-applied once the size is known.
        setTranslationY(offsetFor(state));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == HIDDEN) {
            return false;
        }
        gestures.onTouchEvent(event);
        // Returning true once a drag has started takes the rest of the gesture away from the
        // children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            // Snaps to the nearer end: with a resting offset of 800, a release above 400 expands
            // the panel and anything else rests it.
            moveTo(getTranslationY() < offsetFor(RESTING) / 2 ? EXPANDED : RESTING);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up. A downward drag moves the panel only
        // once the inner list cannot scroll further up, and an upward drag moves it until it is
        // fully expanded. The result is clamped between 0 and the resting offset, so dragging
        // never hides the panel.
        boolean listAtTop = scrollableView == null || !scrollableView.canScrollVertically(-1);
        if (Math.abs(distanceY) > Math.abs(distanceX)
                && ((distanceY < 0 && listAtTop) || (distanceY > 0 && getTranslationY() > 0))) {
            dragging = true;
            setTranslationY(Math.max(0, Math.min(offsetFor(RESTING), getTranslationY() - distanceY)));
        }
        return dragging;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a downward fling while resting at the resting offset hides the panel; a fling that
        // follows a drag from expanded does not.
        if (velocityY > 0 && state == RESTING && getTranslationY() >= offsetFor(RESTING)) {
            dragging = false;
            hide();
            onPanelHidden();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
