/*
 * Binds the title text of PremiumPostPurchaseLandingActivity and attaches a debounced listener on
 * the action button that calls onExplore. unbind nulls the title, removes the listener, and throws
 * if it is called again.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumPostPurchaseLandingActivity_ViewBinding<T extends PremiumPostPurchaseLandingActivity> implements Unbinder
{
  protected T target;

  /**
   * Kept only so that unbind can remove the listener from this view.
   */
  private View actionButtonView;

  public PremiumPostPurchaseLandingActivity_ViewBinding(final T target, View source)
  {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'title'", TextView.class);
    // Only the click handler needs this view, so it is neither cast nor stored on the activity.
    View view = Utils.findRequiredView(source, R.id.action_button, "method 'onExplore'");
    actionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onExplore();
      }
    });
  }

  public void unbind()
  {
    T target = this.target;
    // target is cleared at the end of the first unbind, so a repeat call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;

    actionButtonView.setOnClickListener(null);
    actionButtonView = null;

    this.target = null;
  }
}
