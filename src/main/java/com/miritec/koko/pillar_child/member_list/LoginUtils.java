/*
 * Holds the member screen's controller and at most one view. onMemberButtonClicked sends that
 * controller to the view, wrapped in a ScreenEventImpl, through handleScreenEvent.
 */
package com.miritec.koko.pillar_child.member_list;

import com.bluelinelabs.conductor.Controller;
import com.miritec.koko.mvp.MvpView;
import com.miritec.koko.navigation.ScreenEventImpl;

/**
 * The member list's presenter: the member button opens the member's screen, which it is handed.
 */
public class LoginUtils {
    private final Controller memberScreen;
    private MvpView view;

    public LoginUtils(Controller memberScreen) {
        this.memberScreen = memberScreen;
    }

    public void takeView(MvpView view) {
        this.view = view;
    }

    public void dropView(MvpView view) {
        // Identity check: a newer view taken after this one is kept.
        if (this.view == view) {
            this.view = null;
        }
    }

    public void onMemberButtonClicked() {
        // With no view taken, a click does nothing; each click wraps the same controller instance.
        if (view != null) {
            view.handleScreenEvent(new ScreenEventImpl(memberScreen));
        }
    }
}
