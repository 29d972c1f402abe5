/*
 * Inflates a layout holding a vertical seek bar and an image button into this relative layout,
 * looks up both views and attaches a click listener to the button.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import syvovio.zk.R;

/**
 * 画中画语音调节
 */
public class CiriVoiceAdjustPannel extends RelativeLayout {
	
	private View v;
	private VerticalSeekBar seekbar;
	private ImageButton ibt;

	/**
	 * Both attribute constructors drop attrs and defStyle and delegate to the one-argument
	 * constructor, so XML attributes never reach the superclass.
	 */
	public CiriVoiceAdjustPannel(Context context, AttributeSet attrs, int defStyle) {
		this(context);
	}

	public CiriVoiceAdjustPannel(Context context, AttributeSet attrs) {
		this(context);
	}

	public CiriVoiceAdjustPannel(Context context) {
		super(context);
		init();
	}

	private void init() {
		v = LayoutInflater.from(getContext()).inflate(
				R.layout.ciri_voice_adjust_layout, this);
		// The lookups are skipped in the layout editor preview, where the inflated views are only
		// drawn.
		if (!v.isInEditMode()) {
			seekbar = (VerticalSeekBar) v.findViewById(R.id.seekbar);
			ibt = (ImageButton) v.findViewById(R.id.ibt_ciri_voice_change);
			ibt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		}

	}
}
