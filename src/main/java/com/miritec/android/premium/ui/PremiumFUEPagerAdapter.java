/*
 * Supplies the first-use pages to a ViewPager. It builds a PremiumFUEFragment for each ViewInfo in
 * the list and tells each one whether it is the last page, along with its 1-based number. It also
 * records the fragments currently instantiated, keyed by position, so a caller can reach a live
 * page's fragment through getFragment.
 */
package com.miritec.android.premium.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

public class PremiumFUEPagerAdapter extends FragmentPagerAdapter
{
    private List<ViewInfo> viewInfoList;
    /**
     * Argument keys shared with PremiumFUEFragment, which reads them back in onAttach.
     */
    public static final String IMAGE_ID = "imageId";
    public static final String TITLE_ID = "titleId";
    public static final String MESSAGE = "message";
    public static final String COLOR_ID = "colorId";
    public static final String URL = "url";
    public static final String LAST_POSITION = "isLastPosition";
    public static final String POSITION = "position";
    /**
     * Holds only positions between their instantiateItem and destroyItem calls.
     */
    private SparseArray<Fragment> fragments;


    public PremiumFUEPagerAdapter(FragmentManager fm)
    {
        super(fm);
        fragments = new SparseArray<>();
    }

    /**
     * The list is kept by reference and no change is signalled; the pager sees the new count only
     * when it next asks getCount.
     */
    public void setViewInfoList(List<ViewInfo> viewInfoList)
    {
        this.viewInfoList = viewInfoList;
    }

    @Override
    public Fragment getItem(int position)
    {
        if (viewInfoList == null)
        {
            return null;
        }

        ViewInfo info = viewInfoList.get(position);

        // For a three-item list, position 2 gets isLastPosition true and page number 3.
        return PremiumFUEFragment.newInstance(
                info.getImageId(),
                info.getTitleId(),
                info.getMessage(),
                info.getColorId(),
                info.getUrl(),
                position == viewInfoList.size() - 1,
                position + 1);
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

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // super may return a fragment the FragmentManager already holds without calling getItem,
        // so the map is filled here, where every path passes.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position)
    {
        // Returns null for any position not currently instantiated.
        return fragments.get(position);
    }

    public static class ViewInfo
    {
        private int imageId;
        private int titleId;
        private String message;
        private int colorId;
        private String url;

        public ViewInfo(int imageId, int titleId, String message, int colorId, String url)
        {
            this.imageId = imageId;
            this.titleId = titleId;
            this.message = message;
            this.colorId = colorId;
            this.url = url;
        }

        public int getImageId()
        {
            return imageId;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public String getMessage()
        {
            return message;
        }

        public int getColorId()
        {
            return colorId;
        }

        public String getUrl()
        {
            return url;
        }
    }
}
