/*
 * TV device that edits, in place, the device list it got from the network's getAllDevice when
 * constructed with a network.
 */
package syvovio.zk.device;

import syvovio.zk.network.NetWork;

/**
 * TV设备操作类.
 *
 */
public class TVDevice extends Device implements DeviceManager {

	public TVDevice(NetWork network) {
		super(network);
		mListDevice = network.getAllDevice();
	}
	
	public TVDevice() {
		
	}

	@Override
	public void addDevice(Device device) {	
		mListDevice.add(device);
	}

	@Override
	public void removeDevice(Device device) {
		// Removes the first entry equal to device; when none matches, the list is left unchanged.
		mListDevice.remove(device);
	}

	@Override
	public void removeDevice(int index) {
		mListDevice.remove(index);
	}

	@Override
	public void removeAllDevice() {
		mListDevice.clear();
	}

}
