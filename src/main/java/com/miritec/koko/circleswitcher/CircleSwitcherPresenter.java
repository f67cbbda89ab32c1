/*
 * Acts on the CircleSwitcherMvpView only while one is attached. Selecting a circle still changes
 * the active circle through CircleManager when no view is attached.
 */
package com.miritec.koko.circleswitcher;

import android.content.Context;

import com.miritec.android.circles.CircleManager;
import com.miritec.koko.base.BasePresenter;
import com.miritec.koko.circleswitcher.data.Circle;

/**
 * The circle switcher's presenter: a tap on the label opens or closes the list, and a circle
 * picked from the list becomes the app's active circle, which closes the list.
 */
public class CircleSwitcherPresenter extends BasePresenter<CircleSwitcherMvpView> {
    private final Context context;

    public CircleSwitcherPresenter(Context context) {
        // The application context is kept, so the presenter does not hold on to the activity it
        // was made with.
        this.context = context.getApplicationContext();
    }

    public void toggleExpanded(boolean isExpanded) {
        if (getView() != null) {
            // The caller passes the current state and the view gets its opposite: true closes the
            // list and false opens it.
            getView().setViewState(!isExpanded);
        }
    }

    public void selectCircle(Circle circle) {
        CircleManager.getInstance(context).setActiveCircle(circle.id);
        if (getView() != null) {
            getView().setViewState(false);
        }
    }
}
