/*
 * Connects a PremiumUpsellDrivingDialog to its inflated view. The constructor finds the
 * free-trial, learn-more and back views, stores the two buttons in the dialog's fields and
 * attaches click listeners that call its handlers. unbind clears those fields and detaches the
 * listeners from the three views it kept, and it throws if called a second time.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumUpsellDrivingDialog_ViewBinding<T extends PremiumUpsellDrivingDialog> implements Unbinder {
  protected T target;

  /**
   * The three stored views are kept only so unbind can remove their click listeners.
   */
  private View view2131821806;

  private View view2131821518;

  private View view2131821807;

  public PremiumUpsellDrivingDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with its quoted description if the layout lacks that view.
    view = Utils.findRequiredView(source, R.id.btn_free_trial, "field 'btnFreeTrial' and method 'onClickFreeTrial'");
    target.btnFreeTrial = Utils.castView(view, R.id.btn_free_trial, "field 'btnFreeTrial'", TextView.class);
    view2131821806 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFreeTrial();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_learn_more, "field 'btnLearnMore' and method 'onClickLearnMore'");
    target.btnLearnMore = Utils.castView(view, R.id.btn_learn_more, "field 'btnLearnMore'", TextView.class);
    view2131821518 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLearnMore();
      }
    });
    // The back icon has no field on the dialog; it is looked up only to attach the close listener.
    view = Utils.findRequiredView(source, R.id.back_icon, "method 'onClickClose'");
    view2131821807 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClose();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnFreeTrial = null;
    target.btnLearnMore = null;

    view2131821806.setOnClickListener(null);
    view2131821806 = null;
    view2131821518.setOnClickListener(null);
    view2131821518 = null;
    view2131821807.setOnClickListener(null);
    view2131821807 = null;

    this.target = null;
  }
}
