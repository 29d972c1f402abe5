package syvovio.zk.api;

/**
 * 定义鼠标来控制设备的类
 * 
 */
public class MouseControl implements Control {
}
