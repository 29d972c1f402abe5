/*
 * PC device whose add and remove calls act directly on the list returned by the network's
 * getAllDevice when built with a network.
 */
package syvovio.zk.device;

import syvovio.zk.network.NetWork;

/**
 * PC设备操作类.
 *
 */
public class PCDevice extends Device implements DeviceManager {

	public PCDevice(NetWork network) {
		super(network);
		mListDevice = network.getAllDevice();
	}
	
	/**
	 * Leaves mListDevice null, so the list methods need the network constructor.
	 */
	public PCDevice() {
		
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
		mListDevice.remove(index);
	}

	@Override
	public void removeAllDevice() {
		mListDevice.clear();
	}

}
