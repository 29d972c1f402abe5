package syvovio.zk.api;

/**
 * 定义控制设备的接口
 */
public interface Control {

}
