/*
 * The calls the circle switcher's presenter makes on its view: setViewState(true) opens the list
 * and false closes it, and the others fill in and show the circles.
 */
package com.miritec.koko.circleswitcher;

import com.miritec.koko.circleswitcher.data.Circle;
import com.miritec.koko.mvp.MvpView;

import java.util.ArrayList;

/**
 * The circle switcher's view: the circles, the active one, and whether the list is open.
 */
public interface CircleSwitcherMvpView extends MvpView {
    void setViewState(boolean isExpanded);

    void hide();

    void show();

    void setCircleData(ArrayList<Circle> circles);

    void setActiveCircle(Circle circle);
}
