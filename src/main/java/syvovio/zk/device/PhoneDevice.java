/*
 * Phone device that adds and removes entries directly in the list it took from the network's
 * getAllDevice at construction.
 */
package syvovio.zk.device;

import syvovio.zk.network.NetWork;

/**
 * PhoneDevice设备操作类.
 *
 */
public class PhoneDevice extends Device implements DeviceManager {

	public PhoneDevice(NetWork network) {
		super(network);
		mListDevice = network.getAllDevice();
	}
	
	public PhoneDevice() {
		
	}

	@Override
	public void addDevice(Device device) {	
		mListDevice.add(device);
	}

	@Override
	public void removeDevice(Device device) {
		mListDevice.remove(device);
	}

	@Override
	public void removeDevice(int index) {
		// Removes by position; an index outside the list throws IndexOutOfBoundsException.
		mListDevice.remove(index);
	}

	@Override
	public void removeAllDevice() {
		mListDevice.clear();
	}

}
