/*
 * Posts a username and password as a UTF-8 form to the member login page on a new background
 * thread and hands the HTTP response to the caller on the main thread. Each doLogin call starts
 * its own thread and client, so calls can overlap. On an IOException only a log line is written
 * and OnState is never called.
 */
package com.oblerel.task;

import android.content.Context;
import android.os.Handler;

import com.oblerel.util.HLog;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

/**
 * 同时登录网站会员（网页端共用登录状态）：后台线程提交用户名和密码，结果回到UI线程
 */
public class MemberFrom {

    private static final String MEMBER_LOGIN_URL = "http://www.wedding.example/member.php?act=login";

    private final Handler handler;

    public MemberFrom(Context context) {
        // Bound to the main looper, so callbacks run on the UI thread whatever thread calls
        // doLogin.
        this.handler = new Handler(context.getMainLooper());
    }

    public void doLogin(final String username, final String password, final OnState onState) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> form = new ArrayList<>();
                form.add(new BasicNameValuePair("username", username));
                form.add(new BasicNameValuePair("password", password));
                try {
                    HttpPost post = new HttpPost(MEMBER_LOGIN_URL);
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    // 按系统代理设置（ProxySelector）选路
                    DefaultHttpClient client = new DefaultHttpClient();
                    // Routes through whatever ProxySelector.getDefault returns instead of always
                    // connecting directly.
                    client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
                    final HttpResponse response = client.execute(post);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The response body is still unread here; reading it is left to the
                            // OnState implementation, which runs on the UI thread.
                            onState.response(response);
                        }
                    });
                } catch (IOException e) {
                    HLog.i("member login failed: " + e);
                }
            }
        }.start();
    }

    public interface OnState {
        void response(HttpResponse httpResponse);
    }
}
