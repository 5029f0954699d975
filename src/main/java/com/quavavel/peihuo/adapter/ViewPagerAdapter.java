/*
 * Pages a fixed list of views in a ViewPager. Each page's key object is its own view, so an
 * identity comparison is enough to match a page to its key.
 */
package com.quavavel.peihuo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的页面适配器，每页一个 View
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> mViews;

	public ViewPagerAdapter(List<View> views) {
		this.mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// 页面可能还在原来的布局里，先取出再放进 ViewPager
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// addView throws if the view still has a parent, and the step above prevents that.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
