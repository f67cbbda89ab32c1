/*
 * Looks up the pager and its circle indicator by id and assigns them to
 * PremiumPostPurchaseActivity. No click handlers are bound, so unbind only nulls the two fields,
 * and it throws if it is called a second time.
 */
package com.miritec.android.premium.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;
import com.viewpagerindicator.CirclePageIndicator;

public class PremiumPostPurchaseActivity_ViewBinding<T extends PremiumPostPurchaseActivity> implements Unbinder
{
  protected T target;

  public PremiumPostPurchaseActivity_ViewBinding(T target, View source)
  {
    this.target = target;

    // Throws with the quoted field name if the view is missing or has another type.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.circle_page_indicator, "field 'indicator'", CirclePageIndicator.class);
  }

  public void unbind()
  {
    T target = this.target;
    // target is cleared at the end of unbind, so this check rejects a second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.indicator = null;

    this.target = null;
  }
}
