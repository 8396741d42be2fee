/*
 * Robolectric tests cover medicine reminders. The settings screen stores two "H:MM,flag" parts
 * joined by "|" under "clocktime" and schedules a single alarm whose intent carries both reminders
 * as minutes of the day, with -1 for none. Firing that alarm starts NotificaServer, which posts a
 * notification. Boot and connectivity broadcasts reschedule from the stored key, and the last test
 * checks AlarmScheduler.setAlarm's parsing directly. The helpers read only the first scheduled
 * alarm and reuse CalendarAndChanceTest's tap, on, message and popup.
 */
package com.alvelix.lke;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.server.AlarmScheduler;
import com.alvelix.lke.server.NotificaServer;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medicine reminders: settings screen, scheduling, alarm, notification, boot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The reminder minutes (of the day) the scheduled alarm carries, or null without an alarm. */
    private int[] scheduled() {
        List<ShadowAlarmManager.ScheduledAlarm> list = alarms().getScheduledAlarms();
        // Only the first alarm is read; the last test checks that refusals never leave more than
        // one.
        return list.isEmpty() ? null : shadowOf(list.get(0).operation).getSavedIntent().getIntArrayExtra("alarmclocktime");
    }

    /** Picks a time in the TimePickerPopup now showing and confirms it. */
    private void pick(int hour, int minute) {
        // The time picker is the latest popup, and the wheel indexes are taken as the hour and the
        // minute themselves.
        View picker = CalendarAndChanceTest.popup().getContentView();
        ((WheelView) picker.findViewById(R.id.hourview)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.minuteview)).setCurrentItem(minute);
        picker.findViewById(R.id.submit).performClick();
    }

    @Test
    public void remindersAreStoredScheduledAndNotified() {
        IncreaseboyProActivity a = Robolectric.buildActivity(IncreaseboyProActivity.class).setup().get();
        SlideSwitch first = (SlideSwitch) a.findViewById(R.id.alarmonoff1);
        int[] now = DateUtils.getNowTime();
        a.findViewById(R.id.alarmtime1).performClick();
        pick(now[0], now[1]);
        // Minutes below 10 are zero-padded and hours are not, so seven past nine gives "9:07".
        String time = now[0] + ":" + (now[1] < 10 ? "0" : "") + now[1];
        // The first reminder is on with its time, and the second is empty and off.
        assertEquals(time + ",1|,0", ProviderHelper.getValue(a, "clocktime"));
        assertEquals(time, ((TextView) a.findViewById(R.id.alarmtime1)).getText().toString());
        assertTrue(CalendarAndChanceTest.on(first));
        // The first reminder is 60 × hour + minute, so 9:15 gives 555; the unset second one is -1.
        assertArrayEquals(new int[]{now[0] * 60 + now[1], -1}, scheduled());

        // The second reminder is under an hour from the first: refused, nothing changes.
        CalendarAndChanceTest.tap(a.findViewById(R.id.alarmonoff2));
        // Same hour, minute shifted 30 either way: 9:40 pairs with 9:10, 30 minutes apart.
        pick(now[0], (now[1] + 30) % 60);
        assertEquals("两次提醒时间需间隔一小时以上", CalendarAndChanceTest.message());
        assertEquals(time + ",1|,0", ProviderHelper.getValue(a, "clocktime"));
        assertFalse(CalendarAndChanceTest.on((SlideSwitch) a.findViewById(R.id.alarmonoff2)));

        // The alarm goes off within its ten minutes: the receiver starts the service, which posts.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificaServer.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created and
        // started by hand with the captured intent.
        Robolectric.buildService(NotificaServer.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.waitFor(() -> nm.getActiveNotifications().length > 0)
                || AppTestSupport.waitFor(() -> nm.getActiveNotifications().length > 0));
        // Id 2 is the id the service posts the reminder under.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("药盒闹钟", shadowOf(n).getContentTitle().toString());
        assertEquals("示例专卖店：要开始服用示例哦", shadowOf(n).getContentText().toString());
        // The same reminder repeats every 50 s: once notified, it is not notified again.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Both off: the alarm is cancelled and the key cleared.
        CalendarAndChanceTest.tap(first);
        // With the only enabled reminder turned off, both are off, so the key is removed rather
        // than rewritten.
        assertNull(ProviderHelper.getValue(a, "clocktime"));
        assertNull(scheduled());
        assertFalse(CalendarAndChanceTest.on(first));
        assertEquals("", ((TextView) a.findViewById(R.id.alarmtime1)).getText().toString());
    }

    @Test
    public void bootAndNetworkChangeRescheduleStoredReminders() {
        // 7:30 and 21:05 become 450 and 1265 minutes.
        ProviderHelper.putValue(app, "clocktime", "7:30,1|21:05,1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{450, 1265}, scheduled());

        // Cancelling first shows that the connectivity broadcast schedules anew rather than
        // leaving the boot alarm in place.
        new AlarmScheduler().cancelAlarm(true);
        assertNull(scheduled());
        // The first reminder is empty and off, and the second is 6:00, or 360.
        ProviderHelper.putValue(app, "clocktime", ",0|6:00,1");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{-1, 360}, scheduled());
    }

    @Test
    public void reminderTimeParsing() {
        AlarmScheduler scheduler = new AlarmScheduler();
        // Accepted forms: one time alone, or two "H:M,on" parts; an empty reminder is skipped.
        assertTrue(scheduler.setAlarm("8:05", null));
        assertArrayEquals(new int[]{485, -1}, scheduled());
        // Spaces around the times are tolerated.
        assertTrue(scheduler.setAlarm(" 8:00 ,1| 9:00,1", null));
        assertArrayEquals(new int[]{480, 540}, scheduled());
        // A reminder switched off is skipped though it has a time; one on without a time too.
        assertTrue(scheduler.setAlarm("8:00,0|9:00,1", null));
        assertArrayEquals(new int[]{-1, 540}, scheduled());
        assertTrue(scheduler.setAlarm("7:00,1|,1", null));
        assertArrayEquals(new int[]{420, -1}, scheduled());
        assertTrue(scheduler.setAlarm(",0|23:59,1", null));
        assertArrayEquals(new int[]{-1, 1439}, scheduled());
        assertTrue(scheduler.setAlarm("23:00,1|,0", null));
        assertArrayEquals(new int[]{1380, -1}, scheduled());
        // Under an hour apart, out of range, or unreadable: refused, the last alarm stays.
        assertFalse(scheduler.setAlarm("8:00,1|8:59,1", null));
        // Hour 24 and minute 60 are out of range; ",0|,0" and "8:00,0|,0" leave no enabled
        // reminder.
        assertFalse(scheduler.setAlarm("24:00", null));
        assertFalse(scheduler.setAlarm("7:60,1|,0", null));
        assertFalse(scheduler.setAlarm(",0|,0", null));
        assertFalse(scheduler.setAlarm("8:00,0|,0", null));
        assertFalse(scheduler.setAlarm("8:x0,1|9:00,1", null));
        assertFalse(scheduler.setAlarm("later", null));
        // Every refusal kept the 23:00 alarm set before it and added none.
        assertArrayEquals(new int[]{1380, -1}, scheduled());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }
}
