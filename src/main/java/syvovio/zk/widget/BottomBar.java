/*
 * Builds a bottom navigation strip for an activity. A toggle button shows or hides a frame that
 * holds a one-row GridView of entries inside a horizontal scroll view, and tapping an entry
 * launches the matching screen and finishes the other tracked activities. init must run before
 * use: it registers a broadcast receiver, reads the screen width, inflates the views once,
 * rebuilds the entry list and wires the click and scroll handlers. getValue fills bottomList,
 * setValue sizes the grid from it, and the click listener matches each entry's "type" key by
 * position. A change broadcast reruns init to rebuild the entries, and edge arrows show whether
 * more entries lie off screen.
 */
package syvovio.zk.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.SetActivity;
import syvovio.zk.activity.app.AppActivity;
import syvovio.zk.activity.epg.EpgActivity;
import syvovio.zk.activity.game.GameActivity;
import syvovio.zk.activity.huanmovie.TypeActivity;
import syvovio.zk.activity.movie.MovieActivity;
import syvovio.zk.activity.share.ShareActivity;
import syvovio.zk.device.Device;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomBar extends LinearLayout {

	/**
	 * Set by the one-argument constructor and by init. The cast requires the passed context to be
	 * an Activity, because the window manager, receiver registration and launches all use it.
	 */
	private Activity mContext;

	private Button mPopButton;
	private FrameLayout mBottomFrame;
	/**
	 * True while the entry frame is shown. The toggle button and bottomBarGone keep it in step
	 * with the frame's visibility.
	 */
	public boolean isBottomBarUp = false;

	private GridView mGridView;

	private int mScreenWidth;
	private int mListSize;
	/**
	 * Pixel width of one grid column. It is a quarter of the screen width unless there are fewer
	 * than four entries, in which case the entries share the full width.
	 */
	private int mItemWidth;

	private HorizontalScrollView mScrollView;

	private ArrayList<HashMap<String, Object>> bottomList;
	private ArrayList<HashMap<String, Object>> itemList;

	private ImageView mImageLeft;
	private ImageView mImageRight;

	private BottomBarChangBroadcastReceiver mBottomBarChangBroadcastReceiver;
	/**
	 * Stops init from registering a second receiver when it runs again, as it does on each change
	 * broadcast.
	 */
	private boolean isRegister = false;

	public BottomBar(Context context) {
		super(context);

		mContext = (Activity) context;

	}

	/**
	 * Leaves mContext unset, so init must be called before the bar is used.
	 */
	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context) {

		mContext = (Activity) context;

		if (!isRegister) {

			mBottomBarChangBroadcastReceiver = new BottomBarChangBroadcastReceiver();
			IntentFilter filter = new IntentFilter(
					"com.syvovio.zk.bottombar.change");
			mContext.registerReceiver(mBottomBarChangBroadcastReceiver, filter);
			isRegister = true;
		}

		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Read on every init, so the column width follows the current display width.
		mScreenWidth = display.getWidth();

		// the bar's views are inflated once; a later init only rebuilds the entries
		if (mPopButton == null) {
			findView();
		}
		setValue();
		setListener();

		// Four entries fit on screen at once, so arrows are needed only beyond four. In that case
		// only the right arrow is shown at first, which matches a scroll offset of zero.
		if (mListSize <= 4) {
			mImageLeft.setVisibility(View.GONE);
			mImageRight.setVisibility(View.GONE);
		} else {
			mImageRight.setVisibility(View.VISIBLE);
			mImageLeft.setVisibility(View.GONE);
		}

		mScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mListSize > 4) {
					if (mScrollView.getScrollX() == 0) {
						mImageRight.setVisibility(View.VISIBLE);
						mImageLeft.setVisibility(View.GONE);
					} else if (mScrollView.getScrollX() == (mListSize - 4)
							* mItemWidth) {
						mImageRight.setVisibility(View.GONE);
						mImageLeft.setVisibility(View.VISIBLE);
					} else {
						mImageRight.setVisibility(View.VISIBLE);
						mImageLeft.setVisibility(View.VISIBLE);
					}
				} else {
					mImageRight.setVisibility(View.GONE);
					mImageLeft.setVisibility(View.GONE);
				}
				// Returning false leaves the touch to the scroll view, so scrolling still works.
				// The arrows reflect the offset at the moment of each touch event.
				return false;
			}
		});
	}

	private void findView() {

		// Inflates into this layout itself, so the bar becomes the parent of the inflated views.
		LayoutInflater.from(getContext()).inflate(R.layout.bottombar_layout,
				this);

		mPopButton = (Button) findViewById(R.id.mBottomButton);
		mBottomFrame = (FrameLayout) findViewById(R.id.mBottomFrame);

		mGridView = (GridView) findViewById(R.id.mGridView);

		mScrollView = (HorizontalScrollView) findViewById(R.id.mBottomScroll);

		mImageLeft = (ImageView) findViewById(R.id.mImageLeft);
		mImageRight = (ImageView) findViewById(R.id.mImageRight);

		mPopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the frame and swaps the button background and isBottomBarUp to match the
				// new state.
				if (mBottomFrame.getVisibility() == View.VISIBLE) {
					mPopButton.setBackgroundResource(R.drawable.bottom_bar_up);
					mBottomFrame.setVisibility(View.GONE);
					isBottomBarUp = false;
				} else {
					mPopButton
							.setBackgroundResource(R.drawable.bottom_bar_down);
					mBottomFrame.setVisibility(View.VISIBLE);
					isBottomBarUp = true;
				}
			}
		});
	}

	/**
	 * Hides the frame only if it is showing, so a call while hidden changes nothing. It needs init
	 * to have run, since it uses the inflated views.
	 */
	public void bottomBarGone() {
		if (mBottomFrame.getVisibility() == View.VISIBLE) {
			mPopButton.setBackgroundResource(R.drawable.bottom_bar_up);
			mBottomFrame.setVisibility(View.GONE);
			isBottomBarUp = false;
		}
	}

	private void setValue() {

		itemList = new ArrayList<HashMap<String, Object>>();
		// itemList and bottomList are the same list after this call. Click positions index bottomList,
		// so the adapter must show that order.
		itemList = getValue();

		mListSize = itemList.size();
		SimpleAdapter mAdapter = new SimpleAdapter(mContext, itemList,
				R.layout.bottombar_item,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.image, R.id.title });

		mGridView.setAdapter(mAdapter);

		LayoutParams params;

		// Example: a 1080-pixel screen with 3 entries gives 360-pixel columns. With 7 entries each
		// column is 270 and the grid is 1890 wide, wider than the screen, so the scroll view pans
		// it. An empty list would take the quarter-width branch and give a zero-width grid.
		if (mListSize > 0 && mListSize < 4) {
			mItemWidth = mScreenWidth / mListSize;
		} else {
			mItemWidth = mScreenWidth / 4;
		}
		params = new LayoutParams(mListSize * mItemWidth,
				LayoutParams.WRAP_CONTENT);
		mGridView.setLayoutParams(params);

		mGridView.setColumnWidth(mItemWidth);
		// No stretching, so columns keep mItemWidth. One column per item puts
		// everything in a single row.
		mGridView.setStretchMode(GridView.NO_STRETCH);
		mGridView.setNumColumns(mListSize);
	}

	/**
	 * Builds a fresh list on each call: movie first, an optional huanmovie entry, then control,
	 * game, share, epg, app and set, so it holds seven or eight entries. Each map carries the
	 * image and text the adapter binds, plus the type key the click handler matches.
	 */
	private ArrayList<HashMap<String, Object>> getValue() {

		bottomList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.bottom_movie_selector);
		map.put("ItemText", getResources().getString(R.string.bottombar_movie));

		map.put("type", "movie");
		bottomList.add(map);

		// The extra movie entry appears only when isOnlineHuanMovie is "1", myAppIconFlag is at
		// least 4 and the current device passes isSupportMovie2.
		if (((SyvovioApplication) mContext.getApplicationContext()).isOnlineHuanMovie
				.equals("1")
				&& ((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag >= 4) {

			if (isSupportMovie2()) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("ItemImage", R.drawable.bottom_movie_selector);
				map1.put("ItemText", getResources().getString(
						R.string.bottombar_huanmovie));
				map1.put("type", "huanmovie");
				bottomList.add(map1);
			}

		}

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("ItemImage", R.drawable.bottom_control_selector);
		map1.put("ItemText",
				getResources().getString(R.string.bottombar_control));
		map1.put("type", "control");
		bottomList.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.bottom_game_selector);
		map2.put("ItemText", getResources().getString(R.string.bottombar_game));
		map2.put("type", "game");
		bottomList.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.bottom_share_selector);
		map3.put("ItemText",
				getResources().getString(R.string.bottombar_share));
		map3.put("type", "share");
		bottomList.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("ItemImage", R.drawable.bottom_epg_selector);
		map4.put("ItemText", getResources().getString(R.string.bottombar_epg));
		map4.put("type", "epg");
		bottomList.add(map4);

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("ItemImage", R.drawable.bottom_app_selector);
		map5.put("ItemText", getResources().getString(R.string.bottombar_app));
		map5.put("type", "app");
		bottomList.add(map5);

		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("ItemImage", R.drawable.bottom_set_selector);
		map6.put("ItemText", getResources().getString(R.string.bottombar_set));
		map6.put("type", "set");
		bottomList.add(map6);

		return bottomList;
	}

	private void setListener() {

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While the application reports a search in progress, every tap only shows a short
				// toast and nothing launches.
				if (((SyvovioApplication) mContext.getApplicationContext()).isSearch) {
					Toast.makeText(mContext, "正在搜索中，请稍后跳转",
							Toast.LENGTH_SHORT).show();
				} else {
					// Each entry launches its screen and then finishes the tracked activities
					// whose class names do not contain that screen's name.
					if (bottomList.get(position).get("type").equals("movie")) {
						MovieActivity.launch(mContext);
						clearOtherActivity("MovieActivity");
					}

					if (bottomList.get(position).get("type")
							.equals("huanmovie")) {
						TypeActivity.launch(mContext);
						clearOtherActivity("TypeActivity");
					}
					// Control launches nothing. Passing "all" finishes every tracked activity
					// whose local class name lacks that text.
					if (bottomList.get(position).get("type").equals("control")) {
						clearOtherActivity("all");
					}
					if (bottomList.get(position).get("type").equals("game")) {
						GameActivity.launch(mContext);
						clearOtherActivity("GameActivity");
					}
					if (bottomList.get(position).get("type").equals("share")) {
						ShareActivity.launch(mContext);
						clearOtherActivity("ShareActivity");
					}
					// epg and app need a connected TV. Without one, a toast asks the user to
					// connect and nothing launches.
					if (bottomList.get(position).get("type").equals("epg")) {

						if (!((SyvovioApplication) mContext.getApplication()).isConnected) {
							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.connect_tv_frist),
									Toast.LENGTH_SHORT).show();
						} else {
							EpgActivity.launch(mContext);
							clearOtherActivity("EpgActivity");
						}
					}
					if (bottomList.get(position).get("type").equals("app")) {

						if (!((SyvovioApplication) mContext.getApplication()).isConnected) {
							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.connect_tv_frist),
									Toast.LENGTH_SHORT).show();
						} else {
							AppActivity.launch(mContext);
							clearOtherActivity("AppActivity");
						}
					}
					if (bottomList.get(position).get("type").equals("set")) {
						SetActivity.launch(mContext);
						clearOtherActivity("SetActivity");
					}
				}
			}
		});
	}

	public class BottomBarChangBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as true, so a broadcast on the action with no extra also
			// triggers a rebuild.
			final boolean chang = intent.getBooleanExtra("change", true);

			if (chang) {
				// Rerunning init keeps the inflated views and the registered receiver and only
				// rebuilds the entries, sizing and listeners.
				init(mContext);
			}
		}
	}

	public void unregisterBottomBarChangBroadcastReceiver() {
		// Unregisters from the activity last passed to init, which is the context the receiver was
		// registered with.
		mContext.unregisterReceiver(mBottomBarChangBroadcastReceiver);
	}

	/**
	 * Finishes and drops from mActivityList every activity whose class name
	 * does not contain topname.
	 */
	private void clearOtherActivity(String topname) {
		if (((SyvovioApplication) mContext.getApplicationContext()).mActivityList != null
				&& ((SyvovioApplication) mContext.getApplicationContext()).mActivityList
						.size() > 0) {

			int size = ((SyvovioApplication) mContext.getApplicationContext()).mActivityList
					.size();

			ArrayList<Activity> mRemoveList = new ArrayList<Activity>();

			// Activities are finished and collected inside the loop, but removal waits until after
			// it, so the indexes stay valid while iterating.
			for (int i = 0; i < size; i++) {
				Activity activity = ((SyvovioApplication) mContext
						.getApplicationContext()).mActivityList.get(i);

				// Activities that are already finishing are not finished again, yet they are still
				// collected below, so they also leave the list. Null entries are neither finished
				// nor removed.
				if (activity != null && !activity.isFinishing()
						&& !activity.getLocalClassName().contains(topname)) {
					activity.finish();
				}

				if (activity != null
						&& !activity.getLocalClassName().contains(topname)) {
					mRemoveList.add(activity);
				}
			}

			if (mRemoveList != null && mRemoveList.size() > 0) {
				((SyvovioApplication) mContext.getApplicationContext()).mActivityList
						.removeAll(mRemoveList);
			}
		} else {
			return;
		}
	}

	private boolean isSupportMovie2() {

		Device mDevice = ((SyvovioApplication) mContext
				.getApplicationContext()).mCurrentTV;
		// A missing device, a missing model, or a model shorter than five characters counts as
		// supported.
		if (mDevice == null || mDevice.mDeviceModel == null
				|| mDevice.mDeviceModel.length() < 5) {
			return true;
		} else {
			String model = mDevice.mDeviceModel;
			// Drops the first two characters. Only a five-character model whose last three
			// characters are "Q1F" is rejected, because the remainder of any longer model can
			// never equal that text.
			String modelSuffix = model.substring(2);
			if (modelSuffix.equals("Q1F")) {
				return false;
			} else {
				return true;
			}
		}

	}
}
