/*
 * Shows the cover layout for 1500 ms, then opens MainActivity and finishes, so the cover does not
 * stay on the back stack.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.oblerel.R;

public class CoverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conver);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the delayed task from opening MainActivity when the user has already left
                // the cover with Back.
                if (isFinishing()) return; // 返回键已离开封面
                startActivity(new Intent(CoverActivity.this,MainActivity.class));
                CoverActivity.this.finish();
            }
        },1500);
    }


}
