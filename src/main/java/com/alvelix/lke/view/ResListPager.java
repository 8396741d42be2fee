/*
 * Shows a paged list of resources for a status of "boy", "my" or another value, fetched through
 * ApiService, and opens a tapped row in ArticleWebActivity. On the first resume the views, adapter
 * and listeners are wired up, and switchSexStatus picks the starting status, which resets the list
 * and calls loadData. Pulling from the list end requests the next page. loadData parses each
 * response into TextFields rows and posts a result code to the handler, which ends the refresh,
 * enables or disables further pulling and closes the loading dialog. A failed first page brings up
 * an error view whose reload retries the same page.
 */
package com.alvelix.lke.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.ArticleWebActivity;
import com.alvelix.lke.R;
import com.alvelix.order.adapter.BabyResAdapter;
import com.alvelix.lke.controlview.CalendarOverlay;
import com.alvelix.lke.controlview.TitleBarView;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.TextFields;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 资源库页
public class ResListPager extends BasePager {
    /**
     * Current status, empty until the first switch; onParams may preset it so the first resume
     * starts in that status.
     */
    private String sexStatus = "";

    private ApiService resDataLoader;
    private WebLoadErrorView errorView;
    private TextView titleText;
    private ImageView myResIcon;
    private ImageView gotopButton;
    private Toolbar toolbar;
    private TitleBarView siteMailView;

    private PullToRefreshListView listView;
    private ArrayList<TextFields> resItems;
    private BabyResAdapter adapter;
    /**
     * Set whenever a loading dialog is shown; the handler closes the dialog on the next result and
     * clears the flag.
     */
    private boolean pendingReload = false;
    /**
     * True only while a pull-from-end request is in flight; a successful result for it reveals the
     * go-top button.
     */
    private boolean isLoadingMore = false;

    /**
     * 1-based page that the next loadData requests; it advances only after a successfully parsed
     * response, so a failure retries the same page.
     */
    private int page = 1;

    public ResListPager(Context context) {
        super(context, "ResListPager");
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // The layout must contain a RelativeLayout with id root, because loadContent and the error
        // view both attach to it.
        this.rootView = inflater.inflate(R.layout.pager_reslist, null);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        siteMailView = new TitleBarView(this.context, 0);
        toolbar.addView(siteMailView);
        toolbar.setNavigationIcon(null);
        // The navigation icon is set only in "my" status and cleared otherwise, so this acts as
        // the way back from "my" to the boys' list.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSexStatus("boy");
            }
        });

        return rootView;
    }

    /**
     * Builds the overlay helper once, sharing the same ApiService, then refreshes it on every
     * call; it runs at the end of onResume, after resDataLoader has been created.
     */
    public void loadContent(boolean ignoreCache) {
        if (pageHelper == null) {
            pageHelper = new CalendarOverlay(
                    resDataLoader,
                    (RelativeLayout) rootView.findViewById(R.id.root),
                    rootView.findViewById(R.id.root)
            );
        }
        pageHelper.updateOverlay(activity, null);
    }

    @Override
    public void onParams(HashMap<String, String> params) {
        if (params == null) {
            return;
        }
        // The value is applied to the list only on the first resume; it is also sent with each
        // opened item.
        if (params.containsKey("sex_status")) {
            this.sexStatus = params.get("sex_status");
        }
    }

    @Override
    public void onResume() {
        // A null state captured before super.onResume runs marks the first resume, so the setup
        // below runs once.
        String prevState = this.pageState;
        super.onResume();

        if (prevState == null) {
            this.resDataLoader = new ApiService();

            this.titleText = this.rootView.findViewById(R.id.resbartitle);

            this.myResIcon = this.rootView.findViewById(R.id.myresicon);
            this.myResIcon.setOnClickListener(new ButtonClickListener());

            this.gotopButton = this.rootView.findViewById(R.id.reslist_gotop);
            this.gotopButton.setOnClickListener(new ButtonClickListener());

            this.listView = this.rootView.findViewById(R.id.pull_refresh_list);
            ListView lv = this.listView.getRefreshableView();

            this.resItems = new ArrayList<>();
            this.adapter = new BabyResAdapter((Activity) this.context, this.resItems);
            lv.setAdapter(this.adapter);

            // Only pulling from the end is enabled, so the refresh listener works as load-more
            // rather than reload.
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The view is already refreshing when it calls back (until onRefreshComplete),
                    // so a second pull cannot start a second page request meanwhile.
                    if (refreshView.isRefreshing()) {
                        isLoadingMore = true;
                        loadData();
                    }
                }
            });
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    TextFields item = (TextFields) adapterView.getAdapter().getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("pageact", "reslib");
                    intent.putExtra("res_id", item.getResId());
                    intent.putExtra("sex_status", sexStatus);
                    intent.setClass(activity, ArticleWebActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
            // The status is cleared before switching because switchSexStatus does nothing when the
            // status is unchanged; without this a preset status would never trigger the first
            // load.
            if (!this.sexStatus.equals("")) {
                String status = this.sexStatus;
                this.sexStatus = "";
                this.switchSexStatus(status);
            } else {
                this.switchSexStatus("boy");
            }
        }

        this.loadContent(true);
    }

    // 切换资源
    public void switchSexStatus(String status) {
        boolean needload = false;
        // Passing the current status again is a no-op: no reset and no request.
        if (!status.equals(this.sexStatus)) {
            this.sexStatus = status;
            // A new status starts from page 1 with an empty list, and a page still pending for the
            // old status is cancelled, so rows from different statuses are never mixed.
            this.page = 1;
            needload = true;
            this.resItems.clear();
            ApplicationController.getInstance().cancelAllByTags(new String[]{"BoyBabyResList"});

            if (this.sexStatus.equals("my")) {
                this.myResIcon.setVisibility(View.INVISIBLE);
                this.titleText.setText("我的资源库");
                this.siteMailView.setVisibility(View.GONE);
                this.toolbar.setNavigationIcon(R.mipmap.top_fanhui);
            } else {
                this.myResIcon.setVisibility(View.VISIBLE);
                // Any status other than "my" and "boy" gets the girls' title.
                if (this.sexStatus.equals("boy")) {
                    this.titleText.setText("男宝宝资源库");
                } else {
                    this.titleText.setText("女宝宝资源库");
                }
                this.toolbar.setNavigationIcon(null);
                this.siteMailView.setVisibility(View.VISIBLE);
            }
            this.listView.getRefreshableView().setSelection(0);
            this.pendingReload = true;
            ApplicationController.getInstance().showLoadingDialog(activity, null);
            this.gotopButton.setVisibility(View.GONE);
            // Clearing this keeps a load-more started before the switch from revealing the go-top
            // button.
            this.isLoadingMore = false;
            // Re-enables pulling in case the previous status had reached its last page and
            // disabled it.
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
        if (needload) {
            loadData();
        }
    }

    private void loadData() {
        // The second-to-last argument is 1 only in "my" status, otherwise 0.
        this.resDataLoader.boyBabyResList(
                (Activity) this.context,
                this.page,
                10,
                1,
                (this.sexStatus.equals("my") ? 1 : 0),
                new ApiService.ApiCallback() {
                    @Override
                    public void onResult(boolean success, String message, JSONObject result) {
                        // On the first page a failure fills the whole view with the error view,
                        // while later pages only show a toast and keep the rows already loaded.
                        boolean openErrView = (page == 1);
                        // page is advanced on success, so remember whether this was the first page
                        final boolean firstPage = openErrView;
                        if (!success) {
                            // Code 0 makes the handler end the refresh without advancing page, so
                            // the next pull or reload asks for the same page again.
                            handler.sendMessageDelayed(handler.obtainMessage(0), 200);
                            if (page > 1) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                if (result.getBoolean("Result")) {
                                    JSONArray jsonArray = result.getJSONArray("data");
                                    TextFields item;
                                    JSONObject itemObj;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        itemObj = jsonArray.getJSONObject(i);
                                        item = new TextFields();
                                        item.setResId(itemObj.getString("res_id"));
                                        item.setHeadIco(itemObj.getString("headico"));
                                        item.setPopNum(itemObj.getString("popnum"));
                                        item.setResId(itemObj.getString("res_id"));
                                        item.setResCome(itemObj.getString("rescome"));
                                        item.setTitle(itemObj.getString("title"));
                                        resItems.add(item);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Code 1 means rows arrived and code 2 means an empty page,
                                    // after which the handler disables pulling. For example, if
                                    // page 3 returns no rows, code 2 is posted, page becomes 4 and
                                    // "no more" is shown.
                                    handler.sendMessageDelayed(handler.obtainMessage(jsonArray.length() > 0 ? 1 : 2), 200);

                                    // The page advances even for an empty page.
                                    page++;
                                    openErrView = false;
                                } else {
                                    handler.sendMessageDelayed(handler.obtainMessage(0), 200);
                                    if (page > 1) {
                                        Toast.makeText(context, result.getString("MessageString"), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } catch (JSONException e) {
                                // The message is replaced so a failed first page shows the parse
                                // error text in the error view.
                                message = "数据解释出错";
                                handler.sendMessageDelayed(handler.obtainMessage(0), 200);
                                if (page > 1) {
                                    Toast.makeText(context, "数据解释出错", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // For a first page, a failure shows the error view with the callback's
                        // message or the parse error text, and a success removes any error view
                        // left by an earlier failure; later pages never touch it.
                        if (openErrView) {
                            setErrorVisible(true, message);
                        } else {
                            if (firstPage) {
                                setErrorVisible(false, null);
                            }
                        }
                    }
                }
        );
    }

    // 错误视图
    private void setErrorVisible(boolean visible, String errText) {
        if (visible) {
            if (this.errorView == null) {
                // Created lazily and laid over the root layout; the reload listener is attached
                // once per instance.
                this.errorView = new WebLoadErrorView(this.activity, false);
                ((RelativeLayout) this.rootView.findViewById(R.id.root)).addView(this.errorView);
                this.errorView.setOnReLoadListener(new WebLoadErrorView.OnReloadListener() {
                    @Override
                    public void onReload() {
                        // Retries the page that failed, which is still the current page since page
                        // advances only on success; pendingReload lets the handler close the
                        // dialog when that result arrives.
                        errorView.showLoading();
                        listView.getRefreshableView().setSelection(0);
                        pendingReload = true;
                        ApplicationController.getInstance().showLoadingDialog(activity, null);
                        gotopButton.setVisibility(View.GONE);
                        // Undoes the DISABLED mode the handler sets after a failed first page.
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        loadData();
                    }
                });
            }
            // A null or empty text keeps whatever text the error view already shows.
            if (errText != null && !errText.equals("")) {
                this.errorView.setErrText(errText);
            }
            this.errorView.showError();
        } else {
            // Hiding removes and releases the view and clears the field, so the next error builds
            // a fresh one.
            if (this.errorView != null) {
                ((RelativeLayout) this.rootView.findViewById(R.id.root)).removeView(this.errorView);
                this.errorView.removeAllViews();
                this.errorView.release();
                this.errorView = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests under these tags are cancelled when the main pager is destroyed.
        ApplicationController.getInstance().cancelAllByTags(new String[]{
                "ProbaformulaData"
                , "RefreshGlobalData"
                , "BoyBabyResList"
        });
    }

    /**
     * Receives the codes loadData posts 200 ms after each response: 1 for rows loaded, 2 for an
     * empty page, anything else for a failure. Each code ends the pull-to-refresh animation.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                listView.onRefreshComplete();
                // Trace: the first page loads with isLoadingMore false, so go-top stays hidden; a
                // pull sets it true, and when page 2 arrives the button becomes visible.
                if (isLoadingMore) {
                    isLoadingMore = false;
                    gotopButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (msg.what == 2) {
                    listView.onRefreshComplete();
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
                } else {
                    listView.onRefreshComplete();
                    // page is unchanged on failure, so page 1 here means the first page failed;
                    // pulling stays off until the error view's reload or a status switch sets
                    // PULL_FROM_END again.
                    if (page == 1) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }
            }
            // Runs for every code, so a dialog shown by a status switch or reload closes whether
            // the request succeeded or not.
            if (pendingReload) {
                pendingReload = false;
                ApplicationController.getInstance().dismissProgress();
            }
        }
    };

    // 按钮事件管理器
    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Shared by the "my" icon and the go-top button; the view id selects the action.
            switch (v.getId()) {
                case R.id.myresicon:
                    switchSexStatus("my");
                    break;
                case R.id.reslist_gotop:
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    break;
            }
        }
    }

}
