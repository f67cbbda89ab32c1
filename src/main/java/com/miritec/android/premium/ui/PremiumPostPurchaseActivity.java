/*
 * Runs a paged tour of driver features. onCreate builds a list of ViewInfo entries, each holding
 * an image, title, message, colour and video address, and gives the list to
 * PremiumFUEPagerAdapter. Two of the entries are left out when premiumDpLite is enabled for any
 * circle. The pager is then tied to a circle indicator, whose page listener starts the video in
 * the selected page's fragment and stops the video in every other fragment that exists. ViewPager
 * sends no selection event for the page shown at start, so the first scroll callback at position 0
 * starts that page's video instead. A page's close action finishes the whole activity.
 */
package com.miritec.android.premium.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PremiumPostPurchaseActivity extends NewBaseFragmentActivity
    implements PremiumFUEFragment.PremiumFUEListener
{
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.circle_page_indicator) CirclePageIndicator indicator;

    /**
     * Shared by the adapter and the page listener; its size sets how many positions the start/stop
     * loop visits.
     */
    private List<PremiumFUEPagerAdapter.ViewInfo> viewInfoList;

    public static void start(Context context)
    {
        context.startActivity(getIntent(context));
    }

    public static Intent getIntent(Context context)
    {
        // No NEW_TASK flag is added, so start needs an activity context.
        return new Intent(context, PremiumPostPurchaseActivity.class);
    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_fue_post_purchase;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.hide();
        }

        // Checked once per onCreate. When premiumDpLite is on, the crash and roadside pages are
        // skipped, so the list has 2 pages instead of 4 and every later page moves to a lower
        // position.
        boolean plusTierEnabled = Features.isEnabledForAnyCircle(this, "premiumDpLite");

        viewInfoList = new ArrayList<>();
        // driver-protect features
        if (!plusTierEnabled)
        {
            viewInfoList.add(new PremiumFUEPagerAdapter.ViewInfo(R.drawable.premium_fue_crash,
                    R.string.premium_fue_crash_detection_title,
                    getString(R.string.premium_fue_crash_detection_msg), R.color.text_watermelon_600,
                    "https://s3.amazonaws.com/life360-marketing/client/videos/premiumfue/premium-driver-fue-crashdetection.mp4"));
        }

        // Always added; it is position 0 of 2 when premiumDpLite is on and position 1 of 4
        // otherwise.
        viewInfoList.add(new PremiumFUEPagerAdapter.ViewInfo(R.drawable.premium_fue_safe_drive,
                R.string.premium_fue_safe_drive_title, getString(R.string.premium_fue_safe_drive_msg),
                R.color.primary_text_grape_600,
                "https://s3.amazonaws.com/life360-marketing/client/videos/premiumfue/premium-driver-fue-safedrive.mp4"));

        if (!plusTierEnabled)
        {
            viewInfoList.add(new PremiumFUEPagerAdapter.ViewInfo(R.drawable.premium_fue_support,
                    R.string.premium_fue_roadside_assistance_title,
                    getString(R.string.premium_fue_roadside_assistance_msg),
                    R.color.text_blueberry_600,
                    "https://s3.amazonaws.com/life360-marketing/client/videos/premiumfue/premium-driver-fue-roadside-assistance.mp4"));
        }

        // Always the last page. Its message is built by formatting the plus tier name into
        // premium_fue_plus_msg_new.
        viewInfoList.add(new PremiumFUEPagerAdapter.ViewInfo(R.drawable.premium_fue_places,
                R.string.premium_promo_plus_tier,
                getString(R.string.premium_fue_plus_msg_new, getString(R.string.premium_promo_plus_tier)),
                R.color.text_mango_600,
                "https://s3.amazonaws.com/life360-marketing/client/videos/premiumfue/premium-driver-fue-plusfeatures.mp4"));

        // final so that the anonymous page listener below can call getFragment on it.
        final PremiumFUEPagerAdapter adapter = new PremiumFUEPagerAdapter(getSupportFragmentManager());
        adapter.setViewInfoList(viewInfoList);
        viewPager.setAdapter(adapter);

        // The listener is registered on the indicator, not on the pager, because the indicator has
        // been set up with the pager here and passes page events on.
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // One flag per listener, so the first page's video is started from onPageScrolled only
            // once.
            boolean firstTime = true;

            @Override
            public void onPageSelected(int position)
            {
                // Pages are logged 1-based; for example, selecting position 0 logs page 1.
                Analytics.logEvent("premium-fue-driver-show", "page", (position + 1));
                // Visits every position rather than only the neighbours of the selected page; a
                // null fragment is skipped.
                for (int i = 0; i < viewInfoList.size(); ++i)
                {
                    PremiumFUEFragment fragment = (PremiumFUEFragment)adapter.getFragment(i);
                    if (fragment != null)
                    {
                        if (i == position)
                        {
                            fragment.startVideo();
                        }
                        else
                        {
                            fragment.stopVideo();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Handles the opening page, for which onPageSelected is not called; the flag stops
                // later scrolls on page 0 from restarting the video.
                if (firstTime && position == 0)
                {
                    ((PremiumFUEFragment)adapter.getFragment(position)).startVideo();
                    firstTime = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    /**
     * PremiumFUEListener callback; closing from any page ends the whole tour.
     */
    @Override
    public void onClickClose()
    {
        finish();
    }
}
