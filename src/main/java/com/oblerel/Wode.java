/*
 * Shows the signed-in user's profile screen and lets the user replace their avatar. onCreate reads
 * the stored token and uid, builds the user-info URL and calls getJson, which fills the name,
 * avatar, birthday and gender and saves them to the "birthday" preferences. If the server does not
 * answer with success, getJson clears the login file and sends the user to LoginActivity. Clicks
 * open WebViewActivity pages or the settings screen. Tapping the avatar picks an image from the
 * album or camera, crops it, saves it to a temp file and uploads it through the shared Volley
 * queue, then redraws the avatar from the returned URL.
 */
package com.oblerel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.http.MultipartOldRequest;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.ui.tabs.LoginActivity;
import com.oblerel.ui.tabs.SettingActivity;
import com.squareup.picasso.Picasso;
import com.util.Constant;
import com.util.DialogUtil;
import com.util.FileUtil;
import com.util.ImageUtil;
import com.util.MiJiaUtil;
import com.zidingyi.CircleTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wode extends Activity implements View.OnClickListener{
	ImageLoader imageLoader;
	public static final String SPLIT_STR = "Φ";
	public static final String TEMP_IMG = "temp.png";// 裁剪临时文件
	public static final String CATEMP_IMG = "cam_temp.png"; // 拍照生成临时文件
	/**
	 * These request codes keep the album, camera and crop results apart in onActivityResult, so
	 * each must stay distinct.
	 */
	public static final int ACT_RESULT_ALBUM = 3;// 相册
	public static final int ACT_RESULT_CAMERA = 4;// 照相机
	public static final int ACT_RESULT_CUT_IMG = 5;// 剪裁
	/**
	 * dayuan and touh are both looked up from R.id.touh, so they are the same view: dayuan is the
	 * image target and touh carries the click listener.
	 */
	ImageView dayuan,wodedingdan;
	ImageView touh;
	LinearLayout changeinfo;
	Button btname;
	TextView birthday,gender;
	SharedPreferences share;
	RequestQueue que;
	/**
	 * uid is shared state: getJson replaces it with the server value, and the avatar upload puts
	 * it in both the URL and the form fields.
	 */
	String url,uid;
	String token,face;
	ImageView back,wodejihua,wodejifen;
	TextView xitong,wodepingjia,wodeguanzhu,wodeliping,wodexiaoxi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout is
		// styled with it.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wode);
		// Each instance has its own queue, stopped in onDestroy.
		que=Volley.newRequestQueue(this);
		share=this.getSharedPreferences("birthday", Context.MODE_PRIVATE);
		// When no uid is stored yet, "0" is used until getJson stores and sets the user's uid.
		uid=share.getString("useruid", "0");
		// If no token is stored, an empty token still goes into the request URL and the request is
		// still sent.
		token=getSharedPreferences("USER_KEY_1.1", MODE_PRIVATE).getString("USER_TOKEN", "");
		btname=(Button)this.findViewById(R.id.btname);
		btname.setOnClickListener(this);
		dayuan=(ImageView)this.findViewById(R.id.touh);
		back=(ImageView)this.findViewById(R.id.back);
		wodejihua=(ImageView)this.findViewById(R.id.wodejihua);
		wodejifen=(ImageView)this.findViewById(R.id.wodejifen);
		wodexiaoxi=(TextView)this.findViewById(R.id.wodexiaoxi);
		wodepingjia=(TextView)this.findViewById(R.id.wodepingjia);
		wodedingdan=(ImageView)this.findViewById(R.id.wodedingdan);
		changeinfo=(LinearLayout)this.findViewById(R.id.changeinfo);
		changeinfo.setOnClickListener(this);
		touh=(ImageView)this.findViewById(R.id.touh);
		touh.setOnClickListener(this);
		wodedingdan.setOnClickListener(this);
		wodepingjia.setOnClickListener(this);
		wodexiaoxi.setOnClickListener(this);
		wodejifen.setOnClickListener(this);
		wodejihua.setOnClickListener(this);
		back.setOnClickListener(this);
		birthday=(TextView)this.findViewById(R.id.birthday);
		gender=(TextView)this.findViewById(R.id.gender);
		xitong=(TextView)this.findViewById(R.id.xitong);
		wodeguanzhu=(TextView)this.findViewById(R.id.wodeguanzhu);
		wodeguanzhu.setOnClickListener(this);
		xitong.setOnClickListener(this);
		wodeliping=(TextView)findViewById(R.id.wodeliping);
		wodeliping.setOnClickListener(this);
		// url has to be built before getJson runs, because the request reads this field when it is
		// created.
		url=Constant.root_url+"/api/index.php/home/api/user?token="+token;
		getJson();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts its dispatchers, so requests still pending for this screen are
		// not processed after it is gone.
		que.stop();
	}
	
	/**
	 * Sets up the Universal Image Loader singleton, which keeps images in memory and on disk.
	 * Cached images are capped at 480x800, seven low-priority threads load them in FIFO order, and
	 * the disk cache is limited to 50 MB and 100 files named by hash code.
	 */
	private void initImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				  .cacheInMemory(true)
				  .cacheOnDisk(true)
				  .considerExifParams(false)
				  .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				  .displayer(new SimpleBitmapDisplayer())
				  .handler(new Handler())
				  .build();
		StorageUtils.getCacheDirectory(context);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.memoryCacheExtraOptions(480, 800) // 内存缓存文件的最大长宽
		.diskCacheExtraOptions(480, 800, null) // 本地缓存的详细信息(缓存的最大长宽)
		.threadPoolSize(7)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(20 * 1024 * 1024)
		.memoryCacheSizePercentage(13)
		.diskCacheSize(50 * 1024 * 1024)
		.diskCacheFileCount(100)
		.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.imageDownloader(new BaseImageDownloader(context))
		.defaultDisplayImageOptions(options)
		.writeDebugLogs() // 打印debug log
		.build();
		ImageLoader.getInstance().init(config);
	}
	/**
	 * Sends a GET request for the user record. The response arrives on the main thread, so the
	 * views can be updated directly.
	 */
	private void getJson() {
		StringRequest stringRequest=new StringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				try {
					JSONObject json=new JSONObject(s);
					Log.e("-----", s);
					// retcode is compared as a string. An empty "data" array or a missing field
					// throws JSONException, which is only printed, so the views may be left partly
					// filled.
					if (json.getString("retcode").equals("200")) {
						JSONObject ob=json.getJSONArray("data").getJSONObject(0);
						btname.setText(ob.getString("realname"));
						face=ob.getString("face");
						Picasso.with(getApplicationContext()).load(face).transform(new CircleTransform()).into(dayuan);
						// Each value is committed in its own synchronous write. useruid is the key
						// onCreate reads on the next start.
						share.edit().putString("dom", ob.getString("birthday")).commit();
						share.edit().putString("realname", ob.getString("realname")).commit();
						uid=ob.getString("uid");
						share.edit().putString("useruid", uid).commit();
						share.edit().putString("describe", ob.getString("describe")).commit();
						share.edit().putString("gender", ob.getString("gender")).commit();
						birthday.setText(ob.getString("birthday"));
						// Gender codes map as follows: "1" is male, "2" is female, and any other
						// value, including empty, shows as undisclosed.
						if (ob.getString("gender").equals("1")) {
							gender.setText("男性");
						}else if (ob.getString("gender").equals("2")) {
							gender.setText("女性");
						}else {
							gender.setText("保密");
						}
					}else {
						// Any non-200 code empties user.txt, opens the login screen and finishes
						// this activity, so Back does not return to a profile with no data.
						saveYanzheng("");
						Intent to=new Intent();
						to.setClass(Wode.this, LoginActivity.class);
						startActivity(to);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});
		que.add(stringRequest);
	}
	
	/**
	 * Returns the label of a clicked dialog entry, so the chooser can tell which option was
	 * picked.
	 */
	String getText(TextView view){
		return view.getText().toString();
	}
	@Override
	public void onClick(View v) {
		Intent to;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.touh:
			try {
				// The listener compares the clicked entry's text with the same two labels passed
				// to showTwo, so the two sets of strings must match exactly. Any exception while
				// showing the dialog is swallowed.
				DialogUtil.showTwo(new String[] { "相册", "拍照" }, this, new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						DialogUtil.closeLoading();
						if ("相册".equals(getText((TextView) view))) {
							showAlbumChooser();
						}else if ("拍照".equals(getText((TextView) view))) {
							showCameraChooser();
						}
					}
				});
			} catch (Exception e) {
			}
			break;

		// Each web entry passes the page to WebViewActivity in the "loadUrl" extra. Some pages are
		// built on Constant.root_url and others use a fixed host.
		case R.id.wodejifen:
			to=new Intent();
			to.putExtra("loadUrl", Constant.root_url+"/member.php?act=mobile&do=point");
			to.setClass(this, WebViewActivity.class);
			startActivity(to);
			break;
		case R.id.changeinfo:
			Intent ht1=new Intent();
			ht1.putExtra("loadUrl", "http://www.wedding.example/member.php?act=mobile&do=profile");
			ht1.setClass(this, WebViewActivity.class);
			startActivity(ht1);
			break;
		case R.id.wodedingdan:
			Intent intent1=new Intent();
			intent1.putExtra("loadUrl", "http://www.wedding.example/member.php?act=mobile&do=order");
			intent1.setClass(this, WebViewActivity.class);
			startActivity(intent1);
			break;
		case R.id.wodejihua:
			to=new Intent();
			to.putExtra("loadUrl", Constant.root_url+"/member.php?act=mobile&do=plan");
			to.setClass(this, WebViewActivity.class);
			startActivity(to);
			break;
		case R.id.wodeliping:
			Intent ht=new Intent();
			ht.putExtra("loadUrl", Constant.root_url+"/member.php?act=mobile&do=exchange&op=my&status=3");
			ht.setClass(this, WebViewActivity.class);
			startActivity(ht);
			break;
		case R.id.wodexiaoxi:
			to=new Intent();
			to.putExtra("loadUrl", Constant.root_url+"/member.php?act=mobile&do=pm");
			to.setClass(this, WebViewActivity.class);
			startActivity(to);
			break;
		case R.id.wodepingjia:
			to=new Intent();
			to.putExtra("loadUrl", Constant.root_url+"/review.php?act=mobile&do=review&op=my");
			to.setClass(this, WebViewActivity.class);
			startActivity(to);
			break;
		case R.id.wodeguanzhu:
			to=new Intent();
			to.putExtra("loadUrl", "http://www.wedding.example/member.php?act=mobile&do=follow");
			to.setClass(this, WebViewActivity.class);
			startActivity(to);
			break;
		case R.id.xitong:
			to=new Intent();
			to.setClass(this, SettingActivity.class);
			startActivity(to);
			break;
		}
	}
	/**
	* 跳转至相册
	*/
	void showAlbumChooser() {
		// ACTION_PICK on the external image collection returns the chosen image's content Uri in
		// the result data.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, ACT_RESULT_ALBUM);
	}
	/**
	* 跳转至拍照
	*/
	void showCameraChooser() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to TEMP_IMG under the SD root, and onActivityResult
			// reads that same path. If the camera intent cannot be started, the user sees a
			// "cannot open camera" toast.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
			Uri.fromFile(new File(FileUtil.get().getSDFileRoot() + "/" + TEMP_IMG)));
			startActivityForResult(intent, ACT_RESULT_CAMERA);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The album branch needs data for the picked Uri. The camera branch does not check
			// data, because the photo is already written to the EXTRA_OUTPUT file and data may be
			// null.
			if(resultCode == Activity.RESULT_OK && null != data && requestCode == ACT_RESULT_ALBUM) {
				File temp = FileUtil.get().getFile(this, data.getData());
				showCutImg(temp, 200);
			}

			if(resultCode == Activity.RESULT_OK  && requestCode == ACT_RESULT_CAMERA) {
				File temp = new File(FileUtil.get().getSDFileRoot() + "/" + TEMP_IMG);
				showCutImg(temp, 200);
			}

			// Because the crop request sets return-data, the cropped bitmap comes back in the
			// "data" extra. It overwrites TEMP_IMG as a PNG, and that file is the one uploaded.
			if(resultCode == Activity.RESULT_OK && null != data && requestCode == ACT_RESULT_CUT_IMG) {
				Bitmap mBitmap = data.getExtras().getParcelable("data");
				ImageUtil.get().saveBitmap(mBitmap, FileUtil.get().getSDFileRoot() + "/" + TEMP_IMG, Bitmap.CompressFormat.PNG);

				String url=Constant.root_url+"/api/index.php/home/api/face?uid="+uid;
				Map<String, String> params=new HashMap<String, String>();
				params.put("token", "YOUR_API_TOKEN");
				params.put("uid", uid);
				MiJiaUtil.showLoading(this, "图片上传中....", Constant.lcdWidth, Constant.lcdHeight);
				// The arguments are the error listener, the success listener, the part name
				// "photo", the file, and extra form fields. Both listeners dismiss the loading
				// dialog shown just above.
				MultipartOldRequest strReq = new MultipartOldRequest(url, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MiJiaUtil.cancelDialog();
						Toast.makeText(Wode.this, "图片上传失败", Toast.LENGTH_SHORT).show();
					}
				}, new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						MiJiaUtil.cancelDialog();
						if (s != null) {
							try {
								JSONObject jsonObject = new JSONObject(s);
								if (jsonObject.getString("retcode").equals("200")) {
									String imgUrl = jsonObject.getString("data");
									if(!imgUrl.contains("://")) {
										imgUrl = "http://" + imgUrl;
									}
									Uri imgUri = Uri.parse(imgUrl);
									// The avatar may come back under an unchanged URL, so
									// Picasso's cached copy is invalidated first. Otherwise the
									// old image would be shown again.
									Picasso.with(getApplicationContext()).invalidate(imgUri);
									Picasso.with(getApplicationContext()).load(imgUrl).transform(new CircleTransform()).into(dayuan);
								}else {
									Toast.makeText(Wode.this, jsonObject.getString("retdesc"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(Wode.this, "图片上传失败", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}, "photo", new File(FileUtil.get().getSDFileRoot() + "/" + TEMP_IMG),params);
				que.add(strReq);
			}
		} catch (Exception e) {
			Toast.makeText(this, "图片上传失败", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns true for null or whitespace-only text. For example, "  " trims to length 0 and
	 * returns true.
	 */
	public boolean isBlank(String str) {
		return (str == null || str.trim().length() == 0);
	}
	/***
	* 是否连接网络
	* @param context
	* @return
	*/
	public boolean isNet(Context context) {
		// Returns true only when there is an active network that reports itself available. A
		// missing ConnectivityManager or no active network gives false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null && info.isAvailable()) {
				return true;
			}
		}
		return false;
	}
	/**
	* 选择图片后，压缩、旋转并上传图片
	* @param file
	* @throws Exception 
	*/
	protected void selectImageAfter(final File file)throws Exception {
		// Decodes the file, scales it to the screen size and rotates it by the angle ImageUtil
		// reports for the file. The result overwrites the original as a PNG, and that is the file
		// uploaded.
		Bitmap mBitmap = ImageUtil.get().getFileBitmap(file.getAbsolutePath());// 生成压缩的图片

		mBitmap = ImageUtil.get().reduce(mBitmap,Constant.lcdWidth,Constant.lcdHeight, true);
		//旋转图片
		mBitmap = ImageUtil.get().rotate(mBitmap,ImageUtil.get().getAngle(file.getAbsolutePath()));

		ImageUtil.get().saveBitmap(mBitmap, file.getAbsolutePath(), Bitmap.CompressFormat.PNG);

		if(isNet(this)) {
			MiJiaUtil.showLoading(this, "图片上传中....", Constant.lcdWidth, Constant.lcdHeight);
			// The upload runs on a plain thread to keep network work off the main thread. The
			// result, or an empty message 0 on exception, is posted to uploadImgHandler.
			new Thread() {

				@Override
				public void run() {
					try {
						String url=Constant.root_url+"/api/index.php/home/api/face?uid="+uid;
						Bundle data = new Bundle();
						data.putString("result", FileUtil.get().upload(url, file));
						Message msg = new Message();
						msg.setData(data);
						uploadImgHandler.sendMessage(msg);
					} catch (Exception e) {
						uploadImgHandler.sendEmptyMessage(0);
					}
				}

			}.start();
		}else {
			Toast.makeText(this, "请检查网络是否连接!", Toast.LENGTH_LONG).show();
		}
	}
	/**
	* 裁剪图片方法实现
	* 
	* @param f
	* @param width
	*/

	public void showCutImg(File f, int width) {
		// Asks for a square 1:1 crop scaled to 200x200. return-data makes the bitmap arrive in the
		// result extras under ACT_RESULT_CUT_IMG.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(f), "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ACT_RESULT_CUT_IMG);
	}
	/**
     * 设置头像
     */
    Handler uploadImgHandler = new Handler() {
		// Created on the main thread while the activity is built, so messages from the upload
		// thread are handled there. It only dismisses the loading dialog and does not read the
		// message contents.
		@Override
		public void handleMessage(android.os.Message msg) {
			MiJiaUtil.cancelDialog();
		};
	};
	/**
     * 登录验证------写入本地DATA文件
     * @param info
     */
    private boolean saveYanzheng(String info) {
		// MODE_PRIVATE overwrites user.txt, so passing "" leaves an empty file. Returns true only
		// if both the write and the close succeed.
		boolean flag = false;
		FileOutputStream outputStream = null;
		try {
			outputStream = getApplicationContext().openFileOutput("user.txt", MODE_PRIVATE);
			outputStream.write(info.getBytes());
			outputStream.close();
			flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
}
