/*
 * Builds StartActivity directly and checks its guide. There are five dots, and only the dot for
 * the pager's current page uses slide_dot_focus, while the others use slide_dot_blur. A tap on the
 * page showing p5 starts CoverActivity and finishes StartActivity.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblerel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void guideDotsFollowThePageAndTapOnLastPageOpensCover() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = start.findViewById(R.id.main_pager);
        ViewGroup dots = start.findViewById(R.id.main_dotLayout);
        assertEquals(5, dots.getChildCount());
        // Pages 0, 2 and 4 cover the first, a middle and the last page; for page 2, only dot 2 may
        // show the focus icon.
        for (int page : new int[]{0, 2, 4}) {
            pager.setCurrentItem(page);
            for (int i = 0; i < 5; i++) {
                int dot = shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
                assertEquals(i == page ? R.mipmap.slide_dot_focus : R.mipmap.slide_dot_blur, dot);
            }
        }
        // Runs pending main-looper work, so the pager has laid out its pages before they are
        // searched.
        shadowOf(start.getMainLooper()).idle();
        // The pager keeps only some pages as children, so the last page is found by its drawable
        // rather than by its index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (shadowOf(((ImageView) page).getDrawable()).getCreatedFromResId() == R.mipmap.p5) page.performClick();
        }
        assertEquals(CoverActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
