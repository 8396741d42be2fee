/*
 * Entry screen that either routes a push-notification launch to its target activity or checks for
 * an app update, and offers a boy or girl choice that leads onward. handleIntent reads the
 * launching intent and restarts the stored alarm depending on how long ago the stored
 * "medicine_time" was. It then builds pendingIntent from a type and content pair taken from intent
 * extras or from a JSON string. A non-null pendingIntent starts after an 800 ms delay behind a
 * loading dialog. Otherwise the update check runs, unless the user backed out of
 * MainActivityPager; onDestroy dismisses the dialog and cancels the upgrade request.
 */
package com.alvelix.lke;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvelix.lke.network.ProbaService;
import com.alvelix.lke.server.AlarmScheduler;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.alvelix.lke.util.UpdateDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private ImageView girlButton;
    private ImageView boyButton;
    
    /**
     * A background thread holds this true for two seconds after a first back press; a second press
     * inside that window exits.
     */
    private boolean exiting = false;
    /**
     * Set by checkUpdate; stays -1 until then.
     */
    private int currentVersionCode = -1;
    /**
     * These three are filled by the upgrade callback before showUpdateDialog reads them.
     */
    private String latestVersionName = "";
    private String latestVersionUrl = "";
    private String latestVersionMessage = "";
    private String comeFrom;
    
    /**
     * Either a marker, "notification" or "notification2", or a JSON object string holding "type"
     * and "cont".
     */
    private String umengJson;
    /**
     * Built by handleIntent and read later by the delayed runnable; a null value also lets
     * handleIntent run the update check.
     */
    private Intent pendingIntent = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255, 135, 154));
        
        boyButton = findViewById(R.id.sexboy);
        girlButton = findViewById(R.id.sexgirl);
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);
        
        MobclickAgent.enableEncrypt(true);
        ApplicationController.getInstance().getUseCode();
        handleIntent();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart("MainActivity");
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("MainActivity");
        MobclickAgent.onPause(this);
    }
    
    private void handleIntent()
    {
        Intent intent = getIntent();
        comeFrom = intent.getStringExtra("comefrom");
        
        umengJson = intent.getStringExtra("umengjson");
        
        // -1 marks that no alarm time has been stored yet.
        int last_alarm_time = PrefsHelper.getInt(this, "LkeTmpData", "medicine_time", -1);
        int now = DateUtils.nowSeconds();
        // Restarts when no time is stored or the gap is over 50 or at most 40; e.g. stored 1000
        // and now 1045 gives 45 and restarts nothing, while now 1060 gives 60 and restarts it.
        if ( last_alarm_time == -1
                || (now - last_alarm_time >50)
                || ((now - last_alarm_time <= 40)))
        {
            new AlarmScheduler().startStoredAlarm();
        }
        
        // A launch with non-empty "type" and "cont" extras but no "umengjson" is treated as the
        // second notification form, which reads those two extras directly.
        if ((umengJson == null || umengJson.equals(""))
                && intent.getStringExtra("type") != null && !intent.getStringExtra("type").equals("")
                && intent.getStringExtra("cont") != null && !intent.getStringExtra("cont").equals(""))
        {
            umengJson = "notification2";
        }
        
        if (umengJson != null && !umengJson.equals(""))
        {
            String umeng_type = "", umeng_cont = "";
            pendingIntent = null;
            if (umengJson.equals("notification") || umengJson.equals("notification2"))
            {
                // The two markers differ only in which extra keys hold the pair.
                String type_key = umengJson.equals("notification") ? "umengjson_type" : "type";
                String cont_key = umengJson.equals("notification") ? "umengjson_cont" : "cont";
                umeng_type = intent.getStringExtra(type_key);
                umeng_cont = intent.getStringExtra(cont_key);
            }
            else
            {
                // Any other value is parsed as JSON; if parsing fails before "type" is read, both
                // values stay empty and no route below matches.
                try
                {
                    JSONObject json = new JSONObject(umengJson);
                    umeng_type = json.getString("type");
                    umeng_cont = json.getString("cont");
                }
                catch (JSONException e)
                {
                
                }
            }
        
            Log.e("NotificaServerLog", "umeng_type=" + umeng_type + "==umeng_cont=" + umeng_cont);
            // "url" opens the article web page, "goods" opens the goods page with cont as the
            // goods id, and "appage" opens a list screen chosen by cont; any other type leaves
            // pendingIntent null.
            if (umeng_type.equals("url"))
            {
                pendingIntent = new Intent(this, ArticleWebActivity.class);
                pendingIntent.putExtra("msgpush", true);
                
                // Site-mail or resource-library article links open that item inside the web page
                // when the parsed query has a non-empty "id", otherwise the matching list screen;
                // any other link is loaded as a plain URL.
                if (umeng_cont.indexOf("article.php?") > -1 && umeng_cont.indexOf("act=sitemail") > -1)
                {
                    HashMap<String, String> map = RequestHelper.parseKeyValues(umeng_cont, "&", "=", true);
                    if (map.containsKey("id") && !map.get("id").equals(""))
                    {
                        pendingIntent.putExtra("pageact", "sitemail");
                        pendingIntent.putExtra("sm_id", map.get("id"));
                    }
                    else
                    {
                        pendingIntent = new Intent(this, SiteMailActivity.class);
                        pendingIntent.putExtra("msgpush", true);
                    }
                }
                else if (umeng_cont.indexOf("article.php?") > -1 && umeng_cont.indexOf("act=reslib") > -1)
                {
                    HashMap<String, String> map = RequestHelper.parseKeyValues(umeng_cont, "&", "=", true);
                    if (map.containsKey("id") && !map.get("id").equals("")) {
                        pendingIntent.putExtra("pageact", "reslib");
                        pendingIntent.putExtra("res_id", map.get("id"));
                    } else {
                        // Position 3 is the resource list tab in MainActivityPager.
                        pendingIntent = new Intent(this, MainActivityPager.class);
                        pendingIntent.putExtra("msgpush", true);
                        pendingIntent.putExtra("Position", 3);
                    }
                }
                else
                {
                    pendingIntent.putExtra("loadurl", umeng_cont);
                }
            }
            else if (umeng_type.equals("goods"))
            {
                pendingIntent = new Intent(this, GoodsActivity.class);
                pendingIntent.putExtra("msgpush", true);
                pendingIntent.putExtra("goods_id", umeng_cont);
            }
            else if (umeng_type.equals("appage"))
            {
                // An unrecognised appage value builds nothing, so the update check runs instead.
                if (umeng_cont.equals("sitemailist"))
                {
                    pendingIntent = new Intent(this, SiteMailActivity.class);
                    pendingIntent.putExtra("msgpush", true);
                }
                else if (umeng_cont.equals("resliblist"))
                {
                    pendingIntent = new Intent(this, MainActivityPager.class);
                    pendingIntent.putExtra("msgpush", true);
                    pendingIntent.putExtra("Position", 3);
                }
            }
            if (pendingIntent != null)
            {
                // The loading dialog covers the 800 ms delay before launch; onDestroy dismisses
                // it.
                ApplicationController.getInstance().showLoadingDialog(this, null);
                new Handler().postDelayed(new Runnable()
                                              {
                                                  @Override
                                                  public void run()
                                                  {
                                                      MainActivity.this.startActivity(pendingIntent);
                                                  }
                                              }
                        , 800);
            }
        }
        
        if (pendingIntent == null && (comeFrom == null || !comeFrom.equals("MainActivityPager")))
        {
            checkUpdate();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The boy choice goes to registration when no start data is stored under the
            // application's key, otherwise straight to the main pager; this screen then finishes.
            case R.id.sexboy:
                ApplicationController.getInstance().showLoadingDialog(this, null);
                String start_data = ProviderHelper.getValue(this, ApplicationController.getInstance().getStartDataKey());
                Intent nextIntent;
                if (start_data == null || start_data.equals(""))
                {
                    nextIntent = new Intent(this, RegMenstruationActivity.class);
                }
                else
                {
                    nextIntent = new Intent(this, MainActivityPager.class);
                }
                startActivity(nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                this.finish();
                break;
            case R.id.sexgirl:
                // The girl choice only shows a message and stays on this screen.
                DialogUtils.showMessage(this, "我要女宝宝 暂未开放");
                break;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        if (!exiting)
        {
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            // The thread holds the flag true for 2000 ms, which is the window for the second
            // press.
            new Thread()
            {
                @Override
                public void run()
                {
                    exiting = true;
                    try
                    {
                        Thread.sleep(2000);
                        exiting = false;
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        else
        {
            // The analytics session is closed before System.exit ends the process.
            MobclickAgent.onKillProcess(this);
            this.finish();
            System.exit(0);
        }
    }
    
    private void checkUpdate()
    {
        currentVersionCode = RequestHelper.getVersionCode(MainActivity.this);
        // A code of 0 or less sends no request.
        if (currentVersionCode > 0)
        {
            new ProbaService().checkUpgrade(null, MainActivity.this, new ProbaService.UpgradeCallback()
            {
                @Override
                public void onUpgrade(HashMap<String, String> upgradeInfo)
                {
                    // Any difference from the installed code prompts, not only a higher one; e.g.
                    // installed 12 with server "12" shows nothing, while "13" or "11" both show
                    // the dialog.
                    if (!upgradeInfo.get("androidvercode").equals(String.valueOf(currentVersionCode)))
                    {
                        latestVersionName = upgradeInfo.get("androidvername");
                        latestVersionUrl = upgradeInfo.get("androidnewverurl");
                        latestVersionMessage =  upgradeInfo.get("androidnewvermessage");
                        showUpdateDialog();
                    }
                }
            });
        }
    }
    
    protected void showUpdateDialog()
    {
        AlertDialog.Builder dialogbuild = new AlertDialog.Builder(this);
        dialogbuild.setTitle("版本升级");
        // An empty server message falls back to a text built from the version name.
        String displaymsg = latestVersionMessage.equals("") ? "检测到最新版本为V" + latestVersionName + "，请及时更新！" : latestVersionMessage;
        dialogbuild.setMessage(displaymsg);
        dialogbuild.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirming hands the server's download URL to UpdateDownloader.
                new UpdateDownloader(MainActivity.this).startDownload(latestVersionUrl);
                dialog.dismiss();
            }
        });
        dialogbuild.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        // Back presses and outside taps do not close it, so one of the two buttons must be chosen.
        dialogbuild.setCancelable(false);
        dialogbuild.create().show();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ApplicationController.getInstance().dismissProgress();
        ApplicationController.getInstance().cancelAll("CheckAppUpGrade");
    }
    
    @Override
    public Resources getResources()
    {
        // Same default-configuration reset as the other activities, so the font scale stays at its
        // default.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
