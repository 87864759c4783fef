/*
 * Shows a paged list of packages fetched as JSON and lets the user reorder, filter and page
 * through it. All loads go through geneItems, which builds a request from the one shared
 * requestParams object and hands the parsed page to a listener that either replaces or extends
 * dataList. The sort buttons, the category popup, pull-to-refresh and a search launch each change
 * a few fields of requestParams and then reload. PackageAdapter reads the same dataList instance,
 * so a notifyDataSetChanged after each response is all it takes to redraw the list.
 */
package com.oblerel.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.oblerel.R;
import com.oblerel.common.OblerelApplication;
import com.oblerel.common.PackageRequestParams;
import com.oblerel.data.GsonRequest;
import com.oblerel.librar.pullableview.PullToRefreshLayout;
import com.oblerel.model.PackageModel;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.util.DensityUtil;
import com.oblerel.util.HLog;
import com.oblerel.util.ImageLoaderUtil;
import com.oblerel.view.FullHeightLayoutManage;
import com.oblerel.widget.PackageSortPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PackageFm extends BaseFm {
    private Context context;
    private View rootView;
    /**
     * The same list instance is handed to PackageAdapter, and responses change it in place, so it
     * must never be reassigned or the adapter would keep showing the old list.
     */
    private List<PackageModel> dataList;
    private PullToRefreshLayout pullToRefreshLayout;
    private PackageAdapter adapter;
    /**
     * One mutable set of query fields shared by every load; each button changes only its own
     * field, so choices stack, for example a category filter together with a price order.
     */
    private PackageRequestParams requestParams = new PackageRequestParams();
    private RecyclerView recyclerView;
    private RadioGroup main_radio;

    //筛选排序
    private View upopAnchor;
    /**
     * Id of the RadioButton last checked in the sort popup, passed back into each new popup so it
     * can show the earlier choice; it stays 0 until the first pick.
     */
    int sortSelectedId;

    public PackageFm() {
        this.dataList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is kept for the adapter and the popup callback, which read resources
        // from it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initSharedPre();
        // The inflated view is cached on the fragment, so inflating, resetting the parameters and
        // the first fetch run once per fragment instance, and a recreated view gets back the
        // already loaded list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_pageck, container, false);
            TextView head = (TextView) rootView.findViewById(R.id.tab_head);
            head.setText("套餐列表");
            initRequestParam();
            initListView();
        }
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = this.getActivity().getIntent();
        // A reload happens on resume only when the activity's intent carries FORM set to SEARCH;
        // initRequestParam then picks up the current keyword and page 1 replaces the list, and any
        // other resume keeps the current list.
        if (intent != null && "SEARCH".equals(intent.getStringExtra("FORM"))) {
            initRequestParam();
            geneItems(requestParams.getRequestURL(), 1, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Resets every filter to its default: no city or category, the default order type and sort
     * key, 15 items per page, on-shelf items only, and the keyword from getKeyword.
     */
    private void initRequestParam() {
        requestParams.setUid(getUser().getUid());
        requestParams.setCity_id("");
        requestParams.setOrdertype("4");
        requestParams.setGcatid("");
        requestParams.setIsdesc("finer");
        requestParams.setPagesize(15);
        requestParams.setOn_shelf("1");
        requestParams.setKeyword(getKeyword());
    }

    private void initListView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tab_pageck_contentlist);
        // The request is asynchronous and Volley delivers its result on the main thread later, so
        // adapter is assigned below before the response listener uses it.
        geneItems(requestParams.getRequestURL(), 1, null);
        recyclerView.setLayoutManager(new FullHeightLayoutManage(this.getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PackageAdapter(context, dataList);
        recyclerView.setAdapter(adapter);

        pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.tab_package_refresh);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pulling down drops any search keyword and uses stat 1, so the refreshed first
                // page replaces the whole list.
                requestParams.setKeyword("");
                geneItems(requestParams.getRequestURL(), 1, pullToRefreshLayout);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Pulling up asks for the next page URL and uses stat 2, so the new items are
                // appended after the current ones.
                geneItems(requestParams.getNextRequestURL(), 2, pullToRefreshLayout);
            }
        });

        //筛选排序按钮点击的事件函数
        RadioButton priceBtn = (RadioButton) rootView.findViewById(R.id.tab_package_btn_price);
        RadioButton timeBtn = (RadioButton) rootView.findViewById(R.id.tab_package_btn_time);
        RadioButton sort = (RadioButton) rootView.findViewById(R.id.tab_package_btn_sort);
        priceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton btn = (RadioButton) v;
                String lower_price = getResources().getString(R.string.lower_price);
                String up_price = getResources().getString(R.string.up_price);
                // The label works as the toggle state: while it reads lower_price, a click
                // switches it to up_price and sorts by price; the next click switches it back and
                // sorts by priceasc.
                if (btn.getText().equals(lower_price)) {
                    btn.setText(up_price);
                    requestParams.setIsdesc("price");
                } else {
                    btn.setText(lower_price);
                    requestParams.setIsdesc("priceasc");
                }
                // No refresh layout is passed because a button click starts no pull animation that
                // would need closing.
                geneItems(requestParams.getRequestURL(), 1, null);
            }
        });
        timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always sets the same sort key, so repeated clicks just reload page 1 in the same
                // order.
                requestParams.setIsdesc("create_time");
                geneItems(requestParams.getRequestURL(), 1, null);
            }
        });

        //筛选
        upopAnchor = rootView.findViewById(R.id.tab_package_upop_anchor);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click; sortSelectedId lets it mark the category
                // chosen last time.
                PackageSortPopupWindow popupWindow = new PackageSortPopupWindow(getActivity(), sortSelectedId, new PopupCallback() {
                    @Override
                    public void onChecked(View v) {
                        RadioButton btn = (RadioButton) v;
                        btn.setTextColor(context.getResources().getColor(R.color.pink));
                        Drawable drawable = context.getResources().getDrawable(R.mipmap.icon_package_sort_selected);
                        // setCompoundDrawables draws nothing for a drawable without bounds, so the
                        // bounds are set to the drawable's own minimum size first.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btn.setCompoundDrawables(null, null, drawable, null);
                        // The checked button's tag holds the category id; string concatenation
                        // turns a missing tag into the text null.
                        requestParams.setGcatid("" + btn.getTag());
                        geneItems(requestParams.getRequestURL(), 1, null);
                        sortSelectedId = btn.getId();
                    }
                });
                popupWindow.showPopupWindow(upopAnchor);
            }
        });
    }

    //请求数据函数
    private void geneItems(String url, int stat, PullToRefreshLayout refreshLayout) {
        executeRequest(new GsonRequest<>(url, PackageModel.PackageRequestData.class, responseListener(stat, refreshLayout), errorListener(refreshLayout)));
    }

    private Response.Listener<PackageModel.PackageRequestData> responseListener(final int stat, final PullToRefreshLayout refreshLayout) {
        return new Response.Listener<PackageModel.PackageRequestData>() {
            @Override
            public void onResponse(PackageModel.PackageRequestData response) {
                // A first-page load clears the old items first, so a new sort or filter never
                // mixes with earlier results.
                if (stat == 1 && !dataList.isEmpty()) dataList.clear();
                //将数据加入adapter
                dataList.addAll(response.data);
                adapter.notifyDataSetChanged();
                //加载完毕，关闭加载动画
                if (refreshLayout != null) {
                    // Closes whichever animation started the request: the refresh header for stat
                    // 1, the load-more footer otherwise.
                    if (stat == 1) refreshLayout.refreshFinish(0);
                    else refreshLayout.loadmoreFinish(0);
                }
            }
        };
    }

    //列表控制适配器
    class PackageAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<PackageModel> dataList;
        private LayoutInflater inflater;
        private int[] imageSize;

        public PackageAdapter(Context context, List<PackageModel> dataList) {
            this.dataList = dataList;
            this.inflater = LayoutInflater.from(context);
            // Images fill the screen width minus 11dp at a 16:9 ratio; for example a 1080 px wide
            // screen at density 3 gives 1080 - 33 = 1047 px wide and 1047 * 9 / 16 = 588 px high
            // after truncation.
            int scWidth = MainActivity.displayMetrics.widthPixels - DensityUtil.dip2px(OblerelApplication.getContext(), 11);
            int scHeight = (int) (scWidth / (16 / 9D));
            imageSize = new int[2];
            imageSize[0] = scWidth;
            imageSize[1] = scHeight;
            HLog.i("displayMetrics->" + MainActivity.displayMetrics.widthPixels + ", ScWidth-->" + scWidth + ", Height-->" + scHeight);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(inflater.inflate(R.layout.tab_pageck_contentlist, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int pos) {
            PackageModel model = dataList.get(pos);
            // The size is set on every bind because holders are recycled, and it is set before the
            // image loads so the image is laid out at that size.
            viewHolder.image.getLayoutParams().width = imageSize[0];
            viewHolder.image.getLayoutParams().height = imageSize[1];
            ImageLoaderUtil.getInstance().displayImage(model.getThumb(), viewHolder.image);
            // The item id is kept on the view as a tag, so the click handler reads it from the
            // clicked view rather than from a captured position.
            viewHolder.image.setTag(model.getOid());
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    // Opens the package detail page in WebViewActivity, with the tagged id added
                    // as the id query value.
                    intent.putExtra("loadUrl", "http://www.app.example/product.php?act=mobile&do=pkgdetail&id=" + v.getTag());
                    startActivity(intent);
                }
            });
            viewHolder.oldprice.setText("原价\u00a5" + model.getOriprice());
            viewHolder.price.setText("\u00a5" + model.getPrice());
            viewHolder.nameCn.setText(model.getName());
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView oldprice;
        TextView price;
        TextView nameCn;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.tab_pageck_contentlist_image);
            oldprice = (TextView) itemView.findViewById(R.id.tab_pageck_contentlist_oldprice);
            // setFlags replaces all paint flags, so the original price is drawn with only
            // anti-aliasing and a strike-through line.
            oldprice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            oldprice.getPaint().setTextScaleX(-0.25f);
            price = (TextView) itemView.findViewById(R.id.tab_pageck_contentlist_price);
            // Fake bold thickens the strokes in software, so it works without a bold font file.
            price.getPaint().setFakeBoldText(true);
            nameCn = ((TextView) itemView.findViewById(R.id.tab_pageck_contentlist_name));
        }
    }

    //排序选择回调函数
    public interface PopupCallback {
        /**
         * Called by the popup with the RadioButton the user checked; the button's tag and id are
         * read from it.
         */
        void onChecked(View v);
    }
}
