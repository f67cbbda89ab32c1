/*
 * Binds the dialog's views for ButterKnife. The constructor looks up the free-trial, learn-more
 * and back views in the inflated layout, stores the two text views on the target, and attaches
 * debounced click listeners that forward to the target's handlers. The three views are also kept
 * here so unbind can detach their listeners, clear the target's fields and drop the target, which
 * it may do only once.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumDriverReportHookFullScreenDialog_ViewBinding<T extends PremiumDriverReportHookFullScreenDialog> implements Unbinder {
  protected T target;

  private View viewBtnFreeTrial;

  private View viewBtnLearnMore;

  private View viewBackIcon;

  public PremiumDriverReportHookFullScreenDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the id is missing, so a layout without the
    // button fails at bind time rather than later with a null field.
    view = Utils.findRequiredView(source, R.id.btn_free_trial, "field 'btnFreeTrial' and method 'onClickFreeTrial'");
    target.btnFreeTrial = Utils.castView(view, R.id.btn_free_trial, "field 'btnFreeTrial'", TextView.class);
    viewBtnFreeTrial = view;
    // The debouncing listener collapses rapid repeat clicks into a single doClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFreeTrial();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_learn_more, "field 'btnLearnMore' and method 'onClickLearnMore'");
    target.btnLearnMore = Utils.castView(view, R.id.btn_learn_more, "field 'btnLearnMore'", TextView.class);
    viewBtnLearnMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLearnMore();
      }
    });
    // The back icon is only given a click listener; no field on the target holds it.
    view = Utils.findRequiredView(source, R.id.back_icon, "method 'onClickClose'");
    viewBackIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClose();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnFreeTrial = null;
    target.btnLearnMore = null;

    viewBtnFreeTrial.setOnClickListener(null);
    viewBtnFreeTrial = null;
    viewBtnLearnMore.setOnClickListener(null);
    viewBtnLearnMore = null;
    viewBackIcon.setOnClickListener(null);
    viewBackIcon = null;

    this.target = null;
  }
}
