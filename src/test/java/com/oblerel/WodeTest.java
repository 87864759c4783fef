/*
 * Robolectric tests for the Wode profile screen: showing a logged-in user and opening its pages,
 * picking, cropping and uploading a face photo with the upload dialog and its error toasts, and
 * sending a refused token back to login. start waits until the gender text is filled or the screen
 * is finishing. face waits for Picasso to replace the noface image and checks that the corner
 * pixel is transparent.
 */
package com.oblerel;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.oblerel.ui.tabs.*;
import com.oblerel.util.*;
import com.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static com.oblerel.HunLiTest.*;
import static com.oblerel.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WodeTest {

    Context app = RuntimeEnvironment.getApplication();

    Wode start() throws Exception {
        Wode a = Robolectric.buildActivity(Wode.class).setup().get();
        // Either outcome ends the wait: filled gender means the user loaded, finishing means the
        // screen gave up on the user.
        waitFor(() -> a.gender.getText().length() > 0 || a.isFinishing());
        return a;
    }

    /** The face Picasso put in place of noface: cut round (the served images are opaque). */
    Bitmap face(Wode a) throws Exception {
        waitFor(() -> a.dayuan.getDrawable() != null && shadowOf(a.dayuan.getDrawable()).getCreatedFromResId() != R.mipmap.noface);
        Bitmap b = ((BitmapDrawable) a.dayuan.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(b.getPixel(0, 0)));
        return b;
    }

    void token(String token) {
        // Mode 0 is MODE_PRIVATE; this is the same preferences file that TestSupport.login fills.
        app.getSharedPreferences("USER_KEY_1.1", 0).edit().putString("USER_TOKEN", token).commit();
    }

    /** The latest dialog's view with the text, light on the dialog's dark panel. */
    View readable(String text) {
        ArrayList<View> v = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(v, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(Color.luminance(((TextView) v.get(0)).getCurrentTextColor()) > 0.5f);
        return v.get(0);
    }

    @Test
    public void showsStoredUserKeepsItAndOpensPages() throws Exception {
        TestSupport.login();
        Wode a = start();
        face(a);
        assertEquals("张三 1990-01-01 男性", a.btname.getText() + " " + a.birthday.getText() + " " + a.gender.getText());
        SharedPreferences p = app.getSharedPreferences("birthday", 0);
        // The screen must also copy the user into the birthday preferences.
        assertEquals("1990-01-01 张三 1 1", p.getString("dom", "") + " " + p.getString("realname", "")
                + " " + p.getString("useruid", "") + " " + p.getString("gender", ""));
        int[] ids = {R.id.wodejifen, R.id.wodejihua, R.id.wodeliping, R.id.wodexiaoxi, R.id.wodepingjia,
                R.id.wodedingdan, R.id.wodeguanzhu, R.id.changeinfo};
        String[] pages = {"point", "plan", "exchange&op=my&status=3", "pm", "review&op=my", "order", "follow", "profile"};
        // Each id must open a page whose address ends with its do value.
        for (int i = 0; i < 8; i++) {
            assertTrue(opens(a, a.findViewById(ids[i])).endsWith(".php?act=mobile&do=" + pages[i]));
        }
        a.xitong.performClick();
        // The settings entry starts SettingActivity instead of a web page.
        next(a, SettingActivity.class);
    }

    /** A new user (gender 0: 保密) picks an album photo; it is cropped, uploaded and shown round. */
    @Test
    public void pickedPhotoIsCroppedUploadedAndShownRound() throws Exception {
        var s = TestSupport.server();
        String m = "13700000007", t = DateUtil.getSimpleDate(), pw = DigestUtil.md5("123456");
        String api = Constant.root_url + "/api/index.php/home/api/";
        // Registration: request a code, read it back, then call reg; the reg sign is the md5 of
        // mobile, hashed password, mobile, code and time.
        HttpUtil.doGet(api + "sendphonecode?mobile=" + m + "&datetime=" + t + "&sign=" + DigestUtil.md5(m + t));
        String c = s.smsCode(m);
        token(new JSONObject(HttpUtil.doGet(api + "reg?password=" + pw + "&mobile=" + m + "&code=" + c + "&datetime="
                + t + "&sign=" + DigestUtil.md5(m + pw + m + c + t))).getJSONArray("data").getJSONObject(0).getString("token"));
        Wode a = start();
        assertEquals("保密", a.gender.getText().toString());
        a.touh.performClick();
        // Taps the album choice in the dialog that touh opens; readable also checks that its text
        // is light.
        readable("相册").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("file:///sdcard/photo.png");
        // A file Uri comes back from the picker, and the crop request must carry the same Uri.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // The upload dialog must be showing while the upload runs.
        readable("图片上传中");
        waitFor(() -> face(a).getWidth() == 200);
        // Each upload closes its dialog; refused (no user 0) and failed (503) crop uploads say so.
        Intent cut = new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        File f = new File(app.getCacheDir(), "p.png");
        // The crop is saved to a file so selectImageAfter can be called directly.
        ImageUtil.get().saveBitmap(cut.getParcelableExtra("data"), f.getPath(), Bitmap.CompressFormat.PNG);
        a.selectImageAfter(f);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No user has uid 0, so the next upload is refused.
        a.uid = "0";
        a.onActivityResult(Wode.ACT_RESULT_CUT_IMG, Activity.RESULT_OK, cut);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // From here every request gets a 503 with an empty body.
        Runnable gateway = TestSupport.gateway(503, "");
        a.onActivityResult(Wode.ACT_RESULT_CUT_IMG, Activity.RESULT_OK, cut);
        waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // selectImageAfter must still close its dialog while requests fail.
        a.selectImageAfter(f);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Puts the proxy port back so later tests reach the server again.
        gateway.run();
    }

    @Test
    public void refusedTokenEmptiesUserTxtAndOpensLogin() throws Exception {
        TestSupport.server();
        token("bogus");
        // Writes one byte to user.txt so the test can check that a refused token empties it.
        app.openFileOutput("user.txt", 0).write(1);
        Wode a = start();
        // Finishing shows that the screen left for login instead of showing the user.
        assertTrue(a.isFinishing());
        assertEquals(0, app.getFileStreamPath("user.txt").length());
        next(a, LoginActivity.class);
    }
}
