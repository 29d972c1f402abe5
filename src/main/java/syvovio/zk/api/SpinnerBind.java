/*
 * Fills a Spinner with one row per device, each showing the same TV icon and the device's name,
 * and hands that list to a SimpleAdapter as soon as the binder is constructed.
 */
package syvovio.zk.api;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import syvovio.zk.R;
import syvovio.zk.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpinnerBind{
	private Context context;
	private Spinner spinner;
	private int resLayoutID;
	private int resDrawable;
	private int resText;
	private List<Device> listDevice;
    /**
     * The device list is read once, during construction, so later changes to it do not reach the
     * spinner.
     */
    public SpinnerBind(Context c ,Spinner sp,int resid,int resdrawable,int restext,List<Device> list){
    	resLayoutID = resid;
    	resDrawable = resdrawable;
    	resText = restext;
    	listDevice = list;
    	context = c;
    	spinner = sp;
    	SpinnerDataSourceBind();
    }
    
    private void SpinnerDataSourceBind() {
    	// SimpleAdapter pairs keys with view ids by index: "ItemImage" goes to resDrawable and
    	// "ItemText" to resText.
    	SimpleAdapter sadapter = new SimpleAdapter(context, MakeDataSource(), resLayoutID, new String[] { "ItemImage",
    			"ItemText" }, new int[] { resDrawable, resText });
    	spinner.setAdapter(sadapter);
    }
    
    private ArrayList<HashMap<String, Object>> MakeDataSource() {
    	ArrayList<HashMap<String,Object>> mDataSource = new ArrayList<HashMap<String, Object>>();
		// An empty list yields an empty adapter; a null list throws here.
		if (listDevice.size() != 0) {
			for (int i = 0; i < listDevice.size(); i++) {
				HashMap<String, Object> map2 = new HashMap<String, Object>();
				// resDrawable is the row's image view; the image is the TV icon of the device rows
				map2.put("ItemImage",R.drawable.connect_tv_online);
				map2.put("ItemText", listDevice.get(i).getDeviceName());
				mDataSource.add(map2);
			}
			return mDataSource;
		}
		return mDataSource;
	}
    
}
