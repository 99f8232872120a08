/*
 * Serves a list of pre-built menu pages to a ViewPager. When the pager asks for a position, that
 * page's root view is added to the container; when the pager destroys it, the view is removed. The
 * view itself is the key the pager uses to match pages.
 */
package com.belvonor.cloudphone.ui.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class LocalFloatButtonMenuAdapter extends PagerAdapter {

    private List<LocalFloatButtonMenuPager> pagerList;

    public LocalFloatButtonMenuAdapter(List<LocalFloatButtonMenuPager> dataList) {
        this.pagerList = dataList;
    }

    @Override
    public int getCount() {
        return pagerList == null ? 0 : pagerList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same root view is attached and returned, so isViewFromObject can match by identity;
        // a root view that already has a parent makes addView throw.
        container.addView(pagerList.get(position).getRootView());
        return pagerList.get(position).getRootView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
