/*
 * Plain serializable holder for one program guide entry and its channel. Every value is a public
 * string, with the date, start time and duration split into separate parts and no format checks.
 */
package syvovio.zk.api;

import java.io.Serializable;

public class EPG implements Serializable{
	public String prName;
	public String prId;
	public String isOrder;
	public String isPlaying;
	public String shortText;
	public String text;
	public String week;
	public String strDate_y;
	public String strDate_m;
	public String strDate_d;
	public String strTime_h;
	public String strTime_m;
	public String strTime_s;
	public String durTime_h;
	public String durTime_m;
	public String durTime_s;
	public String chName;
	public String chId;
	public String chIsPlaying;
}
