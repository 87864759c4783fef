/*
 * Settings screen. Four entries share onClick, which opens WebViewActivity with the clicked view's
 * tag as loadUrl. Another entry opens CommentActivity. Logout wipes the user preference file
 * written at registration and closes the screen, and the version label comes from AppUtil.
 */
package com.oblerel.ui.tabs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblerel.R;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.util.AppUtil;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_myself_setting);
		findViewById(R.id.tab_setting_about).setOnClickListener(this);
		findViewById(R.id.tab_setting_shopjob).setOnClickListener(this);
		findViewById(R.id.tab_setting_butlerjob).setOnClickListener(this);
		findViewById(R.id.tab_setting_privacy).setOnClickListener(this);
		TextView versionView=(TextView)findViewById(R.id.setting_version);
		// If the package lookup fails, the label keeps its layout text.
		try {
			String versionName = AppUtil.getVersionName(this);
			versionView.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.tab_myself_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, CommentActivity.class));
			}
		});
		
		findViewById(R.id.setting_exit_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences=getSharedPreferences("USER_KEY_1.1", MODE_PRIVATE);
				// clear removes every stored user key, including the token, in one synchronous
				// commit.
				sharedPreferences.edit().clear().commit();
				SettingActivity.this.finish();
			}
		});
	}


	@Override
	public void onClick(final View view) {
		// An anonymous Intent subclass sets the extra in its initializer; ""+ turns a missing tag
		// into the text "null".
		startActivity(new Intent(this, WebViewActivity.class){
			{
				this.putExtra("loadUrl", ""+view.getTag());
			}
		});
	}
}
