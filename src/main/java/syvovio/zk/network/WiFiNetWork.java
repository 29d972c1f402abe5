/*
 * Wi-Fi network holding one device list, created empty, and returning that same list from every
 * getAllDevice call so callers share it.
 */
package syvovio.zk.network;

import syvovio.zk.device.Device;

import java.util.ArrayList;

/**
 * WiFi网络.
 * 
 */
public class WiFiNetWork extends NetWork {

	private ArrayList<Device> mDeviceList;
	
	public Device mDevice;
	
	public WiFiNetWork() {
		mDeviceList = new ArrayList<Device>();
	}
	
	@Override
	public ArrayList<Device> getAllDevice() {
		return mDeviceList;
	}

}
