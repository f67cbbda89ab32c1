/*
 * A ViewPager whose page-change scroll duration can be scaled. At construction it uses reflection
 * to replace ViewPager's private mScroller with a ScrollerCustomDuration that keeps ViewPager's
 * own static interpolator. setScrollDurationFactor forwards the factor to that scroller.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class SlowScrollViewPager extends ViewPager
{
  public static final String LOG_TAG = "SlowScrollViewPager";
  /**
   * Stays null when the reflective lookup or assignment fails; the pager then keeps its stock
   * scroller.
   */
  private ScrollerCustomDuration scroller;

  {
    scroller = null;
  }

  public SlowScrollViewPager(Context context)
  {
    super(context);
    setCustomScroller();
  }

  public SlowScrollViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setCustomScroller();
  }

  private void setCustomScroller()
  {
    Field scrollerField = null;
    Field interpolatorField = null;
    try
    {
      scrollerField = ViewPager.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
      interpolatorField.setAccessible(true);
    }
    catch (NoSuchFieldException e)
    {
      Log.e(LOG_TAG, "failed to find field : " + e.getMessage());
    }

    if ((scrollerField != null) && (interpolatorField != null)) {
      try
      {
        // sInterpolator is static, so it is read with a null receiver.
        Interpolator interpolator = (Interpolator)interpolatorField.get(null);
        scroller = new ScrollerCustomDuration(getContext(), interpolator);
        scrollerField.set(this, scroller);
      }
      catch (IllegalAccessException e) {
        Log.e(LOG_TAG, e.getMessage());
      }
      catch (IllegalArgumentException e)
      {
        Log.e(LOG_TAG, e.getMessage());
      }
    }
  }

  public void setScrollDurationFactor(double scrollFactor)
  {
    scroller.setScrollDurationFactor(scrollFactor);
  }
}
