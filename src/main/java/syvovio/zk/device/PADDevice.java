/*
 * PAD device that joins DeviceManager but keeps no list: each add and remove method does nothing,
 * and mListDevice stays null.
 */
package syvovio.zk.device;

import syvovio.zk.network.NetWork;

/**
 * PAD设备操作类.
 *
 */
public class PADDevice extends Device implements DeviceManager {

	public PADDevice(NetWork network) {
		super(network);
	}

	@Override
	public void addDevice(Device device) {	

	}

	@Override
	public void removeDevice(Device device) {

	}

	@Override
	public void removeDevice(int index) {

	}

	@Override
	public void removeAllDevice() {

	}

}
