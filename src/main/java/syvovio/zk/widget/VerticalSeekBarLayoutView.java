/*
 * Layout that inflates a VerticalSeekBar and starts it at the value in the static
 * VerticalSeekBar.mProgress, so each new instance shows that shared value.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import syvovio.zk.R;

public class VerticalSeekBarLayoutView extends LinearLayout {

	public VerticalSeekBar bar;

	public VerticalSeekBarLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public VerticalSeekBarLayoutView(Context context) {
		super(context);

		init();

	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.control_voice_seekbar_layout, this);
		
		bar = (VerticalSeekBar)findViewById(R.id.vseekbar);
		
		bar.setProgress((int) VerticalSeekBar.mProgress);
	}
	
	public int getBarProgress()
	{
		// Reads the static value, truncated to int, rather than this bar's own progress.
		return (int) VerticalSeekBar.mProgress;
	}
	
	public void setBarProgress(int progress)
	{
		bar.setProgress(progress);
	}

}
