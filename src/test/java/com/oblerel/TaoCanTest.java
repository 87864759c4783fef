/*
 * Robolectric tests for the TaoCan package list, built on the HunLiTest helpers with pkgid as the
 * row id. They check carousel and row links with the screen's slide transition, category filtering
 * through the popup, sort buttons keeping the chosen category, and paging through a searchurl.
 */
package com.oblerel;

import android.widget.ImageView;

import com.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import static com.oblerel.HunLiTest.opens;
import static com.oblerel.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaoCanTest {

    TaoCan start(String searchurl) throws Exception {
        return HunLiTest.start(TaoCan.class, searchurl);
    }

    String rows(TaoCan a) {
        return HunLiTest.rows(a.mMyAdapter.listItems, "pkgid");
    }

    @Test
    public void carouselAndPackagesWithLoadMoreOpenTheirPages() throws Exception {
        TaoCan a = start(null);
        ImageView[] v = HunLiTest.shown(a.m_SlideShowView, a.mylist2, R.id.myimg2);
        // The first slide and the first row both lead to package 5.
        String pkg5 = "http://www.wedding.example/product.php?act=mobile&do=pkgdetail&id=5";
        assertEquals(pkg5, opens(a, v[0]));
        assertEquals(pkg5, opens(a, v[2]));
        // The row tap must leave left_in and left_out as the pending transition.
        assertEquals(R.anim.left_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.left_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        assertEquals(Constant.root_url + "/item.php?act=mobile&do=category", opens(a, a.diytaocan));
        HunLiTest.loadMore(a.mylist2);
        // Load more is judged here by the adapter growing to 20 rows.
        waitFor(() -> a.mMyAdapter.getCount() == 20);
        assertEquals("5,2,12,8,1,15,9,20,18,6,13,10,19,3,16,7,11,4,14,17", rows(a));
    }

    /** Each category lists its tag from page one; 排序 (high to low, then low to high) and 人气 keep the chosen tag; the last pick wins. */
    @Test
    public void categoriesFilterByTagAndSortsKeepIt() throws Exception {
        TaoCan a = start(null);
        // The first six ids are category buttons in the popup; the last three are sort buttons on
        // the screen, tapped while the popup is closed.
        int[] ids = {R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.t5, R.id.t6, R.id.paixu, R.id.paixu, R.id.renqi};
        String[] want = {"2,1,3,4", "5,6,7", "8,9,10,11", "12,13,14", "15,16,17", "20,18,19", "18,19,20", "20,19,18", "20,18,19"};
        for (int i = 0; i < 9; i++) {
            // Only the category steps open the popup.
            if (i < 6) a.tanchu.performClick();
            assertEquals(i < 6, a.pop.isShowing());
            (i < 6 ? a.view : a.getWindow().getDecorView()).findViewById(ids[i]).performClick();
            waitFor(() -> !a.isLoading);
            // Every choice must leave the popup closed, sorts included.
            assertFalse(a.pop.isShowing());
            assertEquals(want[i], rows(a));
        }
        // Two categories tapped with no wait between them: only the second one's rows may remain.
        a.view.findViewById(R.id.t1).performClick();
        a.view.findViewById(R.id.t2).performClick();
        waitFor(() -> !a.isLoading);
        assertEquals("5,6,7", rows(a));
    }

    @Test
    public void searchUrlPagesOnAndUnreadableAnswerShowsCheckNetwork() throws Exception {
        // pagesize=2 again, so one load more gives four rows.
        TaoCan s = start(Constant.root_url + "/api/index.php/home/api/product?isdesc=price&pagesize=2");
        HunLiTest.loadMore(s.mylist2);
        waitFor(() -> s.mMyAdapter.getCount() == 4);
        assertEquals("2,3,1,4", rows(s));
        TaoCan a = start(Constant.root_url + "/product.php");
        // For this screen an unreadable answer shows the check-network text, not HunLi's error
        // text.
        assertEquals(a.getString(R.string.taocan_check_network), ShadowToast.getTextOfLatestToast());
    }
}
