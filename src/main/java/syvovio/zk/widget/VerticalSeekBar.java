/*
 * Turns SeekBar on its side. It swaps width and height when measuring and sizing, and rotates the
 * canvas when drawing, so the parent's track, thumb and progress math work unchanged along the
 * vertical axis.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn bottom (0) to top (max). The value the user last dragged to is kept in the
 * static mProgress, which outlives the bar: VerticalSeekBarLayoutView starts new bars from it and
 * reads it back.
 */
public class VerticalSeekBar extends SeekBar {

	public static float mProgress;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The parent works out the track length from its width, so it is given the height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured with the specs swapped, then the result is swapped back, so the view is tall
		// where the parent bar would be wide.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// After the -90 degree rotation the x axis points up; shifting by -height moves the origin
		// to the bottom edge, so progress 0 is drawn at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// the thumb is placed from the swapped size
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Maps the touch height to progress counted from the bottom. With max 100 and height
			// 200, y 50 gives 100 - 25 = 75. A touch above or below the bar falls outside 0..max
			// and is clamped by ProgressBar.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			mProgress = getProgress();
			break;
		default:
			break;
		}
		return true;
	}
}
