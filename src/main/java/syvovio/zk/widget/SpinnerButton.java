/*
 * Shows a popup list of devices under the button when clicked. Picking a row sets the button text,
 * marks that device as current and connects to it. The list and the row layout and view IDs come
 * from getDataSouce, which must run before the first click. Each click builds a new
 * DropDownPopupWindow whose adapter is rebuilt from the list. A selection writes the device to
 * HomeActivity.mCurrent and an icon flag to the application object, then calls preConnect and
 * socketConnect in that order on a new thread.
 */
package syvovio.zk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.SyvovioApplication;
import syvovio.zk.activity.HomeActivity;
import syvovio.zk.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 头部 自定义 选择切换设备 Button
 */
public class SpinnerButton extends Button {

	private Context mContext;
	private int mListViewRowResId;
	private int mListViewResId;
	/**
	 * Static, so the last getDataSouce call on any instance sets the list every instance shows and
	 * changes.
	 */
	private static List<Device> listDevice;
	private int  resDrawable,resText;
	private String remoteaddr = null;
	/**
	 * Derived from the selected device's type in setType and copied to the application object.
	 */
	private int IconFlag = 0;

	public SpinnerButton(Context context,int rowResId) {
		super(context);	
		this.mContext = context;	
		this.setOnClickListener(new SpinnerButtonOnClickListener());
		
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.setOnClickListener(new SpinnerButtonOnClickListener());
		
	}

	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		this.mContext = context;

		this.setOnClickListener(new SpinnerButtonOnClickListener());
		
	}
	
	class SpinnerButtonOnClickListener implements OnClickListener{

		public void onClick(View v) {
			
			
			// A new popup is made on each click, so isShowing is false for it and the popup is
			// always shown.
			DropDownPopupWindow mSpinnerDropDrownItems = new DropDownPopupWindow(mContext);

				if (!mSpinnerDropDrownItems.isShowing()) {
					mSpinnerDropDrownItems.showAsDropDown(SpinnerButton.this);
				}

		}
		
	}

	public class DropDownPopupWindow extends PopupWindow {
		private ListView mListView;
		private LinearLayout mLayout;
		private ArrayList<HashMap<String, String>> mData;
		private Context mContext;
		private ArrayList<Integer> imageIds;

		@SuppressWarnings("deprecation")
		public DropDownPopupWindow(Context context) {
			super(context);
			
			this.mContext = context;
			mLayout = new LinearLayout(context);
			mLayout.setOrientation(LinearLayout.VERTICAL);
			
			mListView = new ListView(context);
			// The list is 7 pixels narrower than the button's layout-param width, and the popup
			// below matches that width exactly.
			mListView.setLayoutParams(new LinearLayout.LayoutParams(
					SpinnerButton.this.getLayoutParams().width-7,LinearLayout.LayoutParams.WRAP_CONTENT));
			mListView.setCacheColorHint(Color.TRANSPARENT);
			SpinnerDataSourceBind(mListView);
			mLayout.addView(mListView);
			this.setWidth(SpinnerButton.this.getLayoutParams().width);
			this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			this.setContentView(mLayout);
			this.setFocusable(true);	
		}
		/**
		 * Bind设备List 到ListView
		 * 同时定义ListViewItem Click事件
		 * @param list
		 */
		private void SpinnerDataSourceBind(final ListView list){
			
			// The keys ItemImage and ItemText fill, in order, the resDrawable and resText views
			// inside each row of mListViewRowResId.
			SimpleAdapter sadapter = new SimpleAdapter(mContext,MakeDataSource(),
					mListViewRowResId,new String[] { "ItemImage", "ItemText" },
					new int[] {resDrawable, resText});
			list.setAdapter(sadapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The button text comes from the tapped row's text view, not from the device
					// object.
					TextView mTextView = (TextView) view.findViewById(resText);
					String content = mTextView.getText().toString();
					SpinnerButton.this.setText(content);//选择了设备后设置中心显示为当前选择的
					// Runs only when the tapped device is not already current. It clears every
					// device marked 1, marks the tapped one, updates the icon flag and publishes
					// the device as HomeActivity.mCurrent. Tapping the current device skips all of
					// this but still reconnects below.
					if(listDevice.get(position).mState!=1){//如果点击的设备不是当前设备
						for(int i=0;i<listDevice.size();i++){//先把所有设备设置为不当前
							if(listDevice.get(i).mState==1)
								listDevice.get(i).mState=0;
						}	
						listDevice.get(position).mState=1 ;//然后把当前选择的设为当前
						setType(listDevice.get(position).mDeviceType);//更新设备类型标志
						HomeActivity.mCurrent=listDevice.get(position);
						Log.i("dangqian ZHUANGTAI",String.valueOf(listDevice.get(position).mState)+position);
					}
					
					// The address is read by the background thread. preConnect runs before
					// socketConnect, and both run off the UI thread.
					remoteaddr = listDevice.get(position).getDeviceIP();

					//先预连接，再建立socket连接
					new Thread(){
						@Override
						public void run() {
							((SyvovioApplication)mContext.getApplicationContext()).preConnect(remoteaddr);
							((SyvovioApplication)mContext.getApplicationContext()).socketConnect(remoteaddr);
						}
					}.start();				
					// The popup closes right after the thread starts, without waiting for the
					// connection.
					dismiss();
				}
			});
			
		}
		/**
		 * 动态创建 ListAdapter 数据源
		 * @return
		 */
		private ArrayList<HashMap<String, Object>> MakeDataSource(){
			ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();
			// One row per device in list order, so a clicked position indexes the same device in
			// listDevice.
			for(int i=0;i<listDevice.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", R.drawable.connect_tv_online);// 添加图像资源的ID（resDrawable 是行里图像视图的 ID）
				map.put("ItemText", listDevice.get(i).getDeviceName());// 按序号给出值
				mDataSource.add(map);
			}
			return mDataSource;
		}
	}
	/**
	 * Stores the list reference and IDs without copying; the popup reads them at the next click.
	 */
	public void getDataSouce(List<Device> list,int rowResId ,int resImgId,int resTextId){
		listDevice=list;
		this.mListViewRowResId=rowResId;
		this.resDrawable=resImgId;
		this.resText=resTextId;
		
	}
	/**
	 * 根据设备类型设置IconFlag
	 * @param type
	 */
	private void setType(String type){
		// A null type leaves IconFlag at its previous value but still stores it in the
		// application. CH_LCD, CH_PDP, Syvovio, CH_LED and unknown types give 0; for example,
		// CH_SETBOX gives 2.
		if (type != null) {
	        if (type.equals("CH_LCD") || type.equals("CH_PDP")
	        		 ||type.equals("Syvovio")  || type.equals("CH_LED")) {
	            IconFlag =0;
	        } else if (type.equals("CH_SMART")) {
	            IconFlag = 1;
	        } else if (type.equals("CH_SETBOX")) {
	            IconFlag = 2;
	        } else if (type.equals("CH_ANDROID")) {
	        	IconFlag = 3;
	        } else if (type.equals("CH_ANDROID4.0")) {
	        	IconFlag = 4;
	        } else {
	            IconFlag = 0;
	        }
		}
		Log.i("IconFlag",String.valueOf(IconFlag));
				((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag = IconFlag;

	}
	
}
