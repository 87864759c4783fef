/*
 * Builds a full-width drop-down of radio buttons from package_sort_popup, marks the button whose
 * id equals selectedId, and sends every radio tap to the PackageFm callback before closing. The
 * callback gets the tapped view itself, so it reads whatever that button carries. Callers build
 * the window and then call showPopupWindow with an anchor.
 */
package com.oblerel.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.oblerel.R;
import com.oblerel.ui.tabs.PackageFm;

/**
 * 套餐分类筛选弹窗：按钮的 tag 为 gcatid，点击后回调并关闭
 */
public class PackageSortPopupWindow extends PopupWindow {

    public PackageSortPopupWindow(Activity activity, int selectedId, final PackageFm.PopupCallback callback) {
        // The final true makes the window focusable, so it also takes key presses such as back.
        super(LayoutInflater.from(activity).inflate(R.layout.package_sort_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 有背景时点击弹窗外部才能关闭
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
        RadioGroup group = (RadioGroup) getContentView().findViewById(R.id.package_sort_group);
        // One listener is shared by all buttons, and the callback runs before dismiss, so during
        // the callback the popup is still showing.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onChecked(v);
                dismiss();
            }
        };
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only RadioButton children get the listener; other children stay untapped.
            if (!(child instanceof RadioButton)) continue;
            child.setOnClickListener(click);
            // If no button id matches selectedId, nothing is pre-marked.
            if (child.getId() == selectedId) {
                // 上次选中的分类，样式同 PackageFm 的 onChecked
                RadioButton btn = (RadioButton) child;
                btn.setChecked(true);
                btn.setTextColor(activity.getResources().getColor(R.color.pink));
                Drawable drawable = activity.getResources().getDrawable(R.mipmap.icon_package_sort_selected);
                // Drawables given to setCompoundDrawables need bounds, so the icon is sized to its
                // minimum size and placed right of the text.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btn.setCompoundDrawables(null, null, drawable, null);
            }
        }
    }

    public void showPopupWindow(View anchor) {
        showAsDropDown(anchor);
    }
}
