/*
 * Keeps one shared loading dialog with a spinner and a message. showLoading replaces any earlier
 * dialog, and cancelDialog dismisses it and forgets it. The user cannot close it, so every show
 * needs a matching cancel.
 */
package com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MiJiaUtil {
	private static Dialog loading;

	/**
	 * 显示加载框，大小按屏幕宽高取
	 */
	public static void showLoading(Context context, String msg, int width, int height) {
		cancelDialog();
		loading = new Dialog(context);
		context = loading.getContext(); // 文字跟随对话框的主题
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Example: a 1080x1920 screen gives a panel at least 720 px wide and 192 px tall.
		layout.setMinimumWidth(width * 2 / 3);
		layout.setMinimumHeight(height / 10);
		layout.setPadding(20, 20, 20, 20);
		layout.addView(new ProgressBar(context));
		TextView tv = new TextView(context);
		tv.setText(msg);
		tv.setPadding(20, 0, 0, 0);
		layout.addView(tv);
		// Back presses and taps outside do not close it; only cancelDialog does.
		loading.setCancelable(false);
		loading.setContentView(layout);
		loading.show();
	}

	// 关闭加载框
	public static void cancelDialog() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		loading = null;
	}
}
