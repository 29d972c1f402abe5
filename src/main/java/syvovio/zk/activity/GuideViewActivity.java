/*
 * Shows four guide pages in a ViewPager with a row of dot indicators under them. onCreate inflates
 * the container layout by hand, builds one dot per page and binds the pages through
 * GuidePageAdapter. The activity is its own page-change listener, and onPageSelected moves the
 * focused dot to the new page.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import syvovio.zk.R;
import syvovio.zk.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The suppression covers the deprecated setOnPageChangeListener call used below.
 */
@SuppressWarnings("deprecation")
public class GuideViewActivity extends Activity implements OnPageChangeListener {
	private ViewPager mViewPager;
	private LinearLayout mLinearLayout;
	private ImageView[] mImages;
	private List<View> mListView;
	private ViewGroup mViewGroup;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
	    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mContext = this;
		LayoutInflater lf = LayoutInflater.from(mContext);
		// Inflated without a parent, so the pager and dot row are found on mViewGroup before it is
		// handed to setContentView.
		mViewGroup = (ViewGroup)lf.inflate(R.layout.guide_view_layout, null);
		mListView = new ArrayList<View>();
		
		View v1 = lf.inflate(R.layout.guide_one_item, null);
		mListView.add(v1);
		View v2 = lf.inflate(R.layout.guide_two_item, null);
		mListView.add(v2);
		View v3 = lf.inflate(R.layout.guide_three_item, null);
		mListView.add(v3);
		View v4 = lf.inflate(R.layout.guide_four_item, null);
		mListView.add(v4);
		
		mViewPager = (ViewPager)mViewGroup.findViewById(R.id.viewpager);
		mLinearLayout = (LinearLayout)mViewGroup.findViewById(R.id.group);
		// The dot array is sized from the page list, so adding a page view also adds a dot.
		mImages = new ImageView[mListView.size()];	
		for(int i=0;i<mImages.length;i++){
			ImageView mImage = new ImageView(mContext);
			// Sizes are in pixels: a 20x20 dot between two 10-wide, 0-high spacers takes 40 px.
			// With four pages this adds 12 views to the row.
			mImage.setLayoutParams(new LayoutParams(20, 20));
			ImageView leftSpacer = new ImageView(mContext);
			leftSpacer.setLayoutParams(new LayoutParams(10, 0));
			ImageView rightSpacer = new ImageView(mContext);
			rightSpacer.setLayoutParams(new LayoutParams(10, 0));
			mImages[i] = mImage;
			// Only the first dot starts focused, matching the pager's starting page 0.
			if(i == 0){
				mImage.setBackgroundResource(R.drawable.control_point_focuse);
			} else{
				mImage.setBackgroundResource(R.drawable.control_point_default);
			}
			mLinearLayout.addView(leftSpacer);
			mLinearLayout.addView(mImages[i]);
			mLinearLayout.addView(rightSpacer);
		}
		setContentView(mViewGroup);
		mViewPager.setAdapter(new GuidePageAdapter(mListView,mContext));
		mViewPager.setOnPageChangeListener(this);	
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Every dot is reset on each page change, so exactly the dot at position shows the focused
		// drawable.
		for(int i=0;i<mImages.length;i++){
			if(i == position){
				mImages[i].setBackgroundResource(R.drawable.control_point_focuse);
			} else{
				mImages[i].setBackgroundResource(R.drawable.control_point_default);
			}
		}
	}

}
