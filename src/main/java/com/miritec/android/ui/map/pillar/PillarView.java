/*
 * Base card for the stacked pillar cards. Each constructor runs init, which gives the card its
 * background color, elevation and full-width layout with a bottom margin, then inflates the
 * subclass's layout into the card itself. Subclasses supply that layout, one of the type constants
 * below, and whether the card should show.
 */
package com.miritec.android.ui.map.pillar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belroria.android.c.R;

public abstract class PillarView extends LinearLayout {

    /**
     * Distinct type codes from 0 to 8; each subclass returns one of them from getViewType.
     */
    public static final int PILLAR_VIEW_TYPE_FAMILY = 0;
    public static final int PILLAR_VIEW_TYPE_START_CONVERSATION = 1;
    public static final int PILLAR_VIEW_TYPE_IN_PERSON_SETUP = 2;
    public static final int PILLAR_VIEW_TYPE_ADD_HOME = 3;
    public static final int PILLAR_VIEW_TYPE_LIVE_ADVISOR = 4;
    public static final int PILLAR_VIEW_TYPE_LOGOUT = 5;
    public static final int PILLAR_VIEW_TYPE_CONNECTED_HOME = 6;
    public static final int PILLAR_VIEW_TYPE_CONSECUTIVE_ACTION_AVATAR = 7;
    public static final int PILLAR_VIEW_TYPE_CONSECUTIVE_ACTION_MESSAGE = 8;

    public PillarView(Context context) {
        super(context);
        init(context);
    }

    public PillarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PillarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        Resources res = context.getResources();
        setBackgroundColor(res.getColor(R.color.grape_background));
        ViewCompat.setElevation(
                this, res.getDimensionPixelSize(R.dimen.grape_pillar_card_elevation));
        // The card fills the parent's width and wraps its content in height; the bottom margin
        // separates it from the next card.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, res.getDimensionPixelSize(R.dimen.grape_pillar_card_margin));
        setLayoutParams(lp);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this view as root with attachToRoot true makes the inflated views direct
        // children of the card.
        inflater.inflate(getLayout(), this, true);
    }

    /**
     * This is called from init during the superclass constructor, so overrides run before the
     * subclass's own fields are assigned and must not depend on them.
     */
    public abstract int getLayout();

    public abstract int getViewType();

    public abstract boolean shouldShow();

}
