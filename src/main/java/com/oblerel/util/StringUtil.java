/*
 * Tests strings for null or zero length.
 */
package com.oblerel.util;

public class StringUtil {
	public static boolean isBlank(String str){
		// Whitespace-only strings such as " " count as not blank.
		return (str==null || str.isEmpty());
	}
}
