/*
 * Lets a logged-in user write a post with a subject, a body and up to MAX_IMG images. Submit
 * checks the form and starts uploadThread on a background thread, which sends every selected file
 * in one multipart request. The thread reports back only through handler, so all UI work stays on
 * the main thread. When the upload succeeds, postForm builds a GET request from the encoded fields
 * and the returned image references, and a success result finishes the activity with RESULT_OK.
 * selectPath is shared by the image picker result, the thumbnail grid and the upload.
 */
package com.oblerel.ui.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.RequestManager;
import com.oblerel.model.SayModel;
import com.oblerel.util.DensityUtil;
import com.oblerel.util.HLog;
import com.oblerel.util.HttpUtil;
import com.oblerel.util.ImageLoaderUtil;
import com.oblerel.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PostSayActivity extends BaseActivity {
    /**
     * MAX_IMG limits the picker selection, and COL_MAX is the number of thumbnails per grid row.
     */
    private static final int MAX_IMG = 9;
    private static final int COL_MAX = 4;
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_LOGIN = 2;
    private static final String UPIMAGE_URL = "http://www.app.example/api/index.php/home/api/upload";
    /**
     * The placeholders are filled in this order: uid, token, subject, content, pictures, thumb,
     * username. postForm URL-encodes subject, content, pictures and username, while uid, token and
     * thumb go in as they are.
     */
    private static final String POST_URL = "http://www.app.example/api/index.php/home/api/grouptopicppublish?uid=%s&token=%s&subject=%s&content=%s&pictures=%s&thumb=%s&username=%s";
    /**
     * Intent extra key under which the result is returned to the calling screen.
     */
    public static final String ADD_DATA = "ADD_DATA";

    private EditText subject;
    private EditText content;
    private Button submit;
    private LinearLayout images;
    private ProgressDialog progressDialog;
    /**
     * Message codes sent to handler from the upload thread and the post callbacks, so their
     * results are handled on the main thread.
     */
    private static final int UPIMAGE_ERROR = 1;
    private static final int UPIMAGE_COMPLETE = 2;
    private static final int POST_ERROR = 3;
    private static final int POST_SUCCESS = 4;
    /**
     * Runs off the main thread and touches no views. It sends the files under the keys photo[0] to
     * photo[n-1], then stores the returned image reference and thumb for postForm to read after
     * UPIMAGE_COMPLETE arrives.
     */
    private Runnable uploadThread = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            Map<String, File> file = new HashMap<>();
            params.put("uid", getSavedUser().getUid());
            params.put("token", getSavedUser().getToken());
            for (int i = 0; i < selectPath.size(); i++) {
                file.put("photo[" + i + "]", new File(selectPath.get(i)));
            }
            try {
                String res = HttpUtil.doPost(UPIMAGE_URL, params, file);
                HLog.i("请求上传图片地址：" + UPIMAGE_URL + "返回数据：" + res);
                Gson g = new Gson();
                UploadResponse response = g.fromJson(res, UploadResponse.class);
                // Only a retcode equal to the string 200 counts as success; a null parse result,
                // such as from an empty body, is treated as a failure.
                if (response != null && "200".equals(response.retcode)) {
                    uploadImageRes.add(response.data);
                    thumb = response.thumb;
                    handler.sendEmptyMessage(UPIMAGE_COMPLETE);
                }  else {
                    handler.sendEmptyMessage(UPIMAGE_ERROR);
                }
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(UPIMAGE_ERROR);
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPIMAGE_ERROR:
                    if (progressDialog != null) progressDialog.dismiss();
                    Toast.makeText(PostSayActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                    break;
                case UPIMAGE_COMPLETE:
                    // The dialog is dismissed before the form is posted, so a later post failure
                    // shows only a toast.
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        postForm();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(PostSayActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case POST_ERROR:
                    Toast.makeText(PostSayActivity.this, "系统无响应", Toast.LENGTH_SHORT).show();
                    break;
                case POST_SUCCESS:
                    // The returned result carries a new SayModel with no fields set from the post.
                    SayModel model = new SayModel();
                    Intent intent = new Intent();
                    intent.putExtra(ADD_DATA, model);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * References returned by the image upload; cleared on each submit before the thread starts, so
     * a retry does not add to an earlier attempt.
     */
    private List<String> uploadImageRes = new ArrayList<>();
    /**
     * Local file paths chosen in the picker; each picker result replaces the whole list.
     */
    private ArrayList<String> selectPath = new ArrayList<>();
    private String thumb;
    //delete image size
    int delImageSize;
    /**
     * Pixels added to each thumbnail cell; the image sits at the bottom and the delete icon at the
     * right, so the icon overlaps the image's top-right corner.
     */
    int delMargin;
    private int imageSize;
    private int marginSize;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_say);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        delImageSize = 35;
        delMargin = 17;
        marginSize = DensityUtil.dip2px(OblerelApplication.getContext(), 20);
        // Four cells share the screen width minus 10dp, less a 20dp margin each; for example at
        // 1080 px and density 3 this is (1080 - 30) / 4 - 60 = 262 - 60 = 202 px.
        imageSize = (displayMetrics.widthPixels - DensityUtil.dip2px(this, 10)) / COL_MAX - marginSize;
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so the login screen opens whenever
        // the saved token is empty.
        if ("".equals(getSavedUser().getToken())) {
            startActivityForResult(new Intent(PostSayActivity.this, LoginActivity.class), REQUEST_LOGIN);
        }
    }

    private void initView() {
        this.images = (LinearLayout) findViewById(R.id.post_say_images);
        this.subject = (EditText) findViewById(R.id.post_say_subject);
        this.content = (EditText) findViewById(R.id.post_say_content);

        this.submit = (Button) findViewById(R.id.post_say_submit);
        this.submit.setOnClickListener(new Submit());
        findViewById(R.id.post_say_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.post_say_images_select).setOnClickListener(new SelectImage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the login screen closes this screen, because posting needs a token.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // Get the result list of select image paths
            selectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            // When the picker returns more than MAX_IMG paths, the entry at index MAX_IMG is
            // dropped before the grid is drawn.
            if (selectPath.size() > MAX_IMG) selectPath.remove(MAX_IMG);
            resetImageArea();
        }
    }

    /**
     * Rebuilds the whole grid from selectPath in rows of up to COL_MAX. For 6 paths, row = ceil(6
     * / 4) = 2; the first row takes 4 and leaves num at 2, and the second row takes 2, while pos
     * walks through the paths in order. An empty list gives 0 rows and only clears the area.
     */
    private void resetImageArea() {
        //获得行数，每行时数为4
        int row = (int) Math.ceil(selectPath.size() / (float) COL_MAX);
        images.removeAllViews();
        int pos = 0;
        int num = selectPath.size();

        // One LayoutParams object is shared by every cell, since all cells use the same size and
        // margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = marginSize / 2;
        lp.leftMargin = marginSize / 2;
        lp.width = imageSize + delMargin;
        lp.height = imageSize + delMargin;
        for (int i = 0; i < row; i++) {
            LinearLayout itemLayout = new LinearLayout(this);
            int col = num >= COL_MAX ? COL_MAX : num;
            for (int j = 0; j < col; j++) {
                final String path = selectPath.get(pos++);
                RelativeLayout relativeLayout = new RelativeLayout(this);
                RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                ilp.width = imageSize;
                ilp.height = imageSize;
                ilp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ImageView imageView = new ImageView(this);
                ImageLoaderUtil.getInstance().displayImage("file://" + path, imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(ilp);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ImageView delImgView = new ImageView(this);
                delImgView.setImageResource(R.mipmap.x);
                delImgView.setLayoutParams(rlp);

                relativeLayout.addView(imageView);
                relativeLayout.addView(delImgView);

                delImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the first entry equal to this path and redraws everything, so
                        // the remaining cells are placed again from the start.
                        selectPath.remove(path);
                        resetImageArea();
                    }
                });

                relativeLayout.setLayoutParams(lp);
                itemLayout.addView(relativeLayout);
                --num;
            }
            images.addView(itemLayout);
        }
    }

    class Submit implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Checks run in order (subject, then content, then at least one image), and only the
            // first failing check shows a toast.
            if (StringUtil.isBlank(subject.getText().toString().trim())) {
                Toast.makeText(PostSayActivity.this, "标题不能为空", Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isBlank(content.getText().toString().trim())) {
                Toast.makeText(PostSayActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
            } else if (selectPath.isEmpty()) {
                Toast.makeText(PostSayActivity.this, "图片未选择", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = new ProgressDialog(PostSayActivity.this);
                progressDialog.setMessage("上传中...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                uploadImageRes.clear();
                // The upload runs on a new plain thread because HttpUtil.doPost is a blocking call
                // that must stay off the main thread.
                new Thread(uploadThread).start();
            }
        }
    }

    /**
     * Joins the uploaded references with a | separator and drops the last one; for example a and b
     * become a|b| and then a|b, which encodes to a%7Cb. It runs on the main thread from handler,
     * and the request itself is queued asynchronously with this activity passed to
     * RequestManager.addRequest.
     */
    private void postForm() throws UnsupportedEncodingException {
        String subject = URLEncoder.encode(PostSayActivity.this.subject.getText().toString().trim(), "UTF-8");
        String content = URLEncoder.encode(PostSayActivity.this.content.getText().toString().trim(), "UTF-8");
        StringBuilder pics = new StringBuilder();
        for (String pic : uploadImageRes) {
            pics.append(pic).append("|");
        }
        if (pics.length() > 0) {
            pics.delete(pics.length() - 1, pics.length());
        }
        String imgs = URLEncoder.encode(pics.toString(), "UTF-8");
        // String.valueOf turns a null real name into the text null before it is encoded.
        String username = URLEncoder.encode(String.valueOf(getSavedUser().getRealname()), "UTF-8");
        final String url = String.format(POST_URL, getSavedUser().getUid(),
                getSavedUser().getToken(), subject, content, imgs, thumb, username);
        RequestManager.addRequest(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the token stays out of the log
                HLog.i("请求地址：" + url.replaceFirst("token=[^&]*", "token=***") + "响应数据：" + response);
                Gson g = new Gson();
                try {
                    // The post reply is parsed with the same class as the upload reply, and only
                    // retcode is checked.
                    UploadResponse uploadResponse = g.fromJson(response, UploadResponse.class);
                    if (uploadResponse != null && "200".equals(uploadResponse.retcode)) {
                        handler.sendEmptyMessage(POST_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(POST_ERROR);
                    }
                } catch (JsonSyntaxException e) {
                    handler.sendEmptyMessage(POST_ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(POST_ERROR);
            }
        }), this);
    }

    /**
     * Opens the multi-image picker with the camera enabled and a limit of MAX_IMG. It pre-selects
     * the current paths, so the result it returns is the full new selection.
     */
    class SelectImage implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PostSayActivity.this, MultiImageSelectorActivity.class);
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, MAX_IMG);
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
            if (selectPath != null && selectPath.size() > 0) {
                intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, selectPath);
            }
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    /**
     * Gson fills these fields by name from the reply. data holds an uploaded image reference and
     * thumb a thumbnail value; both are used only for the upload reply.
     */
    class UploadResponse {
        public String retcode;
        public String retdesc;
        public String data;
        public String thumb;
    }
}
