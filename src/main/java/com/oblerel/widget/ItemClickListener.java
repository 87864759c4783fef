/*
 * Callback that receives the tapped row view together with its position.
 */
package com.oblerel.widget;

import android.view.View;

/**
 * RecyclerView列表项点击回调
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
