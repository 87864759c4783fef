/*
 * Supplies a vertical, top-to-bottom LinearLayoutManager with auto-measure on, so a wrap_content
 * RecyclerView measures every row.
 */
package com.oblerel.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 纵向 LinearLayoutManager，打开自动测量：wrap_content 的列表按全部行的高度测量
 * （父布局不限高时即完整高度），固定高度时照常滚动
 */
public class FullHeightLayoutManage extends LinearLayoutManager {

    public FullHeightLayoutManage(Context context) {
        super(context, VERTICAL, false);
        setAutoMeasureEnabled(true);
    }
}
