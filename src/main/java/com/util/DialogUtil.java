/*
 * Keeps one shared option dialog: showTwo builds a vertical list of tappable labels and shows it,
 * and closeLoading dismisses and forgets it. A new dialog always closes the old one first.
 */
package com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogUtil {
	private static Dialog dialog;

	/**
	 * 显示选项对话框，每个选项一个TextView，点击时把该TextView交给listener
	 */
	public static void showTwo(String[] labels, Context context, View.OnClickListener listener) {
		closeLoading();
		dialog = new Dialog(context);
		context = dialog.getContext(); // 选项跟随对话框的主题
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// This is 16dp in pixels; at density 2 it gives 32 px top and bottom padding and 64 px
		// left and right.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		for (String label : labels) {
			TextView tv = new TextView(context);
			tv.setText(label);
			tv.setTextSize(18);
			tv.setPadding(pad * 2, pad, pad * 2, pad);
			// Nothing here dismisses on a tap; closing is left to closeLoading.
			tv.setOnClickListener(listener);
			layout.addView(tv);
		}
		dialog.setContentView(layout);
		dialog.show();
	}

	// 关闭当前对话框
	public static void closeLoading() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
