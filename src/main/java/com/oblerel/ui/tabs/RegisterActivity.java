/*
 * Drives a registration form: it requests an SMS code for the entered mobile number, then submits
 * a signed registration request. On success it logs in through MemberFrom, stores the returned
 * user fields in private preferences and finishes with RESULT_OK. A successful code send starts a
 * ResetSendCodeTime thread that posts messages to the handler, which disables the button, shows
 * the seconds left and then restores it. The thread is kept in resetThread so that a new send or
 * onDestroy can interrupt it. Both requests are signed with an MD5 of their parameters plus a
 * yyyyMMddHHmmss timestamp from DateUtil.
 */
package com.oblerel.ui.tabs;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.GsonRequest;
import com.oblerel.data.RequestManager;
import com.oblerel.model.UserModel;
import com.oblerel.task.MemberFrom;
import com.oblerel.util.DateUtil;
import com.oblerel.util.DigestUtil;
import com.oblerel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 用户注册界面
 */
public class RegisterActivity extends BaseActivity {
	
	/**
	 * Placeholders in order are username, password, mobile, code, datetime and sign; Submit fills
	 * both username and mobile with the same number.
	 */
	private final  static String REG_URL="http://www.service-host.example/api/index.php/home/api/reg?username=%s&password=%s&mobile=%s&code=%s&datetime=%s&sign=%s";
	/**
	 * Placeholders in order are mobile, datetime and sign, where sign is the MD5 of the mobile
	 * followed by the timestamp.
	 */
	private final static String SEND_CODE_URL = "http://www.service-host.example/api/index.php/home/api/sendphonecode?mobile=%s&datetime=%s&sign=%s";
	
	private EditText mobile,mobileCode,password,password2;
	private Button backLogin,sendCodeBtn,submit;
	private TextView codeTip;
	/**
	 * Countdown thread from the latest successful code send; it stays null until the first one.
	 */
	private Thread resetThread;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.tab_myself_regrister);
		
		mobile=(EditText)findViewById(R.id.tab_reg_mobile);
		sendCodeBtn=(Button)findViewById(R.id.tag_reg_sendcode);
		mobileCode=(EditText)findViewById(R.id.tab_reg_mobile_code);
		codeTip=(TextView)findViewById(R.id.tab_reg_mobile_code_tip);
		password=(EditText)findViewById(R.id.tab_reg_password);
		password2=(EditText)findViewById(R.id.tab_reg_password2);
		submit=(Button)findViewById(R.id.tab_reg_submit);
		backLogin=(Button)findViewById(R.id.tab_reg_backlogin);
		backLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				RegisterActivity.this.finish();
			}
		});
		sendCodeBtn.setOnClickListener(new SendCode());
		submit.setOnClickListener(new Submit());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting makes the sleeping countdown return, so no more messages reach the handler
		// after the screen is gone.
		if(resetThread!=null) resetThread.interrupt();
	}
	
	class Submit implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// These values are not trimmed, unlike the mobile number in SendCode, so surrounding
			// spaces go into the sign and the query.
			String mobileVal=mobile.getText().toString();
			String mobileCodeVal=mobileCode.getText().toString();
			String passwordVal=password.getText().toString();
			String password2Val=password2.getText().toString();
			
			// Checks run in order and stop at the first failure with a single toast; an empty
			// confirmation with a filled password fails the equality check.
			if(StringUtil.isBlank(mobileVal)){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_mobile), Toast.LENGTH_SHORT).show();
			}else if(StringUtil.isBlank(mobileCodeVal)){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_mobilecode), Toast.LENGTH_SHORT).show();
			}else if(StringUtil.isBlank(passwordVal)){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
			}else if(!passwordVal.equals(password2Val)){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_password_error), Toast.LENGTH_SHORT).show();
			}else{
				String currTime=DateUtil.getSimpleDate();
				// Only the MD5 hex of the password is sent, and the sign hashes mobile, hashed
				// password, mobile again, code and timestamp concatenated in that order.
				String md5Password=DigestUtil.md5(passwordVal);
				String sign=DigestUtil.md5(mobileVal+md5Password+mobileVal+mobileCodeVal+currTime);
				// Mobile and code are URL-encoded; the hex digests and the 14-digit timestamp
				// contain only characters that need no encoding.
				String path=String.format(REG_URL, Uri.encode(mobileVal),md5Password,Uri.encode(mobileVal),Uri.encode(mobileCodeVal),currTime,sign);
				GsonRequest<UserModel.UserRequestData> userReq = new GsonRequest<UserModel.UserRequestData>(path, UserModel.UserRequestData.class, responseListener(), errorListener());
				executeRequest(userReq);
			}
		}
	}
	
	/**
	 * A non-empty data list counts as success. The form's mobile and password are then read again
	 * to log in. Only an HTTP 200 login stores the first UserModel and closes the screen; any
	 * other status leaves the screen open with nothing stored.
	 */
	private Response.Listener<UserModel.UserRequestData> responseListener() {
		return new Response.Listener<UserModel.UserRequestData>() {
			@Override
			public void onResponse(final UserModel.UserRequestData response) {
				// SettingActivity clears this same preference file on logout.
				sharedPreferences = getSharedPreferences("USER_KEY_1.1", MODE_PRIVATE);
				final SharedPreferences.Editor edit = sharedPreferences.edit();
				
				if(response.data !=null && !response.data.isEmpty()){
					MemberFrom memberloginFrom = new MemberFrom(RegisterActivity.this);
					memberloginFrom.doLogin(mobile.getText().toString(), password.getText().toString(),new MemberFrom.OnState(){

						@Override
						public void response(HttpResponse response1) {
							if(response1.getStatusLine().getStatusCode()==200){
								UserModel usermodel = response.data.get(0);
								edit.putString("USER_ID", usermodel.getUid());
								edit.putString("USER_NAME", usermodel.getRealname());
								edit.putString("USER_NEWMSG", usermodel.getNewmsg());
								edit.putString("USER_TOKEN", usermodel.getToken());
								edit.putString("USER_DESC", usermodel.getDescribe());
								edit.putString("USER_FACE", usermodel.getFace());
								// commit writes synchronously, so the stored user is readable by
								// the screen that receives RESULT_OK.
								edit.commit();
								//注册并登录成功后返回上一界面
								RegisterActivity.this.setResult(RESULT_OK);
								RegisterActivity.this.finish();
							}
						}});
				}else{
					Toast.makeText(OblerelApplication.getContext(), getResources().getString(R.string.sys_data_error), Toast.LENGTH_SHORT).show();
				}
			} 
		};
	}

	/**
	 * The reply is parsed into a plain map; only a retcode equal to the string "200" starts the
	 * countdown, otherwise retdesc is shown as a toast.
	 */
	class SendCode implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			String val=mobile.getText().toString().trim();
			if(StringUtil.isBlank(val)){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_mobile), Toast.LENGTH_SHORT).show();
			}else{
				final String currTime=DateUtil.getSimpleDate();
				String path=String.format(SEND_CODE_URL, Uri.encode(val),currTime,DigestUtil.md5(val+currTime));
				StringRequest req=new StringRequest(path, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson=new Gson();
						@SuppressWarnings("unchecked")
						final Map<String,String> mapObject=gson.fromJson(response, HashMap.class);
						if(!"200".equals(mapObject.get("retcode"))){
							Toast.makeText(RegisterActivity.this, mapObject.get("retdesc"), Toast.LENGTH_SHORT).show();
						}else{
							// 发送成功后开始60秒倒计时，停掉之前的倒计时
							if(resetThread!=null) resetThread.interrupt();
							// A duration of 60 shows 59 down to 1, one second apart, before the
							// button is restored.
							resetThread=new Thread(new ResetSendCodeTime(60));
							resetThread.start();
						}
					}
				}, errorListener());
				RequestManager.addRequest(req,RegisterActivity.this);
			}
		}
	}
	
	/**
	 * Created with the activity, so it handles messages on the main thread, where views may be
	 * changed. What 1 locks the button, what 2 shows arg1 seconds, and any other value (3 in
	 * practice) restores the text, colour, background and clickability.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				sendCodeBtn.setClickable(false);
				sendCodeBtn.setBackgroundColor(getResources().getColor(R.color.tab_background));
				sendCodeBtn.setTextColor(getResources().getColor(R.color.pink));
				break;
			case 2:
				sendCodeBtn.setText(String.format(getResources().getString(R.string.mobile_resetsendcode), msg.arg1));
				break;
			default:
				sendCodeBtn.setText(getResources().getString(R.string.mobile_sendcode));
				sendCodeBtn.setTextColor(getResources().getColor(R.color.white));
				sendCodeBtn.setClickable(true);
				sendCodeBtn.setBackgroundResource(R.drawable.regright_sendcode);
				break;
			}
		}
	};
	
	class ResetSendCodeTime implements Runnable{
		private int duration;
		public ResetSendCodeTime(int duration){
			this.duration=duration;
		}
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			// The pre-decrement skips the starting value: with 60 the loop posts 59 down to 1 and
			// exits at 0. An interrupted run returns without posting 3; a replacement thread posts
			// 1 again at once.
			while(--duration>0){
				Message message=handler.obtainMessage();
				message.what=2;
				message.arg1=duration;
				handler.sendMessage(message);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					return;
				}
			}
			handler.sendEmptyMessage(3);
		}
	}
}
