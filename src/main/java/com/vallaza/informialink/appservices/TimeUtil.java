/*
 * Formats the current moment in GMT as text. getDate gives yyyy-MM-dd and getTime gives HH:mm:ss
 * on a 24-hour clock, both padded with zeros by hand.
 */
package com.vallaza.informialink.appservices;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class TimeUtil {

	private static Logger logger = Logger
			.getLogger(ArchiveUtil.LOG_ID_SERVICES);

	public static String getDate() {

		logger.entering("TimeUtil", "getDate()");
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		// Calendar.MONTH counts from 0, so January's 0 becomes 1 and is padded to "01".
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String date = calendar.get(Calendar.YEAR) + "-";
		date += (month < 10 ? "0" + month : month + "") + "-";
		date += (day < 10 ? "0" + day : day + "");

		logger.exiting("TimeUtil", "getDate() - return date");
		return date;
	}

	public static String getTime() {

		logger.entering("TimeUtil", "getTime()");

		String time = "";
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		int hour24 = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);

		// For example, 9:05:07 GMT gives "09:05:07".
		time = (hour24 < 10 ? "0" + hour24 : hour24 + "");
		time += ":" + (minutes < 10 ? "0" + minutes : minutes + "");
		time += ":" + (seconds < 10 ? "0" + seconds : seconds + "");

		logger.exiting("TimeUtil", "getTime() - return time");
		return time;
	}

}
