/*
 * Lets the user choose between searching packages and searching butlers, then returns the chosen
 * tab position and the keyword to the caller as an OK result. MainActivity reads SEARCH_TARGER to
 * pick the tab; the Back button closes the screen without a result.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.oblerel.R;

/**
 * 搜索界面,搜索包裹还是管家,跳转到指定Activity
 *
 * @see MainActivity#onActivityResult
 *
 */
public class SearchActivity extends Activity {
    /**
     * Stays PACKAGE_POS unless the butler button is tapped, matching the package button that is
     * checked on start.
     */
    private int target = MainActivity.PACKAGE_POS;//默认不发此参数，则默认为搜索包裹
    private ImageButton back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        final EditText searchEdit = (EditText) findViewById(R.id.search_edit);
        RadioButton packageBtn = (RadioButton) findViewById(R.id.search_btn_package);
        packageBtn.setChecked(true);
        packageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 搜索包裹
                searchEdit.setHint(getResources()
                        .getString(R.string.search_package));
                // Tapping the package button also swaps the hint text, so the hint and the target
                // always change together.
                target = MainActivity.PACKAGE_POS;
            }


        });
        RadioButton butlerBtn = (RadioButton) findViewById(R.id.search_btn_bulter);
        butlerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 搜索管家
                searchEdit.setHint(getResources()
                        .getString(R.string.search_bulter));
                target = MainActivity.BUTLER_POS;
            }


        });
        ImageButton searchBtn = (ImageButton) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 设置跳转值
                Intent intent = new Intent();
                // Keys must match what MainActivity reads; only SEARCH_TARGER is read there, and
                // the keyword is trimmed first.
                intent.putExtra("SEARCH_TARGER", target);//传入包裹属性
                intent.putExtra("FORM", "SEARCH");
                intent.putExtra("SEARCH_KEYWORD", searchEdit.getText().toString()
                        .trim());//传入关键字
                // RESULT_OK is the only result this screen sets. Closing through the back button
                // finishes without one, so MainActivity keeps its current tab.
                setResult(RESULT_OK, intent);//看主activity
                finish();
            }

        });
        back = (ImageButton) findViewById(R.id.search_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }
}
