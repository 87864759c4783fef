/*
 * Robolectric tests for the HunLi list screen, run against the server from TestSupport.server. The
 * helpers start a screen with an optional searchurl and wait until its loading dialog closes, read
 * the listed ids, check which page a tap opens, and drive the carousel and the footer. TaoCanTest
 * and WodeTest reuse them statically.
 */
package com.oblerel;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.oblerel.ui.WebViewActivity;
import com.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static com.oblerel.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HunLiTest {

    /** Starts the screen (searchurl null: none) and waits for its first list answer. */
    static <T extends Activity> T start(Class<T> c, String searchurl) throws Exception {
        TestSupport.server();
        // setup runs create, start and resume, so the first request is already under way when it
        // returns.
        T a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("searchurl", searchurl)).setup().get();
        // The first load counts as answered once the latest dialog is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    static String rows(List<? extends Map<String, Object>> items, String id) {
        // Joins one id column, such as 10,8,17, so order and paging can be compared as one string.
        return items.stream().map(r -> (String) r.get(id)).collect(Collectors.joining(","));
    }

    String rows(HunLi a) {
        return rows(a.mMyAdapter.listItems, "sid");
    }

    static Intent next(Activity a, Class<?> c) {
        // Takes the next started intent off the queue, so calls made one after another check
        // starts in order.
        Intent n = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), n.getComponent().getClassName());
        return n;
    }

    /** Taps the view; answers the page of the WebViewActivity it starts. */
    static String opens(Activity a, View v) {
        v.performClick();
        return next(a, WebViewActivity.class).getStringExtra("loadUrl");
    }

    /** Slides 1 and 2 (shown, then advanced by itself) and the first row (after the header). */
    static ImageView[] shown(View slides, ListView list, int img) throws Exception {
        ViewPager p = (ViewPager) ((ViewGroup) slides).getChildAt(0);
        // More than one pager child means at least two pages are made; list child 0 is the header
        // row.
        waitFor(() -> p.getChildCount() > 1 && list.getChildCount() > 1);
        ImageView[] v = {(ImageView) p.getChildAt(0), (ImageView) p.getChildAt(1), list.getChildAt(1).findViewById(img)};
        // Both images must be loaded before the carousel timing is checked.
        waitFor(() -> v[0].getDrawable() != null && v[2].getDrawable() != null);
        int at = p.getCurrentItem();
        // Four seconds of looper time equals SlideShowView's interval, so the pager should move on
        // exactly one page.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals((at + 1) % p.getAdapter().getCount(), p.getCurrentItem());
        return v;
    }

    /** Taps the footer (查看更多) as a user does. */
    static void loadMore(ListView list) {
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
        // Runs whatever the tap posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void carouselAndButlersOpenTheirPages() throws Exception {
        HunLi a = start(HunLi.class, null);
        ImageView[] v = shown(a.m_SlideShowView, a.xlist, R.id.img1);
        // v[1] is the second slide and v[2] the first list row.
        assertEquals("http://www.oblerel.cn/item.php?act=mobile&do=detail&id=8", opens(a, v[1]));
        assertEquals("http://www.oblerel.cn/item.php?act=mobile&do=detail&id=10", opens(a, v[2]));
        assertEquals(Constant.root_url + "/article.php?act=mobile&do=detail&id=29", opens(a, a.lingjingshuoming));
    }

    /** By reviews; load more adds page two (each avgsort, e.g. "7.8", read); sorts restart at page one. */
    @Test
    public void loadMoreAddsNextPageAndSortsStartFromPageOne() throws Exception {
        HunLi a = start(HunLi.class, null);
        loadMore(a.xlist);
        // Waits on the screen's isLoading flag, which covers the request that load more started.
        waitFor(() -> !a.isLoading);
        assertEquals("10,8,17,6,15,4,13,2,11,9,18,7,16,5,14,3,12,1", rows(a));
        // Each sort reloads from page one, so these lists are shorter than the list after load
        // more.
        a.xingxing.performClick();
        waitFor(() -> !a.isLoading);
        assertEquals("11,10,17,14,9,8,12,15,7,6,16,5,4,13,3", rows(a));
        a.renqi.performClick();
        waitFor(() -> !a.isLoading);
        assertEquals("6,11,16,5,10,15,4,9,14,3,8,13,18,2,7", rows(a));
        // No toast means no error was reported at any step.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void searchUrlPagesOnAndUnreadableAnswerShowsError() throws Exception {
        // pagesize=2 makes each page two rows, so one load more gives four.
        HunLi s = start(HunLi.class, Constant.root_url + "/api/index.php/home/api/Housekeeper?isdesc=avgsort&pagesize=2");
        loadMore(s.xlist);
        waitFor(() -> !s.isLoading);
        assertEquals("11,10,17,14", rows(s));
        // This address does not answer with the list, so the screen must show its error toast.
        HunLi a = start(HunLi.class, Constant.root_url + "/item.php");
        assertEquals(a.getString(R.string.hunli_error), ShadowToast.getTextOfLatestToast());
    }
}
