/*
 * Binds the explore button and message text of PremiumPlusFUELandingActivity, and routes explore
 * taps through a debounced listener to onExplore. unbind nulls both fields and removes the
 * listener, and it throws if it is called a second time.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumPlusFUELandingActivity_ViewBinding<T extends PremiumPlusFUELandingActivity> implements Unbinder
{
  protected T target;

  /**
   * Kept so that unbind can detach the listener from this exact view.
   */
  private View exploreView;

  public PremiumPlusFUELandingActivity_ViewBinding(final T target, View source)
  {
    this.target = target;

    // A missing id or the wrong view type throws, with the quoted description naming both the
    // field and the handler.
    View view = Utils.findRequiredView(source, R.id.btn_explore, "field 'btnExplore' and method 'onExplore'");
    target.btnExplore = Utils.castView(view, R.id.btn_explore, "field 'btnExplore'", TextView.class);
    exploreView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onExplore();
      }
    });
    target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", TextView.class);
  }

  public void unbind()
  {
    T target = this.target;
    // target is cleared at the end of the first unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnExplore = null;
    target.messageBody = null;

    exploreView.setOnClickListener(null);
    exploreView = null;

    this.target = null;
  }
}
