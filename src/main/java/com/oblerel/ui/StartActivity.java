/*
 * First-run guide: five full-screen images in a ViewPager with a row of dots that marks the
 * current page. A "start" flag in the MEARRY_1.1 preferences records that the guide has run, and
 * when the flag is already set, CoverActivity is launched straight away. Tapping the last image
 * opens CoverActivity and finishes. The page listener and the pager adapter share the image and
 * dot lists and the currentItem field; the JPush pause and resume calls follow the activity
 * lifecycle.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.oblerel.R;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {
    /*
		 * 实例化图片资源
		 */
    private List<ImageView> imagesList;

    /*
     * 小点图片
     */
    private List<View> dotViewsList;

    private ViewPager viewPager;

    // 当前页
    private int currentItem = 0;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("MEARRY_1.1",
                Context.MODE_PRIVATE);
        // When an earlier launch already wrote the flag, CoverActivity is started and this
        // activity is finished.
        if (sharedPreferences.getBoolean("start", false)) {
            startActivity(new Intent(StartActivity.this, CoverActivity.class));
            finish();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is written and committed on every create, so each launch after the first takes
        // the branch above.
        editor.putBoolean("start", true);// 标记程序首次启动
        editor.commit();
        setContentView(R.layout.start);


        /**
         * 声明ImageView对象
         */
        ImageView p1 = new ImageView(this);
        ImageView p2 = new ImageView(this);
        ImageView p3 = new ImageView(this);
        ImageView p4 = new ImageView(this);
        ImageView p5 = new ImageView(this);

        p1.setImageResource(R.mipmap.p1);
        p2.setImageResource(R.mipmap.p2);
        p3.setImageResource(R.mipmap.p3);
        p4.setImageResource(R.mipmap.p4);
        p5.setImageResource(R.mipmap.p5);

        p1.setScaleType(ImageView.ScaleType.FIT_END);
        p2.setScaleType(ImageView.ScaleType.FIT_END);
        p3.setScaleType(ImageView.ScaleType.FIT_END);
        p4.setScaleType(ImageView.ScaleType.FIT_END);
        p5.setScaleType(ImageView.ScaleType.FIT_END);
        // Only the fifth image has a click handler, so the user leaves the guide from the last
        // page.
        p5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, CoverActivity.class));
                finish();
            }
        });
        // The list order is the page order, because the adapter indexes this list by pager
        // position.
        imagesList = new ArrayList<ImageView>(5);
        imagesList.add(p1);
        imagesList.add(p2);
        imagesList.add(p3);
        imagesList.add(p4);
        imagesList.add(p5);
        // 初始化小点
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 4 px on each side spaces the five dots.
        mParams.leftMargin = 4;
        mParams.rightMargin = 4;
        ImageView dotView1 = new ImageView(this);
        ImageView dotView2 = new ImageView(this);
        ImageView dotView3 = new ImageView(this);
        ImageView dotView4 = new ImageView(this);
        ImageView dotView5 = new ImageView(this);

        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.main_dotLayout);

        dotLayout.addView(dotView1, mParams);
        dotLayout.addView(dotView2, mParams);
        dotLayout.addView(dotView3, mParams);
        dotLayout.addView(dotView4, mParams);
        dotLayout.addView(dotView5, mParams);

        // Indexed in parallel with imagesList, so dot i marks page i.
        dotViewsList = new ArrayList<View>(5);
        dotViewsList.add(dotView1);
        dotViewsList.add(dotView2);
        dotViewsList.add(dotView3);
        dotViewsList.add(dotView4);
        dotViewsList.add(dotView5);

        viewPager = (ViewPager) this.findViewById(R.id.main_pager);

        viewPager.setFocusable(true);

        /*
		 * 设置适配器
		 */
        viewPager.setAdapter(new StartPagerAdapter());
        viewPager.setCurrentItem(0);// 从imageView
        // 0开始
        viewPager.addOnPageChangeListener(new SlidePageChangeListener());
        // Highlights the first dot by hand. This works with a fresh listener instance because it
        // only writes the activity's fields.
        new SlidePageChangeListener().onPageSelected(0);// 首页的小点

    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(StartActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(StartActivity.this);

    }

    private class SlidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int pos) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int pos) {
            currentItem = pos;
            // Example: with pos 2, dot 2 gets the focus image and dots 0, 1, 3 and 4 get the blur
            // image.
            for (int i = 0; i < dotViewsList.size(); i++) {
                if (currentItem == i) {
                    dotViewsList.get(currentItem).setBackgroundResource(
                            R.mipmap.slide_dot_focus);
                } else {
                    dotViewsList.get(i).setBackgroundResource(
                            R.mipmap.slide_dot_blur);
                }
            }

        }

    }

    /**
     * 
     * 适配器
     * 
     */
    class StartPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Always 5, the images added in onCreate.
            return imagesList.size();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView  iv = imagesList.get(position);
            // Replaces the FIT_END scale type set in onCreate each time the page is created.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // The same ImageView object is reused; destroyItem removes it from the container
            // before it can be added again.
            container.addView(iv);

         return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the cached view for this position; the list keeps it so it can be shown
            // again.
            container.removeView(imagesList.get(position));

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * 
     * 切换到当前页
     * 
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Moves the pager to the page last recorded by onPageSelected.
            viewPager.setCurrentItem(currentItem);
        }
    };

}
