/*
 * Handles each alarm broadcast and forwards it to NotificaServer as an action intent, filling a
 * default title and message when those extras are missing or empty. For take_medicine it stamps
 * the current seconds in preferences, checks whether now falls within ten minutes after one of the
 * two scheduled minute-of-day values, and consults the provider key clocktimecache so a slot
 * already recorded for today is skipped. The updated cache string travels in a bundle for
 * NotificaServer to write back.
 */
package com.alvelix.lke.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = null;

        String act = intent.getStringExtra("act");
        String json = intent.getStringExtra("json");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        if (act != null && act.equals("take_medicine"))
        {
            PrefsHelper.putInt(context, "LkeTmpData", "medicine_time", DateUtils.nowSeconds());
            int[] alarmclocktime = intent.getIntArrayExtra("alarmclocktime");
            String clocktime = "noval";

            // Returns early only when the second time is negative and either the array is not two
            // long or the first time is negative.
            if ((alarmclocktime.length != 2 || alarmclocktime[0] < 0) && alarmclocktime[1] < 0) { return; }

            int[] ctime = DateUtils.getNowTime();
            // Combines the two fields from getNowTime as first*60+second, the same minute-of-day
            // encoding AlarmScheduler puts into alarmclocktime; e.g. a slot of 480 matches while
            // nowTime is 480 through 490.
            int nowTime = ctime[0] * 60 + ctime[1];
            int usenotifyindex = -1;
            if (alarmclocktime[0] >= 0 && nowTime >= alarmclocktime[0] && (alarmclocktime[0] + 10) >= nowTime)
            {
                clocktime = getCachedClockTime(alarmclocktime[0]);
                usenotifyindex = alarmclocktime[0];
            }
            else if (alarmclocktime[1] >= 0 && nowTime >= alarmclocktime[1] && (alarmclocktime[1] + 10) >= nowTime)
            {
                clocktime = getCachedClockTime(alarmclocktime[1]);
                usenotifyindex = alarmclocktime[1];
            }
            // Stops when neither window matched, or when getCachedClockTime returned an empty
            // string because the slot is already in today's cache.
            if (usenotifyindex < 0 || clocktime != null && (clocktime.equals("noval") || clocktime.equals(""))) { return; }

            // A null cache, missing or from another day, starts a new string for today; otherwise
            // the slot is appended, e.g. a cache ending "_480_" gains "_1200_".
            if (clocktime == null){ clocktime = DateUtils.getToday() + "_" + usenotifyindex + "_"; }
            else { clocktime += "_" + usenotifyindex + "_"; }
            bundle = new Bundle();
            bundle.putString("take_medicine_cache", clocktime);
        }

        Intent svrIntent = new Intent();
        svrIntent.setAction("com.alvelix.lke.server.NotificaServer");
        svrIntent.putExtra("act", act == null || act.equals("") ? "" : act);
        svrIntent.putExtra("json", json == null || json.equals("") ? "" : json);
        svrIntent.putExtra("title", title == null || title.equals("") ? "示例香港专卖店" : title);
        svrIntent.putExtra("message", message == null || message.equals("") ? "你有1条通知信息" : message);

        if (bundle != null){ svrIntent.putExtra("bundle", bundle); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            svrIntent = new Intent(RequestHelper.resolveServiceIntent(context, svrIntent));
            context.startService(svrIntent);
        }
        else { context.startService(svrIntent); }
    }

    private String getCachedClockTime(int clocktime)
    {
        // Returns "" when today's cache already lists this slot, the cache itself when it is for
        // today but lacks the slot, and null when it is empty, missing or from an earlier day.
        String old = ProviderHelper.getValue(ApplicationController.getInstance().getContext(), "clocktimecache");

        if (old != null && !old.equals(""))
        {
            if (old.startsWith(DateUtils.getToday() + "_"))
            {
                if (old.indexOf("_" + clocktime + "_") > -1)
                {
                    return "";
                }
                else { return old; }
            }
            else { old = null; }
        }
        return old;
    }
}
