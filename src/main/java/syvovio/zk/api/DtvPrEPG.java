/*
 * Holds one program entry of a channel's guide, built on the public fields of EPG, plus a nested
 * list of further entries of the same type. The accessors only read and write those inherited
 * fields, with no checks or conversion. The channel fields chName, chId and chIsPlaying have no
 * accessors here. Serialization goes through Externalizable with empty read and write methods, so
 * the stream holds no field data. An object read back has every EPG field null and an empty list
 * from the field initializer.
 */
package syvovio.zk.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * 指一个频道下，一段节目单的概要类
 * 
 */
public class DtvPrEPG extends EPG implements Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty. setList stores the caller's reference, so later changes the caller makes to
	 * that list show up here.
	 */
	private List<DtvPrEPG> list = new ArrayList<DtvPrEPG>();

	public List<DtvPrEPG> getList() {
		return list;
	}

	public void setList(List<DtvPrEPG> list) {
		this.list = list;
	}

	public String getPrName() {
		return prName;
	}

	public void setPrName(String prName) {
		this.prName = prName;
	}

	public String getPrId() {
		return prId;
	}

	public void setPrId(String prId) {
		this.prId = prId;
	}

	public void setIsOrder(String isOrder) {
		this.isOrder = isOrder;
	}

	public String getIsOrder() {
		return isOrder;
	}

	public void setIsPlaying(String isPlaying) {
		this.isPlaying = isPlaying;
	}

	public String getIsPlaying() {
		return isPlaying;
	}

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getStrDate_y() {
		return strDate_y;
	}

	public void setStrDate_y(String strDate_y) {
		this.strDate_y = strDate_y;
	}

	public String getStrDate_m() {
		return strDate_m;
	}

	public void setStrDate_m(String strDate_m) {
		this.strDate_m = strDate_m;
	}

	public String getStrDate_d() {
		return strDate_d;
	}

	public void setStrDate_d(String strDate_d) {
		this.strDate_d = strDate_d;
	}

	public String getStrTime_h() {
		return strTime_h;
	}

	public void setStrTime_h(String strTime_h) {
		this.strTime_h = strTime_h;
	}

	public String getStrTime_m() {
		return strTime_m;
	}

	public void setStrTime_m(String strTime_m) {
		this.strTime_m = strTime_m;
	}

	public String getStrTime_s() {
		return strTime_s;
	}

	public void setStrTime_s(String strTime_s) {
		this.strTime_s = strTime_s;
	}

	public String getDurTime_h() {
		return durTime_h;
	}

	public void setDurTime_h(String durTime_h) {
		this.durTime_h = durTime_h;
	}

	public String getDurTime_m() {
		return durTime_m;
	}

	public void setDurTime_m(String durTime_m) {
		this.durTime_m = durTime_m;
	}

	public String getDurTime_s() {
		return durTime_s;
	}

	public void setDurTime_s(String durTime_s) {
		this.durTime_s = durTime_s;
	}

	/**
	 * Must read exactly what writeExternal writes; both are empty, so the two stay in step.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// 不读取任何字段

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// 不写出任何字段
	}

}
