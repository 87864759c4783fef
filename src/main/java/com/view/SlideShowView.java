/*
 * FrameLayout holding a ViewPager, with a row of dots laid over its bottom centre. initSliderData
 * rebuilds one ImageView page and one dot per item, installs a new adapter and starts a
 * main-thread Runnable that moves ahead one page per interval and posts itself again. The page
 * listener keeps the dots in step whether a page changes by timer or by swipe, and attach and
 * detach start and stop the timer.
 */
package com.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblerel.R;
import com.oblerel.ui.WebViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 轮播图：每页一张 itemurl 图片，定时自动翻页，点击打开 link
 */
public class SlideShowView extends FrameLayout {
	private static final int INTERVAL = 4000;// 自动翻页间隔(ms)
	private final ViewPager viewPager;
	private final LinearLayout dotLayout;
	private final List<ImageView> pages = new ArrayList<ImageView>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Wraps from the last page back to 0; it is posted only when there are at least two pages, so
	 * the modulo never divides by zero.
	 */
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
			// Posting itself again keeps the carousel going until removeCallbacks stops it.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		addView(dotLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	public void initSliderData(ArrayList<Map<String, Object>> data) {
		// The timer is stopped before the pages are cleared, so it cannot fire on an empty list.
		handler.removeCallbacks(next);
		pages.clear();
		dotLayout.removeAllViews();
		Context context = getContext();
		int dotSize = (int) (8 * getResources().getDisplayMetrics().density);
		for (Map<String, Object> item : data) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A missing or empty itemurl leaves that page blank, but the page can still be tapped.
			String url = (String) item.get("itemurl");
			if (url != null && url.length() > 0) Picasso.with(context).load(url).into(iv);
			// Read per item and captured by that page's listener; a missing link gives a null
			// loadUrl extra.
			final String link = (String) item.get("link");
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), WebViewActivity.class);
					intent.putExtra("loadUrl", link);
					v.getContext().startActivity(intent);
				}
			});
			pages.add(iv);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
			// Example: density 2 gives 16 px dots with 8 px gaps at the sides and 16 px above and
			// below.
			lp.setMargins(dotSize / 2, dotSize, dotSize / 2, dotSize);
			dotLayout.addView(new View(context), lp);
		}
		// Each call installs a new adapter over the same pages list that the loop above refilled.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is its stored view, added when the pager needs it and removed on
				// destroy; isViewFromObject compares by identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		showDot(0);
		startPlay();
	}

	private void showDot(int position) {
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			dotLayout.getChildAt(i).setBackgroundResource(i == position ? R.mipmap.slide_dot_focus : R.mipmap.slide_dot_blur);
		}
	}

	private void startPlay() {
		handler.removeCallbacks(next);
		// With one page or none, no timer is started.
		if (pages.size() > 1) handler.postDelayed(next, INTERVAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the timer again when the view returns, because detaching removed it.
		startPlay();
	}

	// 离开窗口后停止翻页，避免泄漏
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
