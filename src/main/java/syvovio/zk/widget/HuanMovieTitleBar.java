/*
 * Title bar that inflates a layout holding a DeviceSpinner, a title text and a button that opens
 * SearchActivity. init labels the spinner with the application's current device name, or with the
 * not-connected text when there is none. It then has the spinner read the screen height so the
 * popup can be sized on the first click.
 */
package syvovio.zk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.huanmovie.SearchActivity;

public class HuanMovieTitleBar extends RelativeLayout {
	
	/**
	 * Null until init inflates the layout.
	 */
	public DeviceSpinner mDeviceName; //电视名称
	private TextView mTextView; //标题
	private Button mComment;
	
	public HuanMovieTitleBar(Context context,AttributeSet attrs) {
		super(context, attrs);
		
	}

	public HuanMovieTitleBar(Context context) {
		super(context);
	}
	
	/**
	 * Must be called after construction, because the children exist only after inflating. context
	 * must be an Activity for the cast in the comment click.
	 */
	public void init(final Context context,CharSequence title) {
		
		LayoutInflater.from(getContext()).inflate(R.layout.huan_titlebar_layout, this);
		mDeviceName = (DeviceSpinner) findViewById(R.id.device_button);
		mComment = (Button) findViewById(R.id.comment);
		if(((SyvovioApplication) context
				.getApplicationContext()).getCurrentDevice() !=null )
		{
			mDeviceName.setText(((SyvovioApplication) context
					.getApplicationContext()).getCurrentDevice().getDeviceName());
		}
		else
		{
			mDeviceName.setText(getResources().getString(
					R.string.connect_unconnect_tv));
		}
		mDeviceName.setTextColor(Color.BLACK);
		mDeviceName.setSelected(true);
		
		mTextView = (TextView) findViewById(R.id.title);
		mTextView.setText(title);
		
		// Must follow inflation, because mDeviceName is found only then; it stores the screen
		// height that the popup uses.
		setDeviceBind();
		
		mComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.launch((Activity)context);
			}
		});
	}
	
	private void setDeviceBind() {
		// 为电视点击设置事件
		mDeviceName.getDataSouce();
	}

}
