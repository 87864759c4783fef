/*
 * Shows the logged-in user's name, description, message count and round avatar, and opens server
 * pages for each menu entry. In onStart it sends the user to login when no token is stored. If the
 * edit entry was tapped before leaving, it instead re-fetches the profile, saves it to the shared
 * preferences file that LoginActivity writes, and redraws. Menu clicks append uid and token to the
 * URL held in each view's tag before opening it in WebViewActivity.
 */
package com.oblerel.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.GsonRequest;
import com.oblerel.model.UserModel;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.util.BitmapUtils;
import com.oblerel.util.HLog;
import com.oblerel.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MyselfFm extends BaseFm implements View.OnClickListener {

    private View rootView;

    private TextView realname;

    private TextView desc;

    private ImageView face;

    private TextView msgnum;

    //判断是否点击了编辑，若点击了则更新内容
    private boolean clickEdit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are created only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_myself, container, false);
            initView();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        //如果未登录跳转到登录界面
        if ("".equals(getUser().getToken())) {
            // An empty token means no login. The login activity is started through the host
            // activity, so its result goes to MainActivity under REQUEST_LOGIN. The profile below
            // is still drawn from the stored user.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
        }
        HLog.i("clickEdit-->"+clickEdit);
        // Set by onClick when the edit entry is tapped, so the profile is re-fetched on the next
        // onStart, after returning from the edit page.
        if (clickEdit) {
            sharedPreferences = getActivity().getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE);
            String userInfoURL = "http://www.wedding.example/api/index.php/home/api/user?token=" + getUser().getToken();
            executeRequest(new GsonRequest<>(userInfoURL, UserModel.UserRequestData.class, new Response.Listener<UserModel.UserRequestData>() {
                @Override
                public void onResponse(UserModel.UserRequestData response) {
                    // On an empty reply the stored user is shown unchanged.
                    if (response.data == null || response.data.isEmpty()) {
                        Toast.makeText(OblerelApplication.getContext(), "更新个人信息失败", Toast.LENGTH_SHORT).show();
                        setInfo(getUser());
                        return;
                    }
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    UserModel userModel = response.data.get(0);
                    edit.putString("USER_ID", userModel.getUid());
                    edit.putString("USER_NAME", userModel.getRealname());
                    edit.putString("USER_NEWMSG", userModel.getNewmsg());
                    // The stored token is kept, not one from the reply, because that token
                    // authenticated this request.
                    edit.putString("USER_TOKEN", getUser().getToken());
                    edit.putString("USER_DESC", userModel.getDescribe());
                    edit.putString("USER_FACE", userModel.getFace());
                    edit.commit();
                    setInfo(userModel);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(OblerelApplication.getContext(), "更新个人信息失败", Toast.LENGTH_SHORT).show();
                    setInfo(getUser());
                }
            }));
            // The flag is cleared as soon as the request is queued, before any reply, so later
            // onStart calls do not send it again.
            clickEdit=false;
        } else {
            setInfo(getUser());
        }
    }

    /**
     * Fills the text views directly and loads the avatar asynchronously.
     */
    private void setInfo(UserModel user) {
        realname.setText(user.getRealname());
        desc.setText(user.getDescribe());
        msgnum.setText(user.getNewmsg());
        ImageLoaderUtil.getInstance().displayImage(user.getFace(), face, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // A loaded bitmap is cropped round. A null bitmap falls back to the noface image.
                if (bitmap != null) {
                    bitmap = BitmapUtils.toRoundBitmap(bitmap);
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ImageView) view).setImageResource(R.mipmap.noface);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    private void initView() {
        realname = (TextView) rootView.findViewById(R.id.tab_myself_name);
        desc = (TextView) rootView.findViewById(R.id.tab_myself_desc);
        msgnum = (TextView) rootView.findViewById(R.id.tab_myself_msgnum);
        face = (ImageView) rootView.findViewById(R.id.tab_myself_face);
        // Opens the face view's tag as the URL, with no uid or token appended.
        face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), WebViewActivity.class) {{
                    putExtra("loadUrl", "" + v.getTag());
                }});
            }
        });

        //所有点击都要带上tag，tag必须是完整的URL
        rootView.findViewById(R.id.tab_myself_friend).setOnClickListener(this);
        // Each menu entry routes to onClick, which reads the URL from that view's tag.
        rootView.findViewById(R.id.tab_myself_follow).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_pointshop).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_point).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_msg).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_order).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_gift).setOnClickListener(this);
        rootView.findViewById(R.id.tab_myself_edit).setOnClickListener(this);
        // Settings opens a native activity, not a tagged URL.
        rootView.findViewById(R.id.tab_myself_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(),SettingActivity.class));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The edit entry also opens its own tagged URL, like the other entries.
        if (view.getId() == R.id.tab_myself_edit) {
            clickEdit = true;
        }
        String target = view.getTag() + "";
        // Chooses the separator from the position of the "?". A tag of "a.php?x=1" becomes
        // "a.php?x=1&uid=7&token=t", and "a.php" becomes "a.php?uid=7&token=t".
        if (target.indexOf("?") > 0) {
            openUrl(target + String.format("&uid=%s&token=%s", getUser().getUid(), getUser().getToken()));
        } else {
            openUrl(target + String.format("?uid=%s&token=%s", getUser().getUid(), getUser().getToken()));
        }

    }

    /**
     * Starts WebViewActivity with the URL passed as the loadUrl extra.
     */
    private void openUrl(final String url) {
        startActivity(new Intent(getActivity(), WebViewActivity.class) {{
            putExtra("loadUrl", url);
        }});
    }


}
