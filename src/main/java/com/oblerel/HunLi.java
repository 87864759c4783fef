/*
 * Shows a paged, sortable list of entries fetched as JSON with Volley, with a banner slideshow
 * above it fed by a second request. onCreate wires the buttons and the XListView, shows a progress
 * dialog, then starts getJson for the first list page and getJson2 for the banner. getJson builds
 * URL1 from urlType and curPage, appends the parsed rows to the shared list and gives MyAdapter a
 * copy. curPage, isLoading and list are shared by getJson, the load-more path through handler2,
 * and the sort buttons in onClick. Tapping a row or a banner image opens WebViewActivity with a
 * loadUrl extra.
 */
package com.oblerel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zidingyi.XListView.IXListViewListener;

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
 * The activity is its own XListView listener for refresh and load-more, and its own click listener
 * for the four buttons.
 */
public class HunLi extends Activity implements IXListViewListener, OnClickListener {
	SlideShowView m_SlideShowView;
	private ArrayList<Map<String, Object>> mSliderDataList;
	Button back, lingjingshuoming, renqi, xingxing;
	int slideIndex = 0;
	/**
	 * Banner query; getJson2 sends it unchanged.
	 */
	String URL2 = Constant.root_url
			+ "/api/index.php/home/api/homeCarousel?city_id=0&groupname=mobile_butler&available=1&isasc=orders";
	/**
	 * getJson's switch covers both modes onCreate can set (0, or 3 from the intent), so it
	 * replaces this value before the first request.
	 */
	String URL1 = Constant.root_url
			+ "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=reviews&pagenum=1&pagesize=15";
	ViewPager myhunlipage;
	/**
	 * Each list response replaces these with arrays sized to that page alone, so they hold only
	 * the latest page, while list holds every page.
	 */
	String imgUrl[], imgUrl2[], imgUrllate[], names[], nameslate[], favorites[], sid[], avgsort[], avgsortlate[],
			sidlate[], h5[];
	int favoriteslate[];
	RequestQueue que;
	XListView xlist;
	MyAdapter mMyAdapter;
	List<ImageView> listImg;
	/**
	 * Rows from all loaded pages, each a map with the string keys thumb, sid, name, avgsort and
	 * favorites.
	 */
	ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Next page to request; it goes up only after a response whose retcode is "200".
	 */
	int curPage = 1;
	// 0: reviews, 1: pageviews, 2: avgsort, 3: search URL from the intent
	int urlType = 0;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.hunli);
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		m_SlideShowView = (SlideShowView) this.findViewById(R.id.myhunlipage);
		// One queue carries both requests; onDestroy stops it.
		que = Volley.newRequestQueue(this);
		lingjingshuoming = (Button) this.findViewById(R.id.lingjingshuoming);
		lingjingshuoming.setOnClickListener(this);
		renqi = (Button) this.findViewById(R.id.renqi);
		renqi.setOnClickListener(this);
		xingxing = (Button) this.findViewById(R.id.xingxing);
		xingxing.setOnClickListener(this);
		listImg = new ArrayList<ImageView>();
		xlist = (XListView) this.findViewById(R.id.xlist);
		// In mode 3, getJson appends "&pagenum=N" to this extra, so the extra is expected to carry
		// a query string already.
		String searchurl = getIntent().getStringExtra("searchurl");
		if (searchurl != null) {
			URL1 = searchurl;
			urlType = 3;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在刷新");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Shown before the first request; either getJson listener dismisses it.
		progressDialog.show();
		// getView reads rows only from listItems, so the array arguments are not what the list
		// draws.
		mMyAdapter = new MyAdapter(list, sid, names, avgsort, favoriteslate, imgUrl);
		xlist.setAdapter(mMyAdapter);
		xlist.setPullLoadEnable(true);
		xlist.setPullRefreshEnable(true);
		xlist.setXListViewListener(this);
		// Both requests run side by side. The banner request has no tag, so the cancelAll in
		// getJson never cancels it.
		getJson();
		getJson2();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		que.stop();
	}

	private void getJson() {
		// Drops the call while a request is in flight, so load-more and onCreate cannot stack
		// requests. A call for page 1 (a sort just picked) cancels the request in flight instead.
		// Every response path must reset isLoading, or paging stops for good.
		if (!isLoading || curPage == 1) {
			// Cancels only requests tagged with this activity, which means earlier list requests.
			que.cancelAll(this);
			// Rebuilds URL1 from curPage for the three sort modes and the search URL from the
			// intent.
			switch (urlType) {
			case 0:
				URL1 = Constant.root_url + "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=reviews&pagesize=15&pagenum="
						+ curPage;
				break;
			case 1:
				URL1 = Constant.root_url + "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=pageviews&pagesize=15&pagenum="
						+ curPage;
				break;
			case 2:
				URL1 = Constant.root_url + "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=avgsort&pagesize=15&pagenum="
						+ curPage;
				break;
			case 3:
				URL1 = getIntent().getStringExtra("searchurl") + "&pagenum=" + curPage;
				break;
			}
			// Set before the request is queued; the success path, the catch and the error listener
			// each clear it.
			isLoading = true;
			StringRequest stringRequest1 = new StringRequest(URL1, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Dismissed before parsing, so the dialog also closes when parsing fails or
					// retcode is not 200.
					progressDialog.dismiss();
					if (response != null) {
						try {
							JSONObject js = new JSONObject(response);
							// The retcode is compared as a string. Any other value adds no rows
							// and leaves curPage alone, so the next load-more asks for the same
							// page again. For example, a "500" reply to page 2 keeps curPage at 2.
							if (js.getString("retcode").equals("200")) {
								// After page 1 succeeds, curPage becomes 2, so the next getJson
								// requests pagenum=2.
								curPage++;
								JSONArray array = js.getJSONArray("data");
								imgUrl = new String[array.length()];
								ImageView img1[] = new ImageView[array.length()];
								sid = new String[array.length()];
								imgUrllate = new String[array.length()];
								sidlate = new String[array.length()];
								nameslate = new String[array.length()];
								imgUrllate = new String[array.length()];
								names = new String[array.length()];
								avgsortlate = new String[array.length()];
								avgsort = new String[array.length()];
								favorites = new String[array.length()];
								favoriteslate = new int[array.length()];
								int xingji[] = new int[array.length()];
								for (int i = 0; i < array.length(); i++) {
									JSONObject ob = array.optJSONObject(i);
									imgUrl[i] = ob.getString("thumb");
									sid[i] = ob.getString("sid");
									names[i] = ob.getString("name");
									avgsort[i] = ob.getString("avgsort");
									// The star value is the first digit of avgsort, so "7.8" gives
									// 7. An empty value or a non-digit there throws, and the catch
									// below reports it as a load error.
									xingji[i] = Integer.parseInt(ob.getString("avgsort").substring(0, 1));
									Log.e("000000000", xingji[i] + "");
									favorites[i] = ob.getString("favorites");
									// A non-numeric favorites value throws into the catch. Rows
									// added earlier in this loop stay in list, but the adapter
									// keeps its old copy until setListItem runs again.
									favoriteslate[i] = Integer.parseInt(ob.getString("favorites"));
									Map<String, Object> listItem = new HashMap<String, Object>();
									listItem.put("thumb", ob.getString("thumb"));
									listItem.put("sid", ob.getString("sid"));
									listItem.put("name", ob.getString("name"));
									listItem.put("avgsort", ob.getString("avgsort"));
									listItem.put("favorites", ob.getString("favorites"));
									list.add(listItem);
								}
								// Each page is appended to list. An empty page adds no rows, so
								// the previous rows stay visible.
								if (list.size() > 0) {
									// setListItem stores a copy, so the adapter keeps this
									// snapshot until the next call.
									mMyAdapter.setListItem(list);
								}
							}
						} catch (Exception e) {
							isLoading = false;
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), getString(R.string.hunli_error), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
					// Also reached after the catch and when the response is null, so every
					// success-listener path frees the next load.
					isLoading = false;
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					// A network error adds no toast and leaves curPage unchanged, so load-more
					// retries the same page.
					isLoading = false;
					progressDialog.dismiss();
				}
			});
			stringRequest1.setTag(this);
			que.add(stringRequest1);
		}
	}

	private void getJson2() {
		// Banner request: it has no tag and no retcode check, and only the data array is read.
		StringRequest stringRequest1 = new StringRequest(URL2, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject retu;
				try {
					retu = new JSONObject(response);
					JSONArray array = retu.getJSONArray("data");
					// imgUrl2 gives the banner count that handler wraps on.
					imgUrl2 = new String[array.length()];
					h5 = new String[array.length()];
					mSliderDataList = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < array.length(); j++) {
						Map<String, Object> mdata = new HashMap<String, Object>();
						JSONObject object = array.getJSONObject(j);
						// Each slide map carries link and itemurl; SlideShowView gets the list
						// only when it is non-empty.
						mdata.put("link", object.getString("link"));
						mdata.put("itemurl", object.getString("itemurl"));
						mSliderDataList.add(mdata);
					}
					if (mSliderDataList.size() > 0) {
						m_SlideShowView.initSliderData(mSliderDataList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		});
		que.add(stringRequest1);
	}

	/**
	 * Pager adapter whose pages are the ImageViews in listImg; tapping page N opens h5[N] in
	 * WebViewActivity.
	 */
	class MyPageAdapter extends PagerAdapter {
		List<ImageView> listImg;

		public MyPageAdapter(List<ImageView> listImg) {
			super();
			this.listImg = listImg;
		}

		@Override
		public int getCount() {
			return listImg.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem adds the same ImageView back, so each view sits in the container at
			// most once.
			container.removeView(listImg.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			container.addView(listImg.get(position));
			listImg.get(position).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ht = new Intent();
					ht.putExtra("loadUrl", h5[position]);
					ht.setClass(HunLi.this, WebViewActivity.class);
					startActivity(ht);
				}
			});
			return listImg.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return arg0 == arg1;
		}

	}

	// Advances the banner pager one page per message, wrapping around at the end
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// slideIndex walks 0 to length-1, one page per message. The message that wraps only
			// resets slideIndex and leaves the page unchanged.
			if (slideIndex < imgUrl2.length) {
				myhunlipage.setCurrentItem(slideIndex);
				slideIndex++;
			} else {
				slideIndex = 0;
			}
		}
	};

	Handler handler2 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				// Refresh only stamps the time and closes the header; it sends no request and
				// keeps the rows.
				xlist.setRefreshTime(new Date().toLocaleString());
				xlist.stopRefresh();
				break;
			case 2:
				// The footer is stopped before the request starts. getJson ignores the call while a
				// page after the first is loading.
				xlist.stopLoadMore();
				getJson();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// The timer thread only posts message 1. handler2 belongs to the main thread, so the list
		// is touched there. The task then cancels its own timer, which ends the thread.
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

	boolean isLoading = false;

	@Override
	public void onLoadMore() {
		// Posts to handler2 instead of calling getJson directly, so the request is always started
		// on the main thread.
		handler2.sendEmptyMessage(2);
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Cleared whenever the row data is replaced.
		 */
		private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
		ArrayList<Map<String, Object>> listItems;
		String sid[], names[], avgsort[];
		String imgUrllate[];
		int favorites[];

		public MyAdapter(ArrayList<Map<String, Object>> list, String sid[], String names[], String avgsort[],
				int favorites[], String imgUrllate[]) {
			listItems = list;
			this.sid = sid;
			this.names = names;
			this.avgsort = avgsort;
			this.favorites = favorites;
			this.imgUrllate = imgUrllate;
		}

		@SuppressWarnings("unchecked")
		public void setListItem(ArrayList<Map<String, Object>> listItem) {
			// The clone is shallow: the row maps are shared, but the list is not. Clearing the
			// activity's list has no effect here until setListItem is called again, which is why
			// onClick calls it right after clear.
			this.listItems = (ArrayList<Map<String, Object>>) listItem.clone();
			if (lmap.size() > 0) {
				lmap.clear();
			}
			this.notifyDataSetChanged();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			Datas datas;
			if (convertView == null) {
				datas = new Datas();
				// Inflated without a parent; the holder in the tag lets recycled rows skip
				// findViewById.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.hunli2, null);
				datas.img1 = (ImageView) convertView.findViewById(R.id.img1);
				convertView.setTag(datas);
			} else {
				datas = (Datas) convertView.getTag();
			}
			if (position < listItems.size()) {
				Picasso.with(getApplicationContext()).load((String) listItems.get(position).get("thumb"))
						.into(datas.img1);
			}
			// Each bind stores the row position on the image, so a recycled view's click reads its
			// current row and not the one it was first built for.
			datas.img1.setTag(position);
			datas.img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent to = new Intent();
					int pos = (Integer) v.getTag();
					if (pos < listItems.size()) {
						// The detail page is keyed by the row's sid; name and avgsort go along as
						// extras.
						to.putExtra("loadUrl", "http://www.oblerel.cn/item.php?act=mobile&do=detail&id=" + listItems.get(pos).get("sid"));
						to.putExtra("names", (String) listItems.get(pos).get("name"));
						to.putExtra("avgsort", (String) listItems.get(pos).get("avgsort"));
						to.setClass(HunLi.this, WebViewActivity.class);
						startActivity(to);
					}
				}
			});
			return convertView;
		}

		class Datas {
			ImageView img1;
		}

	}

	@Override
	public void onClick(View v) {
		Intent ht;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.xingxing:
			progressDialog.show();
			// A sort that is already active keeps curPage and list. For example, with mode 2
			// active and curPage 3, pressing the star button again requests page 3 and appends it,
			// unless a later page is already loading, in which case getJson drops the call.
			if (urlType != 2) {
				curPage = 1;
				if (list.size() > 0) {
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			// When the call is not dropped, getJson's switch rebuilds the same URL from urlType 2
			// and curPage.
			urlType = 2;
			URL1 = Constant.root_url + "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=avgsort&pagesize=15&pagenum="
					+ curPage;
			getJson();
			break;
		case R.id.renqi:
			progressDialog.show();
			if (urlType != 1) {
				curPage = 1;
				if (list.size() > 0) {
					list.clear();
					mMyAdapter.setListItem(list);
				}
			}
			urlType = 1;
			URL1 = Constant.root_url + "/api/index.php/home/api/Housekeeper?city_id=1&status=1&catid=4&isdesc=pageviews&pagesize=15&pagenum="
					+ curPage;
			getJson();
			break;
		// Opens a fixed article page with isNeedLogin set to false.
		case R.id.lingjingshuoming:
			ht = new Intent();
			ht.putExtra("isNeedLogin", false);
			ht.putExtra("loadUrl", Constant.root_url + "/article.php?act=mobile&do=detail&id=29");
			ht.setClass(this, WebViewActivity.class);
			startActivity(ht);
			break;
		}

	}
}
