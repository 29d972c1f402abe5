package syvovio.zk.device;

/**
 * 设备管理接口.
 *
 */
public interface DeviceManager {

	/**
	 * 新增设备.
	 * @param device 设备
	 */
	public void addDevice(Device device);
	
	/**
	 * 移除设备.
	 * @param device 设备
	 */
	public void removeDevice(Device device);
	
	/**
	 * 移除设备.
	 * @param index 设备索引
	 */
	public void removeDevice(int index);
	
	/**
	 * 移除所有设备
	 */
	public void removeAllDevice();
}
