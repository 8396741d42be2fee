/*
 * Shows the shipping status of one order. It reads an order id from the launching intent, fetches
 * the order's logistics record through ApiService, fills the header views and appends one
 * LogisticsItemView per tracking entry. Any failure swaps the content layout for a lazily created
 * WebLoadErrorView: a failed call, a false "Result" flag or malformed JSON. That view's reload
 * action repeats the same fetch. initViews must bind the views before loadLogistics runs, because
 * the callback writes into them.
 */
package com.alvelix.lke;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.alvelix.lke.controlview.LogisticsItemView;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends AppCompatActivity
{
    private ApiService logisticsApi;
    /**
     * Null except while an error is shown; showErrorState creates it on failure and tears it down
     * after the next successful load.
     */
    private WebLoadErrorView errorView;
    private ImageLoader imageLoader;
    
    private NetworkImageView thumbView;
    private TextView buyModeView;
    private TextView shippingInfoView;
    private LinearLayout logisticsList;
    private LinearLayout logisticsInfoLayout;
    
    /**
     * Order id from the "order_id" extra; every fetch, including reloads, uses it.
     */
    private String orderId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistics);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255, 135, 154));
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        
        orderId = getIntent().getStringExtra("order_id");
        // A missing or empty id leaves the screen before any view is bound, so no request is made.
        if (orderId == null || orderId.equals(""))
        {
            onBackPressed();
        }
        else
        {
            initViews();
        }
    }
    
    private void initViews()
    {
        logisticsApi = new ApiService();
        imageLoader = ApplicationController.getInstance().getImageLoader();
        thumbView = findViewById(R.id.goods_thumb_box);
        buyModeView = findViewById(R.id.bm_name_box);
        shippingInfoView = findViewById(R.id.shippinfo);
        logisticsList = findViewById(R.id.logisticslist);
        logisticsInfoLayout = findViewById(R.id.logisticsinfo);
        
        loadLogistics();
    }
    
    private void loadLogistics()
    {
        logisticsApi.uuidOrderLogistics(LogisticsActivity.this, orderId, new ApiService.ApiCallback()
        {
            @Override
            public void onResult(boolean success, String message, JSONObject result)
            {
                // Both the call status and the server's own flag are checked here; success is
                // reassigned so the single branch at the end decides between error and content.
                if (success)
                {
                    try
                    {
                        if (result.getBoolean("Result"))
                        {
                            JSONObject data = result.getJSONObject("data");
                            thumbView.setImageUrl(data.getString("thumb"), imageLoader);
                            buyModeView.setText(data.getString("bm_name"));
                            shippingInfoView.setText("快递公司：" + data.getString("shipping_name") +
                                    "\n运单编号：" +  data.getString("waybillno"));
                            
                            JSONArray items = data.getJSONArray("list");
                            addLogisticsItems(items);
                        }
                        else
                        {
                            // A false "Result" keeps the message that came with the response, so
                            // the error view shows the server's text.
                            success = false;
                        }
                    }
                    catch (JSONException e)
                    {
                        // A JSON error replaces that message with a fixed parse-error text.
                        message = "数据解释出错";
                        success = false;
                    }
                }
                if (!success)
                {
                    showErrorState(true, message);
                }
                else
                {
                    // Passing null on success only clears an earlier error; on a first successful
                    // load it changes nothing.
                    showErrorState(false, null);
                }
            }
        });
    }
    
    private void showErrorState(boolean show, String msg)
    {
        if (show)
        {
            // Built once and added to the root layout; repeated failures reuse it and only update
            // its text.
            if (errorView == null)
            {
                errorView = new WebLoadErrorView(this, false);
                RelativeLayout root = findViewById(R.id.root);
                root.addView(errorView);
                errorView.setOnReLoadListener(new WebLoadErrorView.OnReloadListener()
                {
                    @Override
                    public void onReload()
                    {
                        // The reload shows the loading state in the same view, so it stays on
                        // screen until the new result decides whether it is removed.
                        errorView.showLoading();
                        loadLogistics();
                    }
                });
            }
            logisticsInfoLayout.setVisibility(View.GONE);
            // A null or empty message leaves the error view's current text in place.
            if (msg != null && !msg.equals(""))
                errorView.setErrText(msg);
            errorView.showError();
        }
        else
        {
            if (errorView != null)
            {
                // On success the error view is detached and released, and the field is nulled so
                // the next failure builds a fresh one.
                RelativeLayout root = findViewById(R.id.root);
                root.removeView(errorView);
                errorView.removeAllViews();
                errorView.release();
                errorView = null;
                logisticsInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void addLogisticsItems(JSONArray items)
    {
        for (int i = 0; i < items.length(); i++)
        {
            // Each entry has its own try, so a malformed entry is skipped and later entries are
            // still added.
            try
            {
                JSONObject info = items.getJSONObject(i);
                // Only the first entry gets true as the third argument; e.g. a three-entry list
                // yields true, false, false.
                LogisticsItemView view = new LogisticsItemView(this, info, i == 0);
                logisticsList.addView(view);
            }
            catch (JSONException e)
            {
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart("LogisticsActivity");
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("LogisticsActivity");
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels queued requests under the "UuidOrderLogistics" tag so pending logistics calls
        // are dropped when the screen closes.
        ApplicationController.getInstance().cancelAll("UuidOrderLogistics");
    }
    
    @Override
    public void onBackPressed()
    {
        this.finish();
        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }
    
    @Override
    public Resources getResources()
    {
        // Each call resets the configuration to defaults; e.g. a system font scale of 1.3 becomes
        // 1.0, so text sizes ignore that setting.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }
}
