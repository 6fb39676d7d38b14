/*
 * Formats the current GMT date as yyyy-MM-dd and the current time as HH:mm:ss, padding one-digit
 * fields with a leading zero.
 */
package com.vallaza.informialink.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
	public static String getDate(){

		String date = "";

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Calendar.MONTH counts from zero, so February reads as 1, becomes 2 here and is printed
		// as "02".
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		date = cal.get(Calendar.YEAR)+"-";
		date += ((month<10)?("0"+month):(month+""))+"-";
		date += (day<10)?("0"+day):(day+"");

		return date;
	}
	
	public static String getTime(){
		String time = "";

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		int hour24 = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		  
		time = (hour24<10)?("0"+hour24):(hour24+"");
		time += ":"+(minutes<10?"0"+minutes:minutes+"");
		time += ":"+(seconds<10?"0"+seconds:seconds+"");

		return time; 
	}
}
