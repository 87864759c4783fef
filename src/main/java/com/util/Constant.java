/*
 * Holds the server root and the screen size in pixels, both read once when the class loads.
 */
package com.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Constant {
	// 服务器地址
	public static final String root_url = "http://www.oblerel.cn";
	// 屏幕宽高(像素)
	public static int lcdWidth;
	public static int lcdHeight;

	static {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		lcdWidth = dm.widthPixels;
		lcdHeight = dm.heightPixels;
	}
}
