/*
 * Binds the activity's pager and page indicator. The constructor looks both up as required views
 * of the expected type and throws if either is missing or of the wrong type. unbind clears both
 * fields and may run only once.
 */
package com.miritec.android.premium.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;
import com.viewpagerindicator.CirclePageIndicator;

public class PremiumPlusFUEActivity_ViewBinding<T extends PremiumPlusFUEActivity> implements Unbinder {
  protected T target;

  public PremiumPlusFUEActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.circle_page_indicator, "field 'indicator'", CirclePageIndicator.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Throws on a second call, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.indicator = null;

    this.target = null;
  }
}
