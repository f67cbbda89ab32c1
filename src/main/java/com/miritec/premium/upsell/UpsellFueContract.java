/*
 * Adds to ChildView the calls a presenter makes on the view: showing or removing a Navigable,
 * noting child views that come and go, reset, and filling three price texts. User actions and
 * attach state come back as Observable of Object streams that the presenter subscribes to.
 */
package com.miritec.premium.upsell;

import com.miritec.kokocore.view.ChildView;
import com.miritec.kokocore.view.Navigable;

import io.reactivex.Observable;

/**
 * The first-use upsell's view as its presenter sees it: when it comes and goes, its two actions,
 * and the price lines of the product it offers.
 */
public interface UpsellFueContract extends ChildView {
    void attachNavigable(Navigable navigable);

    void detachNavigable(Navigable navigable);

    void onChildAttached(ChildView childView);

    void onChildDetached(ChildView childView);

    void reset();

    Observable<Object> getViewAttachedObservable();

    Observable<Object> getViewDetachedObservable();

    Observable<Object> getMaybeLaterEvents();

    Observable<Object> getStartFreeTrialEvents();

    void setGoldPrice(String price);

    void setDriverProtectPrice(String price);

    void setPremiumPrice(String price);
}
