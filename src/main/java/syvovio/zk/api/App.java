package syvovio.zk.api;

import java.io.Serializable;

/**
 * 应用类
 * 
 */
public class App implements Serializable {
	// 应用id
	public String appId;
	// 应用名称
	public String appName;
	// 应用类型id
	public String typeId;
	// 应用类型名称
	public String typeName;
	// 应用版本号
	public String appVersion;
	// 简短描述
	public String shortText;
	// 描述
	public String text;
	// 支持的系统
	public String appSystem;
	// 评分
	public String appScore;
	// 上传时间
	public String appTime;
	// 图标
	public String appIcon;
	// 应用包名
	public String appPackeg;
	// 推荐
	public String recommend;
	// 是否付费
	public String appIspay;
	// 价钱
	public String appPrice;
	// 状态
	public String appState;
	// 大小
	public String appSize;
}
