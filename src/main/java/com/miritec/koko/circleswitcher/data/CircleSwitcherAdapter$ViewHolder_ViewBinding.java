/*
 * Looks up a row holder's name text and selection icon in the inflated row, failing if either id
 * is absent; unbind clears both fields and the target, so it can run only once.
 */
package com.miritec.koko.circleswitcher.data;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class CircleSwitcherAdapter$ViewHolder_ViewBinding<T extends CircleSwitcherAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public CircleSwitcherAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.circleName = Utils.findRequiredViewAsType(source, R.id.circle_name, "field 'circleName'", TextView.class);
    target.iconSelected = Utils.findRequiredView(source, R.id.ic_selected, "field 'iconSelected'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.circleName = null;
    target.iconSelected = null;

    this.target = null;
  }
}
