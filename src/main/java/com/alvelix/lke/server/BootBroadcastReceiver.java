/*
 * Re-registers the stored alarm after boot and on connectivity changes.
 */
package com.alvelix.lke.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.PrefsHelper;

public class BootBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Alarms do not survive a reboot, so the stored clocktime is scheduled again.
            new AlarmScheduler().startStoredAlarm();
        }
        else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {//网络状态变化时执行
            ApplicationController.getInstance().refreshNetworkState();    //去程序刷新网络

            int medicine_time = PrefsHelper.getInt(context, "LkeTmpData", "medicine_time", -1);
            int nows = DateUtils.nowSeconds();

            // On a connectivity change the alarm is re-registered unless AlarmReceiver's
            // medicine_time stamp is more than 40 and at most 50 seconds old; a missing stamp (-1)
            // always re-registers.
            if (!(medicine_time != -1 && (nows - medicine_time) <= 50 && (nows - medicine_time) > 40))
            {
                new AlarmScheduler().startStoredAlarm();
            }
        }
    }
}
