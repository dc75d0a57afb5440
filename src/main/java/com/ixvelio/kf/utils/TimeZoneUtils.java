/*
 * Converts second-based timestamps to dates in the default time zone, for display and for same-day
 * checks.
 */
package com.ixvelio.kf.utils;

import com.ixvelio.kf.bean.StateCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeZoneUtils {
	private static String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	// MSG_DATE_OLD: the day lies before today, MSG_DATE_NOW: today or later (also on parse failure)
	public static int compareDateWithTody(int utcTime){
		// Digits and colons are literal in the pattern, so format then parse truncates a time to
		// midnight of its day.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		int flag = StateCode.MSG_DATE_NOW;
		try {
			// The long literal keeps the multiplication from overflowing int, which would already
			// happen at 3,000,000 seconds.
			Date thatDay = formater.parse(formater.format(new Date(utcTime*1000L)));
			Date today = formater.parse(formater.format(new Date()));
			if(thatDay.before(today))
			{
				flag = StateCode.MSG_DATE_OLD;
			}
			else{
				flag = StateCode.MSG_DATE_NOW;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static String formatDateTime(int utcTime, String format) {
		Date date = new Date(utcTime * 1000L);
		SimpleDateFormat formater = new SimpleDateFormat(format);
		return formater.format(date);
	}
}
