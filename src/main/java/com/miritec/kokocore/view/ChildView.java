/*
 * Exposes a View and a Context; NavigableUtils finds the router from getView.
 */
package com.miritec.kokocore.view;

import android.content.Context;
import android.view.View;

/**
 * A screen's view as the view of the screen that holds it sees it.
 */
public interface ChildView {
    View getView();

    Context getViewContext();
}
