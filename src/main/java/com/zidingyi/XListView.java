/*
 * ListView whose header grows with a downward drag at the top, and whose footer loads more on a
 * tap or on an upward drag at the bottom. A move becomes header height at a 1.8 ratio; on release
 * the header either stays at the threshold and calls onRefresh, or closes. The refreshing and
 * loading flags block repeats until stopRefresh or stopLoadMore clears them, so the listener must
 * call those when its work ends.
 */
package com.zidingyi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 顶部下拉刷新、底部上拉或点击“查看更多”加载的 ListView
 */
public class XListView extends ListView {
	/**
	 * This is 60dp in pixels; a pull-up starts loading when it passes half of this.
	 */
	private final int threshold;// 下拉超过该高度松开即刷新
	private final TextView header, footer;
	private IXListViewListener listener;
	private boolean refreshEnable = true, loadEnable = true, refreshing, loading, pulling;
	private String refreshTime = "";
	private float lastY, pullUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		// 头尾各包一层 LinearLayout，ListView 才会按其内容的高度显示
		header = new TextView(context);
		header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		LinearLayout head = new LinearLayout(context);
		// The header starts at height 0, so it stays hidden until pulled.
		head.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// false makes the header row not selectable.
		addHeaderView(head, null, false);
		showHeader("下拉刷新");

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		// The vertical padding is a quarter of the threshold, which is 15dp.
		footer.setPadding(0, threshold / 4, 0, threshold / 4);
		footer.setText("查看更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout foot = new LinearLayout(context);
		foot.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(foot, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		// Disabling only closes the header; it does not clear refreshing.
		if (!enable) setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		// Only the text view is hidden; its LinearLayout wrapper stays as the last row.
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	// 下次显示刷新头时带上此时间
	public void setRefreshTime(String time) {
		refreshTime = time == null ? "" : time;
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
			showHeader("下拉刷新");
		}
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			footer.setText("查看更多");
		}
	}

	private void showHeader(String label) {
		// With no time set, only the label shows; otherwise the time goes on a second line.
		header.setText(refreshTime.length() == 0 ? label : label + "\n最后更新：" + refreshTime);
	}

	private int headerHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights from upward drags are clamped to 0.
		header.getLayoutParams().height = Math.max(0, height);
		header.requestLayout();
	}

	private boolean atTop() {
		// True when the first row is in view with its top at or below the top padding; an empty
		// list also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean atBottom() {
		// getCount includes the header and footer rows, so this holds only when the footer wrapper
		// is fully in view.
		return getLastVisiblePosition() == getCount() - 1
				&& (getChildCount() == 0 || getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
	}

	private void startLoadMore() {
		// Stops a second load while one is running, and does nothing when loading is off or no
		// listener is set.
		if (loading || !loadEnable || listener == null) return;
		loading = true;
		footer.setText("正在加载");
		listener.onLoadMore();
	}

	// 按下总会先经过这里，即使按在可点击的条目上
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Raw screen Y keeps the move deltas steady while the header changes the list's
			// layout.
			lastY = ev.getRawY();
			// Each gesture starts with no pull-up distance and no header pull.
			pullUp = 0;
			pulling = false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Once the header is open, upward moves shrink it here instead of scrolling the list.
			if (refreshEnable && !refreshing && atTop() && (headerHeight() > 0 || dy > 0)) {
				// 在顶部下拉：拉高刷新头，事件不交给列表
				pulling = true;
				// Example: a 90 px finger move adds 50 px to the header.
				setHeaderHeight((int) (headerHeight() + dy / 1.8f));
				showHeader(headerHeight() > threshold ? "松开刷新" : "下拉刷新");
				return true;
			}
			// Upward moves at the bottom add up; at density 1 the threshold is 60 px, so more than
			// 30 px starts a load on release.
			if (loadEnable && dy < 0 && atBottom()) pullUp -= dy;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// This is checked even when no header pull happened in the gesture.
			if (pullUp > threshold / 2) startLoadMore();
			if (!pulling) break;
			pulling = false;
			// Without a listener there is no refresh, and the header just closes.
			if (headerHeight() > threshold && listener != null) {
				refreshing = true;
				// The header stays at threshold height while the refresh runs.
				setHeaderHeight(threshold);
				showHeader("正在刷新");
				listener.onRefresh();
			} else {
				setHeaderHeight(0);
			}
			// 取消列表的按下状态，避免松手时误点条目
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// Sent through super, so this override's own cancel branch does not run a second time.
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
