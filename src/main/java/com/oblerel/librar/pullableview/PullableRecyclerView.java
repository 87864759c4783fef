/*
 * Tells PullToRefreshLayout when the list sits at an edge. Pull down is allowed when it cannot
 * scroll further up, and pull up when it cannot scroll further down, so an empty or short list
 * allows both.
 */
package com.oblerel.librar.pullableview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可拉动的 RecyclerView：滚到顶部可下拉，滚到底部可上拉（空列表两者都可以）
 */
public class PullableRecyclerView extends RecyclerView implements Pullable {

    public PullableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        return !canScrollVertically(-1);
    }

    @Override
    public boolean canPullUp() {
        return !canScrollVertically(1);
    }
}
