/*
 * Shows a paged, sortable list of entries fetched as JSON, with pull-to-refresh, load-more and
 * three sort buttons. One ButlerRequestParams object holds the query; every trigger edits it and
 * calls geneItems, which sends a GsonRequest. Its listener either replaces (stat 1) or extends
 * (stat 2) the dataList shared with ButlerAdapter. The adapter binds each entry to a row with
 * image, name, favorites count, a star icon derived from avgsort and a description box sized to
 * its line count, and opens a web detail page on tap.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.oblerel.common.ButlerRequestParams;
import com.oblerel.common.OblerelApplication;
import com.oblerel.data.GsonRequest;
import com.oblerel.librar.pullableview.PullToRefreshLayout;
import com.oblerel.model.ButlerModel;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.WebViewActivity;
import com.oblerel.util.DensityUtil;
import com.oblerel.util.HLog;
import com.oblerel.util.ImageLoaderUtil;
import com.oblerel.view.FullHeightLayoutManage;
import com.oblerel.widget.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ButlerFm extends BaseFm {

    /**
     * Taken from getActivity in onCreate, before super.onCreate; it is used for the layout
     * manager, the adapter and the detail-page intent.
     */
    private Context context;
    private View rootView;
    private RadioGroup main_radio;
    private PullToRefreshLayout pullToRefreshLayout;
    private RecyclerView recyclerView;

    private ButlerAdapter adapter;

    /**
     * The only query state: initRequestParams resets it, and the list triggers change the sort
     * order or keyword before a URL is built from it.
     */
    private ButlerRequestParams butlerRequestParams = new ButlerRequestParams();

    /**
     * The same list instance is handed to ButlerAdapter, so edits made in responseListener show up
     * after notifyDataSetChanged.
     */
    private List<ButlerModel> dataList = new ArrayList<>();

    private int[][] preSelectedIds;

    private View upopAnchor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        HLog.i("ButlerFm --> onCreate");
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before initRequestParams. onStart has not run yet, so without this call
        // getUser would find no preferences and the uid would stay unset.
        initSharedPre();
        HLog.i("ButlerFm --> onCreateView");
        // rootView is kept across view recreation, so inflating, parameter setup and the first
        // request happen once per fragment instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.tab_bulter, container, false);
            TextView head = (TextView) rootView.findViewById(R.id.tab_head);
            head.setText("婚礼小二列表");
            initRequestParams();
            initListView();
        }
        return rootView;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        HLog.i("ButlerFm --> onAttach");
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HLog.i("ButlerFm --> onActivityCreated");
    }

    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        // The extra stays on the intent. Every onResume of a search-launched screen therefore
        // resets the parameters to page 1 sorted by addtime, and reloads.
        if (null != intent && "SEARCH".equals(intent.getStringExtra("FORM"))) {
            initRequestParams();
            geneItems(butlerRequestParams.getRequestURL(), 1, null);
        }
    }

    /**
     * Defaults: the first page of 15 sorted by addtime, with the keyword from the host intent
     * (null when absent) and the uid from saved preferences.
     */
    private void initRequestParams() {
        butlerRequestParams.setUid(getUser().getUid());
        butlerRequestParams.setCity_id("1");
        butlerRequestParams.setCatid("4");
        butlerRequestParams.setStatus("1");
        butlerRequestParams.setIsdesc("addtime");
        butlerRequestParams.setPagesize(15);
        butlerRequestParams.setPagenum(1);
        butlerRequestParams.setKeyword(getKeyword());

    }


    private void initListView() {
        // First load, with stat 1 and no refresh layout. Volley delivers the response on the main
        // thread after this method returns, so the adapter set below already exists when
        // notifyDataSetChanged runs.
        geneItems(butlerRequestParams.getRequestURL(), 1, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.tab_bulter_contentlist);
        recyclerView.setLayoutManager(new FullHeightLayoutManage(context));
        recyclerView.setHasFixedSize(true);
        adapter = new ButlerAdapter(context, dataList);
        recyclerView.setAdapter(adapter);

        pullToRefreshLayout = ((PullToRefreshLayout) rootView.findViewById(R.id.tab_bulter_refresh));
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Blanks the search keyword before the page-1 URL is built, so the pull starts
                // from an empty keyword rather than the one from the intent.
                butlerRequestParams.setKeyword("");
                geneItems(butlerRequestParams.getRequestURL(), 1, pullToRefreshLayout);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // stat 2 makes responseListener append the returned page instead of replacing the
                // list.
                geneItems(butlerRequestParams.getNextRequestURL(), 2, pullToRefreshLayout);
            }
        });

        RadioButton recommendBtn = (RadioButton) rootView.findViewById(R.id.tab_bulter_btn_recommend);
        recommendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sort button changes only isdesc and reloads with stat 1, replacing the
                // list; no refresh layout is passed, so none is finished.
                butlerRequestParams.setIsdesc("finer");
                geneItems(butlerRequestParams.getRequestURL(), 1, null);
            }
        });

        RadioButton newBtn = (RadioButton) rootView.findViewById(R.id.tab_bulter_btn_new);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                butlerRequestParams.setIsdesc("addtime");
                geneItems(butlerRequestParams.getRequestURL(), 1, null);
            }
        });

        RadioButton hotBtn = (RadioButton) rootView.findViewById(R.id.tab_bulter_btn_hot);
        hotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                butlerRequestParams.setIsdesc("reviews");
                geneItems(butlerRequestParams.getRequestURL(), 1, null);
            }
        });
        this.upopAnchor = rootView.findViewById(R.id.tab_butler_upop_anchor);
    }


    /**
     * stat chooses replace (1) or append (any other value) in responseListener; refreshLayout may
     * be null and is passed to both listeners.
     */
    private void geneItems(String url, final int stat, final PullToRefreshLayout refreshLayout) {
        executeRequest(new GsonRequest<>(url, ButlerModel.ButlerRequestData.class, responseListener(stat, refreshLayout), errorListener(refreshLayout)));
    }

    private Response.Listener<ButlerModel.ButlerRequestData> responseListener(final int stat, final PullToRefreshLayout refreshLayout) {
        return new Response.Listener<ButlerModel.ButlerRequestData>() {
            @Override
            public void onResponse(ButlerModel.ButlerRequestData response) {

                // Page-1 results replace the list, and any other stat appends: with 15 rows shown,
                // a 15-row next page gives 30.
                if ((stat == 1) && (!dataList.isEmpty())) {
                    dataList.clear();
                }

                dataList.addAll(response.data);
                adapter.notifyDataSetChanged();
                if (null != refreshLayout) {
                    if (stat == 1) {
                        // Ends the pull animation for stat 1 and the load-more animation
                        // otherwise.
                        refreshLayout.refreshFinish(0);
                    } else {
                        refreshLayout.loadmoreFinish(0);
                    }
                }
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView name;
        public TextView col;
        public ImageView rating;
        public TextView desc;

        /**
         * Receives the row's layout position on each tap; when it is null, taps are ignored.
         */
        private ItemClickListener itemClickListener;

        public ViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            image = (ImageView) itemView.findViewById(R.id.tab_bulter_contentlist_image);
            name = (TextView) itemView.findViewById(R.id.tab_bulter_contentlist_name);
            col = (TextView) itemView.findViewById(R.id.tab_bulter_contentlist_col);
            rating = (ImageView) itemView.findViewById(R.id.tab_bulter_contentlist_rating);
            desc = (TextView) itemView.findViewById(R.id.tab_bulter_contentlist_desc);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    class ButlerAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<ButlerModel> dataList;
        private LayoutInflater inflater;
        private int textMaxWidth;

        public ButlerAdapter(Context context, List<ButlerModel> dataList) {
            this.dataList = dataList;
            inflater = LayoutInflater.from(context);
            // Width left for description text: the screen width held in
            // MainActivity.displayMetrics minus DensityUtil.dip2px of 115.
            textMaxWidth = MainActivity.displayMetrics.widthPixels - DensityUtil.dip2px(OblerelApplication.getContext(), 115);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.tab_bulter_contentlist, parent, false), new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Indexes the adapter's list with the tapped position, appends the entry's sid
                    // to the detail address and opens it in WebViewActivity through the loadUrl
                    // extra.
                    ButlerModel butlerModel = dataList.get(position);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("loadUrl", "http://www.oblerel.cn/item.php?act=mobile&do=detail&id=" + butlerModel.getSid());
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ButlerModel item = dataList.get(position);
            ImageLoaderUtil.getInstance().displayImage(item.getThumb(), holder.image);

            holder.name.setText(item.getName());
            holder.col.setText(item.getFavorites());
            // The cast binds before the division, so the float is truncated and then halved as an
            // int: "7.8" becomes 7, then 3, which picks icon_raing_3. Any value from 10 up lands
            // on the default.
            int stars = (int) Float.parseFloat(item.getAvgsort()) / 2;
            switch (stars) {
                case 0:
                    holder.rating.setImageResource(R.mipmap.icon_raing_0);
                    break;
                case 1:
                    holder.rating.setImageResource(R.mipmap.icon_raing_1);
                    break;
                case 2:
                    holder.rating.setImageResource(R.mipmap.icon_raing_2);
                    break;
                case 3:
                    holder.rating.setImageResource(R.mipmap.icon_raing_3);
                    break;
                case 4:
                    holder.rating.setImageResource(R.mipmap.icon_raing_4);
                    break;
                default:
                    holder.rating.setImageResource(R.mipmap.icon_raing_5);
            }

            // The description height is set by hand. DensityUtil's measured value for the text,
            // divided by textMaxWidth and rounded up, is the line count (500 over 300 is 1.67, so
            // 2 lines). Each line adds lineHeight, plus 5, so an empty measure of 0 gives height
            // 5.
            float descWidth = DensityUtil.getTextViewLength(holder.desc, item.getDescription());
            int subLineCount = (int) Math.ceil(descWidth / textMaxWidth);

            int lineHeight = DensityUtil.dip2px(OblerelApplication.getContext(), 15);
            holder.desc.getLayoutParams().height = (lineHeight * subLineCount) + 5;

            holder.desc.setText(item.getDescription());
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return dataList == null ? 0 : dataList.size();
        }
    }


    public interface PopupCallback {
        void onConfirm(Object object);
    }
}
