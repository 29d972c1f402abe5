/*
 * Builds, in code, a horizontal panel hidden off the right edge by a negative right margin, so
 * only a 100-pixel handle stays visible. Tapping the handle, or swiping over it by more than 10
 * pixels, starts an AsyncTask. That task steps the right margin 20 pixels per tick toward 0 (open)
 * or toward minus the hidden width (closed). Each step is applied on the UI thread in
 * onProgressUpdate, which also calls the opened or closed listener when the margin lands on a
 * bound. Content goes into the inner container through fillPanelContainer.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 带手柄、可左右滑动展开/收起的面板
 */
public class SlidingPannelTwo extends LinearLayout {

	/**
	 * HANDLE_WIDTH is also how much of the panel stays visible when it is closed.
	 */
	private static final int HANDLE_WIDTH = 100;
	private static final int HANDLE_HEIGHT = 100; // handle 宽高
	private static final int MOVE_WIDTH = 20; // 每次移动的 距离
	private LinearLayout panelContainer;
	private ImageView mHandle;
	private Context mContext;
	/**
	 * Travel in pixels between the open margin 0 and the closed margin -mRightMargin, equal to
	 * width minus HANDLE_WIDTH.
	 */
	private int mRightMargin = 0;// 右边界

	private PanelClosedEvent panelClosedEvent = null;
	private PanelOpenedEvent panelOpenedEvent = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param innerView
	 *            完全展开后的 view
	 * @param width
	 *            整个view的宽
	 * @param height
	 *            整个view的高
	 */
	public SlidingPannelTwo(Context context, View innerView, int width,
			int height) {
		super(context);
		this.mContext = context;

		// innerView 填满 变化后的 整个view , 权重问题
		LayoutParams otherLP = (LayoutParams) innerView.getLayoutParams();
		// innerView must already carry LinearLayout.LayoutParams, or the cast throws.
		otherLP.weight = 1.0f;
		innerView.setLayoutParams(otherLP);

		// 整个View
		LayoutParams lp = new LayoutParams(width, height);
		// The panel starts closed. For example, width 400 gives rightMargin -300 and mRightMargin
		// 300, leaving the 100-pixel handle on screen.
		lp.rightMargin = -lp.width + HANDLE_WIDTH;
		mRightMargin = Math.abs(lp.rightMargin);
		setLayoutParams(lp);

		// 方向 设置为左右
		setOrientation(HORIZONTAL);

		// 添加 手柄
		mHandle = new ImageView(context);
		mHandle.setLayoutParams(new LayoutParams(HANDLE_WIDTH, HANDLE_HEIGHT));

		// 手柄 点击监听
		mHandle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				LayoutParams lp = (LayoutParams) getLayoutParams();

				// Any negative margin, closed or partly open, moves toward open with +20; a margin
				// of 0 moves toward closed with -20.
				if (lp.rightMargin < 0) {
					new AsynMove().execute(MOVE_WIDTH);
				} else if (lp.rightMargin >= 0) {
					new AsynMove().execute(-MOVE_WIDTH);
				}
			}
		});

		// 手柄 对象拖动监听
		mHandle.setOnTouchListener(new OnTouchListener() {

			float startX;
			float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				LayoutParams layoutParams = (LayoutParams) getLayoutParams();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					startY = event.getY();
					break;
				case MotionEvent.ACTION_UP:

					// More than 10 pixels of horizontal travel between down and up counts as a
					// swipe: rightward sends +20, leftward sends -20.
					if (event.getX() - startX > 10) {
						new AsynMove().execute(MOVE_WIDTH);
					}
					if (startX - event.getX() > 10) {
						new AsynMove().execute(-MOVE_WIDTH);
					}
					break;
				}

				// Returning false leaves the event unconsumed, so a tap still reaches the click
				// listener.
				return false;
			}
		});

		addView(mHandle);

		// 实际填充 内容的 容器
		panelContainer = new LinearLayout(context);

		panelContainer.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(panelContainer);

	}

	public void setPanelClosedEvent(PanelClosedEvent event) {
		panelClosedEvent = event;
	}

	public void setPanelOpenedEvent(PanelOpenedEvent event) {
		panelOpenedEvent = event;
	}

	public void fillPanelContainer(View v) {
		panelContainer.addView(v);
	}

	/**
	 * 异步控制整个view 的移动
	 * 
	 */
	class AsynMove extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int count;

			// Tick count is the travel divided by the step, rounded up. For example, 300 / 20
			// gives 15 ticks and 310 / 20 gives 16. The count always covers the full travel,
			// whatever the start position.
			if (mRightMargin % Math.abs(params[0]) == 0)
				count = mRightMargin / Math.abs(params[0]);
			else
				count = mRightMargin / Math.abs(params[0]) + 1;

			for (int i = 0; i < count; i++) {
				// Progress updates run on the UI thread, which is where the layout params are
				// changed.
				publishProgress(params);
				try {
					// Sleeps for the step's size in milliseconds, which is 20 ms between 20-pixel
					// ticks.
					Thread.sleep(Math.abs(params[0]));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... int_value) {
			LayoutParams lp = (LayoutParams) getLayoutParams();

			// Clamps the margin to the range from -mRightMargin to 0, so extra ticks leave it at
			// the bound.
			if (int_value[0] < 0) {
				lp.rightMargin = Math.max(lp.rightMargin + int_value[0],
						-mRightMargin);
			} else {
				lp.rightMargin = Math
						.min(lp.rightMargin + int_value[0], 0);
			}

			// Fires on every tick that ends at a bound. When the panel already sits there, the
			// listener is called once per tick.
			if (lp.rightMargin == 0 && panelOpenedEvent != null)
				panelOpenedEvent.onPanelOpened(SlidingPannelTwo.this);
			else if (lp.rightMargin == -mRightMargin
					&& panelClosedEvent != null)
				panelClosedEvent.onPanelClosed(SlidingPannelTwo.this);
			// Setting the params again makes the parent re-lay-out this view at the new margin.
			setLayoutParams(lp);
		}

	}

	public interface PanelOpenedEvent {
		public void onPanelOpened(View panel);
	}

	public interface PanelClosedEvent {
		public void onPanelClosed(View panel);
	}

}
