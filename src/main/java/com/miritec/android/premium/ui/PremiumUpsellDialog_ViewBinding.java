/*
 * Connects a PremiumUpsellDialog to its inflated view. The constructor finds each required view,
 * assigns it to the dialog's fields and attaches click listeners that call the dialog's close,
 * learn-more and free-trial handlers. The three clickable views are kept here so unbind can detach
 * their listeners and clear the dialog's fields; unbind may run only once.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumUpsellDialog_ViewBinding<T extends PremiumUpsellDialog> implements Unbinder {
  /**
   * Dialog being bound; unbind sets this to null and uses that null to reject a second call.
   */
  protected T target;

  /**
   * Free-trial button, kept only so unbind can remove its listener.
   */
  private View view2131821806;

  /**
   * Learn-more button, kept only so unbind can remove its listener.
   */
  private View view2131821518;

  /**
   * Back icon, kept only so unbind can remove its close listener.
   */
  private View view2131821807;

  public PremiumUpsellDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description if the layout lacks the view, so every
    // view looked up here must exist in the inflated layout.
    view = Utils.findRequiredView(source, R.id.btn_free_trial, "field 'btnFreeTrial' and method 'onClickFreeTrial'");
    target.btnFreeTrial = Utils.castView(view, R.id.btn_free_trial, "field 'btnFreeTrial'", TextView.class);
    view2131821806 = view;
    // The debouncing listener ignores further taps until the current click has been handled, so
    // one burst of taps calls the handler once.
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
    target.imgIcon = Utils.findRequiredViewAsType(source, com.appboy.ui.R.id.icon, "field 'imgIcon'", ImageView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.textMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'textMessage'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.dialog_main, "field 'layout'", LinearLayout.class);
    // The back icon gets no field on the dialog; it is looked up only to attach the close
    // listener.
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
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnFreeTrial = null;
    target.btnLearnMore = null;
    target.imgIcon = null;
    target.textTitle = null;
    target.textMessage = null;
    target.layout = null;

    view2131821806.setOnClickListener(null);
    view2131821806 = null;
    view2131821518.setOnClickListener(null);
    view2131821518 = null;
    view2131821807.setOnClickListener(null);
    view2131821807 = null;

    this.target = null;
  }
}
