/*
 * Covers the account screens against the stub server: login and register, started for a result
 * from MainActivity's Myself tab, the Myself tab's user data and links, its reload after editing,
 * settings with logout, and feedback. Activities are built one at a time and linked by hand.
 * start() captures the intent a click launched for a result, build() creates the next activity
 * from it, and result() feeds its code back to the caller. The stored user is kept in the
 * USER_KEY_1.1 preferences that prefs() opens, and click() and result() drain the main looper so
 * posted work runs before each assertion.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.oblerel.R;
import com.oblerel.TestSupport;
import com.oblerel.stub.StubServer;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.oblerel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Myself tab without a token opens Login; the right password shows the Myself tab. */
    @Test
    public void loginFromMyselfTabShowsMyselfTab() throws Exception {
        TestSupport.server();
        MainActivity main = build(MainActivity.class, null);
        IntentForResult req = start(main, R.id.main_icon_myself);
        // MainActivity matches this request code when the result returns; result() passes it back
        // through req.
        assertEquals(MainActivity.REQUEST_LOGIN, req.requestCode);
        Activity login = build(LoginActivity.class, req.intent);
        type(login, R.id.tab_login_mobile, TestSupport.MOBILE);
        type(login, R.id.tab_login_password, TestSupport.PASSWORD);
        click(login, R.id.tab_login_submit);
        // Login answers asynchronously, so the activity finishing is the sign that the server
        // accepted the password.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Login stores the name returned for this mobile in the preferences that the Myself tab
        // reads.
        assertEquals("张三", prefs().getString("USER_NAME", null));
        result(main, req, Activity.RESULT_OK);
        assertEquals(MainActivity.MYSELF_POS, tab(main));
        assertEquals("张三", text(main, R.id.tab_myself_name));
    }

    /** Empty fields, wrong password keep Login open; back returns to the Index tab. */
    @Test
    public void loginRefusesEmptyOrWrongAndBackShowsIndex() throws Exception {
        TestSupport.server();
        MainActivity main = build(MainActivity.class, null);
        IntentForResult req = start(main, R.id.main_icon_myself);
        Activity login = build(LoginActivity.class, req.intent);
        // A single space is refused as empty, so the mobile is checked after trimming.
        type(login, R.id.tab_login_mobile, " ");
        click(login, R.id.tab_login_submit);
        assertEquals("手机号不能为空", toast());
        type(login, R.id.tab_login_mobile, TestSupport.MOBILE);
        click(login, R.id.tab_login_submit);
        assertEquals("密码不能为空", toast());
        // A non-empty but wrong password gets past the local checks and is refused with 账号或密码错误.
        type(login, R.id.tab_login_password, "654321");
        click(login, R.id.tab_login_submit);
        assertEquals("账号或密码错误", toast());
        ((LoginActivity) login).errorListener().onErrorResponse(new TimeoutError()); // no message, no status code
        // An error that carries neither a message nor a status code falls back to the generic 系统异常
        // text.
        assertEquals("系统异常", toast());
        assertFalse(login.isFinishing());
        // Whatever result code Login sets on back is passed on, and MainActivity must then show
        // the Index tab.
        click(login, R.id.login_back);
        result(main, req, shadowOf(login).getResultCode());
        assertEquals(MainActivity.INDEX_POS, tab(main));
    }

    /** Register from Login with the server's sms code, back through Login to the Myself tab. */
    @Test
    public void registerFromLoginReturnsToMyselfTab() throws Exception {
        StubServer server = TestSupport.server();
        MainActivity main = build(MainActivity.class, null);
        IntentForResult req = start(main, R.id.main_icon_myself);
        Activity login = build(LoginActivity.class, req.intent);
        // Login starts Register for its own result, so the chain is MainActivity, then Login, then
        // Register.
        IntentForResult regReq = start(login, R.id.tab_login_register);
        assertEquals(LoginActivity.REQUEST_REG, regReq.requestCode);
        Activity reg = build(RegisterActivity.class, regReq.intent);
        // Builds a mobile that is unlikely to be registered already: a nanoTime remainder of
        // 123456789 gives 15123456789.
        String mobile = String.valueOf(15000000000L + System.nanoTime() % 1000000000L);
        type(reg, R.id.tab_reg_mobile, mobile);
        click(reg, R.id.tag_reg_sendcode);
        View send = reg.findViewById(R.id.tag_reg_sendcode);
        // The send button becomes unclickable once the code request succeeds and the countdown
        // starts.
        waitFor(() -> !send.isClickable());
        // The countdown begins in the fifties, so the first label matches 5x秒后重发.
        assertTrue(text(reg, R.id.tag_reg_sendcode).matches("5\\d秒后重发"));
        // The code is read from the stub server, which keeps the code it generated for this
        // mobile.
        type(reg, R.id.tab_reg_mobile_code, server.smsCode(mobile));
        type(reg, R.id.tab_reg_password, "secret");
        type(reg, R.id.tab_reg_password2, "secret");
        click(reg, R.id.tab_reg_submit);
        waitFor(reg::isFinishing);
        // After registering, the new mobile number itself is stored as the user name.
        assertEquals(mobile, prefs().getString("USER_NAME", null));
        // Register's result must also make Login finish, so that MainActivity receives Login's
        // result next.
        result(login, regReq, shadowOf(reg).getResultCode());
        assertTrue(login.isFinishing());
        result(main, req, shadowOf(login).getResultCode());
        assertEquals(MainActivity.MYSELF_POS, tab(main));
        assertEquals(mobile, text(main, R.id.tab_myself_name));
    }

    /** Field checks, server refusals (taken number, wrong code), the countdown's end. */
    @Test
    public void registerChecksFieldsCodeAndCountdownEnd() throws Exception {
        TestSupport.server();
        RegisterActivity reg = build(RegisterActivity.class, null);
        // Sending a code checks the mobile locally first; the server then refuses
        // TestSupport.MOBILE as already registered.
        click(reg, R.id.tag_reg_sendcode);
        assertEquals("手机号不能为空", toast());
        type(reg, R.id.tab_reg_mobile, TestSupport.MOBILE);
        click(reg, R.id.tag_reg_sendcode);
        assertEquals("该手机号已注册", toast());
        // Each step fills one more field and submits, and the toast names the next missing or
        // wrong field. The order is mobile, code, password, matching passwords, and finally the
        // server's check of the code. For example, once the mobile is 13911112222, the next
        // refusal is the empty code.
        Object[][] steps = {{R.id.tab_reg_mobile, "", "手机号不能为空"}, {R.id.tab_reg_mobile, "13911112222", "验证码不能为空"},
                {R.id.tab_reg_mobile_code, "000000", "密码不能为空"}, {R.id.tab_reg_password, "a", "两次输入的密码不一致"},
                {R.id.tab_reg_password2, "a", "验证码错误"}};
        for (Object[] s : steps) {
            type(reg, (int) s[0], (String) s[1]);
            click(reg, R.id.tab_reg_submit);
            assertEquals(s[2], toast());
        }
        assertFalse(reg.isFinishing());
        View send = reg.findViewById(R.id.tag_reg_sendcode);
        // ResetSendCodeTime runs on its own thread with 2, so the label shows 1秒后重发 and later
        // returns to 发送验证码. The waits let that real time pass.
        new Thread(reg.new ResetSendCodeTime(2)).start();
        waitFor(() -> text(reg, R.id.tag_reg_sendcode).equals("1秒后重发"));
        assertFalse(send.isClickable());
        waitFor(() -> text(reg, R.id.tag_reg_sendcode).equals("发送验证码"));
        assertTrue(send.isClickable());
    }

    /** The Myself tab shows the user and face; each item opens its page with uid and token. */
    @Test
    public void myselfTabShowsUserAndOpensPages() throws Exception {
        // login() returns the stored user's JSON, and its token appears in every page URL below.
        JSONObject user = TestSupport.login();
        MainActivity main = build(MainActivity.class, null);
        click(main, R.id.main_icon_myself);
        // With a user already stored, tapping Myself starts no login for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(MainActivity.MYSELF_POS, tab(main));
        assertEquals("热爱生活，筹备婚礼中", text(main, R.id.tab_myself_desc));
        assertEquals("3", text(main, R.id.tab_myself_msgnum));
        ImageView face = (ImageView) main.findViewById(R.id.tab_myself_face);
        // The face starts as noface and changes once the image has loaded.
        waitFor(() -> shadowOf(face.getDrawable()).getCreatedFromResId() != R.mipmap.noface);
        String auth = "uid=1&token=" + user.getString("token");
        int[] ids = {R.id.tab_myself_friend, R.id.tab_myself_follow, R.id.tab_myself_pointshop, R.id.tab_myself_point,
                R.id.tab_myself_msg, R.id.tab_myself_order, R.id.tab_myself_gift, R.id.tab_myself_edit};
        for (int id : ids) {
            // Each item's tag holds a base URL that already has a query, so the uid and token pair
            // is joined with &.
            assertEquals(main.findViewById(id).getTag() + "&" + auth, opened(main, id));
        }
        String pm = "http://www.wedding.example/pm.php";
        // A tag with no query gets ? before the same pair, so the separator depends on whether the
        // URL already has a query.
        main.findViewById(R.id.tab_myself_msg).setTag(pm);
        assertEquals(pm + "?" + auth, opened(main, R.id.tab_myself_msg));
        // The face opens its tag URL unchanged, without a uid or token.
        assertEquals(main.findViewById(R.id.tab_myself_face).getTag(), opened(main, R.id.tab_myself_face));
        click(main, R.id.tab_myself_setting);
        assertEquals(SettingActivity.class.getName(), started(main).getComponent().getClassName());
    }

    /** Stored user (noface without face); after 编辑 read again from the server, or a failure. */
    @Test
    public void myselfReloadsUserAfterEdit() throws Exception {
        TestSupport.login();
        // A controller is kept so that restart() can send the same activity back through onStart
        // and onResume.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        click(ctl.get(), R.id.main_icon_myself);
        // Changing the stored name and removing the face shows whether the tab rereads the
        // preferences when it returns.
        prefs().edit().putString("USER_NAME", "旧名字").remove("USER_FACE").commit();
        restart(ctl);
        assertEquals("旧名字", text(ctl.get(), R.id.tab_myself_name));
        ImageView face = (ImageView) ctl.get().findViewById(R.id.tab_myself_face);
        assertEquals(R.mipmap.noface, shadowOf(face.getDrawable()).getCreatedFromResId());
        // After 编辑, the next return asks the server for the user again and stores the answer,
        // replacing 旧名字 with 张三.
        click(ctl.get(), R.id.tab_myself_edit);
        restart(ctl);
        waitFor(() -> "张三".equals(text(ctl.get(), R.id.tab_myself_name)));
        assertEquals("张三", prefs().getString("USER_NAME", null));
        // A bad token makes that reload fail: the toast appears and the old stored name stays.
        prefs().edit().putString("USER_TOKEN", "bad").putString("USER_NAME", "旧名字").commit();
        click(ctl.get(), R.id.tab_myself_edit);
        restart(ctl);
        assertEquals("更新个人信息失败", toast());
        assertEquals("旧名字", text(ctl.get(), R.id.tab_myself_name));
        // an answer without the user
        Runnable gateway = TestSupport.gateway(200, "{\"retcode\":\"200\",\"data\":[]}");
        click(ctl.get(), R.id.tab_myself_edit);
        restart(ctl);
        assertEquals("更新个人信息失败", toast());
        // The gateway is ended only after its answer has produced the failure toast.
        gateway.run();
        assertEquals("旧名字", text(ctl.get(), R.id.tab_myself_name));
    }

    /** Settings: version, pages, 评价; 退出登录 clears the user, so Myself opens Login. */
    @Test
    public void settingsShowVersionOpenPagesAndLogout() throws Exception {
        TestSupport.login();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        click(ctl.get(), R.id.main_icon_myself);
        click(ctl.get(), R.id.tab_myself_setting);
        Activity set = build(SettingActivity.class, started(ctl.get()));
        assertEquals("1.0", text(set, R.id.setting_version));
        int[] ids = {R.id.tab_setting_about, R.id.tab_setting_shopjob, R.id.tab_setting_butlerjob, R.id.tab_setting_privacy};
        // The four items open article ids 1 to 4 in order; for example, tab_setting_shopjob opens
        // id=2.
        for (int i = 0; i < ids.length; i++) {
            assertEquals("http://www.wedding.example/article.php?act=mobile&do=detail&id=" + (i + 1), opened(set, ids[i]));
        }
        click(set, R.id.tab_myself_comment);
        assertEquals(CommentActivity.class.getName(), started(set).getComponent().getClassName());
        click(set, R.id.setting_exit_login);
        assertTrue(set.isFinishing());
        // Logout clears every stored preference, not just the user name.
        assertTrue(prefs().getAll().isEmpty());
        // On return, the Myself tab finds no user and starts Login for a result straight away.
        restart(ctl);
        IntentForResult login = shadowOf(ctl.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_LOGIN, login.requestCode);
    }

    /** Feedback from Settings' 评价: thanks, then closes after one second. */
    @Test
    public void feedbackThanksAndClosesAfterOneSecond() throws Exception {
        Activity set = build(SettingActivity.class, null);
        click(set, R.id.tab_myself_comment);
        Activity comment = build(CommentActivity.class, started(set));
        type(comment, R.id.tab_comment_content, "很好用");
        click(comment, R.id.tab_comment_send);
        assertEquals("我们已收到您的评论，谢谢!", toast());
        // The close is posted one second later, so the screen is still open at 999 ms and
        // finishing at 1000 ms.
        idle(999);
        assertFalse(comment.isFinishing());
        idle(1);
        assertTrue(comment.isFinishing());
    }

    /** Empty or whitespace-only feedback shows its toast and stays. */
    @Test
    public void feedbackRefusesEmptyOrBlankText() throws Exception {
        Activity comment = build(CommentActivity.class, null);
        // Both an empty string and whitespace with a newline are refused, so the text is checked
        // after trimming.
        for (String text : new String[]{"", " \n "}) {
            type(comment, R.id.tab_comment_content, text);
            click(comment, R.id.tab_comment_send);
            assertEquals("评价（反馈）不能是空的哦~!~", toast());
        }
        // A full second passes, which shows that no delayed close was posted.
        idle(1000);
        assertFalse(comment.isFinishing());
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file name must be the one the app stores the user in.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_KEY_1.1", 0);
    }

    private static int tab(Activity main) {
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Draining the looper after every click lets toasts, dialogs and posted results appear before
     * the next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    /**
     * idleFor advances the scheduler's clock by ms and runs whatever falls due, so delayed posts
     * are tested without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Runs the full cycle through start() and resume(), so the activity's onStart and onResume
     * code runs again.
     */
    private static void restart(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
    }

    /**
     * No data intent is sent, so onActivityResult receives only the code.
     */
    private static void result(Activity a, IntentForResult req, int code) {
        shadowOf(a).receiveResult(req.intent, code, null);
        idle(0);
    }

    /**
     * Returns null when the click started nothing for a result, as the Myself test checks.
     */
    private static IntentForResult start(Activity a, int id) {
        click(a, id);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The page a tap opens in WebViewActivity. */
    private static String opened(Activity a, int id) {
        click(a, id);
        Intent intent = started(a);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("loadUrl");
    }

    /** Waits for a new toast; its text. */
    private static String toast() throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}
