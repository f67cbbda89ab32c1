/*
 * Every optional method defaults to a no-op, so an implementation overrides only the roles it
 * takes on, and a presenter can call any of them on any view. getView and getViewContext are the
 * only members an implementation must provide.
 */
package com.miritec.koko.mvp;

import android.content.Context;
import android.view.View;

/**
 * A screen's view as its presenter sees it. A view that holds the views of nested screens takes
 * them in and lets them go (addChildView, removeChildViews, setChildViewState); a view that leads
 * to other screens takes their events (attachView, detachView, handleScreenEvent). What a view is
 * not, it leaves undone.
 */
public interface MvpView {
    View getView();

    Context getViewContext();

    default void addChildView(MvpView childView) {
    }

    default void removeChildViews() {
    }

    default void setChildViewState(ScreenEvent screenEvent) {
    }

    default void attachView(MvpView mvpView) {
    }

    default void detachView() {
    }

    default void handleScreenEvent(ScreenEvent screenEvent) {
    }
}
