/*
 * Abstract base for devices, holding their descriptive strings, icon, an int state and online
 * flag, and the NetWork they belong to, each read and written through plain getters and setters.
 * Subclasses that manage other devices point mListDevice at the list handed out by the network.
 */
package syvovio.zk.device;

import android.graphics.drawable.Drawable;

import syvovio.zk.network.NetWork;

import java.util.ArrayList;

/**
 * 所有设备的基础类.
 * 
 */
public abstract class Device {

	public String mDeviceName;
	public String mDeviceIP;
	public String mDeviceFlag;
	public String mDeviceType;
	public String mDeviceRslt;
	public String mDeviceMac;
	public String mDeviceModel;
	public String mCName;
	public Drawable mIcon;
	
	/**
	 * Starts at 0 from both constructors; other values come only through setState.
	 */
	public int mState;
	
	public boolean mOnLine;
	public NetWork mNetwork;
	
	/**
	 * Null until a subclass constructor that takes a network sets it, so the list operations need
	 * that constructor first.
	 */
	public ArrayList<Device> mListDevice = null;
	
	/**
	 * Used when no network is known: mNetwork stays null and the device starts offline.
	 */
	public Device() {
		mState = 0;
		mOnLine = false;
	}
	
	/**
	 * A device created from a network counts as online at once.
	 */
	public Device(NetWork network) {
		mNetwork = network;
		mOnLine = true;
		mState = 0;
	}
		
	public String getDeviceName() {
		return mDeviceName;
	}
	
	public void setDeviceName(String dname) {
		this.mDeviceName = dname;
	}
	
	public String getDeviceIP() {
		return mDeviceIP;
	}
	
	public void setDeviceIP(String dIP) {
		this.mDeviceIP = dIP;
	}
	
	public String getDeviceFlag() {
		return mDeviceFlag;
	}
	
	public void setDeviceFlag(String dFlag) {
		this.mDeviceFlag = dFlag;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
	
	public void setDeviceType(String dType) {
		this.mDeviceType = dType;
	}
	
	public String getDeviceRslt() {
		return mDeviceRslt;
	}
	
	public void setDeviceRslt(String dRslt) {
		this.mDeviceRslt = dRslt;
	}
	
	public Drawable getDeviceIcon() {
		return mIcon;
	}
	
	public void setDeviceIcon(Drawable dIcon) {
		this.mIcon = dIcon;
	}

	public String getDeviceMac() {
		return mDeviceMac;
	}

	public void setDeviceMac(String dMac) {
		this.mDeviceMac = dMac;
	}
	
	public String getDeviceModel() {
		return mDeviceModel;
	}

	public void setDeviceModel(String dModel) {
		this.mDeviceModel = dModel;
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public int getState() {
		return mState;
	}
	
	public void setCName(String name) {
		mCName = name;
	}
	
	public String getCName() {
		return mCName;
	}
}
