/*
 * Base activity that ties Volley requests to the activity's visible lifetime and reads the
 * signed-in user's saved fields. Subclasses submit through executeRequest, and onStop cancels
 * whatever is still pending for this activity. errorListener gives them a shared failure toast,
 * and getSavedUser rebuilds a UserModel from the preference file opened in onStart.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.RequestManager;
import com.oblerel.model.UserModel;
import com.oblerel.util.StringUtil;

public class BaseActivity extends Activity {

    protected SharedPreferences sharedPreferences;

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests that match this activity, the same object executeRequest hands
        // to RequestManager, so responses stop arriving once the screen is hidden.
        RequestManager.cancelAll(this);
    }

    protected void executeRequest(Request request) {
        RequestManager.addRequest(request, this);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the null check and blank test use the trimmed copy; the else branch still
                // shows the untrimmed message.
                String errorMsg = error.getMessage() == null ? null : error.getMessage().trim();
                if (StringUtil.isBlank(errorMsg)) {
                    // Reached when the message is null or only whitespace; the HTTP status code is
                    // shown instead, when there was a response (a timeout has none).
                    Toast.makeText(OblerelApplication.getContext(), error.networkResponse == null ? "系统异常" : String.format("系统异常，状态码:[%s]", error.networkResponse.statusCode), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OblerelApplication.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same preference file as BaseFm. This is set in onStart, so getSavedUser must not run
        // before it.
        sharedPreferences = getSharedPreferences("USER_KEY_1.1", MODE_PRIVATE);
    }

    protected UserModel getSavedUser() {
        UserModel user = new UserModel();
        // A key that is missing from the file reads as an empty string, not null; unlike
        // BaseFm.getUser, the face field is not loaded.
        user.setUid(sharedPreferences.getString("USER_ID", ""));
        user.setToken(sharedPreferences.getString("USER_TOKEN", ""));
        user.setDescribe(sharedPreferences.getString("USER_DESC", ""));
        user.setNewmsg(sharedPreferences.getString("USER_NEWMSG", ""));
        user.setRealname(sharedPreferences.getString("USER_NAME", ""));
        return user;
    }

    /**
     * The View parameter gives this the shape of an android:onClick handler declared in a layout;
     * it only closes the activity.
     */
    public void back(View view) {
        finish();
    }
}
