/*
 * Static helpers for the stored cycle record and the boy-chance settings, both kept through
 * ProviderHelper as comma-joined text. calcOvulationDays and the calendar builders use Calendars
 * set to local midnight by toCalendar, and they step forward from the recorded start by whole
 * cycle lengths. buildEvents walks one cycle at a time, and addDays keeps only the days that fall
 * inside the grid range. The array returned by loadSettings is what calcChanceScore reads to add
 * per-day weights taken from a JSON object.
 */
package com.alvelix.lke.util;

import android.app.Activity;
import android.text.TextUtils;

import com.alvelix.lke.ApplicationController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 周期计算: 记录保存、排卵日、日历标记、生男几率设置
 */
public class CycleCalculator {

    private static final String SETTINGS_KEY = "boysettings";

    public static boolean saveRecordText(Activity activity, String text) {
        // Returns whatever ProviderHelper reports for the write.
        return ProviderHelper.putValue(activity, ApplicationController.getInstance().getStartDataKey(), text);
    }

    public static boolean saveRecordFromArray(Activity activity, String[] fields) {
        return saveRecordText(activity, TextUtils.join(",", fields));
    }

    /**
     * 今天所在周期的排卵日及下一周期的排卵日(当天零点的秒数)
     */
    public static Integer[] calcOvulationDays(Activity activity, String[] fields) {
        // fields[3] is the cycle length and fields[4] the recorded start date.
        int[] s = DateUtils.splitDate(fields[4]);
        int cycle = Integer.parseInt(fields[3]);
        Calendar c = toCalendar(s[0], s[1], s[2]);
        int[] t = DateUtils.getNowDateParts();
        // Days from the recorded start to today.
        int days = daysBetween(c, toCalendar(t[0], t[1], t[2]));
        // 排卵日为下次经期开始前14天
        c.add(Calendar.DAY_OF_MONTH, (days / cycle + 1) * cycle - 14);
        // Epoch seconds of that midnight, narrowed to int.
        Integer first = (int) (c.getTimeInMillis() / 1000);
        // The second value is the same day one cycle later.
        c.add(Calendar.DAY_OF_MONTH, cycle);
        return new Integer[] { first, (int) (c.getTimeInMillis() / 1000) };
    }

    /**
     * 指定月份日历格中的预测经期("perioday")和排卵期("ovulationday")
     */
    public static HashMap<String, ArrayList> buildCalendarEvents(Activity activity, int startYear, int startMonth,
            int startDay, int cycleDays, int periodDays, int year, int month) {
        Calendar from = gridStart(year, month);
        Calendar to = gridStart(year, month);
        // From the first cell to the 42nd cell inclusive: six rows of seven days.
        to.add(Calendar.DAY_OF_MONTH, 41);
        return buildEvents(toCalendar(startYear, startMonth, startDay), cycleDays, periodDays, from, to);
    }

    /**
     * 本月前5个月到后6个月的日历格
     */
    public static HashMap<String, ArrayList> buildCalendarEventsForRecord(Activity activity, CycleRecord record) {
        int[] now = DateUtils.getNowDateParts();
        int[] first = DateUtils.shiftMonthsBack(now[0], now[1], 1, 5);
        int[] last = DateUtils.shiftMonthsForward(now[0], now[1], 1, 6);
        // The range ends at the last cell of the grid six months ahead and starts at the first
        // cell of the grid five months back.
        Calendar to = gridStart(last[0], last[1]);
        to.add(Calendar.DAY_OF_MONTH, 41);
        int[] s = DateUtils.splitDate(record.getDateText());
        return buildEvents(toCalendar(s[0], s[1], s[2]), record.getCycleDays(), record.getPeriodDays(),
                gridStart(first[0], first[1]), to);
    }

    private static HashMap<String, ArrayList> buildEvents(Calendar cycleStart, int cycleDays, int periodDays,
            Calendar from, Calendar to) {
        ArrayList periods = new ArrayList();
        ArrayList ovulations = new ArrayList();
        // The Calendar passed in is advanced in place. Cycles before the range are still walked,
        // but addDays drops their days; when the start lies after the range, both lists stay
        // empty.
        for (int k = 0; !cycleStart.after(to); k++) {
            // 记录的经期之后的每个周期为预测经期
            if (k > 0) {
                addDays(periods, cycleStart, periodDays, from, to);
            }
            // 排卵日前5天到后4天
            Calendar w = (Calendar) cycleStart.clone();
            // cycleDays-19 is 5 days before the ovulation day (cycleDays-14); with cycle 28 the
            // window covers days 9 to 18 after the start.
            w.add(Calendar.DAY_OF_MONTH, cycleDays - 19);
            addDays(ovulations, w, 10, from, to);
            cycleStart.add(Calendar.DAY_OF_MONTH, cycleDays);
        }
        HashMap<String, ArrayList> map = new HashMap<String, ArrayList>();
        map.put("perioday", periods);
        map.put("ovulationday", ovulations);
        return map;
    }

    private static void addDays(ArrayList list, Calendar begin, int count, Calendar from, Calendar to) {
        Calendar d = (Calendar) begin.clone();
        for (int i = 0; i < count; i++) {
            // Both ends are inclusive.
            if (!d.before(from) && !d.after(to)) {
                // Year-month-day with no zero padding, with the month shifted back to 1-based.
                list.add(d.get(Calendar.YEAR) + "-" + (d.get(Calendar.MONTH) + 1) + "-" + d.get(Calendar.DAY_OF_MONTH));
            }
            d.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    // 日历第一格: 月初前的上月日期,月初为周日时整行
    private static Calendar gridStart(int year, int month) {
        Calendar c = toCalendar(year, month, 1);
        int w = c.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK is 1 for Sunday, so the grid always starts on a Sunday; a month starting on
        // Wednesday (4) steps back 3 days, and one starting on Sunday a full 7.
        c.add(Calendar.DAY_OF_MONTH, w == 0 ? -7 : -w);
        return c;
    }

    private static Calendar toCalendar(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the time-of-day fields, so every Calendar sits at midnight and differences
        // come out in whole days.
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    private static int daysBetween(Calendar a, Calendar b) {
        // Rounding absorbs the 23- or 25-hour days at daylight-saving changes.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    private static long daysSince(long seconds) {
        // Both values are treated as seconds, at 86400 per day.
        return Math.round((DateUtils.getToday() - seconds) / 86400.0);
    }

    /**
     * [0]六十天服药 [1]开始服药时间 [2]绿胶 [3]体位
     */
    public static String[] loadSettings(Activity activity) {
        String value = ProviderHelper.getValue(activity, SETTINGS_KEY);
        if (value != null) {
            String[] settings = value.split(",");
            if (settings.length == 4) {
                return settings;
            }
        }
        // A missing value or a wrong field count turns every option off.
        return new String[] { "0", "0", "0", "0" };
    }

    public static void saveSettings(Activity activity, String[] settings) {
        ProviderHelper.putValue(activity, SETTINGS_KEY, TextUtils.join(",", settings));
    }

    public static double calcChanceScore(Activity activity, String[] settings, JSONObject day) throws JSONException {
        if (settings == null) {
            settings = loadSettings(activity);
        }
        double score = day.getDouble("base");
        if (settings[0].equals("1")) {
            // A start time shorter than 10 digits counts as not started. Example: medicine weight
            // 6 after 30 days adds 6*30/60 = 3.0; from 60 days on the full 6 is added.
            long taken = settings[1].length() >= 10 ? daysSince(Long.parseLong(settings[1])) : 0;
            score += day.getDouble("medicine") * Math.min(taken, 60) / 60.0;
        }
        if (settings[2].equals("1")) {
            score += day.getDouble("gel");
        }
        if (settings[3].equals("1")) {
            score += day.getDouble("position");
        }
        // Rounds to one decimal: 12.34 becomes 123.4, then 123, then 12.3.
        return Math.round(score * 10) / 10.0;
    }

    public static String buildStatusMessage(String separator, long startSeconds) {
        long n = daysSince(startSeconds);
        // From day 60 on, the completion message is shown.
        if (n >= 60) {
            return "已服用" + n + "天" + separator + "已坚持服用60天,可以备孕啦！";
        }
        // For example, day 45 reports 15 days left.
        return "已服用" + n + "天" + separator + "再坚持服用" + (60 - n) + "天就能备孕啦！";
    }
}
