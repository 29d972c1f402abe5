/*
 * Binds a list of devices to rows that hold an editable name, a radio button and an IP button, and
 * tracks which single device is selected. Each bind gives the row's radio button the id
 * position+1000 and its IP button the id position, so listeners recover the list index from the
 * clicked view's id and find other rows' views through the activity. Checking a radio button
 * unchecks the one recorded in mPosition and publishes its device in the static mDevice. Tapping
 * an IP button hides the IP line recorded in the shared map and shows this row's. Each edit of a
 * name is sent to the client through UtilHelper.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.device.Device;
import syvovio.zk.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceShareDeviceRowAdapter extends ArrayListAdapter<Device>
{
	/**
	 * Device picked by the last checked radio button; it is set on each check and marked with
	 * mState 1.
	 */
	public static Device         mDevice    = null;
	private ListView mglist;
	/**
	 * Id of the checked radio button, which is position+1000, or -1 before any check; it is used
	 * to uncheck the previous choice.
	 */
	private int                 mPosition      = -1;
	/**
	 * Map from the caller that records which row shows its IP: a flag of 1 under one key and the
	 * IP button's id under the other.
	 */
	private Map<String,Integer> mmap;
	/**
	 * Holder of the most recently bound row, since getView writes this field on every call.
	 */
	public ViewHolder            holder = null;
	public ResourceShareDeviceRowAdapter(final Activity context, List<Device> deviceList, ListView group, Map<String,Integer> map)
	{
		super(context);
		mContext = context;
		mglist = group;
		mmap = map;
		// The adapter keeps its own copy of the devices; deviceList must not be null.
		mList =  new ArrayList<Device>();
		for(int i = 0; i < deviceList.size(); i++)
		{
				mList.add(deviceList.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		if (convertView == null)
		{
			convertView = mContext.getLayoutInflater().inflate(R.layout.resource_share_device_conn_row, null);
			holder = new ViewHolder();
			holder.mDeviceIcon = (ImageView) convertView.findViewById(R.id.iv_deviceicon);
			holder.mDeviceName = (EditText) convertView.findViewById(R.id.et_devicename);
			holder.mIbtIP      = (ImageButton) convertView.findViewById(R.id.ibt_deviceIP);
			holder.mSelected = (RadioButton) convertView.findViewById(R.id.buttonChecked);
			holder.ipShow = (TextView)convertView.findViewById(R.id.ip_show);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mDeviceIcon = null;
		// On a recycled row, setDeviceName first takes off the TextWatcher of the earlier bind, so
		// this setText writes nothing to the client and the row keeps one watcher.
		holder.setDeviceName(mList.get(position).mDeviceName);
		holder.setIpClickListener();
		holder.ip = mList.get(position).mDeviceIP;
		// A recycled row does not keep showing the IP of the device it showed before.
		holder.ipShow.setVisibility(View.GONE);
		// The watcher is added only after the name is set, so binding a row sends nothing to the
		// client; only later edits do.
		holder.setDeviceNameListener();
		// This runs while the previous bind's listener may still be attached, but that listener
		// ignores unchecked events, so mPosition and mDevice stay as they are.
		holder.setChecked(false);
		holder.setCheckedListener();
		// For position 2 the radio button becomes 1002 and the IP button 2; the listeners below
		// turn these ids back into index 2.
		holder.setSelectedID(position);
		holder.setGroup(mglist);
		holder.clearFocuse();
		return convertView;
	}
	public class ViewHolder
	{
		ImageView mDeviceIcon;
		EditText mDeviceName;
		ImageButton mIbtIP;
		public TextView ipShow;
		public RadioButton mSelected;
		
		String   ip = null;
		TextWatcher mWatcher;
		public void setDeviceName(CharSequence ch)
		{
			mDeviceName.removeTextChangedListener(mWatcher);
			mDeviceName.setText(ch);
		}
		
		public String getDeviceName()
		{
			return mDeviceName.getText().toString();
		}
		public void setIP(CharSequence ch)
		{
			ip = ch.toString();
		}
		
		public String getIP()
		{
			return ip;
		}

		public void setSelectedID(int id)
		{
			mSelected.setId(id+1000);
			mIbtIP.setId(id);
		}
		
		public void setGroup(ListView list)
		{
			mglist = list;
		}
		
		public boolean getChecked()
		{
			return mSelected.isChecked();
		}

		public void setChecked(boolean b)
		{
			mSelected.setChecked(b);
		}
		
		public void clearFocuse()
		{
			// Hides the radio circle by giving the button a transparent drawable.
			mSelected.setButtonDrawable(android.R.color.transparent);
		}

		public void setDeviceNameListener()
		{
			mDeviceName.addTextChangedListener(mWatcher = new TextWatcher()
			{			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					Log.i(SyvovioApplication.TAG, s.toString());
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Each change passes the whole current text to the client, so typing "abc"
					// makes three writes, with "a", "ab" and "abc".
					UtilHelper.writeToClient(s);
					Log.i(SyvovioApplication.TAG, "成功写入客户端,配置已更改!");
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					Log.i(SyvovioApplication.TAG, "成功写入客户端,配置已更改!");
				}
			});
		}

		public void setCheckedListener()
		{
			mSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						if(mPosition != -1)
						{
							// Finds the previously checked button in the activity by its id; when
							// no view carries that id the lookup gives null and nothing is
							// unchecked.
							RadioButton bt = (RadioButton) mContext.findViewById(mPosition);
							if(bt != null)
							{
								bt.setChecked(false);
							}
						}
						mPosition = buttonView.getId();
						// Subtracting the offset turns id 1002 back into list index 2.
						mDevice = mList.get(buttonView.getId()-1000);
						mDevice.mState = 1;
						Log.i(SyvovioApplication.TAG, "已选择一个设备!");
					}
				}
			});
		}
		
		public void stateChangeListener()
		{
		
		}
		
		public void setIpClickListener()
		{
			mIbtIP.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// When the flag is 1, finds the IP button by its saved id, climbs two parents
					// to its row layout and hides that row's child at index 1, then clears the
					// map, which ends the loop because the size drops to zero.
					for(int i = 0; i < mmap.size() ; i ++)
					{
						if(mmap.get("状态值") == 1)
						{
							ImageButton ibt = (ImageButton)mContext.findViewById(mmap.get("ID号")); 
							if(ibt != null)
							{
								RelativeLayout rel = (RelativeLayout) ibt.getParent();
								LinearLayout linear = (LinearLayout) rel.getParent();
								TextView tv = (TextView) linear.getChildAt(1);
								tv.setVisibility(View.GONE);
								mmap.clear();
							}
						}
					}
					 // Records this button as the one whose IP is shown, so the next tap on any
					 // row hides it first.
					 mmap.put("状态值",1);
					 mmap.put("ID号",v.getId());
					 // The button's id is its row position, so for id 2 the text becomes "IP:"
					 // followed by mList.get(2).mDeviceIP.
					 ipShow.setText("IP:" + mList.get(v.getId()).mDeviceIP);
					 ipShow.setBackgroundResource(R.drawable.device_connect_ip_bg);
					 ipShow.setVisibility(View.VISIBLE);
				}
			});
		}
		
	}
	
	/**
	 * This override and those below only delegate to ArrayListAdapter and add no behaviour of
	 * their own.
	 */
	@Override
	public int getCount()
	{
		return super.getCount();
	}
	
	@Override
	public Object getItem(int position)
	{
		return super.getItem(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return super.getItemId(position);
	}
	
	@Override
	public void setList(ArrayList<Device> list)
	{
		super.setList(list);
	}
	
	@Override
	public ArrayList<Device> getList()
	{
		return super.getList();
	}
	
	@Override
	public void setList(Device[] list)
	{
		super.setList(list);
	}
	
	@Override
	public ListView getListView()
	{
		return super.getListView();
	}
	
	@Override
	public void setListView(ListView listView)
	{
		super.setListView(listView);
	}
	
}
