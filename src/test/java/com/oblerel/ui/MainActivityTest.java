/*
 * Exercises MainActivity's TabHost through Robolectric: bottom-bar clicks, the login round trip
 * for the Myself tab, search results returned from SearchActivity, push logging, and the update
 * dialog shown at start. Each test calls start(), which prepares the stub server and builds the
 * activity through the one controller in main. Because the controller is shared, back() can replay
 * pause, stop, restart and resume on the same instance while a result is delivered. waitForRows
 * polls the package or butler list until the names it shows match exactly.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblerel.R;
import com.oblerel.TestSupport;
import com.oblerel.stub.StubServer;
import com.oblerel.ui.tabs.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * controller and activity.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
    private MainActivity m;
    private TabHost tabs;

    /**
     * Must run before the other helpers, because it fills m and tabs, which they all read.
     */
    private void start() {
        TestSupport.server();
        m = main.setup().get();
        tabs = m.findViewById(android.R.id.tabhost);
    }

    private void click(int id) {
        m.findViewById(id).performClick();
    }

    /**
     * The resource id the butler button's drawable was created from; it tells the selected icon
     * from the plain one.
     */
    private int butlerIcon() {
        return shadowOf(((ImageButton) m.findViewById(R.id.main_icon_butler)).getDrawable()).getCreatedFromResId();
    }

    /** Back in MainActivity as on a device: restart, the result, resume. */
    private void back(IntentForResult started, int result, Intent data) {
        // The activity is paused and stopped first, so the result reaches a stopped activity and
        // the resume comes after it, not before.
        main.pause().stop().restart();
        shadowOf(m).receiveResult(started.intent, result, data);
        main.resume();
    }

    /** Searches the keyword in the target through SearchActivity; null taps its back. */
    private void search(int target, String keyword) {
        ArrayList<View> found = new ArrayList<>();
        // The search entry is found by its content description 搜索 rather than by an id;
        // found.get(0) throws if no view carries it.
        m.getWindow().getDecorView().findViewsWithText(found, "搜索", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        // Confirms the click used startActivityForResult with the search request code, which
        // back() needs to route the result.
        assertEquals(MainActivity.REQUEST_SEARCH, started.requestCode);
        // SearchActivity is built from the captured intent, so it sees the extras MainActivity
        // sent.
        Activity s = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        // target is the SearchActivity button that picks packages or butlers before the keyword is
        // typed.
        s.findViewById(target).performClick();
        ((EditText) s.findViewById(R.id.search_edit)).setText(keyword);
        // With a null keyword the back button is tapped instead of search, so MainActivity gets
        // whatever result SearchActivity sets on back.
        s.findViewById(keyword == null ? R.id.search_back : R.id.search_btn).performClick();
        // SearchActivity's own result code and intent are handed back to MainActivity.
        back(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    /** Waits until the package (or butler) list, at full height, shows these names. */
    private void waitForRows(boolean butler, String... names) throws Exception {
        // The check is retried through TestSupport.waitFor, since the rows appear only after the
        // stub server answers.
        TestSupport.waitFor(() -> {
            RecyclerView list = m.findViewById(butler ? R.id.tab_bulter_contentlist : R.id.tab_pageck_contentlist);
            // The tab's content may not be inflated yet, so a missing list counts as not ready.
            if (list == null) return false;
            List<String> rows = new ArrayList<>();
            // A height spec of 0 has mode UNSPECIFIED, so the list measures to fit every row and
            // all of them become children to read.
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
            list.layout(0, 0, 320, list.getMeasuredHeight());
            for (int i = 0; i < list.getChildCount(); i++) {
                View name = list.getChildAt(i).findViewById(butler ? R.id.tab_bulter_contentlist_name : R.id.tab_pageck_contentlist_name);
                rows.add(((TextView) name).getText().toString());
            }
            // The comparison is exact and ordered, so an extra row, a missing row or a different
            // order keeps the wait going. For example, a list showing only 婚礼小二 李娜 matches a names
            // array holding just that entry.
            return rows.equals(List.of(names));
        });
    }

    @Test
    public void radioButtonsAndButlerSwitchTabsMyselfAsksForLoginBackAsksAgain() throws Exception {
        start();
        click(R.id.main_icon_package);
        assertEquals(MainActivity.PACKAGE_POS, tabs.getCurrentTab());
        click(R.id.main_icon_butler);
        assertEquals(MainActivity.BUTLER_POS, tabs.getCurrentTab());
        // The butler button switches to its _sel icon while its tab is current and back to the
        // plain icon once another tab is chosen.
        assertEquals(R.mipmap.main_icon_butler_sel, butlerIcon());
        click(R.id.main_icon_say);
        assertEquals(MainActivity.SAY_POS, tabs.getCurrentTab());
        assertEquals(R.mipmap.main_icon_butler, butlerIcon());

        click(R.id.main_icon_myself);
        IntentForResult login = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A cancelled login lands on the Index tab and checks its radio button, not the Say tab
        // that was current before.
        back(login, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.INDEX_POS, tabs.getCurrentTab());
        assertTrue(((RadioButton) m.findViewById(R.id.main_icon_index)).isChecked());
        click(R.id.main_icon_myself);
        login = shadowOf(m).getNextStartedActivityForResult();
        // A logged-in user is stored before the OK result arrives, so the Myself tab can be shown.
        TestSupport.login();
        back(login, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.MYSELF_POS, tabs.getCurrentTab());

        // A single back press, down then up, only shows the press-again toast; the activity keeps
        // running.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }

    @Test
    public void searchSwitchesToTheTargetTabWhichShowsOnlyMatchesAndBackKeepsIt() throws Exception {
        start();
        search(R.id.search_btn_package, "婚纱照");
        assertEquals(MainActivity.PACKAGE_POS, tabs.getCurrentTab());
        waitForRows(false, "海边旅拍婚纱照", "城市街拍婚纱照", "影棚精修婚纱照", "森系外景婚纱照");
        search(R.id.search_btn_bulter, "李娜");
        assertEquals(MainActivity.BUTLER_POS, tabs.getCurrentTab());
        assertEquals(R.mipmap.main_icon_butler_sel, butlerIcon());
        waitForRows(true, "婚礼小二 李娜");
        // Backing out of a package search leaves the butler tab and its earlier results in place.
        search(R.id.search_btn_package, null);
        assertEquals(MainActivity.BUTLER_POS, tabs.getCurrentTab());
        waitForRows(true, "婚礼小二 李娜");
    }

    @Test
    public void searchStartedOnTheTargetTabReloadsItWithTheNewKeyword() throws Exception {
        start();
        click(R.id.main_icon_package);
        // This search starts while already on the package tab, so no tab switch triggers a load;
        // the list must still reload with each new keyword.
        search(R.id.search_btn_package, "婚宴");
        waitForRows(false, "江景酒楼 十五桌婚宴", "金陵饭店 十桌婚宴", "花园酒店 草坪婚宴", "老街酒家 八桌婚宴");
        search(R.id.search_btn_package, "四大金刚");
        waitForRows(false, "四大金刚 豪华组合", "四大金刚 经典组合");
        click(R.id.main_icon_butler);
        search(R.id.search_btn_bulter, "张伟");
        waitForRows(true, "婚礼小二 张伟");
    }

    @Test
    public void pushAliasIsTheStoredUserAndStartActivityReachesPush() throws Exception {
        String uid = TestSupport.login().getString("uid");
        start();
        // A separate StartActivity is created and paused so that its resume and pause show up in
        // the JPush logs.
        Robolectric.buildActivity(StartActivity.class).setup().pause();
        List<String> push = new ArrayList<>();
        // Gathers every message logged under the tag JPush; the alias line must carry the uid
        // returned by login, with tags=null.
        ShadowLog.getLogsForTag("JPush").forEach(l -> push.add(l.msg));
        assertTrue(push.containsAll(List.of("alias=" + uid + " tags=null", "onResume StartActivity", "onPause StartActivity")));
        assertTrue(ShadowLog.getLogsForTag("oblerel").stream().anyMatch(l -> l.msg.equals("Set tag and alias success")));
    }

    /**
     * Waits because the update dialog appears only after the version check, which runs off the
     * main thread, gets its answer.
     */
    private AlertDialog dialogAtStart() throws Exception {
        start();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsItsDescriptionAndConfirmDownloadsAndAsksToInstall() throws Exception {
        AlertDialog dialog = dialogAtStart();
        assertEquals("修复已知问题，优化列表加载。", shadowOf(dialog).getMessage());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the progress dialog replaces the alert as the latest
        // dialog.
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The download runs in the background, and the progress dialog closes when it ends.
        TestSupport.waitFor(() -> !progress.isShowing());
        Intent install = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After a full download, the max and the progress both equal the stored file's length; a
        // 2048-byte file reads 2048 of 2048.
        long size = new File(install.getData().getPath()).length();
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
    }

    @Test
    public void sameVersionShowsNoDialogAndCancelDoesNothing() throws Exception {
        StubServer server = TestSupport.server();
        // Version 1.0 is the same version the settings screen shows as the app's own, so no dialog
        // should appear.
        server.setUpdateVersion("1.0");
        try {
            // Live threads are recorded so that the version-check thread this activity starts can
            // be found and joined. Without the join, the null-dialog check could pass only because
            // the check had not finished yet.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Robolectric.buildActivity(MainActivity.class).setup();
            for (Thread check : Thread.getAllStackTraces().keySet()) {
                // Only new threads with the default Thread-N name are joined, so other new threads
                // are left alone.
                if (!before.contains(check) && check.getName().startsWith("Thread-")) check.join(10000);
            }
            ShadowLooper.idleMainLooper();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // The version is restored in finally, so a failure above cannot leave 1.0 in place for
            // the rest of this test.
            server.setUpdateVersion("1.1");
        }
        AlertDialog dialog = dialogAtStart();
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // No newer dialog replaced the alert, so cancelling started neither a progress dialog nor
        // an install intent.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void downloadThatCannotBeStoredShowsUpdateFailed() throws Exception {
        AlertDialog dialog = dialogAtStart();
        // the storage is a plain file: the apk cannot be written
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createFile("storage", ""));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // The failed write is reported with the 更新失败 toast instead of an install intent.
        TestSupport.waitFor(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
