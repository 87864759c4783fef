/*
 * Shows a pull-to-refresh list of packages fetched as JSON pages, with each row opening a detail
 * page in WebViewActivity. The fragment builds its request parameters once, then loads the first
 * page when the view is first created. geneItems sends each request, and responseListener merges
 * the result into dataList. A stat of 1 replaces the list and the adapter, while any other stat
 * appends rows in place. PackageAdapter and ViewHolder read the same dataList, so what is shown
 * always follows whatever the response listener last stored there.
 */
package com.oblerel.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.oblerel.R;
import com.oblerel.common.PackageRequestParams;
import com.oblerel.data.GsonRequest;
import com.oblerel.librar.pullableview.PullToRefreshLayout;
import com.oblerel.model.PackageModel;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.util.ImageLoaderUtil;
import com.oblerel.view.FullHeightLayoutManage;
import com.oblerel.widget.ItemClickListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class IndexFm extends BaseFm {

    private PullToRefreshLayout pullToRefreshLayout;

    private View rootView;

    /**
     * Captured in onCreate and used later, inside response callbacks, to build a new
     * PackageAdapter.
     */
    private Context context;

    private PackageAdapter adapter;

    /**
     * Filled once by initRequestParam. Its getRequestURL gives the first page and
     * getNextRequestURL gives the next page for load-more.
     */
    private PackageRequestParams requestParams = new PackageRequestParams();

    private RecyclerView recyclerView;

    /**
     * Always the same list object that the current adapter holds. A refresh swaps in the response
     * list together with a new adapter, and load-more appends to it in place so the adapter sees
     * the new rows.
     */
    private List<PackageModel> dataList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, including when the cached rootView is reused.
        initSharedPre();

        // The view is inflated only once, so the request params, the list and the adapter survive
        // later onCreateView calls made for this fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_index, container, false);
            initRequestParam();
            initListView();
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initListView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tab_index_packageList);
        // The first page is requested with no pull layout, so no finish call follows it. The
        // response arrives asynchronously, after the layout manager below has been set.
        geneItems(requestParams.getRequestURL(), 1, null);
        recyclerView.setLayoutManager(new FullHeightLayoutManage(getActivity()));
        recyclerView.setHasFixedSize(true);
        //使用下拉刷新
        pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.tab_index_refresh);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                geneItems(requestParams.getRequestURL(), 1, pullToRefreshLayout);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Stat 2 makes the response listener append rows instead of replacing them.
                geneItems(requestParams.getNextRequestURL(), 2, pullToRefreshLayout);
            }
        });
    }

    /**
     * Builds a typed request for one page and hands it to the inherited executeRequest. A stat of
     * 1 means replace and any other value means append; pull may be null.
     */
    private void geneItems(String url, final int stat, final PullToRefreshLayout pull) {
        GsonRequest<PackageModel.PackageRequestData> gsonRequest = new GsonRequest<>(url, PackageModel.PackageRequestData.class, responseListener(stat, pull), errorListener(pull));
        executeRequest(gsonRequest);
    }

    private Response.Listener<PackageModel.PackageRequestData> responseListener(final int stat, final PullToRefreshLayout pull) {

        return new Response.Listener<PackageModel.PackageRequestData>() {
            @Override
            public void onResponse(PackageModel.PackageRequestData response) {
                if (stat == 1) {//refresh刷新
                    if (!dataList.isEmpty()) {//删除已存在项
                        dataList.clear();
                    }
                    // The old list is cleared before the reference moves, and it is the old
                    // adapter's list. The new adapter is then built over the response list.
                    dataList = response.data;
                    adapter = new PackageAdapter(context, dataList);
                    recyclerView.setAdapter(adapter);
                } else {//loadmore加载更多
                    // Example: with 15 rows shown and 15 arriving, pos is 15 and the adapter is
                    // told that 15 items were inserted starting at 15.
                    int pos = dataList.size();
                    dataList.addAll(response.data);
                    // If no earlier page succeeded, there is no adapter yet, so one is created
                    // over the list that now holds the appended rows.
                    if (adapter != null) adapter.notifyItemRangeInserted(pos, response.data.size());
                    else recyclerView.setAdapter(adapter = new PackageAdapter(context, dataList));//首页未加载成功时还没有adapter
                }
                if (pull != null) {//如果有下拉刷新需要让下拉刷新结束
                    if (stat == 1) {
                        pull.refreshFinish(0);
                    } else {
                        pull.loadmoreFinish(0);
                    }
                }
            }
        };
    }

    /**
     * Sets fixed filter values and a page size of 15 rows per request. The uid comes from the
     * stored user at the moment the view is first created.
     */
    private void initRequestParam() {
        requestParams.setUid(getUser().getUid());
        requestParams.setCity_id("");
        requestParams.setOrdertype("4");
        requestParams.setGcatid("");
        requestParams.setIsdesc("finer");
        requestParams.setPagesize(15);
        requestParams.setOn_shelf("1");
    }

    /**
     * Finds the row's views once, styles the prices, and turns a click on the whole row into an
     * item position for the given listener.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;

        TextView oldprice;

        TextView price;

        TextView nameCn;

        private ItemClickListener itemClickListener;

        public ViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            image = (ImageView) itemView.findViewById(R.id.tab_index_package_image);
            oldprice = (TextView) itemView.findViewById(R.id.tab_index_package_oldprice);
            // Draws the original price struck through and anti-aliased.
            oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            oldprice.getPaint().setTextScaleX(-0.25f);
            price = (TextView) itemView.findViewById(R.id.tab_index_package_price);
            price.getPaint().setFakeBoldText(true);
            nameCn = (TextView) itemView.findViewById(R.id.tab_index_package_nameCn);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The position is read at click time, so it matches the row's current place in the
                // layout.
                itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    /**
     * Binds rows from the list it was built with, which is the fragment's dataList at that time.
     */
    class PackageAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<PackageModel> dataList;

        private LayoutInflater inflater;

        public PackageAdapter(Context context, List<PackageModel> dataList) {
            this.dataList = dataList;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each holder gets its own listener, which looks up the clicked position in dataList
            // and opens WebViewActivity with a detail URL built from that row's oid.
            ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.tab_index_packagelist_content, viewGroup, false), new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    PackageModel model = dataList.get(position);
                    intent.putExtra("loadUrl", "http://www.wedding.example/product.php?act=mobile&do=pkgdetail&id=" + model.getOid());
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int pos) {
            PackageModel model = dataList.get(pos);
            ImageLoaderUtil.getInstance().displayImage(model.getThumb(), viewHolder.image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Stretches the image to the full screen width and keeps the bitmap's aspect
                    // ratio. For example, a width of 1080 and a 600x400 bitmap give a height of
                    // 1080*400/600 = 720, with multiplication first to avoid integer truncation.
                    view.getLayoutParams().width = MainActivity.displayMetrics.widthPixels;
                    view.getLayoutParams().height = MainActivity.displayMetrics.widthPixels * bitmap.getHeight() / bitmap.getWidth();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            // Tags the image view with the row's oid.
            viewHolder.image.setTag(model.getOid());
            viewHolder.oldprice.setText("原价¥" + model.getOriprice());
            viewHolder.price.setText("¥" + model.getPrice());
            viewHolder.nameCn.setText(model.getName());
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so appended rows count as soon as addAll returns.
            return dataList.size();
        }
    }
}
