/*
 * Turns vertical drags into pull-to-refresh and pull-to-load gestures over its first Pullable
 * child by scrolling the whole layout. dispatchTouchEvent tracks each gesture and takes it over
 * once the content is at the matching edge. On release it either starts a refresh or load through
 * the listener or springs back. state blocks new pulls until refreshFinish or loadmoreFinish
 * reports the outcome and the 500 ms result display ends.
 */
package com.oblerel.librar.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的布局：内容为第一个实现 Pullable 的子 View，
 * 拉动时整个布局滚动，露出上方的刷新头或下方的加载尾。
 */
public class PullToRefreshLayout extends RelativeLayout {
    /**
     * INIT accepts pulls; REFRESHING and LOADING wait for a finish call; DONE shows the result
     * until reset.
     */
    private static final int INIT = 0, REFRESHING = 1, LOADING = 2, DONE = 3;

    private int state = INIT;
    private float offset;       // 拉动距离，下拉为正，上拉为负
    private float lastY;
    private boolean pulling;    // 本次手势已被拉动接管
    /**
     * Pull distance needed to trigger, also the height of the header and footer: 60 dp, which is
     * 120 px at density 2.
     */
    private final int threshold;
    private final TextView header, footer;
    private OnRefreshListener listener;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be set before bar() runs, because bar() sizes the bars with it.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        header = bar(context);
        footer = bar(context);
        // Runs after both bars exist, since it sets their text.
        reset();
    }

    private TextView bar(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, threshold));
        return tv;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    private Pullable content() {
        // Searched on every event; the header and footer are plain TextViews, so the first
        // Pullable child is the content.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) return (Pullable) getChildAt(i);
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 刷新头在内容上方，加载尾在内容下方，平时都在可见区域之外
        header.layout(0, -threshold, r - l, 0);
        // Placed just below the layout's height; scrolling by a positive amount brings it into
        // view.
        footer.layout(0, b - t, r - l, b - t + threshold);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Pullable content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event also reaches the children below, so taps still work when no pull
                // follows.
                lastY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY is updated on every move, even an ignored one, so a pull that starts
                // mid-gesture does not jump.
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                // No new pull while a refresh or load is running or its result is still shown.
                if (state != INIT || content == null) break;
                // Pulling starts only in the direction the content allows: down at its top, up at
                // its bottom.
                if (!pulling && (dy > 0 && content.canPullDown() || dy < 0 && content.canPullUp())) {
                    pulling = true;
                    // 取消子 View 已收到的按下，避免误点
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sent through super so children see a cancel rather than a later up that
                    // could fire a click.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!pulling) break;
                float old = offset;
                // Moving the finger 40 px adds 20 to offset.
                offset += dy / 2; // 阻尼
                // A move that would cross zero stops at 0, so no single step moves the view from
                // showing the header to showing the footer.
                if (old > 0 && offset < 0 || old < 0 && offset > 0) offset = 0;
                if (offset > 0) header.setText(offset >= threshold ? "释放立即刷新" : "下拉刷新");
                if (offset < 0) footer.setText(-offset >= threshold ? "释放立即加载" : "上拉加载更多");
                // A positive offset gives a negative scroll, which shows the header sitting at
                // negative y.
                scrollTo(0, (int) -offset);
                // Consumed, so children get no move events while pulling.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gestures that never became a pull pass to the children untouched.
                if (!pulling) break;
                pulling = false;
                // Without a listener, a pull past the threshold still just springs back.
                if (offset >= threshold && listener != null) {
                    state = REFRESHING;
                    header.setText("正在刷新");
                    // Holds the header fully in view while the refresh runs.
                    scrollTo(0, -threshold);
                    listener.onRefresh(this);
                } else if (-offset >= threshold && listener != null) {
                    state = LOADING;
                    footer.setText("正在加载");
                    scrollTo(0, threshold);
                    listener.onLoadMore(this);
                } else {
                    reset();
                }
                // The up is not passed down; the children already got a cancel.
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 结束刷新，result 为 0 表示成功
     */
    public void refreshFinish(int result) {
        finish(result);
    }

    /**
     * 结束加载，result 为 0 表示成功；请求出错时也用来结束刷新
     */
    public void loadmoreFinish(int result) {
        // Both finish calls share one path that checks state, so either one ends whichever of
        // refresh or load is active.
        finish(result);
    }

    private void finish(int result) {
        // Calls while not REFRESHING or LOADING do nothing, so a late or repeated finish is
        // ignored.
        if (state == REFRESHING) header.setText(result == 0 ? "刷新成功" : "刷新失败");
        else if (state == LOADING) footer.setText(result == 0 ? "加载成功" : "加载失败");
        else return;
        // DONE keeps pulls blocked for the 500 ms the result is shown.
        state = DONE;
        // 结果显示片刻后内容归位
        postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, 500);
    }

    private void reset() {
        state = INIT;
        offset = 0;
        header.setText("下拉刷新");
        footer.setText("上拉加载更多");
        scrollTo(0, 0);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
