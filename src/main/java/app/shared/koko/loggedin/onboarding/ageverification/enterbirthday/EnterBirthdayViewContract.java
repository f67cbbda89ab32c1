/*
 * The presenter calls setLoading(true) before the save, setLoading(false) after it, and
 * showConnectionError when it fails; the remaining methods manage child views and navigation.
 */
package app.shared.koko.loggedin.onboarding.ageverification.enterbirthday;

import com.miritec.kokocore.view.ChildView;
import com.miritec.kokocore.view.Navigable;

/**
 * The enter-birthday screen's view as its presenter sees it.
 */
public interface EnterBirthdayViewContract extends ChildView {
    void onChildAttached(ChildView childView);

    void removeChildView(ChildView childView);

    void attachNavigable(Navigable navigable);

    void clearViews();

    void setLoading(boolean isLoading);

    void showConnectionError();
}
