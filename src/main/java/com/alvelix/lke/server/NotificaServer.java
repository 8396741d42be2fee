/*
 * Runs as a started service that turns forwarded intents into a system notification. Each start
 * spawns a thread that waits five seconds, builds the notification from the act, title and message
 * extras, and then stops that start id. The act chooses the launch extras and a request code used
 * both for the PendingIntent and as the notification id, so a newer notification of the same act
 * replaces the older one. For take_medicine it also stores the bundled cache string under
 * clocktimecache, which AlarmReceiver reads to skip slots already handled today.
 */
package com.alvelix.lke.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.MainActivity;
import com.alvelix.lke.R;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificaServer extends Service
{
	@Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public void onDestroy()
    {
        Log.i("NotificaServerLog", "CrmService--->onDestroy");
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Any exception while building the notification is printed and swallowed, so
                    // stopSelf still runs.
                    Thread.sleep(5000); showNotification(intent);
                }
                catch(Exception ex) { ex.printStackTrace(); }
                stopSelf(startId);
            }
        }).start();
        // Returns the base Service result at once; the notification work continues on the
        // background thread.
        return super.onStartCommand(intent, flags, startId);
    }

    public void showNotification(Intent requestIntent)
    {
        String act=requestIntent.getStringExtra("act");
        String json=requestIntent.getStringExtra("json");

        // Intents without an act produce no notification.
        if(act==null||act.equals("")){ Log.i("NotificaServerLog", "act=null"); return; }

        Intent launchIntent = null;
        if(act.equals("take_medicine"))
        {
            Bundle bundle = requestIntent.getBundleExtra("bundle");

            if (bundle == null)
            {
                RequestHelper.writeLog("NotificaServer", "take_medicine Bundle bundle = null");
                return;
            }
            String valbundle = bundle.getString("take_medicine_cache");

            if (valbundle == null || valbundle.equals(""))
            {
                RequestHelper.writeLog("NotificaServer", "take_medicine Bundle bundle.getString(take_medicine_cache) = nullorempty");
                return;
            }
            // The cache is written before the notification is posted; a failed write is only
            // logged and the notification still appears.
            if (!ProviderHelper.putValue(ApplicationController.getInstance().getContext(), "clocktimecache", valbundle)) { RequestHelper.writeLog("NotificaServer", "create clocktimecache err"); }

            launchIntent = new Intent(this, MainActivity.class);
        }
        else if(act.equals("umeng"))
        {
            if(!json.equals(""))
            {
                // A json value of exactly "notification" forwards the separate type and cont
                // extras instead of parsing JSON.
                if(json.equals("notification")) //应用在系统后台时
                {
                    launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.putExtra("umengjson",json);
                    launchIntent.putExtra("umengjson_type",requestIntent.getStringExtra("type"));
                    launchIntent.putExtra("umengjson_cont",requestIntent.getStringExtra("cont"));
                }
                else
                {
                    boolean forwardsJson = false;
                    try
                    {
                        JSONObject jsonObject=new JSONObject(json);
                        // Only type url or goods, or type appage with one of the four listed cont
                        // values, forwards the raw json; invalid JSON or a missing key throws
                        // JSONException and clears the flag.
                        if(jsonObject.getString("type").equals("url")||jsonObject.getString("type").equals("goods")||
                                (jsonObject.getString("type").equals("appage")&&(jsonObject.getString("cont").equals("sitemailist")||jsonObject.getString("cont").equals("resliblist")||jsonObject.getString("cont").equals("orderlist")||jsonObject.getString("cont").equals("onlymessage"))))
                        {
                            forwardsJson = true;
                        }
                        else { forwardsJson = false; }
                    }
                    catch(JSONException ex){ forwardsJson=false; }
                    launchIntent = new Intent(this, MainActivity.class);
                    if(forwardsJson) { launchIntent.putExtra("umengjson", json); }
                }
            }
            else { launchIntent = new Intent(this, MainActivity.class); }
        }
        else { launchIntent = new Intent(this, MainActivity.class); }

        // The explicit component sends the launch to MainActivity in com.alvelix.lke whatever
        // class launchIntent was created with.
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName("com.alvelix.lke", "com.alvelix.lke.MainActivity"));
        // Default 1 covers any other act; take_medicine gets 2 and umeng 3, so their notification
        // ids and PendingIntents stay apart.
        int requestCode=1;
        switch (act)
        {
            case "take_medicine":
                requestCode = 2;
                break;
            case "umeng":
                requestCode = 3;
                break;
        }
        // FLAG_UPDATE_CURRENT lets the latest extras replace those of an earlier PendingIntent
        // with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setTicker("示例香港专卖店");
        mBuilder.setContentTitle(requestIntent.getStringExtra("title"));
        mBuilder.setContentText(requestIntent.getStringExtra("message"));
        mBuilder.setContentIntent(contentIntent);//设置事件监听
        // Lollipop and later get a full-screen intent, the message category and the white small
        // icon.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            mBuilder.setContentText(requestIntent.getStringExtra("message"));
            mBuilder.setFullScreenIntent(contentIntent, true);
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            mBuilder.setSmallIcon(R.drawable.icon_small_white);// 设置notification小ICON
        }
        else
        {
            mBuilder.setSmallIcon(R.drawable.icon_small);//notification小ICON
            mBuilder.setContentText(requestIntent.getStringExtra("message"));
        }

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
        mBuilder.setWhen(System.currentTimeMillis());

        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setAutoCancel(true);
        // Pattern in ms: start at once, vibrate 100, pause 500, vibrate 100.
        mBuilder.setVibrate(new long[] { 0, 100, 500, 100 });
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS| Notification.DEFAULT_SOUND);// 设置同时提供声音和lights

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // Before Jelly Bean the builder's older getNotification call produces the Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification = mBuilder.build(); }
        else { notification = mBuilder.getNotification(); }
        notificationManager.notify(requestCode, notification);
    }
}
