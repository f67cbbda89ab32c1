/*
 * Connects CircleSwitcherView's annotated fields to the views of its inflated layout and routes
 * clicks on the create and join buttons to the view's onClickListener method. The constructor
 * looks up each view by id and fails if one is missing or of the wrong type. unbind undoes each
 * step, nulling the fields, detaching both click listeners and clearing the target, so a second
 * unbind throws.
 */
package com.miritec.koko.circleswitcher;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class CircleSwitcherView_ViewBinding<T extends CircleSwitcherView> implements Unbinder {
  protected T target;

  /**
   * Kept apart from the target's fields so unbind can still remove the listeners after those
   * fields are nulled.
   */
  private View createCircleButtonView;

  private View joinCircleButtonView;

  public CircleSwitcherView_ViewBinding(final T target, View source) {
    this.target = target;

    target.circleSwitcherContainer = Utils.findRequiredViewAsType(source, R.id.circle_switcher_container, "field 'circleSwitcherContainer'", ViewGroup.class);
    target.collapsedView = Utils.findRequiredViewAsType(source, R.id.collapsed_view, "field 'collapsedView'", TextView.class);
    target.selectionView = Utils.findRequiredView(source, R.id.selection_view, "field 'selectionView'");
    target.circleNameHeaderView = Utils.findRequiredViewAsType(source, R.id.circle_name_header, "field 'circleNameHeaderView'", TextView.class);
    target.circlesRecyclerView = Utils.findRequiredViewAsType(source, R.id.circles_list, "field 'circlesRecyclerView'", RecyclerView.class);
    target.switcherHeader = Utils.findRequiredView(source, R.id.switcher_header, "field 'switcherHeader'");
    // One lookup serves both the field and the click handler, and the description names both so a
    // failure message points at each.
    View view = Utils.findRequiredView(source, R.id.create_circle_button, "field 'createCircleButton' and method 'onClickListener'");
    target.createCircleButton = Utils.castView(view, R.id.create_circle_button, "field 'createCircleButton'", Button.class);
    createCircleButtonView = view;
    // The debouncing listener drops repeat taps arriving in quick succession, so a fast double tap
    // reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickListener(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.join_circle_button, "field 'joinCircleButton' and method 'onClickListener'");
    target.joinCircleButton = Utils.castView(view, R.id.join_circle_button, "field 'joinCircleButton'", Button.class);
    joinCircleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickListener(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target doubles as the flag for whether bindings are live; it is null only after unbind
    // has run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.circleSwitcherContainer = null;
    target.collapsedView = null;
    target.selectionView = null;
    target.circleNameHeaderView = null;
    target.circlesRecyclerView = null;
    target.switcherHeader = null;
    target.createCircleButton = null;
    target.joinCircleButton = null;

    // Removing the listeners stops later taps from calling into a view whose fields are now null.
    createCircleButtonView.setOnClickListener(null);
    createCircleButtonView = null;
    joinCircleButtonView.setOnClickListener(null);
    joinCircleButtonView = null;

    this.target = null;
  }
}
