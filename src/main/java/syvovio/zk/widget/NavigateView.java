/*
 * Provides a navigation bar with a device-selection SpinnerButton and a toggle button that pushes
 * a content container aside to reveal a side panel. Callers must call init first, because it
 * inflates the layout and fills both view fields; setDeviceBind, SetSlidderAction and Disslider
 * dereference those fields and throw NullPointerException before it. The toggle and Disslider both
 * record the open state, 1 or 0, in HomeActivity.isSlide at the given index. That array is static
 * state shared with the activity.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import syvovio.zk.R;
import syvovio.zk.activity.HomeActivity;
import syvovio.zk.api.SpinnerBind;
import syvovio.zk.device.Device;

import java.util.List;

public class NavigateView extends RelativeLayout {

	public SpinnerButton mSpinnerDeviceName;
	private ImageButton navigate_banner_slidingdraw;
	private Context mContext;
	private SpinnerBind spinnerbind;
	private Device mCurrent;//当前设备
	private List<Device> mDeviceList;

	/**
	 * Only this constructor stores the context; the one-argument constructor leaves mContext null.
	 */
	public NavigateView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.mContext = context;
	}

	public NavigateView(Context context) {
		super(context);
	}
	
	public void init(CharSequence ch){
		LayoutInflater.from(getContext()).inflate(R.layout.navigate_layout,this);
		mSpinnerDeviceName = ((SpinnerButton)findViewById(R.id.navigate_spinner));
		mSpinnerDeviceName.setText(ch);
		mSpinnerDeviceName.setTextColor(Color.BLACK);
		mSpinnerDeviceName.setSelected(false);
		navigate_banner_slidingdraw = (ImageButton) findViewById(R.id.navigate_banner_slidingdraw);
	}
	
	/**
	 * Hands the list and the row layout, image and text view IDs to the spinner, which reads them
	 * each time its drop-down opens.
	 */
	public void setDeviceBind(List<Device> list,int rowResId ,int imgid,int textid){	
		mSpinnerDeviceName.getDataSouce(list,rowResId,imgid,textid);
		
	}
	/**
	 * 设置推拉效果
	 * @param container 推出去的视图
	 * @param slider 侧滑出的视图
	 * @param i 当前view的索引
	 */
	public void SetSlidderAction(final LinearLayout container,final RelativeLayout slider,final int i)
	{
		// Each call replaces the previous listener, so only the last container, slider and index
		// are toggled.
		navigate_banner_slidingdraw.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
					// The container's parent must be a FrameLayout, or this cast throws
					// ClassCastException.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams(); 
					// A right margin of 0 means closed. Opening sets it to 210 pixels, narrowing
					// the container from the right and showing the slider. Any nonzero margin
					// takes the closing branch.
					if(lp.rightMargin==0)
					{
						lp.rightMargin = 210;
						navigate_banner_slidingdraw.setBackgroundResource(R.drawable.home_banner_rightpop_out_selector);
						container.setLayoutParams(lp);
						slider.setVisibility(View.VISIBLE);
						HomeActivity.isSlide[i]=1;
					}else{
						// Closing also clears leftMargin.
						lp.rightMargin = 0;
						lp.leftMargin = 0;
						navigate_banner_slidingdraw.setBackgroundResource(R.drawable.home_banner_rightpop_in_selector);
						container.setLayoutParams(lp);
						slider.setVisibility(View.INVISIBLE);
						HomeActivity.isSlide[i]=0;
					}
			}
		});
	}
	/**
	 * disSlider的执行代码
	 */
	public void Disslider(LinearLayout container,RelativeLayout slider,int i)
	{
		// Forces the closed state whatever the current one is, with the same steps as the toggle's
		// closing branch.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams(); 
		lp.rightMargin = 0;
		lp.leftMargin = 0;
		navigate_banner_slidingdraw.setBackgroundResource(R.drawable.home_banner_rightpop_in_selector);
		container.setLayoutParams(lp);
		slider.setVisibility(View.INVISIBLE);
		HomeActivity.isSlide[i]=0;
	}
	/**
	 *  通过传进来的list得到当前设备
	 * @return 当前设备
	 */
	private Device getCurrentDevice(List<Device> list){
		// Returns the last device, in list order, whose mState is 1, or null if there is none; a
		// null list throws.
		Device dev=null;
		for(int i=0;i<list.size();i++){
			if(list.get(i).mState==1){
				dev=list.get(i);
			}
		}
		return dev;
	}
	
}
