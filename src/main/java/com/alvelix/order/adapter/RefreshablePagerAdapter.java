/*
 * Pages a fixed list of views and, after notifyDataSetChanged, makes the ViewPager drop and re-add
 * its pages instead of keeping them.
 */
package com.alvelix.order.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RefreshablePagerAdapter extends PagerAdapter {
	private List<View> views;
	private int pendingRefreshCount = 0;
	
	public RefreshablePagerAdapter(List<View> _views) {
		views = _views;
	}
	
    @Override
    public int getCount() {
        return views.size();
    }
    
    @Override
    public Object instantiateItem(ViewGroup view, int position) {
    	View child = views.get(position);
    	view.addView(child);
        return child;
    }

    @Override
    public void notifyDataSetChanged() {
        // This is set before super because the ViewPager asks getItemPosition about each live page
        // while handling the change; with 3 views, the next 3 calls return POSITION_NONE.
        pendingRefreshCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        if(pendingRefreshCount > 0) {
            pendingRefreshCount--;
            return POSITION_NONE;
        }
        // Once the counter is used up, pages fall back to the default answer and stay in place.
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
         return (view == object);
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
