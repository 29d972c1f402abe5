/*
 * Static helpers that format durations and the current time using Calendar, SimpleDateFormat and
 * plain epoch arithmetic. The two instance converters and writeToClient return fixed values and
 * ignore their arguments.
 */
package syvovio.zk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UtilHelper {
	
	/**
	 * Returns an empty string for any input.
	 */
	public String ConvertSecondsToMinutes(int pSeconds) {

		return "";
	}

	public String ConvertSecondsToHoursMinutes(int pSeconds) {

		return "";
	}

	/**
	 * Minutes are not padded and seconds are padded to two digits, with no hour field: 125 gives
	 * "2:05" and 3725 gives "62:05".
	 */
	public static String SecondsToString(int pSeconds) {
		String retStr = pSeconds/60 + ":";
		pSeconds = pSeconds%60;
		retStr = retStr + (pSeconds<10?("0"+pSeconds):pSeconds);
		return retStr;
	}
	
	public static String ConvertDateToString() {
		Calendar c = Calendar.getInstance();
		String strYear = String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the +1. No field is zero-padded, so March 7 produces
		// "3" and "7".
		String strMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		String strDate = String.valueOf(c.get(Calendar.DATE));
		String resultDateString = strYear + "-" + strMonth + "-" + strDate;
		return resultDateString;
	}
	
	public static String ConvertSecondToString() {
		Calendar c = Calendar.getInstance();

		String strYear = String.valueOf(c.get(Calendar.YEAR));
		String strMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		String strDate = String.valueOf(c.get(Calendar.DATE));
		// Calendar.HOUR is the 12-hour field (0–11) with no AM/PM marker, so 1 a.m. and 1 p.m.
		// both show 1.
		String strHour = String.valueOf(c.get(Calendar.HOUR));
		String strMinute = String.valueOf(c.get(Calendar.MINUTE));
		String strSecond = String.valueOf(c.get(Calendar.SECOND));
		
		String resultDate = strYear + "-" + strMonth + "-" + strDate + "  " +
					   strHour + ":" + strMinute + ":" + strSecond;
		
		return resultDate;
	} 

	
	public static String ConvertMilliSecondToString() {
		Calendar c = Calendar.getInstance();

		String strYear = String.valueOf(c.get(Calendar.YEAR));
		String strMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		String strDate = String.valueOf(c.get(Calendar.DATE));
		String strHour = String.valueOf(c.get(Calendar.HOUR));
		String strMinute = String.valueOf(c.get(Calendar.MINUTE));
		String strSecond = String.valueOf(c.get(Calendar.SECOND));
		// Not padded, so 5 ms prints as ".5" and 50 ms as ".50".
		String strMillSecond = String.valueOf(c.get(Calendar.MILLISECOND));
		
		String resultDate = strYear + "-" + strMonth + "-" + strDate + "  " +
					   strHour + ":" + strMinute + ":" + strSecond + "." + strMillSecond;
		
		return resultDate;
	} 

	public static String ConvertCurrentMillToString() {
		String retStr = "";
		Calendar c = Calendar.getInstance();
		
		TimeZone timeZone = c.getTimeZone();
		// 当前时间加上时区偏移后的毫秒数
		long millis = System.currentTimeMillis() + timeZone.getRawOffset();
		long seconds = millis / 1000;
		int currentSecond = (int)(seconds % 60);
		long minutes = seconds / 60;
		int currentMinute = (int)(minutes % 60);
		long hours = minutes / 60;
		int currentHour = (int)(hours % 24);
		int days = (int)(hours / 24);
		
		//roughly calculate years from 1970/1/1 
		int leftDays = 0, years = 0, year = 1970;
		// Adds whole years of days from 1970 until the total reaches the elapsed days; the year
		// shown is the last one added. Example: 400 days adds 365 for 1970 and 365 for 1971, so
		// years is 2 and the output shows 1971.
		while(leftDays < days){
			if ((year % 400 == 0) || (year % 4 == 0 && year % 100 != 0))
				leftDays += 366;
			else
				leftDays += 365;
			years++;
			year++;
		}
		// The year follows "GMT" with no space in between.
		retStr = "Current time is "+currentHour+":"+currentMinute+":"+currentSecond+" GMT" + (years + 1970 - 1);
		return retStr;
	}
	
	/**
	 * Builds a new formatter on each call; it throws ParseException when pStr does not match the
	 * format.
	 */
	public static Date ConvertStringToDate(String pStr, String format) throws ParseException{
		SimpleDateFormat sf = new SimpleDateFormat(format);
		return sf.parse(pStr);
	}
	
	/**
	 * Returns false without using content.
	 */
	public static boolean writeToClient(CharSequence content) {
		return false;
		
	}

}
