/*
 * Robolectric tests of the 说说 tab and PostSayActivity, checked both on screen and against the
 * server through HttpUtil. openPost builds MainActivity after TestSupport.server(), waits for the
 * tab's first row and its image, then builds PostSayActivity from the intent that the post button
 * started. pick, fill and newestPost then drive the picker, the form and the server's list.
 * openPost sets main and started, and pick sets chosen, so tests call them in that order, with
 * TestSupport.login() first wherever a token is needed.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblerel.R;
import com.oblerel.TestSupport;
import com.oblerel.ui.MainActivity;
import com.oblerel.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static me.nereo.multi_image_selector.MultiImageSelectorActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SayTest {

    private static final String API = "http://www.app.example/api/index.php/home/api/";
    private MainActivity main;
    /**
     * The for-result start that MainActivity made; the first test hands PostSayActivity's result
     * back with this intent.
     */
    private IntentForResult started;
    private ArrayList<String> chosen;

    /** MainActivity's 说说 tab with its posts, then the PostSayActivity its post button starts. */
    private PostSayActivity openPost() throws Exception {
        TestSupport.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_icon_say).performClick();
        // the first row, with its image
        TestSupport.waitFor(() -> row() != null && ((ImageView) row().findViewById(R.id.tab_say_item_thumb)).getDrawable() != null);
        main.findViewById(R.id.tab_say_post).performClick();
        // getNextStartedActivityForResult removes the entry it returns, so a later call in a test
        // sees only starts made after this one.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SAY, started.requestCode);
        return Robolectric.buildActivity(PostSayActivity.class, started.intent).setup().get();
    }

    private View row() {
        ViewGroup list = main.findViewById(R.id.tab_say_list);
        // Null either when the list view is not in the layout yet or when it has no rows.
        return list == null ? null : list.getChildAt(0);
    }

    /** Subject, author and text of the first row. */
    private String rowText() {
        // Gives e.g. "标题 a&b=c|name|内容 x+y %20 & 说|", with a bar after each field; the caller must
        // already know that row() is not null.
        String s = "";
        for (int id : new int[]{R.id.tab_say_item_subject, R.id.tab_say_item_username, R.id.tab_say_item_content}) {
            s += ((TextView) row().findViewById(id)).getText() + "|";
        }
        return s;
    }

    /** Ticks the first n images in the picker that the image button opens; returns its intent. */
    private Intent pick(PostSayActivity post, int n) throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five 4×4 PNGs are rewritten on each call, so the picker, which lists image files on
            // external storage, always has at least five rows for n up to 5.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                    new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "p" + i + ".png")));
        }
        post.findViewById(R.id.post_say_images_select).performClick();
        Intent intent = shadowOf(post).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
        // The picker's content is one vertical layout: child 0 is the done button, child 1 is the
        // list.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Each item click ticks row i; with n = 0 nothing changes, and only the preselected rows
        // stay ticked.
        for (int i = 0; i < n; i++) ((ListView) root.getChildAt(1)).performItemClick(null, i, i);
        root.getChildAt(0).performClick();
        // Clicking done has set the result and finished the picker; the paths are kept in chosen,
        // and the result goes to PostSayActivity with the intent it started, as the system would
        // deliver it.
        chosen = shadowOf(picker).getResultIntent().getStringArrayListExtra(EXTRA_RESULT);
        shadowOf(post).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return intent;
    }

    private static void fill(PostSayActivity post, String subject, String content) {
        ((EditText) post.findViewById(R.id.post_say_subject)).setText(subject);
        ((EditText) post.findViewById(R.id.post_say_content)).setText(content);
        post.findViewById(R.id.post_say_submit).performClick();
    }

    private static boolean toast(String text) {
        // False when no toast has been shown, because getTextOfLatestToast then gives null; only
        // the latest toast counts.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject newestPost() throws Exception {
        // First page of size one from the server's list; the tests take its single entry as the
        // newest post.
        return new JSONObject(HttpUtil.doGet(API + "grouptopic?pagenum=1&pagesize=1")).getJSONArray("data").getJSONObject(0);
    }

    /** Job 1 and the publish URL's encoding: a post with spaces, & and Chinese reaches the list intact. */
    @Test
    public void sayTabListsPostsAndShowsTheNewPostAfterPosting() throws Exception {
        JSONObject user = TestSupport.login();
        JSONObject newest = newestPost();
        PostSayActivity post = openPost();
        assertEquals(newest.getString("subject") + "|" + newest.getString("username") + "|" + newest.getString("content") + "|", rowText());

        pick(post, 1);
        // The subject has edge spaces, & and =, and the content has +, %20 and &, so any of them
        // mangled on the way to the server breaks the match below, where the subject comes back
        // trimmed and the author is the user's realname.
        fill(post, " 标题 a&b=c ", "内容 x+y %20 & 说");
        TestSupport.waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        TestSupport.waitFor(() -> rowText().equals("标题 a&b=c|" + user.getString("realname") + "|内容 x+y %20 & 说|"));
        assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    /** Job 2: without a stored token PostSayActivity opens LoginActivity and closes when that is cancelled. */
    @Test
    public void withoutTokenPostingOpensLoginAndClosesWhenItIsCancelled() throws Exception {
        PostSayActivity post = openPost();
        IntentForResult login = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertFalse(post.isFinishing());
        shadowOf(post).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(post.isFinishing());
    }

    /** The picker gets the count and the chosen images; they show in rows of four, a delete mark removes one. */
    @Test
    public void chosenImagesShowInRowsOfFourAndTheDeleteMarkRemovesOne() throws Exception {
        TestSupport.login();
        PostSayActivity post = openPost();
        Intent first = pick(post, 5);
        assertEquals(9, first.getIntExtra(EXTRA_SELECT_COUNT, 0));
        assertNull(first.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST));
        ViewGroup images = post.findViewById(R.id.post_say_images);
        assertEquals(2, images.getChildCount());
        assertEquals(4, ((ViewGroup) images.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) images.getChildAt(1)).getChildCount());

        ((ViewGroup) ((ViewGroup) images.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        // The click hits the delete mark (child 1) of the second image in the first row; the four
        // images left fill a single row.
        assertEquals(1, images.getChildCount());
        assertEquals(4, ((ViewGroup) images.getChildAt(0)).getChildCount());
        // left is the same list object as chosen; pick below replaces the field but not this list,
        // which now holds the four kept paths in order.
        ArrayList<String> left = chosen;
        left.remove(1);
        assertEquals(left, pick(post, 0).getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST));
    }

    /** A blank subject, a blank text and no image: each its toast, no upload. */
    @Test
    public void blankSubjectTextOrNoImageShowTheirToasts() throws Exception {
        TestSupport.login();
        PostSayActivity post = openPost();
        // A one-space subject counts as blank, so the check runs on trimmed text.
        fill(post, " ", "内容");
        assertTrue(toast("标题不能为空"));
        fill(post, "标题", " ");
        assertTrue(toast("内容不能为空"));
        fill(post, "标题", "内容");
        assertTrue(toast("图片未选择"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** A refused upload shows 图片上传失败, a refused publish 系统无响应; a retry publishes the pictures once. */
    @Test
    public void refusedUploadAndFailedPublishShowTheirToasts() throws Exception {
        JSONObject user = TestSupport.login();
        String token = user.getString("token");
        PostSayActivity post = openPost();
        pick(post, 1);
        // an upload that fails (503) or answers nothing (an empty 200) also shows 图片上传失败
        for (int status : new int[]{503, 200}) {
            Runnable gateway = TestSupport.gateway(status, "");
            fill(post, "标题", "内容");
            TestSupport.waitFor(() -> toast("图片上传失败"));
            ShadowToast.reset();
            gateway.run();
        }
        SharedPreferences prefs = post.getSharedPreferences("USER_KEY_1.1", 0);
        prefs.edit().putString("USER_TOKEN", "bad").commit();
        fill(post, "标题", "内容");
        TestSupport.waitFor(() -> toast("图片上传失败"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // the upload passes (the server names it after the last one), then the token goes bad before the publish
        String last = new JSONObject(HttpUtil.doPost(API + "upload", Map.of("uid", user.getString("uid"), "token", token),
                Map.of("photo", new File(chosen.get(0))))).getString("thumb");
        // The next upload's thumb name is the last one with its number raised by one, e.g.
        // thumb_41.jpg gives thumb_42.jpg; the arithmetic holds only when the name has a single
        // run of digits.
        String next = last.replaceAll("\\d+", "" + (Integer.parseInt(last.replaceAll("\\D", "")) + 1));
        prefs.edit().putString("USER_TOKEN", token).commit();
        fill(post, "标题", "内容");
        // Polls every 20 ms, up to 500 times, until the app's own upload exists, so the token is
        // spoiled after the upload but before the publish.
        for (int i = 0; ; i++) {
            try {
                HttpUtil.doGet(next);
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 500);
                Thread.sleep(20);
            }
        }
        prefs.edit().putString("USER_TOKEN", "bad").commit();
        TestSupport.waitFor(() -> toast("系统无响应"));
        assertFalse(post.isFinishing());

        prefs.edit().putString("USER_TOKEN", token).commit();
        fill(post, "标题", "内容");
        TestSupport.waitFor(post::isFinishing);
        // The retry must publish exactly one picture, not the one left over from the refused
        // publish as well.
        assertEquals(1, newestPost().getString("pictures").split("\\|").length);
    }
}
