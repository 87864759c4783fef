/*
 * Main screen that hosts five fragment tabs in a FragmentTabHost. A bottom RadioGroup and a
 * separate butler ImageButton drive the tabs, and the two share the checkChange and butlerClick
 * flags. Results from the search, login and say activities come back through onActivityResult,
 * which picks the tab and re-checks the matching button. onStart registers the stored user id as
 * the push alias. A worker thread compares the server version with the installed one and posts to
 * updateHandler, which leads to the update dialog, the APK download and the installer. Pressing
 * Back twice within 2 s ends the process.
 */
package com.oblerel.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.model.UpdateModel;
import com.oblerel.ui.tabs.ButlerFm;
import com.oblerel.ui.tabs.IndexFm;
import com.oblerel.ui.tabs.LoginActivity;
import com.oblerel.ui.tabs.MyselfFm;
import com.oblerel.ui.tabs.PackageFm;
import com.oblerel.ui.tabs.SayFm;
import com.oblerel.util.AppUtil;
import com.oblerel.util.HLog;
import com.oblerel.util.HttpUtil;

import java.io.File;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页Activity
 */
public class MainActivity extends FragmentActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them.
     */
    public static final int REQUEST_SEARCH = 0x01;
    public static final int REQUEST_LOGIN = 0x02;
    public static final int REQUEST_SAY = 0x03;

    //定义多fragment相关变量
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    /**
     * Tab positions must match the order of the fragments array, because initView adds the tabs in
     * that order and tags each one FRAGMENT_TAG plus its position.
     */
    public static final int INDEX_POS = 0;
    public static final int PACKAGE_POS = 1;
    public static final int BUTLER_POS = 2;
    public static final int SAY_POS = 3;
    public static final int MYSELF_POS = 4;



    /**
     * Array index equals tab position, for example index 3 is SayFm, which is tagged
     * "FRAGMENT_TAG3".
     */
    private Class[] fragments = {IndexFm.class, PackageFm.class, ButlerFm.class, SayFm.class, MyselfFm.class};
    private FragmentTabHost mTabHost;
    private FragmentManager fragmentManager;
    //标记是否准备退出
    private static boolean isExit = false;

    private Context context;
    private RadioGroup main_radio;
    private RadioButton icon_index;
    private RadioButton icon_say;
    private RadioButton icon_myself;
    private RadioButton icon_package;
    private ImageButton icon_butler;
    /**
     * onCheckedChanged consumes this flag. While it is false, the next check event with a real id
     * only sets it back to true and does not switch tabs.
     */
    private boolean checkChange = true;
    /**
     * True while the butler tab is shown. The next real radio switch resets it and restores the
     * butler icon.
     */
    private boolean butlerClick;

    /**
     * Static, so other classes can read the screen size; it is filled in onCreate before the views
     * are built.
     */
    public static final DisplayMetrics displayMetrics = new DisplayMetrics();

    private SharedPreferences sharedPreferences;
    private RadioButton preClickBtn;


    /**
     * Message codes for updateHandler; the worker threads send them.
     */
    private static final int UPDATE_CLIENT = 1;
    private static final int DOWN_ERROR = 2;
    /**
     * Written by the CheckVersion thread, then read by showUpdateDialog and downloadApk after the
     * UPDATE_CLIENT message.
     */
    private UpdateModel updateModel; //服务器返回的版本信息实体
    //定义handler
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler is built with the activity on the main thread, so these branches run on
            // the UI thread and can show a dialog or a toast on behalf of worker threads.
            switch (msg.what) {
                case UPDATE_CLIENT:
                    showUpdateDialog();
                    break;
                case DOWN_ERROR:
                    Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Fills the shared static metrics before initView runs.
        MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(MainActivity.displayMetrics);//获取手机尺寸
        this.context = this;
        initView();
        bindOnClickEvent();
        // The network check runs off the UI thread, and its only UI effect goes through
        // updateHandler.
        new Thread(new CheckVersion()).start(); //检测版本

    }


    private void bindOnClickEvent() {
        // 监听底部Tab组件
        main_radio
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // clearCheck() fires this listener with -1; ignoring it keeps the current
                        // tab when the butler button empties the group.
                        if (checkedId == -1) {
                            return;
                        }
                        if (checkChange) {
                            // 切换正常的Fragment
                            if (butlerClick) {
                                // 从管家点击过来的需要清空背景图标
                                clearButlerClickState();
                                butlerClick = false;
                            }
                            // Each branch switches the tab and records preClickBtn; the butler tab
                            // never passes through here.
                            if (checkedId == icon_index.getId()) {
                                mTabHost.setCurrentTab(INDEX_POS);
                                preClickBtn = icon_index;
                            } else if (checkedId == icon_package.getId()) {
                                mTabHost.setCurrentTab(PACKAGE_POS);
                                preClickBtn = icon_index;//preClickBtn赋值给首页(主要是应用于搜索以后回找默认位置)
                            } else if (checkedId == icon_say.getId()) {
                                mTabHost.setCurrentTab(SAY_POS);
                                preClickBtn = icon_say;
                            } else if (checkedId == icon_myself.getId()) {
                                // 我的页面需要特别拦截判断是否已经登录
                                if ("".equals(sharedPreferences.getString("USER_TOKEN", ""))) {
                                    // Without a stored USER_TOKEN, the tab stays where it is and
                                    // the login screen opens; onActivityResult later picks
                                    // MYSELF_POS or INDEX_POS.
                                    startActivityForResult(new Intent(
                                            MainActivity.this, LoginActivity.class),
                                            REQUEST_LOGIN);
                                } else {
                                    mTabHost.setCurrentTab(MYSELF_POS);
                                    preClickBtn = icon_myself;
                                }
                            }
                        } else {
                            // Swallows exactly one event after setButlerClickState has cleared the
                            // flag.
                            checkChange = true;
                        }
                    }
                });
        // Butler需要特别监听
        icon_butler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is set before the tab switch, so the radio group is already cleared
                // when the butler fragment shows.
                setButlerClickState();
                mTabHost.setCurrentTab(BUTLER_POS);//初始化管家tab
            }
        });
    }


    /**
     * 设置Butler按钮点击状态
     */
    private void setButlerClickState() {
        butlerClick = true;
        icon_butler.setImageResource(R.mipmap.main_icon_butler_sel);
        // While the butler tab is active the button is not clickable, so repeated taps do nothing
        // until clearButlerClickState.
        icon_butler.setClickable(false);
        // Arms the one-shot skip in onCheckedChanged before the group is cleared.
        checkChange = false;
        // Unchecks every radio button so none looks selected on the butler tab; the resulting -1
        // callback is ignored.
        main_radio.clearCheck();
    }

    /**
     * 清除Butler按钮点击状态
     */
    private void clearButlerClickState() {
        // Counterpart of setButlerClickState; the listener calls it when leaving the butler tab
        // through a radio button.
        icon_butler.setImageResource(R.mipmap.main_icon_butler);
        icon_butler.setClickable(true);
    }

    /**
     * 初始化View
     */
    private void initView() {
        // 初始化Fragment界面
        fragmentManager = getSupportFragmentManager();
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; realtabcontent is the container the fragments are placed
        // in.
        mTabHost.setup(this, fragmentManager, R.id.realtabcontent);
        for (int i = 0; i < fragments.length; i++) {
            // Tags become FRAGMENT_TAG0 to FRAGMENT_TAG4, and the indicator text is just the
            // index.
            mTabHost.addTab(
                    mTabHost.newTabSpec(FRAGMENT_TAG + i).setIndicator(
                            String.valueOf(i)), fragments[i], null);
        }

        // 底部Tab初始化
        main_radio = (RadioGroup) findViewById(R.id.main_radio);
        icon_index = (RadioButton) findViewById(R.id.main_icon_index);
        icon_package = (RadioButton) findViewById(R.id.main_icon_package);
        icon_say = (RadioButton) findViewById(R.id.main_icon_say);
        icon_myself = (RadioButton) findViewById(R.id.main_icon_myself);
        icon_butler = (ImageButton) findViewById(R.id.main_icon_butler);

    }

    // 搜索按钮
    public void search(View view) {
        // Wired from the layout; SearchActivity returns SEARCH_TARGER, and the REQUEST_SEARCH
        // branch reads it.
        startActivityForResult(new Intent(context, SearchActivity.class),
                REQUEST_SEARCH);
    }


    /**
     * 极光推送设置别名和标签的回调
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            // Code 0 means success; 6002 is the timeout case named in the log text. Every code is
            // only logged and never retried.
            switch (code) {
                case 0:
                    HLog.i("Set tag and alias success");
                    break;
                case 6002:
                    HLog.i("Failed to set alias and tags due to timeout. Try again after 60s.");
                    break;
                default:
                    HLog.i("Failed with errorCode = " + code);
            }
        }
    };
    /**
     * 处理启动其他Activity返回结果
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        HLog.i("Resut-->" + request + ", resultCode-->" + result);
        // With no matching branch, pos stays the current tab, so setCurrentTab below changes
        // nothing.
        int pos = mTabHost.getCurrentTab(); // 默认当前的Tab
        int prePos = pos;
        // 从搜索结果返回需要强制指定Tab
        if (request == REQUEST_SEARCH && result == RESULT_OK) {
            // Keeps the search result as the activity intent, so later getIntent() calls see
            // SEARCH_KEYWORD and the other extras.
            setIntent(data);
            // Falls back to 0 (INDEX_POS) when the extra is absent; SearchActivity sends
            // PACKAGE_POS or BUTLER_POS.
            pos = data.getIntExtra("SEARCH_TARGER", 0);
        }

        // 如果是从登录界面出来，只有登录成功才跳到我的页面
        else if (REQUEST_LOGIN == request) {
            // Any other result, cancel included, sends the user back to the index tab.
            if (result == RESULT_OK) {
                pos = MYSELF_POS;
            } else {
                // 登录失败需要回到首页
                pos = INDEX_POS;
                icon_index.setChecked(true);
            }
        }

        // 从发表说返回，交给说的页面处理
        else if (REQUEST_SAY == request && result == RESULT_OK) {
            // The say fragment is found by its tag, "FRAGMENT_TAG3", and handles the result
            // itself.
            fragmentManager.findFragmentByTag(FRAGMENT_TAG + SAY_POS)
                    .onActivityResult(request, result, data);
            pos = SAY_POS;
        }
        mTabHost.setCurrentTab(pos);
        // Buttons are re-checked only when the tab changed. For example, a search with the butler
        // target gives prePos 0 and pos 2, so the butler state is set and the radio group is
        // cleared.
        if (prePos != pos) {
            // 获取当前选中的Button
            switch (pos) {
                case INDEX_POS:
                    icon_index.setChecked(true);
                    break;
                case PACKAGE_POS:
                    icon_package.setChecked(true);
                    break;
                case BUTLER_POS:
                    setButlerClickState();
                    break;
                case SAY_POS:

                    icon_say.setChecked(true);
                    break;
                case MYSELF_POS:
                    icon_myself.setChecked(true);

                    break;
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        HLog.i("onStart");
        // Reopened on every start. The radio listener reads USER_TOKEN from it, and USER_ID here
        // becomes the push alias.
        sharedPreferences = getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", "");
        // Without a stored id the alias is an empty string; tags are null. The outcome is reported
        // to mAliasCallback.
        JPushInterface.setAliasAndTags(OblerelApplication.getContext(), userId, null, mAliasCallback);//IMPORTANT 设置别名通过极光推送

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HLog.i("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        HLog.i("onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        HLog.i("onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        HLog.i("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the tab host once the activity is destroyed.
        mTabHost = null;
        HLog.i("onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every Back press goes to exitBy2Click. The method returns false for every key and never
        // calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
        }
        return false;
    }

    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // Example: the first press sets isExit and schedules a reset after 2000 ms on a Timer
        // thread. A second press within those 2 s finishes the activity and exits the process. A
        // press after the reset starts over.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT)
                    .show();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * 检测版本
     */
    class CheckVersion implements Runnable {
        public void run() {
            // Runs on the worker thread started in onCreate, so the blocking doGet call stays off
            // the UI thread.
            String url = MainActivity.this.context.getResources()
                    .getString(R.string.updateUrl);
            try {
                // 请求服务器获取版本信息
                String result = HttpUtil.doGet(url);
                Gson gson = new Gson();
                updateModel = gson.fromJson(result, UpdateModel.class);
                String appVersion = AppUtil
                        .getVersionName(MainActivity.this.context);
                // Any difference in the version string triggers the dialog, not just a newer
                // version. Network, parse and null failures land in the catch and are only
                // printed.
                if (!appVersion.equals(updateModel.getVersion())) {
                    updateHandler.sendEmptyMessage(UPDATE_CLIENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        // updateModel was set by CheckVersion before UPDATE_CLIENT was sent.
        builder.setMessage(updateModel.getDescription());
        // 当点确定按钮时从服务器上下载 新的apk 然后安装
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk();
            }
        });
        // 当点取消按钮时不做任何事情
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * 从服务器中下载APK
     */
    private void downloadApk() {
        // The dialog is shown on the UI thread first, then handed to the download thread.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在玩命下载...");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                File file = null;
                try {
                    // Blocks the worker thread until HttpUtil.getApkFromServer returns the file,
                    // using the URL from the version response.
                    file = HttpUtil
                            .getApkFromServer(updateModel.getUrl(), progressDialog);
                    // Waits a further 3000 ms before handing the file to the installer.
                    sleep(3000);
                    if (file != null) {
                        installApk(file);
                    }
                    // The dialog is dismissed on both the success path and the failure path.
                    progressDialog.dismiss(); // 结束掉进度条对话框
                } catch (Exception e) {
                    progressDialog.dismiss();
                    // The failure toast goes through updateHandler because this code runs on a
                    // worker thread.
                    updateHandler.sendEmptyMessage(DOWN_ERROR);
                }
            }
        }.start();
    }

    // 安装apk
    private void installApk(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }


}
