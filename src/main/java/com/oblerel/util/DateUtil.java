/*
 * Formats dates for request timestamps, with getSimpleDate giving the current local time as 14
 * digits.
 */
package com.oblerel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	
	public static final String SIMPLE = "yyyyMMddHHmmss";
	
	public static String getSimpleDate(){
		return format(new Date(), SIMPLE);
	}
	
	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat is built per call because instances are not thread-safe; a null
		// date yields null.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

}
