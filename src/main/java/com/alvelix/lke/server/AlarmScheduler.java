/*
 * Schedules and cancels the repeating alarm that drives AlarmReceiver's take_medicine path.
 * setAlarm parses a clock string into up to two checked times, encodes them as minutes of day with
 * -1 for an unused slot, and registers a broadcast PendingIntent that first fires at once and then
 * repeats at a 50000 ms interval. startStoredAlarm feeds it the provider value clocktime, and
 * cancelAlarm rebuilds a matching PendingIntent to remove it.
 */
package com.alvelix.lke.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

/*
 * 闹钟服务 工具类
 */
public class AlarmScheduler {
	public boolean startStoredAlarm() {
		String clocktime = ProviderHelper.getValue(ApplicationController
				.getInstance().getContext(), "clocktime");
        RequestHelper.writeLog("AlarmClockServiceBoot", "bootstartAlarmClock clocktime="
                + clocktime + "=");
        // A null or empty stored value leaves any existing alarm untouched and reports false.
        if (clocktime != null && !clocktime.equals("")){ return setAlarm(clocktime, null); }

        return false;
    }

    public boolean setAlarm(String clocktime, Intent intent)
    {
        // Each row holds hour, minute and a flag that is 1 only for an enabled, in-range time;
        // rows stay all zero when the string has the wrong shape.
        int[][] ctime = {{0, 0, 0}, {0, 0, 0}};

        int dpos = clocktime.indexOf(",");

        // A comma or pipe selects the two-slot form "HH:MM,1|HH:MM,1", where a slot counts only
        // when its second field is "1"; anything else is read as a single "HH:MM".
        if (dpos > -1 || clocktime.indexOf("|") > -1)
        {
            String[] cstr = clocktime.split("\\|");
            if (cstr.length == 2)
            {
                String[] c0 = cstr[0].split(",");
                String[] c1 = cstr[1].split(",");

                if (c0.length == 2 && c1.length == 2)
                {
                    try
                    {
                        if (!c0[0].trim().equals("") && c0[1].trim().equals("1"))
                        {
                            String[] ct = c0[0].trim().split(":");
                            ctime[0][0] = Integer.valueOf(ct[0].trim());
                            ctime[0][1] = Integer.valueOf(ct[1].trim());
                            ctime[0][2] = ctime[0][0] >= 0 && ctime[0][0] < 24 && ctime[0][1] >= 0 && ctime[0][1] < 60 ? 1 : 0;
                        }
                        if (!c1[0].trim().equals("") && c1[1].trim().equals("1"))
                        {
                            String[] ct1 = c1[0].trim().split(":");
                            ctime[1][0] = Integer.valueOf(ct1[0].trim());
                            ctime[1][1] = Integer.valueOf(ct1[1].trim());
                            ctime[1][2] = ctime[1][0] >= 0 && ctime[1][0] < 24 && ctime[1][1] >= 0 && ctime[1][1] < 60 ? 1 : 0;
                        }
                        if (ctime[0][2] == 1 && ctime[1][2] == 1)
                        {
                            // Two enabled times less than an hour apart cancel each other, so
                            // "08:00,1|08:30,1" (480 against 510 minutes) ends with both flags 0
                            // and the method returns false.
                            if (Math.abs((ctime[0][0] * 60 + ctime[0][1]) - (ctime[1][0] * 60 + ctime[1][1])) < 60)
                            {
                                ctime[0][2] = 0; ctime[1][2] = 0;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        RequestHelper.writeLog("AlarmClockService", "startAlarmClock try int mas err ct=" + clocktime + "=");
                        return false;
                    }
                }
            }
        }
        else
        {
            // A missing colon or a non-numeric part throws inside the try and is logged as a false
            // result.
            String[] ct = clocktime.split(":");
            try
            {
                ctime[0][0] = Integer.valueOf(ct[0].trim());
                ctime[0][1] = Integer.valueOf(ct[1].trim());
                ctime[0][2] = ctime[0][0] >= 0 && ctime[0][0] < 24 && ctime[0][1] >= 0 && ctime[0][1] < 60 ? 1 : 0;
            }
            catch (Exception e)
            {
                RequestHelper.writeLog("AlarmClockService", "startAlarmClock try int err ct=" + clocktime + "=");
                return false;
            }
        }

        if (ctime[0][2] == 1 || ctime[1][2] == 1)
        {
            AlarmManager am;
            PendingIntent pi;

            Context context = ApplicationController.getInstance().getContext();
            if(intent==null){ intent = new Intent(context, AlarmReceiver.class); }
            intent.putExtra("act", "take_medicine");
            intent.putExtra("title", "药盒闹钟");
            intent.putExtra("message", "示例专卖店：要开始服用示例哦");

            // Example: 08:00 and 20:00, both enabled, give {480, 1200}; a disabled slot is sent as
            // -1.
            intent.putExtra("alarmclocktime", new int[]{ctime[0][2] == 1 ? ctime[0][0] * 60 + ctime[0][1] : -1, ctime[1][2] == 1 ? ctime[1][0] * 60 + ctime[1][1] : -1});

            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of an earlier matching
            // PendingIntent, so repeated calls keep a single alarm.
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // A trigger time of 0 lies in the past, so the first broadcast fires at once.
            am.setRepeating(AlarmManager.RTC_WAKEUP, 0, 50000, pi);
        }
        else { return false; }

        return true;
    }

    public boolean cancelAlarm(boolean forcecancel)
    {
        Context context = ApplicationController.getInstance().getContext();
        if (forcecancel || ProviderHelper.hasKey(context, "clocktime") )
        {
            // Extras are not part of PendingIntent matching, so this bare intent finds the one
            // setAlarm registered with the default AlarmReceiver intent.
            Intent intent = new Intent(ApplicationController.getInstance().getContext(), AlarmReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(ApplicationController.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            am.cancel(pi);

            return true;
        }

        return false;
    }
}
