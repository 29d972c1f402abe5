/*
 * Holds one app category: its type name, type id and the apps in it. The fields are only set here.
 */
package syvovio.zk.api;

import java.util.List;

/**
 * 一类应用：类型名、类型id和该类的应用
 */
public class AppGroup {
	private String typeName;
	private String typeId;
	private List<AppItem> appItemList;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setAppItemList(List<AppItem> appItemList) {
		this.appItemList = appItemList;
	}
}
