/*
 * Runs a first-use walkthrough as a full-screen pager of three feature pages with a circle
 * indicator. onCreate binds the views, hides the action bar and builds the page list; the third
 * page depends on whether the "skuCrime" feature is enabled for the active circle. It gives the
 * list to a nested adapter that creates one PremiumPlusFUEFragment per entry. Page selections are
 * logged with a 1-based page number, and the close callback from a page fragment finishes the
 * activity.
 */
package com.miritec.android.premium.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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

public class PremiumPlusFUEActivity extends NewBaseFragmentActivity implements PremiumPlusFUEFragment.PremiumFUEListener
{
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.circle_page_indicator)
    CirclePageIndicator indicator;

    private List<PremiumPlusFUEPagerAdapter.ViewInfo> viewInfoList;

    /**
     * Starts the activity with no extras; getIntent builds the same intent for callers that launch
     * it themselves.
     */
    public static void start(Context context)
    {
        context.startActivity(getIntent(context));
    }

    public static Intent getIntent(Context context)
    {
        return new Intent(context, PremiumPlusFUEActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fills viewPager and indicator; binding throws if the content view lacks either id.
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        viewInfoList = new ArrayList<>();

        // Each entry holds the image, icon, header, title, message, background color and last-page
        // flag; only the third entry is flagged last.
        viewInfoList.add(new PremiumPlusFUEPagerAdapter.ViewInfo(R.drawable.prem_fue_place_img, R.drawable.prem_fue_place_icon, R.string.prem_multi_tier_unlimited_places, R.string.plus_fue_place_title, R.string.plus_fue_place_msg, R.color.primary_text_grape_600, false));
        viewInfoList.add(new PremiumPlusFUEPagerAdapter.ViewInfo(R.drawable.prem_fue_history_img, R.drawable.prem_fue_history_icon, R.string.prem_multi_tier_extended_history, R.string.plus_fue_history_title, R.string.plus_fue_history_msg, R.color.text_blueberry_600, false));

        // Both branches add a final page flagged last, so there are always three pages. The
        // fallback keeps the crime icon and color but swaps the image and strings.
        if (Features.isEnabledForActiveCircle(this, "skuCrime"))
        {
            viewInfoList.add(new PremiumPlusFUEPagerAdapter.ViewInfo(R.drawable.prem_fue_crime_img, R.drawable.prem_fue_crime_icon, R.string.prem_multi_tier_crime, R.string.plus_fue_crime_title, R.string.plus_fue_crime_msg, R.color.text_watermelon_600, true));
        }
        else
        {
            viewInfoList.add(new PremiumPlusFUEPagerAdapter.ViewInfo(R.drawable.prem_fue_support_img, R.drawable.prem_fue_crime_icon, R.string.plus_fue_crime_header_intl, R.string.plus_fue_crime_title_intl, R.string.plus_fue_crime_msg_intl, R.color.text_watermelon_600, true));
        }

        PremiumPlusFUEPagerAdapter adapter = new PremiumPlusFUEPagerAdapter(getSupportFragmentManager());
        adapter.setViewInfoList(viewInfoList);
        viewPager.setAdapter(adapter);
        // The adapter must be set first; CirclePageIndicator.setViewPager throws if the pager has
        // no adapter.
        indicator.setViewPager(viewPager);
        // The listener goes on the indicator because the indicator takes over the pager's
        // page-change listener and forwards events to this one.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // position is 0-based; adding 1 makes the first page log as 1.
                Analytics.logEvent("premium-fue-plus-show", "page", Integer.valueOf(position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_fue_post_purchase;
    }

    /**
     * Called by a page fragment's close action; ends the walkthrough.
     */
    @Override
    public void onClickClose()
    {
        finish();
    }

    /**
     * Unlike PremiumFUEPagerAdapter, this adapter keeps no map of created fragments and passes no
     * page number.
     */
    public static class PremiumPlusFUEPagerAdapter extends FragmentPagerAdapter
    {
        private List<ViewInfo> viewInfoList;
        public static final String IMAGE_ID = "imageId";
        public static final String ICON_ID = "iconId";
        public static final String HEADER_ID = "headerId";
        public static final String TITLE_ID = "titleId";
        public static final String MESSAGE_ID = "messageId";
        public static final String COLOR_ID = "colorId";
        public static final String LAST_POSITION = "isLastPosition";

        public PremiumPlusFUEPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public void setViewInfoList(List<ViewInfo> viewInfoList)
        {
            this.viewInfoList = viewInfoList;
        }

        @Override
        public Fragment getItem(int position)
        {
            // With no list, getCount reports zero pages, so this is not reached through the pager.
            if (viewInfoList == null)
            {
                return null;
            }

            ViewInfo info = viewInfoList.get(position);

            // The last-page flag comes from the entry itself, not from the position in the list.
            return PremiumPlusFUEFragment.newInstance(
                    info.getImageId(),
                    info.getIconId(),
                    info.getHeaderId(),
                    info.getTitleId(),
                    info.getMessageId(),
                    info.getColorId(),
                    info.isLastPos());
        }

        @Override
        public int getCount()
        {
            if (viewInfoList == null)
            {
                return 0;
            }

            return viewInfoList.size();
        }

        public static class ViewInfo
        {
            private int imageId;
            private int iconId;
            private int headerId;
            private int titleId;
            private int messageId;
            private int colorId;
            private boolean isLastPos;

            public int getImageId()
            {
                return imageId;
            }

            public int getIconId()
            {
                return iconId;
            }

            public int getHeaderId() { return headerId; }

            public int getTitleId()
            {
                return titleId;
            }

            public int getMessageId()
            {
                return messageId;
            }

            public int getColorId()
            {
                return colorId;
            }

            public boolean isLastPos()
            {
                return isLastPos;
            }

            public ViewInfo(int imageId, int iconId, int headerId, int titleId, int messageId, int colorId, boolean isLastPos)
            {
                this.imageId = imageId;
                this.iconId = iconId;
                this.headerId = headerId;
                this.titleId = titleId;
                this.messageId = messageId;
                this.colorId = colorId;
                this.isLastPos = isLastPos;
            }
        }
    }
}
