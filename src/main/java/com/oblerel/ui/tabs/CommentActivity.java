/*
 * Comment screen that checks the typed text is not blank, thanks the user with a toast and closes
 * itself a second later; the back control simply finishes.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.oblerel.R;
import com.oblerel.util.StringUtil;

public class CommentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_comment);


        final EditText editText = (EditText) findViewById(R.id.tab_comment_content);

        findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tab_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed first, so whitespace-only input is rejected and the screen
                // stays open.
                if(StringUtil.isBlank(editText.getText().toString().trim())){
                    Toast.makeText(CommentActivity.this,"评价（反馈）不能是空的哦~!~",Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(CommentActivity.this,"我们已收到您的评论，谢谢!",Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread during the click, so finish runs on
                // that thread after 1000 ms.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        finish();
                    }

                }, 1000);
            }
        });
    }

}
