/*
 * Checks the Index, package and butler list tabs against the stub server's data, and how failed
 * loads are reported. rows() lays a RecyclerView out tall enough to bind every adapter position.
 * pull() feeds a drag into a refresh layout, so the header refreshes page one or the footer loads
 * the next page. search() skips SearchActivity by handing MainActivity the result it would send.
 * Failures are caused either by changing a fragment's request parameters or by placing a
 * TestSupport gateway in front of the server.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.oblerel.R;
import com.oblerel.common.PackageRequestParams;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;
import com.android.volley.TimeoutError;
import com.oblerel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Function;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.oblerel.TestSupport.server;
import static com.oblerel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {

    /**
     * The server is started before the activity, so the first list request has an answer.
     */
    static MainActivity main() {
        server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The tab's list may be added after the tab appears, so this waits until the view exists.
     */
    static RecyclerView list(Activity a, int id) throws Exception {
        waitFor(() -> a.findViewById(id) != null);
        return (RecyclerView) a.findViewById(id);
    }

    /**
     * Counts adapter items rather than laid-out children, and gives 0 before an adapter is set.
     */
    static int n(RecyclerView r) {
        return r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    /** What each row shows, all rows laid out. */
    static String rows(RecyclerView r, Function<View, Object> f) {
        // The 99999 px height binds every row at once; otherwise findViewHolderForAdapterPosition
        // returns null for rows off screen and f.apply fails.
        r.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(99999, EXACTLY));
        r.layout(0, 0, 320, 99999);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n(r); i++) {
            b.append(f.apply(r.findViewHolderForAdapterPosition(i).itemView)).append('|');
        }
        r.requestLayout();
        // Every row ends with |, so two rows give A|B|.
        return b.toString();
    }

    static Function<View, Object> text(int id) {
        return v -> ((TextView) v.findViewById(id)).getText();
    }

    /** A finger drags the list by dy px (down > 0) once it is at its top (bottom). */
    static void pull(Activity a, int layout, int dy) throws Exception {
        ViewGroup p = (ViewGroup) a.findViewById(layout);
        // Child 2 is the list; children 0 and 1 are the header and footer labels that the failure
        // test reads.
        RecyclerView r = (RecyclerView) p.getChildAt(2);
        waitFor(() -> {
            // Scrolls far against the drag, e.g. dy=400 scrolls up by 39600 px, until the list is
            // at its edge and the layout has no offset, so the refresh layout takes the drag
            // instead of the list.
            r.scrollBy(0, -dy * 99);
            return p.getScrollY() == 0 && !r.canScrollVertically(-dy);
        });
        // Actions 0, 2, 2 and 1 are DOWN, MOVE, MOVE and UP, and y runs 300, 300+dy/2, 300+dy,
        // 300+dy; dy=-400 gives 300, 100, -100, -100.
        int[] actions = {0, 2, 2, 1};
        for (int i = 0; i < 4; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, 300 + dy * Math.min(i, 2) / 2, 0));
        }
    }

    /** As a search for the keyword on the target tab (1 packages, 2 butlers) returns to MainActivity. */
    static void search(MainActivity m, int target, String keyword) {
        // search(null) starts SearchActivity for a result; that intent is only used to deliver the
        // extras SearchActivity would return.
        m.search(null);
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SEARCH_TARGER", target).putExtra("FORM", "SEARCH").putExtra("SEARCH_KEYWORD", keyword));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String opened(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("loadUrl");
    }

    @Test
    public void indexListsPackagesPullsPagesAndOpensPackagePage() throws Exception {
        MainActivity m = main();
        RecyclerView r = list(m, R.id.tab_index_packageList);
        // 15 rows make up the first page.
        waitFor(() -> n(r) == 15);
        assertTrue(rows(r, text(R.id.tab_index_package_nameCn)).startsWith("浪漫主题婚礼策划|江景酒楼 十五桌婚宴|"));
        View row = r.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("¥9999", text(R.id.tab_index_package_price).apply(row).toString());
        TextView old = (TextView) row.findViewById(R.id.tab_index_package_oldprice);
        assertEquals("原价¥12800", old.getText().toString());
        // The old price is struck through by the paint flag, not by its text.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        waitFor(() -> ((ImageView) row.findViewById(R.id.tab_index_package_image)).getDrawable() != null);

        // up adds page two under the rows in view, down shows page one alone, up asks page two again
        waitFor(() -> r.canScrollVertically(1)); // rows at their images' height
        for (int dy : new int[]{-400, 400, -400}) {
            pull(m, R.id.tab_index_refresh, dy);
            // scrolled records whether the list was scrolled before the load, so adding page two
            // must keep it scrolled.
            boolean scrolled = r.canScrollVertically(-1);
            waitFor(() -> n(r) == (dy < 0 ? 20 : 15));
            assertTrue(dy > 0 || !scrolled || r.canScrollVertically(-1));
        }
        assertTrue(rows(r, text(R.id.tab_index_package_nameCn)).endsWith(
                "|秀禾服 龙凤褂|简约户外婚礼布置|森系外景婚纱照|老街酒家 八桌婚宴|主持人加摄像 组合|新郎礼服三件套|"));

        // Row 0 opens its package's detail page in WebViewActivity; id 5 comes from the stub data.
        r.findViewHolderForAdapterPosition(0).itemView.performClick();
        String url = opened(m);
        assertEquals("http://www.wedding.example/product.php?act=mobile&do=pkgdetail&id=5", url);
        // Building WebViewActivity with that loadUrl shows that its WebView, the content view's
        // first child, loads exactly that URL.
        Activity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("loadUrl", url)).setup().get();
        assertEquals(url, shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void packageTabSearchesSortsFiltersAndOpensPackagePage() throws Exception {
        MainActivity m = main();
        click(m, R.id.main_icon_package);
        RecyclerView r = list(m, R.id.tab_pageck_contentlist);
        Function<View, Object> name = text(R.id.tab_pageck_contentlist_name);
        waitFor(() -> n(r) == 15);
        // Returning to Index before searching shows that a package search switches to the package
        // tab by itself.
        click(m, R.id.main_icon_index);
        search(m, 1, "婚纱");
        waitFor(() -> n(r) == 5);
        assertEquals("海边旅拍婚纱照|进口蕾丝婚纱|城市街拍婚纱照|影棚精修婚纱照|森系外景婚纱照|", rows(r, name));
        // Pulling down refreshes without the keyword, which brings back all 15 rows.
        pull(m, R.id.tab_package_refresh, 400);
        waitFor(() -> n(r) == 15);

        RadioButton price = (RadioButton) m.findViewById(R.id.tab_package_btn_price);
        // Each tap reverses the price order and relabels the button, and each one reloads the
        // list.
        price.performClick();
        assertEquals(m.getString(R.string.up_price), price.getText().toString());
        waitFor(() -> rows(r, name).startsWith("江景酒楼 十五桌婚宴|花园酒店 草坪婚宴|"));
        price.performClick();
        assertEquals(m.getString(R.string.lower_price), price.getText().toString());
        waitFor(() -> rows(r, name).startsWith("请柬定制 200张|婚房布置套装|"));
        click(m, R.id.tab_package_btn_time);
        waitFor(() -> rows(r, name).startsWith("四大金刚 经典组合|中式婚礼全程执行|"));

        click(m, R.id.tab_package_btn_sort);
        // The sort button opens a PopupWindow, and the latest one Robolectric recorded is the one
        // just shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.package_sort_cat3).performClick();
        waitFor(() -> rows(r, name).equals("影棚精修婚纱照|城市街拍婚纱照|森系外景婚纱照|海边旅拍婚纱照|"));
        // When the popup is opened again, cat3 is still checked and pink, so the choice survives
        // the popup closing.
        click(m, R.id.tab_package_btn_sort);
        RadioButton cat = (RadioButton) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.package_sort_cat3);
        assertTrue(cat.isChecked());
        assertEquals(m.getResources().getColor(R.color.pink), cat.getCurrentTextColor());

        r.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tab_pageck_contentlist_image).performClick();
        assertEquals("http://www.app.example/product.php?act=mobile&do=pkgdetail&id=10", opened(m));
    }

    @Test
    public void butlerTabSearchesPagesSortsAndOpensButlerPage() throws Exception {
        MainActivity m = main();
        click(m, R.id.main_icon_butler);
        RecyclerView r = list(m, R.id.tab_bulter_contentlist);
        Function<View, Object> name = text(R.id.tab_bulter_contentlist_name);
        waitFor(() -> n(r) == 15);
        click(m, R.id.main_icon_index);
        // Target 2 is the butler tab; 李 matches only one butler.
        search(m, 2, "李");
        waitFor(() -> n(r) == 1);
        assertEquals("婚礼小二 李娜|", rows(r, name));
        View row = r.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("40", text(R.id.tab_bulter_contentlist_col).apply(row).toString());
        TextView desc = (TextView) row.findViewById(R.id.tab_bulter_contentlist_desc);
        assertEquals("擅长中式婚礼，流程把控严谨。", desc.getText().toString());
        assertEquals(15 + 5, desc.getLayoutParams().height); // one line of 15dp, plus 5px
        waitFor(() -> ((ImageView) row.findViewById(R.id.tab_bulter_contentlist_image)).getDrawable() != null);

        // Pulling down drops the keyword and gives 15 rows; pulling up adds a second page of only
        // 3, giving 18.
        pull(m, R.id.tab_bulter_refresh, 400);
        waitFor(() -> n(r) == 15);
        pull(m, R.id.tab_bulter_refresh, -400);
        waitFor(() -> n(r) == 18);
        assertTrue(rows(r, name).startsWith("婚礼小二 郭佳|"));
        assertTrue(rows(r, name).endsWith("|婚礼小二 马超|婚礼小二 周婷|婚礼小二 陈静|婚礼小二 王磊|"));

        // Recommend and hot each reload the list in their own order, which shows in the first two
        // names.
        click(m, R.id.tab_bulter_btn_recommend);
        waitFor(() -> rows(r, name).startsWith("婚礼小二 高远|婚礼小二 徐丽|"));
        click(m, R.id.tab_bulter_btn_hot);
        waitFor(() -> rows(r, name).startsWith("婚礼小二 吴昊|婚礼小二 黄涛|"));
        r.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("http://www.oblerel.cn/item.php?act=mobile&do=detail&id=10", opened(m));
    }

    @Test
    public void butlerRatingIconIsHalfTheScoreRoundedDown() throws Exception {
        MainActivity m = main();
        click(m, R.id.main_icon_butler);
        RecyclerView r = list(m, R.id.tab_bulter_contentlist);
        waitFor(() -> n(r) == 15);
        // newest first: 4.9 7.1 7.8 3.6 6.5 10.0 6.0 2.0 1.0 8.8 9.9 5.9 1.5 9.2 3.0
        assertEquals("2|3|3|1|3|5|3|1|0|4|4|2|0|4|1|", rows(r, v -> {
            // The icon name is icon_raing_ plus half the score rounded down: 7.8 gives 3.9 and
            // icon_raing_3, 10.0 gives 5, and 1.0 gives 0.
            String icon = m.getResources().getResourceEntryName(shadowOf(((ImageView) v.findViewById(
                    R.id.tab_bulter_contentlist_rating)).getDrawable()).getCreatedFromResId());
            return icon.replace("icon_raing_", "");
        }));
    }

    /** Android's Toast takes the null text of a timeout's error; Robolectric's shadow reads it. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // String.valueOf turns a null text into the string "null", which the test later
            // expects as the toast.
            return ShadowToast.makeText(context, String.valueOf(text), duration);
        }
    }

    @Test
    @Config(shadows = NullTextToast.class)
    public void failedRequestShowsServerMessageAndTimeoutEndsPull() throws Exception {
        MainActivity m = main();
        RecyclerView r = list(m, R.id.tab_index_packageList);
        waitFor(() -> n(r) == 15);
        // the server refuses an unknown order
        PackageRequestParams params = ReflectionHelpers.getField(
                m.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG0"), "requestParams");
        params.setIsdesc("hot");
        ViewGroup p = (ViewGroup) m.findViewById(R.id.tab_index_refresh);
        // The refused refresh toasts the server's message and sets the header to 刷新失败 while still
        // pulled (scrollY below 0). It then springs back and keeps the 15 rows.
        pull(m, R.id.tab_index_refresh, 400);
        waitFor(() -> "排序方式错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("刷新失败", ((TextView) p.getChildAt(0)).getText().toString());
        assertTrue(p.getScrollY() < 0);
        waitFor(() -> p.getScrollY() == 0);
        assertEquals(15, n(r));

        // a gateway before the server answers 503 with a message, then never answers (a timeout)
        Runnable gateway = TestSupport.gateway(503, "{\"retdesc\":\"服务维护中\"}");
        // Pulling up hits the 503: its retdesc is toasted and the footer shows 加载失败.
        pull(m, R.id.tab_index_refresh, -400);
        waitFor(() -> "服务维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("加载失败", ((TextView) p.getChildAt(1)).getText().toString());
        waitFor(() -> p.getScrollY() == 0);
        gateway.run();
        gateway = TestSupport.gateway(0, null);
        // Toasts are counted so that the wait below detects the timeout's toast whatever its text.
        int toasts = ShadowToast.shownToastCount();
        pull(m, R.id.tab_index_refresh, 400);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        gateway.run();
        // The timeout's error has no message, and the NullTextToast shadow shows that as "null".
        assertEquals("null", ShadowToast.getTextOfLatestToast());
        assertEquals("刷新失败", ((TextView) p.getChildAt(0)).getText().toString());
        waitFor(() -> p.getScrollY() == 0);
        // a timeout has neither message nor status code
        ((BaseFm) m.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG0")).errorListener().onErrorResponse(new TimeoutError());
        assertEquals("系统异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadMoreAfterAFailedFirstPageShowsTheNextPage() throws Exception {
        server();
        // The gateway is in place before the activity starts, so the first page load fails.
        Runnable gateway = TestSupport.gateway(503, "{\"retdesc\":\"服务维护中\"}");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "服务维护中".equals(ShadowToast.getTextOfLatestToast()));
        gateway.run();
        RecyclerView r = list(m, R.id.tab_index_packageList);
        // Loading more after the failed first page fetches the next page, which holds 5 rows
        // rather than page one's 15.
        pull(m, R.id.tab_index_refresh, -400);
        waitFor(() -> n(r) == 5);
    }
}
