/*
 * Row of page dots kept in step with a ViewPager. setViewPager makes this view the pager's
 * page-change listener, and refresh then builds one clickable dot per adapter page. Each page
 * selection repaints the dots, and every pager event is forwarded to the optional listener set
 * with setOnPageChangeListener. Tapping a dot moves the pager to that page, which comes back
 * through onPageSelected and repaints the dots.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belroria.android.c.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private LinearLayout            container;
    private List<ImageView>         indicators;
    private ViewPager               viewPager;
    /**
     * Secondary listener: this view takes the pager's own listener slot, so other code receives
     * page events through this field.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int                     selectedDrawable    = R.drawable.pagination_selected;
    private int                     unselectedDrawable  = R.drawable.pagination_unselected;
    private Context                 context;

    public SimpleViewPagerIndicator(Context context) {
        super(context);

        this.context = context;
        initView();
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, container and indicators stay null and refresh returns
        // without doing anything.
        if (inflater != null) {
            inflater.inflate(R.layout.view_pager_indicator, this);
            container = (LinearLayout)findViewById(R.id.pager_indicator_container);
            indicators = new ArrayList<ImageView>();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // This replaces any listener previously set on the pager with this method, which is why
        // outside listeners go through this class's setOnPageChangeListener instead.
        this.viewPager.setOnPageChangeListener(this);
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return pageChangeListener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    private View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer page index set in refresh.
            int index = (Integer)v.getTag();
            viewPager.setCurrentItem(index);
        }
    };

    /** Builds one dot per page of the pager's adapter, the current page's selected. */
    public void refresh() {
        // Call after both setViewPager and the adapter are in place, and again whenever the page
        // count changes, because setCurrentItem indexes indicators up to the adapter's count.
        if (container == null || viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        container.removeAllViews();
        indicators.clear();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ImageView indicator = new ImageView(context);
            indicator.setTag(i);
            indicator.setOnClickListener(indicatorClickListener);
            container.addView(indicator);
            indicators.add(indicator);
        }
        // Marks the pager's current page; for example, 4 pages on page 2 gives dots 0, 1 and 3
        // unselected and dot 2 selected.
        setCurrentItem(viewPager.getCurrentItem());
    }

    private void setCurrentItem(int index) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        int count = viewPager.getAdapter().getCount();
        // An index outside 0 to count-1 leaves every dot unselected.
        for (int i = 0; i < count; i++) {
            ImageView indicatorImage = this.indicators.get(i);
            if (indicatorImage != null) {
                if (i == index) {
                    indicatorImage.setImageResource(selectedDrawable);
                } else {
                    indicatorImage.setImageResource(unselectedDrawable);
                }
            }
        }
    }

    //------ View Pager OnPageChangeListener implementation ---------------------------------------
    @Override
    public void onPageScrollStateChanged(int state) {
        if (this.pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Dots are repainted before forwarding, so the forwarded listener sees them already
        // updated.
        setCurrentItem(position);
        if (this.pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    //------ End View Pager OnPageChangeListener implementation -----------------------------------

}
