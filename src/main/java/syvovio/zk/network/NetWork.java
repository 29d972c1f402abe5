/*
 * Abstract network that hands out its device list through getAllDevice.
 */
package syvovio.zk.network;

import syvovio.zk.device.Device;

import java.util.ArrayList;

/**
 * 所有网络的基础类.
 * 
 */
public abstract class NetWork {

	public abstract ArrayList<Device> getAllDevice();
}
