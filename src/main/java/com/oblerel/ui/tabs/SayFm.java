/*
 * Shows the topic list in a RecyclerView inside a PullToRefreshLayout and fetches it through
 * GsonRequest in pages of 15. Pull down reloads page 1, pull up asks for the page after the last
 * one loaded, and a successful post from PostSayActivity reloads page 1. dataList is the only list
 * the adapter reads; geneItems changes it and then notifies the adapter, and pagenum records the
 * last page that actually arrived.
 */
package com.oblerel.ui.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.oblerel.R;
import com.oblerel.data.GsonRequest;
import com.oblerel.librar.pullableview.PullToRefreshLayout;
import com.oblerel.model.SayModel;
import com.oblerel.ui.MainActivity;
import com.oblerel.util.ImageLoaderUtil;
import com.oblerel.view.FullHeightLayoutManage;

import java.util.ArrayList;
import java.util.List;

/**
 * 说说Tab：列出服务器上的帖子，发表按钮打开PostSayActivity，发表成功后重新加载列表
 */
public class SayFm extends BaseFm {

    /**
     * Page size is fixed at 15; only the page number is filled in.
     */
    private static final String LIST_URL = "http://www.app.example/api/index.php/home/api/grouptopic?pagesize=15&pagenum=%d";

    private View rootView;

    private SayAdapter adapter;

    private List<SayModel> dataList = new ArrayList<>();

    /**
     * Changed only when a page arrives, so a failed load-more asks for the same page again: with
     * pagenum 2 it requests 3, and stays at 2 if that fails.
     */
    private int pagenum = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so coming back to this tab reuses the loaded list
        // without a new request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_say, container, false);
            ((TextView) rootView.findViewById(R.id.tab_head)).setText("说说");
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.tab_say_list);
            recyclerView.setLayoutManager(new FullHeightLayoutManage(getActivity()));
            adapter = new SayAdapter();
            recyclerView.setAdapter(adapter);
            ((PullToRefreshLayout) rootView.findViewById(R.id.tab_say_refresh)).setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    // A refresh always restarts at page 1 whatever pagenum holds.
                    geneItems(1, pullToRefreshLayout);
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    geneItems(pagenum + 1, pullToRefreshLayout);
                }
            });
            rootView.findViewById(R.id.tab_say_post).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the activity, so the result goes to the activity and reaches
                    // this fragment's onActivityResult only if the activity passes it on.
                    getActivity().startActivityForResult(new Intent(getActivity(), PostSayActivity.class), MainActivity.REQUEST_SAY);
                }
            });
            // The first load has no pull gesture to finish, so null is passed.
            geneItems(1, null);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_SAY && resultCode == Activity.RESULT_OK) {
            // Reloads from page 1 so the fresh list includes the new post.
            geneItems(1, null);
        }
    }

    // page 1 replaces the list, a later page is appended
    private void geneItems(final int page, final PullToRefreshLayout pull) {
        // The URL is built from page, not pagenum, so the counter moves only in the success
        // callback.
        executeRequest(new GsonRequest<>(String.format(LIST_URL, page), SayModel.SayRequestData.class, new Response.Listener<SayModel.SayRequestData>() {
            @Override
            public void onResponse(SayModel.SayRequestData response) {
                // Page 1 clears the list first so a refresh does not duplicate items already
                // shown.
                if (page == 1) dataList.clear();
                dataList.addAll(response.data);
                pagenum = page;
                adapter.notifyDataSetChanged();
                if (pull != null) {
                    // PullToRefreshLayout picks its message by its own state, so this choice
                    // mirrors the gesture but does not change the outcome.
                    if (page == 1) pull.refreshFinish(0);
                    else pull.loadmoreFinish(0);
                }
            }
        }, errorListener(pull)));
    }

    /**
     * Looks up the four item views once per holder, so binding only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView subject;
        TextView username;
        TextView content;
        ImageView thumb;

        public ViewHolder(View itemView) {
            super(itemView);
            subject = (TextView) itemView.findViewById(R.id.tab_say_item_subject);
            username = (TextView) itemView.findViewById(R.id.tab_say_item_username);
            content = (TextView) itemView.findViewById(R.id.tab_say_item_content);
            thumb = (ImageView) itemView.findViewById(R.id.tab_say_item_thumb);
        }
    }

    class SayAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_say_contentlist, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position always indexes dataList, whose size getItemCount reports, so the two stay
            // in step through notifyDataSetChanged.
            SayModel model = dataList.get(position);
            holder.subject.setText(model.getSubject());
            holder.username.setText(model.getUsername());
            holder.content.setText(model.getContent());
            ImageLoaderUtil.getInstance().displayImage(model.getThumb(), holder.thumb);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
