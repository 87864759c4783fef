/*
 * Collects a mobile number and password, signs a login request, and sends it. On a non-empty reply
 * it runs a second login through MemberFrom. Only when that second call returns HTTP 200 are the
 * returned user fields saved to shared preferences, after which the activity finishes with
 * RESULT_OK. A successful registration launched from here also finishes this activity with
 * RESULT_OK, so the caller sees one success result either way.
 */
package com.oblerel.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.GsonRequest;
import com.oblerel.data.RequestManager;
import com.oblerel.model.UserModel;
import com.oblerel.task.MemberFrom;
import com.oblerel.util.DateUtil;
import com.oblerel.util.DigestUtil;
import com.oblerel.util.StringUtil;

import org.apache.http.HttpResponse;

public class LoginActivity extends BaseActivity {

    /**
     * Request code for RegisterActivity, checked in onActivityResult.
     */
    public static final int REQUEST_REG = 1;


    /**
     * The placeholders are filled in order: the encoded mobile number, the password digest, the
     * date string and the signature.
     */
    private final String LOGIN_URL = "http://www.wedding.example/api/index.php/home/api/login?username=%s&password=%s&datetime=%s&sign=%s";

    private EditText mobile;

    private EditText password;

    private Button submit;

    private Button register;

    private SharedPreferences sharedPreferences;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_login);
        mobile = (EditText) findViewById(R.id.tab_login_mobile);
        password = (EditText) findViewById(R.id.tab_login_password);
        submit = (Button) findViewById(R.id.tab_login_submit);
        register = (Button) findViewById(R.id.tab_login_register);
        ImageButton back = (ImageButton) findViewById(R.id.login_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setOnClickListener(new Submit());
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REQUEST_REG);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a successful registration on to whoever started the login, then closes this
        // screen.
        if (requestCode == REQUEST_REG && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 登录请求的响应处理
     */
    private Response.Listener<UserModel.UserRequestData> responseListener() {
        return new Response.Listener<UserModel.UserRequestData>() {
            @Override
            public void onResponse(final UserModel.UserRequestData response) {
                // The same preferences file and keys that MyselfFm reads and writes.
                sharedPreferences = getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                // A missing or empty data list is treated as a failed login and shown as a
                // data-error toast.
                if (response.data != null && !response.data.isEmpty()) {
                    String username = mobile.getText().toString();
                    String pwd = password.getText().toString();
                    MemberFrom from = new MemberFrom(LoginActivity.this);
                    // Reads both fields again at response time and passes the text as typed to
                    // MemberFrom.
                    from.doLogin(username, pwd, new MemberFrom.OnState() {
                        @Override
                        public void response(HttpResponse httpResponse) {
                            // Any status other than 200 leaves the activity open with nothing
                            // saved and no message shown.
                            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                UserModel userModel = response.data.get(0);
                                edit.putString("USER_ID", userModel.getUid());
                                edit.putString("USER_NAME", userModel.getRealname());
                                edit.putString("USER_NEWMSG", userModel.getNewmsg());
                                edit.putString("USER_TOKEN", userModel.getToken());
                                edit.putString("USER_DESC", userModel.getDescribe());
                                edit.putString("USER_FACE", userModel.getFace());
                                // commit writes synchronously, so the caller that receives
                                // RESULT_OK can read the new user data at once.
                                edit.commit();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                } else {
                    //登录失败
                    Toast.makeText(OblerelApplication.getContext(), LoginActivity.this.getResources().getString(R.string.sys_data_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Checks for blank input, then builds the signed login URL and queues the request.
     */
    class Submit implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The mobile number is trimmed, but the password is used exactly as typed.
            String mobileVal = mobile.getText().toString().trim();
            String passwordVal = password.getText().toString();
            //基本验证
            if (StringUtil.isBlank(mobileVal)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.empty_mobile), Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isBlank(passwordVal)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
            } else {
                String dateTime = DateUtil.getSimpleDate();
                String pwd = DigestUtil.md5(passwordVal);
                // The signature is a digest of the mobile number, the date string and the password
                // digest, concatenated in that order.
                String sign = DigestUtil.md5(mobileVal + dateTime + pwd);
                // Only the mobile number is URI-encoded before it is put into the URL.
                String url = String.format(LOGIN_URL, Uri.encode(mobileVal), pwd, dateTime, sign);
                GsonRequest<UserModel.UserRequestData> gsonRequest = new GsonRequest<>(url, UserModel.UserRequestData.class, responseListener(), errorListener());
                // The request is queued with this activity as its tag.
                RequestManager.addRequest(gsonRequest, LoginActivity.this);
            }
        }
    }
}
