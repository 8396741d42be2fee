/*
 * Shows a server page in a WebView. onCreate works out the URL from intent extras and stacks a
 * WebLoadErrorView above a ProgressWebView; it gives the URL to the load view and a
 * BridgeChromeClient to the page, and that client reports progress and the page title. Deleting a
 * site mail goes through ApiService while the shared loading dialog is shown, and on success the
 * list position is written to prefs before the screen closes. Where back leads depends on whether
 * a push opened the screen, and onDestroy cancels the pending delete and tears down both web
 * views.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelix.lke.a.BridgeChromeClient;
import com.alvelix.lke.controlview.ProgressWebView;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.CallbackHolder;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Web page of a site mail ("pageact" sitemail, "sm_id"), a resource ("pageact" reslib, "res_id")
 * or a whole url ("loadurl"). A site mail can be deleted here; the list learns it through the
 * "LkeTmpData"/"deletesm" pref, which holds the mail's list position.
 */
public class ArticleWebActivity extends AppCompatActivity {

    /**
     * "sitemail", "reslib" or null when only "loadurl" is given; onBackPressed reads it too.
     */
    private String pageAct;
    /**
     * From the "msgpush" extra; false when the extra is absent.
     */
    private boolean fromPush;
    private ProgressWebView webView;
    private WebLoadErrorView loadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articleweb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255, 135, 154));
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        pageAct = intent.getStringExtra("pageact");
        fromPush = intent.getBooleanExtra("msgpush", false);
        TextView titleView = findViewById(R.id.articletitle);
        String url = intent.getStringExtra("loadurl");
        // When "pageact" is present, any "loadurl" extra is replaced by the built article URL.
        if (pageAct != null) {
            boolean siteMail = pageAct.equals("sitemail");
            titleView.setText(siteMail ? "站内信" : "资源库");
            // Any pageact other than "sitemail" is treated as a resource and reads "res_id"; the
            // id is appended without encoding.
            url = ApplicationController.getInstance().getServerUrl() + "article.php?act=" + pageAct
                    + "&id=" + intent.getStringExtra(siteMail ? "sm_id" : "res_id");
            if (siteMail) {
                View deleteView = findViewById(R.id.articledel);
                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSiteMail();
                    }
                });
            }
        }

        // The loading view sits above the page, which stays hidden until the chrome client
        // reports it loaded; the loading view's reload loads the url again.
        LinearLayout box = findViewById(R.id.articlebox);
        loadView = new WebLoadErrorView(this);
        box.addView(loadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView = new ProgressWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        box.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The title view starts as "站内信" or "资源库" and is replaced by the page title once the
        // client receives it.
        BridgeChromeClient chromeClient = new BridgeChromeClient("HostLkeApp", CallbackHolder.class, webView.progressBar, titleView);
        // With the load view set, reaching progress 100 makes the client call showWebView on it.
        chromeClient.setErrorView(loadView);
        webView.setWebChromeClient(chromeClient);
        loadView.setWebView(webView, url);
        loadView.showLoading();
    }

    private void deleteSiteMail() {
        // The dialog is dismissed first thing in the callback, whatever the outcome.
        ApplicationController.getInstance().showLoadingDialog(this, null);
        new ApiService().deleteSiteMail(this, getIntent().getStringExtra("sm_id"), new ApiService.ApiCallback() {
            @Override
            public void onResult(boolean success, String message, JSONObject json) {
                ApplicationController.getInstance().dismissProgress();
                // A successful request is not enough; the JSON Result must also be true.
                if (success && json.optBoolean("Result")) {
                    PrefsHelper.putString(ArticleWebActivity.this, "LkeTmpData", "deletesm",
                            getIntent().getStringExtra("sm_position"));
                    // onBackPressed rather than finish, so a mail opened from a push still leads
                    // to the mail list.
                    onBackPressed();
                } else {
                    // The same message path covers network failures and a false Result.
                    DialogUtils.showMessage(ArticleWebActivity.this, message);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so each visible stretch is counted once.
        MobclickAgent.onPageStart("ArticleWebActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ArticleWebActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Opened from a push, there is no list below this screen: a site mail goes to the mail
        // list (whose back then leads to the pager), a resource to the pager's resource tab.
        if (fromPush && "sitemail".equals(pageAct)) {
            Intent intent = new Intent(this, SiteMailActivity.class);
            intent.putExtra("comefrom", "ArticleWebActivity");
            startActivity(intent);
        } else if (fromPush && "reslib".equals(pageAct)) {
            Intent intent = new Intent(this, MainActivityPager.class);
            intent.putExtra("Position", 3);
            // CLEAR_TOP brings an existing pager to the front and closes the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Runs in every case, after any navigation started above.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request cancelled in Volley delivers no callback, so a pending delete under this tag
        // will not touch the dialog or this closed screen.
        ApplicationController.getInstance().cancelAll("Delete_SiteMail");
        ((LinearLayout) findViewById(R.id.articlebox)).removeAllViews();
        // The views are taken out of the layout before the load view is released and the WebView
        // is destroyed.
        loadView.release();
        webView.destroy();
    }

    @Override
    public Resources getResources() {
        // Every call resets the configuration to defaults, so, for example, the system font scale
        // is replaced by 1.0 and text ignores the user's font size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
