package syvovio.zk.api;

/**
 * 定义Keyboard来控制设备的类
 * 
 */
public class KeyboardControl implements Control {
}
