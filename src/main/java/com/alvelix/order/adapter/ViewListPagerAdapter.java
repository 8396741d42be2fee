/*
 * Pages a fixed list of views, adding each view to the container when its page is created and
 * removing it when destroyed.
 */
package com.alvelix.order.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
	private List<View> views;
	private Context context;
	
	public ViewListPagerAdapter(List<View> _views, Context _context) {
		views = _views;
		context = _context;
	}
	
    @Override
    public int getCount() {
        return views.size();
    }
    @Override
    public Object instantiateItem(ViewGroup view, int position) {
    	view.addView(views.get(position));
        return views.get(position);
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
         // Each page object is the view itself, so an identity comparison matches a page to its
         // view.
         return (view == object);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
