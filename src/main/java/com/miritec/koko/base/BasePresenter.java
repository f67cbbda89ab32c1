/*
 * Holds one view reference at a time; attaching replaces it, and detaching clears it only for the
 * same instance.
 */
package com.miritec.koko.base;

/**
 * The presenter of a screen: it knows the screen's view while the view is on screen.
 */
public class BasePresenter<V> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    /** Lets go of the view, unless another view came after it. */
    public void detachView(V view) {
        // Compared by identity: with A attached and then B, detaching A keeps B.
        if (this.view == view) {
            this.view = null;
        }
    }

    public V getView() {
        return view;
    }
}
