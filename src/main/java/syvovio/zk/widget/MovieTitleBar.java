/*
 * Title bar with a DeviceSpinner and a title text but no comment button. init inflates the layout,
 * shows the caller's text on the spinner as given, and has the spinner record the screen height
 * for its popup.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import syvovio.zk.R;

public class MovieTitleBar extends RelativeLayout {
	
	public DeviceSpinner mDeviceName; //电视名称
	private TextView mTextView; //标题
	
	public MovieTitleBar(Context context,AttributeSet attrs) {
		super(context, attrs);
		
	}

	public MovieTitleBar(Context context) {
		super(context);
	}
	
	/**
	 * Call this once after construction; the fields stay null until it runs.
	 */
	public void init(CharSequence ch,CharSequence title) {

		LayoutInflater.from(getContext()).inflate(R.layout.titlebar_layout, this);
		mDeviceName = (DeviceSpinner) findViewById(R.id.device_button);
		mDeviceName.setText(ch);
		mDeviceName.setTextColor(Color.BLACK);
		mDeviceName.setSelected(true);
		
		mTextView = (TextView) findViewById(R.id.title);
		mTextView.setText(title);
		
		setDeviceBind();
	}
	
	private void setDeviceBind() {
		// 为电视点击设置事件
		mDeviceName.getDataSouce();
	}

}
