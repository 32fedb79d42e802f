/*
 * Serves a fixed list of prebuilt views to a ViewPager. Each view is its own page key, so adding,
 * matching and removing a page all act on the same object.
 */
package com.melmeno.scannerpro.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页 ViewPager 的适配器
 */
public class GuidePageAdapter extends PagerAdapter {

    /**
     * A null list yields zero pages, so the pager never asks for an item.
     */
    private List<View> viewList;

    public GuidePageAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList == null ? 0 : viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view goes into the container and is returned as the key that isViewFromObject later
        // matches by identity.
        View view = viewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
