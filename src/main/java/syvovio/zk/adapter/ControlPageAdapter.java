/*
 * Feeds a ViewPager from a fixed list of views. Each page's key is its own view, so
 * isViewFromObject is an identity check and destroyItem removes that same view.
 */
package syvovio.zk.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of views (the control screen's: the window views of the remote, voice, mouse
 * and keyboard activities). ControlActivity swaps page 0 and sets a new adapter, so a page is removed by the
 * view it was added as, not by its current list entry.
 */
public class ControlPageAdapter extends PagerAdapter {

	private List<View> mListViews;

	public ControlPageAdapter(List<View> listViews) {
		this.mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so a page view can sit in only one pager at a time.
		container.addView(mListViews.get(position), 0);
		return mListViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
