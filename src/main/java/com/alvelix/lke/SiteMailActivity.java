/*
 * Shows the user's site mail as a pull-to-load list, fetching pages of 10 from
 * ApiService.siteMailList, starting at page 1. loadMails parses each response and appends it to
 * mails. messageHandler then finishes the load after 200 ms: it ends the refresh state, turns off
 * pulling when no more data can come, and dismisses the first-load dialog. A failure on the first
 * page shows a WebLoadErrorView with a reload action, while a failure on a later page only shows a
 * toast. Tapping a mail opens ArticleWebActivity with the mail's id and list position, and on
 * return onResume reads the deletesm preference to remove that mail from the list.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelix.order.adapter.SiteMailAdapter;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.controlview.CalendarOverlay;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.util.MailItem;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteMailActivity extends AppCompatActivity {

    private String comeFrom;
    private ApiService mailApi;
    /**
     * initialLoad marks a load started from onCreate or from the error view's reload; it maps an
     * empty page to code 3 and makes the handler dismiss the loading dialog. loadingMore marks a
     * load started by a pull, so the go-top button appears after it.
     */
    private boolean initialLoad = false, loadingMore = false;
    /**
     * pageIndex is the next page to request and advances only after a parsed success;
     * clickedPosition holds the tapped list position until the next onResume, with -1 meaning
     * none.
     */
    private int pageIndex = 1, clickedPosition = -1;
    /**
     * Backing list shared with mailAdapter; the adapter must be told through notifyDataSetChanged
     * after it changes.
     */
    private ArrayList<MailItem> mails;
    private SiteMailAdapter mailAdapter;
    private PullToRefreshListView listView;
    private ImageView goTopButton;
    private CalendarOverlay pageLoadHelper;
    private WebLoadErrorView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitemail);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255,135,154));
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        Intent intent = getIntent();
        this.comeFrom = intent.getStringExtra("comefrom");
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart("SiteMailActivity");
        MobclickAgent.onResume(this);

        // deletesm is read on every resume. When a mail was tapped and the stored value equals its
        // position string, that mail is removed; list positions run one above indices in mails,
        // hence remove(clickedPosition - 1). Any non-empty value is cleared either way, so it
        // cannot match a later tap.
        String deletedPosition = PrefsHelper.getString(SiteMailActivity.this, "LkeTmpData", "deletesm", "");
        if (clickedPosition > 0) {
            if (deletedPosition != null && !deletedPosition.equals("")) {
                PrefsHelper.removeValue(SiteMailActivity.this, "LkeTmpData", "deletesm");
                if (deletedPosition.equals(String.valueOf(clickedPosition))) {
                    mails.remove(clickedPosition - 1);
                    mailAdapter.notifyDataSetChanged();
                }
            }
            clickedPosition = -1;
        } else {
            if (deletedPosition != null && !deletedPosition.equals("")) {
                PrefsHelper.removeValue(SiteMailActivity.this, "LkeTmpData", "deletesm");
            }
        }
        
        // Created once, after initViews has set mailApi, and updated on every resume.
        if (pageLoadHelper == null) {
            pageLoadHelper = new CalendarOverlay(mailApi, (RelativeLayout) findViewById(R.id.root), findViewById(R.id.root));
        }
        pageLoadHelper.updateOverlay(SiteMailActivity.this, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SiteMailActivity");
        MobclickAgent.onPause(this);
    }

    private void initViews() {
        mailApi = new ApiService();
        goTopButton = findViewById(R.id.gotop);
        goTopButton.setOnClickListener(new GoTopClickListener());

        listView = findViewById(R.id.pull_refresh_list);
        ListView mainListView = listView.getRefreshableView();
        mails = new ArrayList<>();
        mailAdapter = new SiteMailAdapter(this, mails);
        mainListView.setAdapter(mailAdapter);
        // Only pulling from the end of the list is allowed, and each such pull requests the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list enters its refreshing state before calling back and takes no new pull
                // until onRefreshComplete, so one load runs per pull.
                if (refreshView.isRefreshing()) {
                    loadingMore = true;
                    loadMails();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position comes from the adapter view and is sent as sm_position; onResume
                // compares deletesm against this same string.
                MailItem clickItem = (MailItem) adapterView.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("pageact", "sitemail");
                intent.putExtra("sm_id", clickItem.getId());
                intent.putExtra("sm_position", String.valueOf(position));
                intent.setClass(SiteMailActivity.this, ArticleWebActivity.class);
                // An unread mail's title is recoloured to the read colour at once; the MailItem
                // itself is not changed.
                if (!clickItem.getIsRead().toString().equals("1")) {
                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setTextColor(Color.rgb(208, 192, 193));
                }
                clickedPosition = position;
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // initialLoad is set before loadMails, so the reply's handler message dismisses the
        // loading dialog and an empty first page maps to code 3.
        initialLoad = true;
        ApplicationController.getInstance().showLoadingDialog(SiteMailActivity.this, null);
        loadMails();
    }
    
    private void loadMails() {
        // Requests page pageIndex with 10 mails per page; the callback chooses the handler code
        // and the error view from pageIndex as it stands when the reply arrives.
        mailApi.siteMailList(SiteMailActivity.this, pageIndex, 10, new ApiService.ApiCallback() {
            @Override
            public void onResult(boolean success, String message, JSONObject resObj) {
                // loadError starts true only for page 1 and is cleared only after a page parses. A
                // failed first page therefore shows the error view, while a failure at pageIndex 2
                // or later just shows a toast.
                boolean loadError = pageIndex == 1 ? true : false;
                // pageIndex is advanced on success, so remember whether this was the first page
                final boolean firstPage = loadError;
                if (success) {
                    try {
                        if (resObj.getBoolean("Result")) {
                            JSONArray newArray = resObj.getJSONArray("data");
                            // The page's mails join the list only once all of them have parsed.
                            ArrayList<MailItem> pageMails = new ArrayList<>();
                            for (int i = 0; i < newArray.length(); i++) {
                                JSONObject qObj = newArray.getJSONObject(i);
                                MailItem addItem = new MailItem();
                                addItem.setId(qObj.getString("sm_id"));
                                addItem.setIsRead(qObj.getString("is_read"));
                                addItem.setTitle(qObj.getString("title"));
                                addItem.setAddTime(qObj.getString("add_time"));
                                pageMails.add(addItem);
                            }
                            mails.addAll(pageMails);
                            loadError = false;

                            // An empty page on an initial load means there is no mail at all (code
                            // 3); an empty page later means the list has ended (code 2). pageIndex
                            // advances for codes 1 and 2 but not for 3.
                            if (initialLoad && newArray.length() <= 0) {
                                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(3), 200);
                            } else {
                                mailAdapter.notifyDataSetChanged();
                                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(newArray.length() > 0 ? 1 : 2), 200);
                                pageIndex++;
                            }
                        } else {
                            // A false Result goes to code 0; beyond page 1 the toast shows
                            // MessageString, while on page 1 the error view shows the callback's
                            // own message.
                            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0), 200);
                            if (pageIndex > 1) {
                                Toast.makeText(SiteMailActivity.this, resObj.getString("MessageString"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // Replacing message here makes the error view show the parse-error text
                        // when page 1 fails.
                        message = "数据解释出错";
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0), 200);
                        if (pageIndex > 1) {
                            Toast.makeText(SiteMailActivity.this, "数据解释出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0), 200);
                    if (pageIndex > 1) {
                        Toast.makeText(SiteMailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }

                // A successful first page removes any error view left over from an earlier
                // failure.
                if (loadError) {
                    setErrorVisible(true, message);
                } else if (firstPage) {
                    setErrorVisible(false , null);
                }
            }
        });
    }

    // 1: page loaded, 2: no more pages, 3: empty list, other: load failed
    private Handler messageHandler = new Handler() {
        // Runs on the thread that created the activity, since the Handler is built without a
        // looper argument while the activity is constructed; every code first ends the
        // pull-refresh state.
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                listView.onRefreshComplete();
                // The go-top button first appears after a page that was loaded by pulling.
                if (loadingMore) {
                    loadingMore = false;
                    goTopButton.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 2 || msg.what == 3) {
                listView.onRefreshComplete();
                // Pulling is turned off once the list has ended or turns out to be empty.
                listView.setMode(PullToRefreshBase.Mode.DISABLED);
                if (msg.what == 2) {
                    Toast.makeText(SiteMailActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
                } else {
                    if (msg.what == 3) {
                        goTopButton.setVisibility(View.GONE);
                        ImageView noMailImage = findViewById(R.id.nositemail);
                        noMailImage.setImageResource(R.mipmap.message_nopic);
                        noMailImage.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                listView.onRefreshComplete();
                // A pageIndex of 1 here means no page has loaded yet, so pulling stays off until
                // the error view's reload turns it back on.
                if (pageIndex == 1) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            // Whatever the code, the first load's dialog is dismissed once and the flag is
            // cleared.
            if (initialLoad) {
                initialLoad = false;
                ApplicationController.getInstance().dismissProgress();
            }
        }
    };

    class GoTopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.gotop) {
                listView.getRefreshableView().smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Shows the reload view over the root layout, creating it on first use, or removes and
     * releases it when asked to hide. The message replaces the view's text only when it is
     * non-empty. Hiding sets the field to null, so a later error builds a new view and listener.
     */
    private void setErrorVisible(boolean isVisible, String message) {
        if (isVisible) {
            if (errorView == null) {
                errorView = new WebLoadErrorView(this, false);
                RelativeLayout root = findViewById(R.id.root);
                root.addView(errorView);
                errorView.setOnReLoadListener(new WebLoadErrorView.OnReloadListener() {
                    @Override
                    public void onReload() {
                        // Reload starts over as an initial load of the same page and turns pulling
                        // back on, since the failure path turned it off.
                        errorView.showLoading();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        initialLoad = true;
                        ApplicationController.getInstance().showLoadingDialog(SiteMailActivity.this, null);
                        loadMails();
                    }
                });
            }
            
            if (message != null && !message.equals("")) {
                errorView.setErrText(message);
            }
            errorView.showError();
        } else {
            if (errorView != null) {
                RelativeLayout root = findViewById(R.id.root);
                root.removeView(errorView);
                
                errorView.removeAllViews();
                errorView.release();
                errorView = null;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // When opened with comefrom ArticleWebActivity, back goes to MainActivityPager with
        // CLEAR_TOP instead of the previous screen.
        if (comeFrom != null && comeFrom.equals("ArticleWebActivity")) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(SiteMailActivity.this, MainActivityPager.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests under these three tags are cancelled through ApplicationController when
        // the screen is destroyed.
        ApplicationController.getInstance().cancelAllByTags(new String[]{"ProbaformulaData", "RefreshGlobalData", "SiteMailList"});
    }
    
    @Override
    public Resources getResources() {
        // Each call resets the configuration to defaults, so the font scale becomes 1.0 whatever
        // the system setting is.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
