/*
 * Shows a paged, pull-to-refresh list of product images from the product API, with a carousel
 * above it fed by the home carousel API, and opens a tapped item in WebViewActivity. Taps on the
 * six category entries in a drop-down popup, the price sort button and the popularity button set
 * urlType. When the query changes they also reset curPage and clear the list, and then they call
 * getJson. getJson rebuilds the URL from urlType and curPage, appends each returned item to the
 * shared list and gives the adapter a copy of it. Refresh and load-more come from XListView
 * callbacks, which post to handler2 after an 800 ms timer.
 */
package com.oblerel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.oblerel.ui.WebViewActivity;
import com.squareup.picasso.Picasso;
import com.util.Constant;
import com.view.SlideShowView;
import com.zidingyi.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and popup entries, and as the XListView listener
 * for pull-to-refresh and load-more.
 */
public class TaoCan extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	Button back;
	XListView mylist2;
	Button paixu, tanchu, renqi, diytaocan;
	String[] imgUrl;
	String[] imgPaixu;
	Integer[] price;
	MyAdapter mMyAdapter;
	/**
	 * Index of the next carousel page that handler shows.
	 */
	int slideIndex = 0;
	private ArrayList<Map<String, Object>> mSliderDataList;
	/**
	 * Counts taps on the price sort button. Its parity picks the sort direction, both in onClick
	 * and in getJson case 7.
	 */
	int sortCount = 0;

	View view;
	TextView t1, t2, t3, t4, t5, t6;

	/**
	 * Holds only the pkgids of the most recent page, because getJson reallocates it for each
	 * response. Row taps read pkgid from list instead.
	 */
	String[] pkgids;
	String[] pkgidlate;

	/**
	 * The category tag picked last in the popup. It stays empty until one is picked, so sorting
	 * before that sends an empty tags value.
	 */
	String gcatid = "";

	PopupWindow pop;
	String[] imgUrl2;
	/**
	 * Collects the rows of every page loaded for the current query, each a map with "imgUrl" and
	 * "pkgid". The adapter gets a shallow clone, not this list.
	 */
	ArrayList<HashMap<String, Object>> list;

	ProgressDialog progressDialog;

	RequestQueue que;
	/**
	 * Initial value only: getJson replaces it before the first request.
	 */
	String url = Constant.root_url
			+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagenum="
			+ 1 + "&pagesize=10&onshelf=1";
	String url2 = Constant.root_url
			+ "/api/index.php/home/api/homeCarousel?city_id=0&groupname=mobile_package&available=1&isasc=orders";
	/**
	 * The next page to request. It advances only when a response has retcode "200", and it goes
	 * back to 1 when the query changes.
	 */
	int curPage = 1;
	boolean isLoading;

	ImageView[] yuans;
	List<ImageView> listImg;
	ImageView taocan;
	ViewPager myviewpage;
	SlideShowView m_SlideShowView;
	String[] h5;
	/**
	 * Each message shows carousel page slideIndex and advances it. For example, with 3 entries in
	 * imgUrl2, messages show pages 0, 1 and 2; the fourth resets the index to 0 without moving the
	 * pager, and the fifth shows page 0.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("sss", imgUrl+"");
			if (slideIndex < imgUrl2.length) {
				myviewpage.setCurrentItem(slideIndex);
				slideIndex++;
			} else {
				slideIndex = 0;
			}
		}

	};
	/**
	 * Selects the query getJson builds: 0 default list, 1 to 6 popup categories, 7 price sort, 8
	 * popularity sort, 9 search URL from the intent.
	 */
	int urlType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the views inflated from
		// the layout pick it up.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taocan);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		que = Volley.newRequestQueue(this);
		mylist2 = (XListView) findViewById(R.id.mylist2);
		m_SlideShowView = (SlideShowView) this.findViewById(R.id.myviewpage);
		tanchu = (Button) findViewById(R.id.tanchu);
		diytaocan = (Button) findViewById(R.id.diytaocan);
		paixu = (Button) findViewById(R.id.paixu);
		renqi = (Button) findViewById(R.id.renqi);
		diytaocan.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在刷新...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner stays until the first product response or error dismisses it.
		progressDialog.show();
		// Measuring with UNSPECIFIED specs gives the button's natural size before layout, and the
		// popup is sized from it. For example, a 200 by 40 px button gives a popup 200/2-15 = 85
		// px wide and 40*3-35 = 85 px high.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		tanchu.measure(w, h);
		int height = tanchu.getMeasuredHeight();
		int width = tanchu.getMeasuredWidth();
		pop = new PopupWindow(width / 2 - 15, height * 3 - 35);

		listImg = new ArrayList<>();

		// With a searchurl extra, urlType 9 makes getJson request that URL with the page number
		// added.
		String searchurl = getIntent().getStringExtra("searchurl");
		if (searchurl != null) {
			url = searchurl;
			urlType = 9;
		}
		// The list must exist before the adapter is created, because the adapter keeps this
		// reference until its first setListItem.
		list = new ArrayList<HashMap<String, Object>>();

		mMyAdapter = new MyAdapter(list, imgUrl, pkgids);
		mylist2.setAdapter(mMyAdapter);
		mylist2.setPullLoadEnable(true);
		mylist2.setPullRefreshEnable(true);
		mylist2.setXListViewListener(this);
		// Starts with urlType 0, or 9 with a search URL, at page 1. The carousel request goes
		// through the same queue independently.
		getJson();
		getJson2();

		paixu.setOnClickListener(this);
		renqi.setOnClickListener(this);
		Log.e("lll",mylist2 + "");
		// Must run after pop is created, because it sets the popup's content view.
		xiala();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers, so queued requests are no longer processed once the
		// activity is gone.
		que.stop();
	}

	/**
	 * Inflates the popup content, routes its six entries to onClick, and makes tanchu toggle the
	 * popup below itself.
	 */
	private void xiala() {
		view = LayoutInflater.from(this).inflate(R.layout.xiala, null);
		pop.setContentView(view);
		t1 = (TextView) view.findViewById(R.id.t1);
		t2 = (TextView) view.findViewById(R.id.t2);
		t3 = (TextView) view.findViewById(R.id.t3);
		t4 = (TextView) view.findViewById(R.id.t4);
		t5 = (TextView) view.findViewById(R.id.t5);
		t6 = (TextView) view.findViewById(R.id.t6);
		t1.setOnClickListener(this);
		t2.setOnClickListener(this);
		t3.setOnClickListener(this);
		t4.setOnClickListener(this);
		t5.setOnClickListener(this);
		t6.setOnClickListener(this);
		tanchu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
	}

	private void getJson() {
		// Cases 1 to 6 replace this with their own encoded tag, and cases 7 and 8 encode gcatid,
		// so this default is sent by none of them.
		String tag = "婚宴酒店";
		// Only one product request runs at a time, and a call made while one is in flight does
		// nothing, unless it asks for page 1 (a category or sort just picked): that one cancels the
		// request in flight. isLoading is cleared on success, on a parse failure and in the error
		// listener. Any new path must also reset it, or paging stops for good.
		if (!isLoading || curPage == 1) {
			// Only product requests carry this activity as their tag, so this cancels an older
			// product request and leaves the carousel request running.
			que.cancelAll(this);
			isLoading = true;
			// The URL is rebuilt here from urlType and curPage on every call. urlType 9 adds
			// curPage to the search URL taken from the intent.
			switch (urlType) {
			case 0:
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage;
				break;
			case 1:
				tag  = "婚宴酒店";
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run.
				try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 2:
				tag  = "婚庆服务";
				try {
					tag =  URLEncoder.encode(tag, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 3:
				tag  = "婚纱摄影";
				try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 4:
				tag  = "四大金刚";
				try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 5:
				tag  = "婚纱礼服";
				try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 6:
				tag  = "婚庆用品";
				try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&pagenum="
						+ curPage + "&tags=" + tag;
				break;
			case 7:
				// Case 7 keeps the category in gcatid while sorting by price. For example, after
				// one sort tap sortCount is 1 and the URL asks for isdesc=price.
				try {
					tag  = URLEncoder.encode(gcatid, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	
				// sortCount has already counted the tap: odd after a high-to-low tap.
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=" + (sortCount % 2 == 1 ? "price" : "priceasc") + "&pagesize=10&onshelf=1&tags="
						+ tag + "&pagenum=" + curPage;
				break;
			// Case 8 is the popularity order within the current category.
			case 8:
				try {
					tag  = URLEncoder.encode(gcatid, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=pageview&pagesize=10&onshelf=1&tags="
						+ tag + "&pagenum=" + curPage;
				break;
			case 9:
				// The base is read again from the intent, not from url. Since url holds the
				// previous full URL, appending to it would stack up pagenum parameters; page 2
				// here gives the search URL plus "&pagenum=2".
				url = getIntent().getStringExtra("searchurl") + "&pagenum=" + curPage;
				break;
			}
			
			
			// A StringRequest built from a URL alone is sent as a GET.
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							progressDialog.dismiss();
							if (response != null) {
								try {
									JSONObject js = new JSONObject(response);
									String retcode = js.getString("retcode");
									// With any other retcode nothing is added and curPage stays
									// the same, so the next load-more asks for the same page
									// again.
									if (retcode.equals("200")) {
										curPage++;
										JSONArray array = js
												.getJSONArray("data");
										// These arrays are reallocated for each page and hold only
										// that page's values.
										imgUrl = new String[array.length()];

										price = new Integer[array.length()];

										imgPaixu = new String[array.length()];
										pkgidlate = new String[array.length()];
										pkgids = new String[array.length()];

										for (int i = 0; i < array.length(); i++) {
											JSONObject ob = array
													.optJSONObject(i);
											imgUrl[i] = ob.getString("thumb");
											String jiage = ob.getString("price");
											// A price that is not an integer, such as "99.5",
											// throws NumberFormatException, which the catch below
											// handles. Rows added from this page before it stay in
											// list but are not passed to the adapter, and curPage
											// has already advanced.
											price[i] = (Integer.parseInt(jiage));
											pkgids[i] = ob.getString("pkgid");

											HashMap<String, Object> ha = new HashMap<String, Object>();
											ha.put("imgUrl", ob.getString("thumb"));
											ha.put("pkgid", ob.getString("pkgid"));
											list.add(ha);
										}
										// The adapter clones the list, so rows appended later only
										// appear after the next setListItem.
										if(list.size()>0){
											mMyAdapter.setListItem(list);
										}

									}
								} catch (Exception e) {
									isLoading = false;
									progressDialog.dismiss();
									Toast.makeText(getApplicationContext(), getString(R.string.taocan_check_network), Toast.LENGTH_LONG)
											.show();
									e.printStackTrace();
								}
							}
							isLoading = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							// Let later requests run again after a failed one
							isLoading = false;
							progressDialog.dismiss();
						}
					});
			stringRequest.setTag(this);
			que.add(stringRequest);
		}

	}

	/**
	 * Loads the carousel once, from onCreate. The request has no tag, so cancelAll in getJson does
	 * not cancel it.
	 */
	private void getJson2() {
		StringRequest request2 = new StringRequest(url2,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
							JSONObject json = new JSONObject(arg0);
							if (json.getString("retcode").equals("200")) {
								JSONArray array = json.getJSONArray("data");
								h5 = new String[array.length()];
								imgUrl2 = new String[array.length()];
								mSliderDataList = new ArrayList<Map<String, Object>>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									Map<String, Object> mdata = new HashMap<String, Object>();
									mdata.put("link", object.getString("link"));
									mdata.put("itemurl",
											object.getString("itemurl"));
									mSliderDataList.add(mdata);
								}
								// If data is empty, the slideshow is left as it was.
								if (mSliderDataList.size() > 0) {
									m_SlideShowView
											.initSliderData(mSliderDataList);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					// Errors are ignored and nothing retries, so the carousel stays empty after a
					// failed request.
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				});
		que.add(request2);

	}

	/**
	 * Runs on the thread that created the activity. Message 1 only ends the header animation and
	 * loads nothing; message 2 ends the footer and requests the next page.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mylist2.setRefreshTime(new Date().toLocaleString());
				mylist2.stopRefresh();
				break;
			case 2:
				// 加载更多数据
				mylist2.stopLoadMore();
				// Requests page curPage. If a page after the first is still loading, getJson ignores
				// this call, but the footer has already been stopped.
				getJson();
				break;
			}
		}

	};

	/**
	 * Binds each row of listItems to one product image. Tapping the image opens that product's
	 * detail page.
	 */
	class MyAdapter extends BaseAdapter {

		List<HashMap<String, Object>> listItems;
		String[] paixu;
		String[] taocanid;

		/**
		 * Only the list is kept; the other two arguments are not stored.
		 */
		public MyAdapter(List<HashMap<String, Object>> list, String[] img,
				String[] taocanid2) {
			listItems = list;
		}

		public void setListItem(ArrayList<HashMap<String, Object>> listItem) {
			// ArrayList.clone is shallow: the row maps are shared, but later adds to list do not
			// reach listItems until this is called again.
			this.listItems = (List<HashMap<String, Object>>) listItem.clone();
			notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the view holder stored in the tag of a recycled row view, so findViewById
			// runs only when a row view is first inflated.
			Datas datas = null;
			if (convertView == null) {
				datas = new Datas();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.taocan1, null);
				datas.myimg2 = (ImageView) convertView.findViewById(R.id.myimg2);
				datas.mylayout = (FrameLayout) convertView
						.findViewById(R.id.mylayout);
				convertView.setTag(datas);
			} else {
				datas = (Datas) convertView.getTag();
			}
			// Picasso cancels a pending load into the same ImageView, so a recycled row does not
			// show the previous row's image once it finishes.
			Picasso.with(getApplicationContext()).load((String) listItems.get(position).get("imgUrl"))
					.into(datas.myimg2);

			// Set again on every bind, so position always refers to the row currently shown.
			datas.myimg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent to = new Intent();
					to.setClass(TaoCan.this, WebViewActivity.class);
					to.putExtra("loadUrl", "http://www.wedding.example/product.php?act=mobile&do=pkgdetail&id=" + listItems.get(position).get("pkgid"));
					startActivity(to);
					overridePendingTransition(R.anim.left_in,
							R.anim.left_out);
				}
			});
			return convertView;
		}

		class Datas {
			ImageView myimg2;
			FrameLayout mylayout;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		// The list is reset only when switching here from another mode. Tapping again while
		// already in mode 8 loads the next page and appends it: after page 1 has loaded, curPage
		// is 2, so page 2 is requested.
		case R.id.renqi:
			progressDialog.show();
			if(urlType != 8){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 8;
			// getJson case 8 rebuilds this URL, with gcatid encoded.
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=pageview&pagesize=10&onshelf=1&tags="
					+ gcatid + "&pagenum=" + curPage;
			getJson();
			break;
		case R.id.paixu:
			progressDialog.show();
			// Each tap changes the direction, so it starts again at page 1.
			curPage = 1;
			if(list.size()>0){
				list.clear();
				mMyAdapter.setListItem(list);
			}
			urlType = 7;
			// The URL is chosen before sortCount is incremented. First tap: even 0 gives price,
			// then sortCount becomes 1, and getJson also sees odd and uses price. Second tap gives
			// priceasc.
			if (sortCount % 2 == 0) {
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=price&pagesize=10&onshelf=1&tags="
						+ gcatid + "&pagenum=" + curPage;
			} else {
				url = Constant.root_url
						+ "/api/index.php/home/api/product?city_id=1&isdesc=priceasc&pagesize=10&onshelf=1&tags="
						+ gcatid + "&pagenum=" + curPage;
			}
			sortCount++;
			getJson();

			break;
		case R.id.diytaocan:
			Intent ht= new Intent();
			// Opens the category page in the web view; the list state is unchanged.
			ht.putExtra("loadUrl", Constant.root_url+"/item.php?act=mobile&do=category");
			ht.setClass(this, WebViewActivity.class);
			startActivity(ht);
			break;
		// The six popup entries work alike. Picking the entry already active keeps curPage and
		// list, so it appends the next page instead of starting over.
		case R.id.t1:
			progressDialog.show();
			if(urlType != 1){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 1;
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "婚宴酒店" + "&pagenum=" + curPage;
			gcatid = "婚宴酒店";
			getJson();
			pop.dismiss();
			break;
		case R.id.t2:
			if(urlType != 2){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 2;
			progressDialog.show();
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "婚庆服务" + "&pagenum=" + curPage;
			gcatid = "婚庆服务";
			getJson();
			pop.dismiss();
			break;
		case R.id.t3:
			if(urlType != 3){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 3;
			progressDialog.show();
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "婚纱摄影" + "&pagenum=" + curPage;
			gcatid = "婚纱摄影";
			getJson();
			pop.dismiss();
			break;
		case R.id.t4:
			if(urlType != 4){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 4;
			progressDialog.show();
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "四大金刚" + "&pagenum=" + curPage;
			gcatid = "四大金刚";
			getJson();
			pop.dismiss();
			break;
		case R.id.t5:
			if(urlType != 5){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 5;
			progressDialog.show();
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "婚纱礼服" + "&pagenum=" + curPage;
			gcatid = "婚纱礼服";
			getJson();
			pop.dismiss();
			break;
		case R.id.t6:
			if(urlType != 6){
				curPage = 1;
				if(list.size()>0){
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 6;
			progressDialog.show();
			url = Constant.root_url
					+ "/api/index.php/home/api/product?city_id=1&isdesc=finer&pagesize=10&onshelf=1&tags="
					+ "婚庆用品" + "&pagenum=" + curPage;
			gcatid = "婚庆用品";
			getJson();
			pop.dismiss();
			break;
		}
	}

	/**
	 * Pull-to-refresh only stops the header after 800 ms and does not fetch data again.
	 */
	@Override
	public void onRefresh() {
		// A new Timer is made for each pull, and its task cancels it so the timer's thread ends
		// after one run.
		Timer timer2 = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				handler2.sendEmptyMessage(1);
				timer2.cancel();
			}
		};
		timer2.schedule(timerTask, 800);

	}

	/**
	 * After 800 ms, handler2 stops the footer and calls getJson for page curPage.
	 */
	@Override
	public void onLoadMore() {
		Timer timer3 = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				handler2.sendEmptyMessage(2);
				timer3.cancel();
			}
		};
		timer3.schedule(timerTask, 800);
	}

	/**
	 * Pages over a fixed list of ImageViews. Tapping page position opens h5[position] in the web
	 * view.
	 */
	class MyPageAdapter extends PagerAdapter {
		List<ImageView> listImg;

		// 数据集合
		public MyPageAdapter(List<ImageView> listImg) {
			this.listImg = listImg;
		}

		@Override
		public int getCount() {
			// 表示总共有多少页
			return listImg.size();
		}

		// 当ViewPager切换到當前页面时销毁 上一个页面

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view instance that instantiateItem added for this position.
			container.removeView(listImg.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			container.addView(listImg.get(position));
			listImg.get(position).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent ht= new Intent();
				ht.putExtra("loadUrl", h5[position]);
				ht.setClass(TaoCan.this, WebViewActivity.class);
				startActivity(ht);
				}
			});
			return listImg.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key returned by instantiateItem is the view itself, so identity comparison
			// is enough.
			return arg0 == arg1;
		}
	}

}
