/*
 * Converts dp to pixels and measures text width in pixels with a TextView's paint.
 */
package com.oblerel.util;

import android.content.Context;
import android.widget.TextView;

public class DensityUtil {
	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds the result: 3 dp at density 1.5 gives 5 px, not 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 用TextView的画笔测量文字宽度(px)
	 */
	public static float getTextViewLength(TextView textView, String text) {
		return text == null ? 0 : textView.getPaint().measureText(text);
	}
}
