/*
 * Base fragment that ties Volley requests to the fragment's visible lifetime and exposes the saved
 * user, the search keyword from the host activity's intent, and two ready-made error listeners.
 * Requests go out through executeRequest, and pending ones are dropped in onStop. The preference
 * file is opened in onStart, or earlier through initSharedPre when a subclass needs getUser during
 * view creation.
 */
package com.oblerel.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.RequestManager;
import com.oblerel.librar.pullableview.PullToRefreshLayout;
import com.oblerel.model.UserModel;
import com.oblerel.util.StringUtil;

/**
 * @function: Fragment基类，onStop时取消本页发出的网络请求，防止页面跳转后无用的请求过多
 */
public class BaseFm extends Fragment {

    protected SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        RequestManager.cancelAll(this);
    }

    protected void executeRequest(Request request) {
        // Passes this fragment along with the request; onStop hands the same object to cancelAll.
        RequestManager.addRequest(request, this);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = error.getMessage();
                // The message is not trimmed here, unlike in BaseActivity; when it is blank, the
                // status code is shown if a response exists.
                if (StringUtil.isBlank(errorMsg)) {
                    Toast.makeText(OblerelApplication.getContext(), error.networkResponse == null ? "系统异常" : String.format("系统异常，状态码:[%s]", error.networkResponse.statusCode), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OblerelApplication.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Variant for pull-to-refresh lists: it always shows the raw message as a long toast, then
     * ends the layout's loading state. A null layout, as ButlerFm passes for first loads and sort
     * changes, only skips that second step.
     */
    protected Response.ErrorListener errorListener(final PullToRefreshLayout pullToRefreshLayout) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OblerelApplication.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                if (pullToRefreshLayout != null) pullToRefreshLayout.loadmoreFinish(5);
            }
        };
    }

    protected String getKeyword() {
        Intent intent = getActivity().getIntent();
        // Returns null when the activity has no intent or no SEARCH_KEYWORD extra; getActivity
        // must be non-null, so call this only while attached.
        return (intent != null) ? intent.getStringExtra("SEARCH_KEYWORD") : null;
    }

    protected UserModel getUser() {
        UserModel user = new UserModel();
        // Stays null until onStart or initSharedPre runs; before that an unfilled UserModel is
        // returned instead of throwing.
        if (sharedPreferences != null) {
            user.setUid(sharedPreferences.getString("USER_ID", ""));
            user.setToken(sharedPreferences.getString("USER_TOKEN", ""));
            user.setDescribe(sharedPreferences.getString("USER_DESC", ""));
            user.setNewmsg(sharedPreferences.getString("USER_NEWMSG", ""));
            user.setRealname(sharedPreferences.getString("USER_NAME", ""));
            user.setFace(sharedPreferences.getString("USER_FACE", ""));
        }
        return user;

    }

    @Override
    public void onStart() {
        super.onStart();
        sharedPreferences = getActivity().getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE);
    }

    /**
     * Opens the same file onStart opens, for subclasses such as ButlerFm that read the user in
     * onCreateView.
     */
    protected void initSharedPre() {
        sharedPreferences = getActivity().getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE);
    }
}
