/*
 * Lists TV devices and lets the user rename them. Each row shows the device name and the last part
 * of its IP address, and the name is first looked up in the "CHZK_tvName" preferences keyed by
 * MAC. isCanChangName switches an edit mode in which rows whose mFlag is false show an EditText
 * and a save button. Typed text goes into the device's CName through a TextWatcher. Save writes
 * CName to the preferences and, when the device flag has '1' at index 4, also sends
 * TV_CONTROL:SET_NAME over UDP to the device's IP on port 12306. The constructor binds a
 * DatagramSocket to that same local port, and closeUdpClient releases it.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.device.Device;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class ConnectTVAdapter extends ArrayListAdapter<Device> {

    private int[] bitmaps;
    private Device mDevice;
    private InputMethodManager mImm;
    /**
     * Position of the row whose name field was last touched, or -1 for none; getView gives focus
     * back to that row on rebind.
     */
    private int mFocueIndex = -1;
    private boolean isChang = false;
    /**
     * One entry per position: true shows the plain label, false makes the row editable while edit
     * mode is on.
     */
    private boolean[] mFlag;
    /**
     * Bound locally to PORT, which udpSendMsg also uses as the destination port.
     */
    private DatagramSocket mClient;
    private InetAddress mAddress;
    private final static int PORT = 12306;

    public ConnectTVAdapter(Activity context, ArrayList<Device> deviceList) {
        super(context);
        this.mContext = context;
        mList = new ArrayList<Device>();
        for (int i = 0; i < deviceList.size(); i++) {
            mList.add(deviceList.get(i));
        }
        bitmaps = new int[] {R.drawable.connect_tv_online};

        // This has to run after mList is filled, because mFlag is sized from mList.size().
        initSingleisCanChang();

        initUdpClient();
        
        mImm = (InputMethodManager)(mContext.getSystemService(Context.INPUT_METHOD_SERVICE));   
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(
                    R.layout.connect_tv_item, null);
            holder = new ViewHolder();
            holder.mTVIcon = (ImageView) convertView.findViewById(R.id.image);
            holder.mTVName = (EditText) convertView.findViewById(R.id.title);
            holder.mInitName = (TextView) convertView
                    .findViewById(R.id.title_init);
            holder.mButton = (Button) convertView.findViewById(R.id.chang);
            holder.mTVName.setTag(position);
            // One watcher is created per inflated view and stays tied to that holder. It finds its
            // device through the position kept in the EditText's tag.
            holder.mTVName.addTextChangedListener(new NameTextWatch(holder) {
                @Override
                public void afterTextChanged(Editable s, ViewHolder holder) {
                    int p = (Integer) holder.mTVName.getTag();
                    saveName(s.toString(), p);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // The tag is updated on reuse so the recycled view's watcher writes into the device
            // now shown in this row.
            holder.mTVName.setTag(position);
        }
        holder.setIcon(bitmaps[0]);
        
        // For "a.b.c.42" ipPart is "42"; an address with no dot gives lastIndexOf -1, so the whole
        // string is kept.
        String ipAddress = mList.get(position).getDeviceIP();
        int dotIndex = ipAddress.lastIndexOf(".");
        String ipPart = ipAddress.substring(dotIndex + 1);
        
		// A saved name is applied when the flag has length 5 or more with '1' at index 4 (e.g.
		// "00001"), or when mDeviceMac is non-empty. Otherwise the device keeps its own name.
		if ((mList.get(position).getDeviceFlag() != null && mList.get(position).getDeviceFlag().length() >= 5 && mList
				.get(position).getDeviceFlag().substring(4, 5).equals("1")) || (mList.get(position).mDeviceMac != null && !mList.get(position).mDeviceMac.equals(""))) {
			
			SharedPreferences preferences = mContext.getSharedPreferences("CHZK_tvName", Context.MODE_PRIVATE);
			// The device's current name is the default, so a MAC with no saved entry leaves the
			// name unchanged.
			String tvName = preferences.getString(mList.get(position).getDeviceMac(), mList.get(position).getDeviceName());
			mList.get(position).setDeviceName(tvName);
		}
        
		holder.setIcon(bitmaps[0]);
        holder.setInitTVName(mList.get(position).getDeviceName() + "[" + ipPart + "]");

        // Outside edit mode every bound row is marked true; isCanChangName rebuilds mFlag from the
        // device data when edit mode is switched.
        if ((!isChang || mFlag[position])) {
            mFlag[position] = true;
            holder.mButton.setVisibility(View.GONE);
            holder.mTVName.clearFocus();
            holder.mTVName.setVisibility(View.GONE);
            holder.mInitName.setVisibility(View.VISIBLE);
        } else {
            holder.mButton.setVisibility(View.VISIBLE);
            holder.mTVName.setVisibility(View.VISIBLE);
            holder.mInitName.setVisibility(View.GONE);
            holder.mTVName.setFocusable(true);
            holder.mTVName.setFocusableInTouchMode(true);
            holder.mTVName.setHint("\u8bf7\u70b9\u51fb\u8f93\u5165\u65b0\u540d\u79f0["
                    + mList.get(position).getDeviceName()
                    + "]");
            holder.mTVName.setText(mList.get(position).getCName());
            // Returning false lets the EditText still handle the touch; ACTION_UP records the row
            // so focus can be restored after rebinds.
            holder.mTVName.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.requestFocus();
                    v.requestFocusFromTouch();
                    if(mImm.isActive())
                    {
                        mImm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT); 
                    }
                    if(event.getAction() == MotionEvent.ACTION_UP)
                        mFocueIndex = position;
                    return false;
                }

            });
        }
		// A null or empty CName does nothing. Otherwise the name is stored under the MAC, sent by
		// UDP if the flag allows it, and the row goes back to its label. On the next bind the
		// label reads the stored name through the lookup at the top of getView.
		holder.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mList.get(position).getCName() != null
						&& !mList.get(position).getCName().equals("")) {
					SharedPreferences preferences = mContext.getSharedPreferences("CHZK_tvName", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(mList.get(position).getDeviceMac(), mList.get(position).getCName());
					editor.commit();
					Log.i(mList.get(position).getDeviceMac(), mList.get(position).getCName()) ;
					Log.i("IP", "" + mList.get(position).getDeviceFlag());
					if(mList.get(position).getDeviceFlag() != null && mList.get(position).getDeviceFlag().length() >= 5 && mList
							.get(position).getDeviceFlag().substring(4, 5).equals("1")){
						String sendStr = "TV_CONTROL:SET_NAME=" + mList.get(position).getCName();
						String ip = mList.get(position).getDeviceIP();
						udpSendMsg(sendStr, ip);
					}
					
					mFlag[position] = true;
					notifyDataSetChanged();
				}
			}
		});

        // Rebinding can hand the EditText to a recycled view and lose focus, so the last touched
        // row asks for focus again.
        if(mFocueIndex != -1 && mFocueIndex == position)
        {
            holder.mTVName.requestFocus();
            holder.mTVName.requestFocusFromTouch();
        }
        
        return convertView;
    }

    /**
     * Forwards afterTextChanged together with the holder it was built for, so the subclass can
     * read that row's position tag.
     */
    abstract private class NameTextWatch implements TextWatcher {
        private ViewHolder mViewHolder;

        public NameTextWatch(ViewHolder holder) {
            mViewHolder = holder;
        }

        @Override
        public void afterTextChanged(Editable s) {
            afterTextChanged(s, mViewHolder);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        public abstract void afterTextChanged(Editable s, ViewHolder holder);
    }

    public class ViewHolder {
        ImageView mTVIcon;
        TextView mTVName;
        TextView mInitName;
        Button mButton;

        public void setIcon(int id) {
            mTVIcon.setBackgroundResource(id);
        }

        public Drawable getIcon() {

            return mTVIcon.getBackground();

        }

        public void setInitTVName(CharSequence name) {
            mInitName.setText(name);
        }

        public String getInitTVName() {
            return mInitName.getText().toString();
        }

    }

    /**
     * The send runs on a new thread, since Android rejects network calls on the main thread.
     * getBytes uses the platform default charset, and every failure is dropped silently.
     */
    private void udpSendMsg(final String sendStr, final String ip){
    	new Thread(){
			@Override
			public void run() {
				try {
					byte[] sendBuf = sendStr.getBytes();
					Log.i("IP", sendStr);
					mAddress = InetAddress.getByName(ip);
					DatagramPacket sendPacket = new DatagramPacket(sendBuf,sendBuf.length,mAddress,PORT);
					mClient.send(sendPacket);
				} catch (Exception e) {
				}
			}
			
		}.start();
    }
    
    /**
     * Any existing socket is closed before rebinding the port. If binding fails, the exception is
     * printed and mClient stays null, so later sends fail inside udpSendMsg's catch block.
     */
    public void initUdpClient(){
    	try {
    		if(mClient != null){
    			mClient.close();
    			mClient = null;
    		}
			mClient = new DatagramSocket(PORT);
		} catch (SocketException e) {
			e.printStackTrace();
		}    	
    }
    
    public void closeUdpClient(){
    	if(mClient != null){
    		try {
				mClient.close();
			} catch (Exception e) {
			}
			
    		mClient = null;
    	}
    }
    
    /**
     * Each toggle rebuilds mFlag from the device data, so rows saved earlier become editable again
     * when edit mode is switched on.
     */
    public void isCanChangName() {
        isChang = !isChang;
        initSingleisCanChang();
    }

    /**
     * Java starts the array all false, and only the final else sets true: a flag shorter than 5
     * (or null) with a null or empty MAC. Any flag of length 5 or more therefore stays false,
     * whatever character sits at index 4.
     */
    private void initSingleisCanChang() {
        mFlag = new boolean[mList.size()];
        for (int i = 0; i < mFlag.length; i++) {
            if (mList.get(i).getDeviceFlag() != null && mList.get(i).getDeviceFlag().length() >= 5) {
                if (mList.get(i).getDeviceFlag().substring(4, 5).equals("1")) {
                    mFlag[i] = false;
                }
            } else if (mList.get(i).getDeviceMac() != null && !mList.get(i).getDeviceMac().equals("")){
            	mFlag[i] = false; 
            }else{
                mFlag[i] = true;
            }
            

        }
    }

    /**
     * Positions outside the current list are ignored; the device is changed in place and set back
     * at the same index.
     */
    private void saveName(String s, int index) {
        if (index < mList.size()) {
            mDevice = mList.get(index);
            mDevice.setCName(s);
            mList.set(index, mDevice);
        }
    }

    private void sendCode(String str) {
        Socket socket = ((SyvovioApplication) (mContext.getApplication())).socket;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    socket.getOutputStream()), true);
            out.write(str);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
