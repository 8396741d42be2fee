/*
 * Robolectric tests open the main pager activity on its calendar tab (1) and its boy-chance tab
 * (2), and also call CycleCalculator directly on fixed and relative dates. Static helpers build
 * dates as day offsets from today and format them as unpadded "Y-M-D" keys, which the tests
 * compare with day cells and with the stored record. Tests seed that record through ProviderHelper
 * and drive slide switches, reading each switch's outcome back from the latest dialog or popup.
 * The calendar tests call openCalendar first, because it sets the pager field that cell and select
 * search. RemindersTest reuses tap, on, message and popup.
 */
package com.alvelix.lke;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvelix.lke.controlview.CalendarView;
import com.alvelix.lke.controlview.DayCell;
import com.alvelix.lke.controlview.DayCellView;
import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.CycleRecord;
import com.alvelix.lke.util.CycleState;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.view.PeriodOvulationPager;
import com.alvelix.order.adapter.RefreshablePagerAdapter;
import com.alvelix.lke.widget.WheelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar page (tab 1), its pre-API-11 twin, the boy-chance page (tab 2) and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndChanceTest {

    private Activity activity;
    /**
     * The month pager inside the calendar tab, set by openCalendar; cell and select search it, so
     * both need openCalendar to have run first.
     */
    private ViewPager pager;

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    static Calendar day(int offset) {
        // Today plus offset days at the current time of day; Calendar.add rolls over month and
        // year ends, so a large negative offset lands in an earlier month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    static String key(Calendar c) {
        // The month is 1-based and neither month nor day is zero-padded, so 5 March 2024 gives
        // "2024-3-5", the form the assertions compare against cell dates and the stored record by
        // equals.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    static int secs(Calendar c) {
        // Epoch seconds of local midnight on c's date: clear() drops every time field before the
        // date is set, so two Calendars on the same day give the same value, whatever their time
        // of day.
        Calendar d = Calendar.getInstance();
        d.clear();
        d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return (int) (d.getTimeInMillis() / 1000);
    }

    static int month(Calendar c) {
        // A running month count with a 0-based month, so differences are month distances: March
        // 2024 is 24290 and December 2023 is 24287, three months apart.
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Saves a cycle record the way registration does: saveDate,age,periodDays,cycleDays,startDate. */
    static void saveRecord(int periodDays, int cycleDays, int startOffset) {
        // The save date is today and the age is fixed at 28; for example, saveRecord(5, 30, -20)
        // run on 2024-4-21 stores "2024-4-21,28,5,30,2024-4-1".
        ProviderHelper.putValue(RuntimeEnvironment.getApplication(), "startdata",
                key(day(0)) + ",28," + periodDays + "," + cycleDays + "," + key(day(startOffset)));
    }

    static String record() {
        return ProviderHelper.getValue(RuntimeEnvironment.getApplication(), "startdata");
    }

    static void tap(View slideSwitch) {
        // The tests rely on a lone ACTION_UP at (0,0), with no ACTION_DOWN before it, being taken
        // by the switch as a tap.
        slideSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The switch's state once its slide animation (status 2) has ended. */
    static boolean on(SlideSwitch s) {
        AppTestSupport.settle(150);
        // The result of waitFor is ignored, so if the slide has not ended the current getStatus is
        // returned anyway.
        AppTestSupport.waitFor(() -> (int) ReflectionHelpers.getField(s, "status") != 2);
        return s.getStatus();
    }

    /** The message of the dialog now showing (closed after reading), or null. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at; once an earlier call has dismissed it, the next
        // call returns null, which the tests use to assert that a save raised no warning.
        if (d == null || !d.isShowing()) {
            return null;
        }
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // Dismissing the dialog makes each message count once, so a later call cannot read the
        // same dialog again.
        d.dismiss();
        return text;
    }

    static PopupWindow popup() {
        // The most recent PopupWindow shown anywhere in the application; a picker opened from
        // inside another popup becomes the latest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> test) {
        // A depth-first search in pre-order: the root is tested before its children, children in
        // index order, and the first match wins; it returns null when nothing matches.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The day's cell in its own month on the calendar pager, once built. */
    private DayCell cell(Calendar d) {
        // isInMonth excludes the neighbouring-month days that a month grid also shows, so each
        // date matches at most one cell; the result is null while the page is still being built.
        return find(pager, DayCell.class, c -> c.getDayInfo().isInMonth() && c.getDayInfo().toDateString().equals(key(d)));
    }

    /** Swipes month by month to the day's page (page 5 is this month) and taps the day. */
    private DayCell select(Calendar d) {
        // Page 5 holds the current month, so a day two months back gives page 3 and a day one
        // month ahead gives page 6.
        int page = 5 + month(d) - month(day(0));
        while (pager.getCurrentItem() != page) {
            int step = page > pager.getCurrentItem() ? 1 : -1;
            // Moves one page per step without smooth scrolling.
            pager.setCurrentItem(pager.getCurrentItem() + step, false);
            // As a user's swipes, the next swipe waits until the page beyond has been built.
            int beyond = month(day(0)) + pager.getCurrentItem() + step - 5;
            // beyond is the month count of the page past the new current one, in the direction of
            // travel; the wait ends when a CalendarView with that year and month (getYm's month is
            // 1-based, hence the -1) holds a day cell, and no wait is needed on the final step.
            assertTrue(pager.getCurrentItem() == page || AppTestSupport.waitFor(() -> find(pager, CalendarView.class,
                    v -> v.getYm()[0] * 12 + v.getYm()[1] - 1 == beyond && find(v, DayCell.class, c -> true) != null) != null));
        }
        // The target page may still be filling its cells, so the lookup waits first; the cell is
        // returned so callers can read its state after the click.
        assertTrue(AppTestSupport.waitFor(() -> cell(d) != null));
        DayCell c = cell(d);
        c.performClick();
        return c;
    }

    private MainActivityPager openCalendar() {
        // Position 1 opens the outer pager on the calendar tab.
        MainActivityPager a = Robolectric.buildActivity(MainActivityPager.class,
                new Intent().putExtra("Position", 1)).setup().get();
        activity = a;
        pager = (ViewPager) a.findViewById(R.id.calendarpager);
        // Offsets of 27 days back and ahead fall in this month or an adjacent one, so the wait
        // covers the pages that the mark loop and the first selects use.
        assertTrue(AppTestSupport.waitFor(() -> pager.getVisibility() == View.VISIBLE && cell(day(27)) != null
                && cell(day(-27)) != null));
        return a;
    }

    @Test
    public void calendarPageShowsMarksSelectsDaysAndLinksToRegistration() {
        // Period of 5 days, cycle of 30, started 20 days ago: this period covers days -20..-16,
        // the next starts at day 10 (covering 10..14), and each ovulation is 14 days before a
        // start, at days -4 and 26.
        saveRecord(5, 30, -20);
        MainActivityPager a = openCalendar();
        // The outer tab pager is on page 1, and the month pager is on page 5, this month.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(5, pager.getCurrentItem());
        assertEquals(day(0).get(Calendar.YEAR) + "年" + (day(0).get(Calendar.MONTH) + 1) + "月",
                ((TextView) a.findViewById(R.id.bartitle)).getText().toString());
        // This cycle's ovulation (day -4) passed more than two days ago: the next one (day 26) is shown.
        assertEquals(String.valueOf(day(26).get(Calendar.DAY_OF_MONTH)),
                ((TextView) a.findViewById(R.id.ovulationday)).getText().toString());
        // Expected marks: red on the recorded period, pink on the forecast period 10..14, violet
        // only on the ovulation day shown (26), and light violet from five days before to four
        // after each ovulation, giving -9..0 and 21..30, cut at 27 here.
        for (int i = -27; i <= 27; i++) {
            CycleState s = cell(day(i)).getDayInfo();
            String at = "day " + i;
            assertEquals(at, i >= -20 && i <= -16, s.hasRedMark());
            assertEquals(at, i >= 10 && i <= 14, s.hasPinkMark());
            assertEquals(at, i == 26, s.hasVioletMark());
            assertEquals(at, i >= -9 && i <= 0 || i >= 21, s.hasLightVioletMark());
            assertEquals(at, i == -20, s.isStartDay());
            assertEquals(at, i == -16, s.isEndDay());
        }
        SlideSwitch start = (SlideSwitch) a.findViewById(R.id.ovulationbeginonoff);
        SlideSwitch end = (SlideSwitch) a.findViewById(R.id.ovulationendonoff);
        // Selecting the recorded start day checks it and shows the start switch on and the end
        // switch off; selecting the end day reverses both.
        assertTrue(select(day(-20)).getDayInfo().isChecked());
        assertTrue(on(start));
        assertFalse(on(end));
        select(day(-16));
        assertFalse(on(start));
        assertTrue(on(end));
        // Day 2 is in the future, so a notice replaces the row of switches.
        select(day(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nosetfutureday).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.onofflayout).getVisibility());

        // The link to registration passes this page's comefrom value; the started activity is then
        // built from that intent, so setup runs with it.
        a.findViewById(R.id.tomidoy).performClick();
        Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(RegMenstruationActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("WomanCalendarPager", reg.getStringExtra("comefrom"));
        Robolectric.buildActivity(RegMenstruationActivity.class, reg).setup();
    }

    @Test
    public void calendarMarksTodayOnlyInItsOwnMonth() {
        // CalendarView is built and refreshed directly, with empty period and fertile lists, so
        // only the date notes matter here.
        Activity a = Robolectric.buildActivity(MainActivity.class).get();
        CalendarView month = new CalendarView(a, 0, ApplicationController.getInstance().getDensityDpi(a), null);
        HashMap<String, ArrayList> events = new HashMap<>();
        events.put("perioday", new ArrayList());
        events.put("ovulationday", new ArrayList());
        // Today 1 April 2024: the April grid ends with 1 to 11 May.
        month.refresh(2024, 4, 1, 2024, 4, "2024-4-1", events, new ArrayList());
        // Both cells fall on day 1 of a month, and only the April one, whose full date equals the
        // today argument, gets the today note, so the match is on the whole date rather than the
        // day number.
        assertEquals("今", find(month, DayCell.class, c -> c.getDayInfo().toDateString().equals("2024-4-1")).getDayInfo().getNote());
        assertEquals("1", find(month, DayCell.class, c -> c.getDayInfo().toDateString().equals("2024-5-1")).getDayInfo().getNote());
    }

    @Test
    public void periodStartAndEndSwitchChecks() {
        saveRecord(5, 30, -20);
        MainActivityPager a = openCalendar();
        SlideSwitch start = (SlideSwitch) a.findViewById(R.id.ovulationbeginonoff);
        SlideSwitch end = (SlideSwitch) a.findViewById(R.id.ovulationendonoff);
        // No day is selected yet, so tapping the start switch only raises a dialog asking for a
        // day.
        tap(start);
        assertEquals("请先选择哪天", message());
        select(day(-20));
        // Each of these guarded taps raises a dialog: restarting on the start day, ending on the
        // start day, ending on the end day, ending before the start, and ending on day -3, which
        // makes an 18-day period with 18 + 14 > 30.
        tap(start);
        assertEquals("已设置为开始的不能取消\n\n您可以选择其它天开始经期", message());
        tap(end);
        assertEquals("经期的开始时间与结束时间不可能同一天", message());
        select(day(-16));
        tap(end);
        assertEquals("不能取消经期结束,您可以设置其它天为结束", message());
        select(day(-21));
        tap(end);
        assertEquals("经期结束时间不可能在经期开始时间前", message());
        select(day(-3));
        tap(end);
        assertEquals("周期小于经期加14天,计算结果可能不准确", message());
        // The record is kept as it stands after the warning, so the last assertion can show that
        // later saves changed it.
        String saved = record();

        // Ending on day -18 is accepted without a dialog: days -20..-18 make a 3-day period, so
        // only the period field changes, to 3.
        select(day(-18));
        tap(end);
        assertNull(message());
        assertEquals(key(day(0)) + ",28,3,30," + key(day(-20)), record());
        // The reload clears every day's selection; its end selects the saved day again.
        assertTrue(AppTestSupport.waitFor(() -> cell(day(-18)).getDayInfo().isEndDay() && cell(day(-18)).getDayInfo().isChecked()));
        // Each load shows this month's page again.
        assertEquals(5, pager.getCurrentItem());
        // After the period is shortened, day -16 is no longer marked red.
        assertFalse(cell(day(-16)).getDayInfo().hasRedMark());

        // Moving the start to day -5 keeps the period of 3 and the cycle of 30 and replaces only
        // the start date.
        select(day(-5));
        tap(start);
        assertNull(message());
        assertEquals(key(day(0)) + ",28,3,30," + key(day(-5)), record());
        assertTrue(AppTestSupport.waitFor(() -> start.isEnabled() && cell(day(-5)).getDayInfo().isStartDay()
                && cell(day(-5)).getDayInfo().isChecked()));
        // Ovulation follows the new start: -5 + 30 - 14 gives day 11.
        assertEquals(String.valueOf(day(11).get(Calendar.DAY_OF_MONTH)),
                ((TextView) a.findViewById(R.id.ovulationday)).getText().toString());

        // Day -101 is more than 100 days back, so a start there is refused and the record still
        // starts at day -5.
        select(day(-101));
        tap(start);
        assertEquals("经期开始时间不可能大于当前时间或100天前吧?", message());
        assertEquals(key(day(0)) + ",28,3,30," + key(day(-5)), record());
        assertFalse(saved.equals(record()));
    }

    @Test
    public void monthPagerDetachesTheDroppedPageOnRefresh() {
        // The month pager's adapter, on a list that loses its first page before a refresh.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager months = new ViewPager(a);
        a.setContentView(months);
        List<View> views = new ArrayList<View>(Arrays.asList(new View(a), new View(a), new View(a)));
        View first = views.get(0);
        RefreshablePagerAdapter adapter = new RefreshablePagerAdapter(views);
        months.setAdapter(adapter);
        // Letting the pager lay out makes it create page 0, so first is attached to it.
        AppTestSupport.settle(0);
        assertSame(months, first.getParent());
        views.remove(0);
        // After first is removed from the backing list, the refresh must detach its view from the
        // ViewPager.
        adapter.notifyDataSetChanged();
        assertNull(first.getParent());
    }

    /** Shows the day's month on the pre-API-11 pager (title picker) and taps the day there. */
    private DayCellView open(View root, Calendar d) {
        // The bar title names the month shown; when it differs, tapping it opens a year/month
        // picker, and the test takes year index 2 to be this year and the month index to be
        // 0-based.
        String title = d.get(Calendar.YEAR) + "年" + (d.get(Calendar.MONTH) + 1) + "月";
        if (!title.equals(((TextView) root.findViewById(R.id.bartitle)).getText().toString())) {
            root.findViewById(R.id.bartitle).performClick();
            View picker = popup().getContentView();
            ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(2 + d.get(Calendar.YEAR) - day(0).get(Calendar.YEAR));
            ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(d.get(Calendar.MONTH));
            picker.findViewById(R.id.submit).performClick();
            assertEquals(title, ((TextView) root.findViewById(R.id.bartitle)).getText().toString());
        }
        // Cells with getIsncmonth true are skipped, as cell does with isInMonth, so the date
        // matches one cell.
        DayCellView c = find(root, DayCellView.class, v -> !v.getIsncmonth() && v.getYMDStr().equals(key(d)));
        c.performClick();
        return c;
    }

    @Test
    public void periodOvulationPagerAsJoinedBelowApi11() {
        // MainActivityPager builds this page in slot 1 only when SDK_INT < 11, so on SDK 35 it is
        // built here the same way: with the pager activity as context, resumed as the pager does.
        saveRecord(5, 30, -10);
        MainActivityPager a = Robolectric.buildActivity(MainActivityPager.class).setup().get();
        PeriodOvulationPager page = new PeriodOvulationPager(a);
        page.setEventListener(a);
        page.onResume();
        View root = page.getRootView();
        // With the record starting 10 days ago, the period covers -10..-6, the next one starts at
        // day 20, and ovulation is at -10 + 30 - 14 = day 6.
        assertEquals(String.valueOf(day(6).get(Calendar.DAY_OF_MONTH)),
                ((TextView) root.findViewById(R.id.ovulationday)).getText().toString());
        DayCellView c = open(root, day(-10));
        assertTrue(c.getIsperiod() && c.getIsperiodbegin() && c.getIssel());
        c = open(root, day(-6));
        assertTrue(c.getIsperiod() && c.getIsperiodend());
        c = open(root, day(6));
        assertTrue(c.getIsovulation() && c.getIscovulation() && !c.getIsperiod());
        c = open(root, day(20));
        assertTrue(c.getIsforecastperiod() && !c.getIsperiod());
        // Day 20 is in the future, so the notice replaces the switch row.
        assertEquals(View.VISIBLE, root.findViewById(R.id.nosetfutureday).getVisibility());

        open(root, day(-10));
        SlideSwitch start = (SlideSwitch) root.findViewById(R.id.ovulationbeginonoff);
        assertTrue(on(start));
        tap(start);
        assertEquals("已设置为开始的不能取消\n\n您可以选择其它天开始经期", message());
        // Ending on day -8 makes a 3-day period (-10..-8), which is saved without a dialog.
        open(root, day(-8));
        tap(root.findViewById(R.id.ovulationendonoff));
        assertNull(message());
        assertEquals(key(day(0)) + ",28,3,30," + key(day(-10)), record());
        c = find(root, DayCellView.class, v -> !v.getIsncmonth() && v.getYMDStr().equals(key(day(-8))));
        assertTrue(c.getIsperiodend());
        // This page sends its own comefrom value, distinct from the one the tab page sends.
        root.findViewById(R.id.tomidoy).performClick();
        assertEquals("PeroidOvulationPager", shadowOf(a).getNextStartedActivity().getStringExtra("comefrom"));
    }

    @Test
    public void boyChancePageSwitchesMedicinePopupAndLinks() {
        saveRecord(5, 30, -10);
        // Position 2 opens the outer pager on the boy-chance tab.
        MainActivityPager a = Robolectric.buildActivity(MainActivityPager.class,
                new Intent().putExtra("Position", 2)).setup().get();
        TextView chance = (TextView) a.findViewById(R.id.protxt);
        // No use code is held (the licence server refuses every code), so the chance is hidden.
        assertTrue(AppTestSupport.waitFor(() -> "---".equals(chance.getText().toString())));
        SlideSwitch gel = (SlideSwitch) a.findViewById(R.id.plantousegreenonoff);
        SlideSwitch position = (SlideSwitch) a.findViewById(R.id.selsexposonoff);
        // Gel and then position are tapped one right after the other; position ends on after one
        // tap and off after a second, while gel stays on.
        tap(gel);
        tap(position);
        assertTrue(on(position));
        tap(position);
        assertTrue(on(gel));
        assertFalse(on(position));
        // The stored settings: medicine flag, medicine start in epoch seconds, gel, position; here
        // only gel is on.
        assertArrayEquals(new String[]{"0", "0", "1", "0"}, CycleCalculator.loadSettings(a));

        SlideSwitch medicine = (SlideSwitch) a.findViewById(R.id.takelkesixtydaysonoff);
        // Turning medicine on opens a popup for the start date, and confirming it before a date is
        // picked is refused.
        tap(medicine);
        assertTrue(on(medicine));
        PopupWindow medicinePopup = popup();
        assertTrue(medicinePopup.isShowing());
        View p = medicinePopup.getContentView();
        p.findViewById(R.id.takecomplete).performClick();
        assertEquals("请先选择服用日期", message());
        // A date one year past the picker's default is refused as a start in the future, and the
        // popup stays open.
        p.findViewById(R.id.takelketime).performClick();
        View picker = popup().getContentView();
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 1);
        picker.findViewById(R.id.submit).performClick();
        p.findViewById(R.id.takecomplete).performClick();
        assertEquals("开始服用时间不可能大于当前时间", message());
        assertTrue(medicinePopup.isShowing());

        p.findViewById(R.id.takelketime).performClick();
        picker = popup().getContentView();
        year = (WheelView) picker.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() - 1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(0);
        // Back to the default year with the day wheel at index 0, which the test takes to be the
        // 1st of this month.
        picker.findViewById(R.id.submit).performClick();
        Calendar first = day(0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Days are counted from the 1st, so on the 21st the text reads 20 taken and 40 left of 60.
        int taken = day(0).get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals("已服用" + taken + "天\n再坚持服用" + (60 - taken) + "天就能备孕啦！",
                ((TextView) p.findViewById(R.id.takelkeword3)).getText().toString());
        // Completing closes the popup and stores medicine on, secs of the 1st, gel on and position
        // off.
        p.findViewById(R.id.takecomplete).performClick();
        assertFalse(medicinePopup.isShowing());
        assertArrayEquals(new String[]{"1", String.valueOf(secs(first)), "1", "0"}, CycleCalculator.loadSettings(a));

        // This link returns the outer pager to the calendar tab.
        a.findViewById(R.id.wordbt6cc).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        // The mail icon starts the reminders screen, which is built to check that its first
        // reminder time is shown.
        a.findViewById(R.id.mailicon).performClick();
        Intent reminders = shadowOf(a).getNextStartedActivity();
        assertEquals(IncreaseboyProActivity.class.getName(), reminders.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(IncreaseboyProActivity.class, reminders).setup().get()
                .findViewById(R.id.alarmtime1).isShown());
    }

    @Test
    public void switchDrawsItsThumbWhileSliding() {
        SlideSwitch s = new SlideSwitch(Robolectric.buildActivity(MainActivity.class).get());
        Bitmap thumb = ReflectionHelpers.getField(s, "thumbBitmap");
        List<Float> thumbAt = new ArrayList<>();
        // A Canvas that only adds up horizontal translations and records the running x whenever
        // the thumb bitmap itself (compared by reference) is drawn, so the thumb's position can be
        // read without rendering.
        Canvas canvas = new Canvas() {
            float x;

            @Override
            public void translate(float dx, float dy) {
                x += dx;
            }

            @Override
            public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
                if (b == thumb) {
                    thumbAt.add(x);
                }
            }
        };
        // The tap starts the slide; drawing while status is 2 catches the thumb mid-way.
        tap(s);
        assertTrue(AppTestSupport.waitFor(() -> (int) ReflectionHelpers.getField(s, "status") == 2));
        s.draw(canvas);
        // Mid-slide the thumb is drawn between its off (left) and on (right) places.
        assertEquals(1, thumbAt.size());
        // The "on" place is onBitmap's width less the thumb's width, and a mid-slide x lies
        // strictly between 0 and that.
        int onAt = ((Bitmap) ReflectionHelpers.getField(s, "onBitmap")).getWidth() - thumb.getWidth();
        assertTrue(thumbAt.toString(), thumbAt.get(0) > 0 && thumbAt.get(0) < onAt);
        assertTrue(on(s));
    }

    @Test
    public void ovulationDaysAndCalendarEvents() {
        Activity a = Robolectric.buildActivity(MainActivity.class).get();
        // Ovulation is 14 days before the next period start; the second value is one cycle later.
        int[][] cases = {{0, 16}, {-20, -4}, {-29, -13}, {-30, 16}, {-45, 1}};
        // The cycle that contains today is chosen, and its ovulation is start + 16: start -20
        // gives -4, -29 gives -13, -30 is already in the cycle from 0 and gives 16, and -45 is in
        // the cycle from -15 and gives 1.
        for (int[] c : cases) {
            Integer[] range = CycleCalculator.calcOvulationDays(a,
                    new String[]{key(day(0)), "28", "5", "30", key(day(c[0]))});
            // secs truncates to midnight, so only the dates are compared.
            assertArrayEquals("start " + c[0], new Integer[]{secs(day(c[1])), secs(day(c[1] + 30))}, range);
        }
        // April 2024 grid runs from Sunday 31 March to Saturday 11 May; cycles of 28 from 5 March.
        java.util.HashMap<String, java.util.ArrayList> events = CycleCalculator.buildCalendarEvents(a, 2024, 3, 5, 28, 5, 2024, 4);
        // Starts on 5 March, 2 April and 30 April, five days each; only the last two fall in the
        // grid.
        assertEquals(Arrays.asList("2024-4-2", "2024-4-3", "2024-4-4", "2024-4-5", "2024-4-6",
                "2024-4-30", "2024-5-1", "2024-5-2", "2024-5-3", "2024-5-4"), events.get("perioday"));
        List<String> fertile = events.get("ovulationday");
        // The windows run from five days before ovulation to four after: 16 April gives 11..20 (10
        // days), and 14 May gives 9..18, cut at 11 May (3 days), 13 in all; 19 March's window ends
        // before the grid starts.
        assertEquals(13, fertile.size());
        assertEquals(Arrays.asList("2024-4-11", "2024-4-20", "2024-5-9", "2024-5-11"),
                Arrays.asList(fertile.get(0), fertile.get(9), fertile.get(10), fertile.get(12)));

        // The record's own period is not forecast; its fertile window and the later cycles are.
        events = CycleCalculator.buildCalendarEventsForRecord(a,
                new CycleRecord(new String[]{key(day(0)), "28", "5", "30", key(day(-20))}));
        // The record's own start, day -20, is not in the forecast list.
        assertFalse(events.get("perioday").contains(key(day(-20))));
        // Forecast periods start at 10 and 40 and last five days, so day 14 is included and day 15
        // is not.
        assertTrue(events.get("perioday").containsAll(Arrays.asList(key(day(10)), key(day(14)), key(day(40)))));
        assertFalse(events.get("perioday").contains(key(day(15))));
        // Fertile windows surround ovulation at -4 (days -9..0, so -10 and 1 are out) and at 26
        // (from day 21).
        assertTrue(events.get("ovulationday").containsAll(Arrays.asList(key(day(-9)), key(day(0)), key(day(21)))));
        assertFalse(events.get("ovulationday").contains(key(day(-10))) || events.get("ovulationday").contains(key(day(1))));
    }

    @Test
    public void chanceScoreFromSettingsAndMedicineDays() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).get();
        // Weights: base score plus medicine, gel and position; the settings arrays are {medicine
        // on, medicine start secs, gel, position}.
        JSONObject d = new JSONObject("{\"base\": 50.0, \"medicine\": 8.0, \"gel\": 5.0, \"position\": 4.0}");
        String since30 = String.valueOf(secs(day(-30)));
        // With medicine off, only the base counts.
        assertEquals(50.0, CycleCalculator.calcChanceScore(a, new String[]{"0", since30, "0", "0"}, d), 0);
        // Medicine counts in proportion to days taken out of 60: 8 × 30/60 = 4, giving 54.
        assertEquals(54.0, CycleCalculator.calcChanceScore(a, new String[]{"1", since30, "0", "0"}, d), 0);
        // Gel and position add their full weights: 50 + 4 + 5 + 4 = 63.
        assertEquals(63.0, CycleCalculator.calcChanceScore(a, new String[]{"1", since30, "1", "1"}, d), 0);
        // Ninety days is past 60, so medicine adds its full 8.
        assertEquals(58.0, CycleCalculator.calcChanceScore(a,
                new String[]{"1", String.valueOf(secs(day(-90))), "0", "0"}, d), 0);
        // A start of 0 adds nothing for medicine, even with the flag on.
        assertEquals(50.0, CycleCalculator.calcChanceScore(a, new String[]{"1", "0", "0", "0"}, d), 0);
        // 7 × 20/60 = 2.333, and the expected 52.3 with zero tolerance shows the score is rounded
        // to one decimal; gel and position are off, so their missing weights play no part.
        assertEquals(52.3, CycleCalculator.calcChanceScore(a,
                new String[]{"1", String.valueOf(secs(day(-20))), "0", "0"}, new JSONObject("{\"base\": 50, \"medicine\": 7}")), 0);
        // Without settings given, the stored ones count.
        CycleCalculator.saveSettings(a, new String[]{"0", "0", "1", "1"});
        // From the stored settings: 50 + 5 + 4 = 59 for gel and position, with medicine off.
        assertEquals(59.0, CycleCalculator.calcChanceScore(a, null, d), 0);
    }
}
