/*
 * Shows a twelve-page month calendar that marks period days, calendar events and an ovulation
 * date, and lets the user mark a selected past day as a period start or end with two switches.
 * onResume builds the views once and starts a LoaderManager loader, which reads its data through
 * the DataSource; the DataSource's isReady rebuilds the cached period dates, event map and
 * ovulation date from the stored cycle record, but only the parts whose inputs changed. Day taps
 * and page changes go to refreshPeriodState, which decides whether the switches are shown. Switch
 * changes go to onPeriodToggle, which validates the day, saves a new record and forces a reload. A
 * PrefetchThread prepares the months beside the current page while holding the page's lock, the
 * same lock refreshCycleInfo takes, and attaches them on the UI thread.
 */
package com.alvelix.lke.view;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.RegMenstruationActivity;
import com.alvelix.order.adapter.RefreshablePagerAdapter;
import com.alvelix.lke.controlview.CalendarOverlay;
import com.alvelix.lke.controlview.CalendarView;
import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.controlview.TitleBarView;
import com.alvelix.lke.controlview.WrapContentHeightViewPager;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.CalendarLoader;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.CycleRecord;
import com.alvelix.lke.util.CycleState;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.RequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WomanCalendarPage extends BasePager {
    private int loaderId;
    private TextView titleText;
    private TextView ovulationDayText;
    private TextView loadingText;
    private TextView futureDayText;
    private SlideSwitch startSwitch;
    private SlideSwitch endSwitch;
    private WrapContentHeightViewPager calendarPager;
    private Toolbar toolbar;
    private ApiService calendarModel;
    private LinearLayout onOffLayout;
    private RefreshablePagerAdapter pagerAdapter;
    private List<View> dayViews;
    /**
     * Cache of calendar events built by CycleCalculator from the current record; null forces
     * refreshCycleInfo to rebuild it.
     */
    private HashMap<String, ArrayList> periodMap;
    /**
     * Unpadded "y-M-d" strings for every day of the current period, built by buildDateStrings;
     * null forces a rebuild.
     */
    private ArrayList dateStrings;
    /**
     * The record the caches were last built from; refreshCycleInfo compares the newest record
     * against it to decide what to rebuild.
     */
    private CycleRecord cycleInfo;
    private int[] ovulationDateParts;
    private String ovulationDate;
    private CycleState selectedDay;
    /**
     * Date parts of the last day seen. getTodayDate uses it to detect a change of day, and
     * refreshPeriodState uses it to spot future days. It is read without a null check, so onResume
     * sets it before the loader starts.
     */
    private int[] lastDate;
    private CalendarLoader calendarLoader;
    /**
     * Date of a day just saved as a start or end. onLoadData passes it to every page so that day
     * stays selected after the reload, then clears it.
     */
    private String selectedDate;
    private CalendarLoader.DataSource dataSource;
    private LoaderManager.LoaderCallbacks<List<View>> loaderCallbacks;

    public WomanCalendarPage(Context context) {
        super(context,"WomanCalendarPager");

        // Starting the caches at null makes the first refreshCycleInfo call rebuild all three.
        this.cycleInfo = null;
        this.dateStrings = null;
        this.periodMap = null;
        this.loaderId = 52;
        this.dataSource = new CalendarLoader.DataSource(){
            @Override
            public boolean isReady() {
               // Reports ready only when refreshCycleInfo rebuilt at least one cache; a missing
               // record or unchanged inputs give false.
               return  WomanCalendarPage.this.refreshCycleInfo();
            }

            @Override
            public int[] getTodayDate() {
                // Index 3 of the returned parts is a flag: 1 on the first call of a new day, 0 on
                // later calls that same day. The new array becomes lastDate, and its index 3 is
                // also written, but only indices 0 to 2 are ever compared. The array must have at
                // least four entries.
                int[] parts = DateUtils.getNowDateParts();
                if (parts[0] == lastDate[0] && parts[1] == lastDate[1] && parts[2] == lastDate[2]) {
                    parts[3] = 0;
                } else {
                    lastDate = parts;
                    parts[3] = 1;
                }

                return parts;
            }

            @Override
            public List<View> getViews() {
                return dayViews;
            }

            @Override
            public ArrayList getMarks() {
                return dateStrings;
            }

            @Override
            public HashMap<String, ArrayList> getEventMap() {
                return periodMap;
            }

            @Override
            public String getOvulationDate() {
                return ovulationDate;
            }
        };
    }

    public interface OnDayClickListener {
        void onDayClick(CycleState day, int year, int month, int pageIndex);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        this.rootView = inflater.inflate(R.layout.pager_womancalendar,null);
        this.toolbar = this.rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.addView(new TitleBarView(context, 0));
        return this.rootView;
    }

    /**
     * Builds the overlay helper on the first call only, then refreshes it on every call.
     */
    public void updateView(boolean z) {
        if (this.pageHelper == null) {
            this.pageHelper = new CalendarOverlay(this.calendarModel, (RelativeLayout) this.rootView.findViewById(R.id.root)
                    , this.rootView.findViewById(R.id.root));
        }
        this.pageHelper.updateOverlay(this.activity, null);
    }

    @Override
    public void onResume() {
        // The marker is read before super.onResume, so it reflects the state from before this
        // resume. Null means this is the first resume and the full setup below runs; otherwise
        // only the overlay is refreshed.
        String previousMarker = this.pageState;
        super.onResume();
        if (previousMarker != null) {
            this.updateView(true);
        } else {
            // Set first, because the loader's getTodayDate compares against it.
            this.lastDate = DateUtils.getNowDateParts();
            this.calendarModel = new ApiService();
            this.titleText = this.rootView.findViewById(R.id.bartitle);
            this.ovulationDayText = this.rootView.findViewById(R.id.ovulationday);
            this.loadingText = this.rootView.findViewById(R.id.calendarloading);
            this.futureDayText = this.rootView.findViewById(R.id.nosetfutureday);
            this.startSwitch = this.rootView.findViewById(R.id.ovulationbeginonoff);
            // Switch status is set only by code here: onPeriodToggle sets it after a save
            // succeeds, and refreshPeriodState sets it from the selected day.
            this.startSwitch.setAutoChangeStatus(false);
            this.startSwitch.setOnSwitchChangedListener(new WomanCalendarPage.SwitchListener());
            this.endSwitch = this.rootView.findViewById(R.id.ovulationendonoff);
            this.endSwitch.setAutoChangeStatus(false);
            this.endSwitch.setOnSwitchChangedListener(new WomanCalendarPage.SwitchListener());
            this.onOffLayout = this.rootView.findViewById(R.id.onofflayout);

            this.dayViews = new ArrayList();
            this.calendarPager = this.rootView.findViewById(R.id.calendarpager);
            // The twelve pages must exist before the adapter is built, because the adapter is
            // given this list.
            this.createDayViews();
            this.pagerAdapter = new RefreshablePagerAdapter(this.dayViews);
            this.calendarPager.setAdapter(this.pagerAdapter);
            this.calendarPager.addOnPageChangeListener(new WomanCalendarPage.PageChangeListener());
            this.calendarLoader = new CalendarLoader(this.context, this.dataSource);
            this.loaderCallbacks = new LoaderManager.LoaderCallbacks() {
                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    this.onLoadData(loader, (List) data);
                }

                @Override
                public Loader<List<View>> onCreateLoader(int id, Bundle args) {
                    // Hides the pager behind the loading text until onLoadData shows it again. The
                    // existing loader is reused, and a new one is made only if onDestroy cleared
                    // it.
                    WomanCalendarPage.this.loadingText.setVisibility(View.VISIBLE);
                    WomanCalendarPage.this.calendarPager.setVisibility(View.GONE);
                    if (WomanCalendarPage.this.calendarLoader == null) {
                        WomanCalendarPage.this.calendarLoader = new CalendarLoader(WomanCalendarPage.this.context, WomanCalendarPage.this.dataSource);
                    }

                    return WomanCalendarPage.this.calendarLoader;
                }

                // Expects at least twelve views, since indices 0 to 11 are read; a null result
                // leaves the screen in its loading state. If no save just happened, the switches
                // are reset to off; after a save, the switch states set by onPeriodToggle are kept
                // and selectedDate is cleared so the next load resets them.
                public void onLoadData(Loader<List<View>> loader, List<View> views) {
                    if (views != null) {
                        for (int index = 0; index < 12; ++index) {
                            ((CalendarView) views.get(index)).applySelectedKey(selectedDate);
                        }

                        if (WomanCalendarPage.this.selectedDate == null) {
                            WomanCalendarPage.this.refreshPeriodState(null);
                        } else {
                            WomanCalendarPage.this.selectedDate = null;
                        }

                        // Shows the day of month of the ovulation date, which computeOvulationDate
                        // must already have filled in during isReady.
                        WomanCalendarPage.this.ovulationDayText.setText(String.valueOf(WomanCalendarPage.this.ovulationDateParts[2]));
                        WomanCalendarPage.this.calendarPager.setCurrentItem(5);
                        WomanCalendarPage.this.loadingText.setVisibility(View.GONE);
                        WomanCalendarPage.this.calendarPager.setVisibility(View.VISIBLE);
                        WomanCalendarPage.this.calendarLoader.reload();
                        // Re-enables the switches that a start-date save disabled while its forced
                        // load ran.
                        WomanCalendarPage.this.startSwitch.setEnabled(true);
                        WomanCalendarPage.this.endSwitch.setEnabled(true);
                    }
                }

                @Override
                public void onLoaderReset(Loader loader) {
                }
            };
            this.activity.getLoaderManager().restartLoader(this.loaderId, null, this.loaderCallbacks);
            ImageView registerButton = this.rootView.findViewById(R.id.tomidoy);
            registerButton.setOnClickListener(new WomanCalendarPage.StartRegisterClickListener());
            this.updateView(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed and the references are dropped, and pending requests with these
        // two tags are cancelled.
        this.activity.getLoaderManager().destroyLoader(this.loaderId);
        this.calendarLoader = null;
        this.dataSource = null;
        this.loaderCallbacks = null;
        ApplicationController.getInstance().cancelAllByTags(new String[]{"ProbaformulaData", "RefreshGlobalData"});
    }

    /**
     * Builds the twelve pages, each given its index and the screen density, and a click handler
     * that can move the selection to a neighbouring page.
     */
    private void createDayViews() {
        int densityDpi = ApplicationController.getInstance().getDensityDpi(activity);

        for (int index = 0; index < 12; ++index) {
            CalendarView calendarView = new CalendarView(this.context, index, densityDpi, new WomanCalendarPage.OnDayClickListener() {
                @Override
                public void onDayClick(CycleState day, int year, int month, int pageIndex) {
                    if (day.isInMonth()) {
                        WomanCalendarPage.this.refreshPeriodState(day);
                    } else {
                        // A day of another month selects it on the neighbouring page
                        int[] dayDate = day.getDate();
                        // Months are compared as year*12+month. Example: a page for 2024-3 shows a
                        // day from 2024-2; 24291 > 24290, so the day is selected on the previous
                        // page. At the first or last page there is no neighbour, and the tap does
                        // nothing.
                        if (year * 12 + month > dayDate[0] * 12 + dayDate[1]) {
                            if (pageIndex > 0) {
                                ((CalendarView) WomanCalendarPage.this.dayViews.get(pageIndex - 1)).selectDay(day, false);
                                WomanCalendarPage.this.calendarPager.setCurrentItem(pageIndex - 1, true);
                            }
                        } else if (WomanCalendarPage.this.dayViews.size() - 1 > pageIndex) {
                            ((CalendarView) WomanCalendarPage.this.dayViews.get(pageIndex + 1)).selectDay(day, false);
                            WomanCalendarPage.this.calendarPager.setCurrentItem(pageIndex + 1, true);
                        }
                    }

                }
            });
            this.dayViews.add(calendarView);
        }

    }

    /**
     * Synchronized on this page, the same lock PrefetchThread holds while reading the caches, so a
     * rebuild never overlaps that read. With no stored record, it returns false and keeps the old
     * caches.
     */
    private synchronized boolean refreshCycleInfo() {
        CycleRecord latest = ApplicationController.getInstance().getCycleRecord(this.activity);
        boolean changed = false;
        if (latest != null) {
            // Each block below rebuilds only the data its inputs affect. The period dates depend
            // on the start date alone, the event map also on the cycle and period lengths, and
            // the ovulation date on the start date and cycle length.
            if (this.dateStrings == null || this.cycleInfo == null
                    || this.cycleInfo.getDateText() != latest.getDateText()) {
                this.buildDateStrings(latest);
                changed = true;
            }

            if (this.periodMap == null || this.cycleInfo == null
                    || this.cycleInfo.getDateText() != latest.getDateText()
                    || this.cycleInfo.getCycleDays() != latest.getCycleDays()
                    || this.cycleInfo.getPeriodDays() != latest.getPeriodDays()) {
                this.buildPeriodMap(latest);
                changed = true;
            }

            if (this.periodMap == null || this.cycleInfo == null
                    || this.cycleInfo.getDateText() != latest.getDateText()
                    || this.cycleInfo.getCycleDays() != latest.getCycleDays()) {
                this.computeOvulationDate();
                changed = true;
            }

            // Stored only after all three checks, because each check compares the previous record
            // with the new one.
            this.cycleInfo = latest;
        }

        return changed;
    }

    /**
     * Start times and offsets are in epoch seconds, and each later period day adds 86400. Example:
     * five period days give the start date plus four following dates. A period length of 0 or 1
     * gives only the start date.
     */
    private void buildDateStrings(CycleRecord record) {
        int dayTime = record.getStartTime();
        this.dateStrings = new ArrayList();
        // Dropping "-0" removes leading zeros, so "2020-03-05" becomes "2020-3-5". This matches
        // the unpadded form used by ovulationDate.
        this.dateStrings.add(record.getDateText().replace("-0", "-"));

        for (int index = 0; index < record.getPeriodDays() - 1; ++index) {
            dayTime += 86400;
            this.dateStrings.add(DateUtils.formatEpochSeconds(dayTime, "yyyy-MM-dd").replace("-0", "-"));
        }

    }

    private void buildPeriodMap(CycleRecord record) {
        this.periodMap = CycleCalculator.buildCalendarEventsForRecord(this.activity, record);
    }

    /**
     * Uses the first ovulation day unless it is more than two days (172800 seconds) before today,
     * in which case the second is used. Example: a first value three days back fails the test, so
     * the second is shown. The date is built unpadded so it matches the dateStrings form.
     */
    private void computeOvulationDate() {
        Integer[] ovulationDays = ApplicationController.getInstance().getOvulationDays(this.activity);
        this.ovulationDateParts = DateUtils.getDateParts(
                ovulationDays[0] + 172800 < DateUtils.getToday() ? ovulationDays[1] : ovulationDays[0]);
        this.ovulationDate = this.ovulationDateParts[0] + "-" + this.ovulationDateParts[1] + "-" + this.ovulationDateParts[2];
    }

    /**
     * Keeps the day for onPeriodToggle. With no day, the switches are shown and both set to off. A
     * day for which compareDates against lastDate returns 1 hides the switches and shows
     * futureDayText; any other day shows the switches with its own start and end flags.
     */
    private void refreshPeriodState(CycleState day) {
        this.selectedDay = day;
        if (day == null) {
            this.futureDayText.setVisibility(View.GONE);
            this.onOffLayout.setVisibility(View.VISIBLE);
            this.startSwitch.setStatus(false);
            this.endSwitch.setStatus(false);
        } else {
            if (DateUtils.compareDates(day.getDate(), lastDate) == 1) {
                this.futureDayText.setVisibility(View.VISIBLE);
                this.onOffLayout.setVisibility(View.GONE);
            } else {
                this.futureDayText.setVisibility(View.GONE);
                this.onOffLayout.setVisibility(View.VISIBLE);
                this.startSwitch.setStatus(day.isPeriodStart());
                this.endSwitch.setStatus(day.isPeriodEnd());
            }
        }

    }

    /**
     * switchIndex 0 is the start switch and 1 is the end switch, as SwitchListener maps them. With
     * no day selected, a message is shown and nothing changes.
     */
    private void onPeriodToggle(int switchIndex) {
        if (this.selectedDay == null) {
            DialogUtils.showMessage(this.activity, "请先选择哪天");
        } else if (switchIndex == 0) {
            if (this.selectedDay.isPeriodStart()) {
                DialogUtils.showMessage(this.activity, "已设置为开始的不能取消\n\n您可以选择其它天开始经期");
            } else {
                int startKey = DateUtils.parseDateKey(this.selectedDay.toDateString());
                int nowSeconds = DateUtils.nowSeconds();
                // A start is accepted only if it is strictly before now and no more than 100 days
                // (100*86400 seconds) back; anything else shows a message.
                if (startKey < nowSeconds && startKey >= nowSeconds - 100 * 86400) {
                    // Copies the current record as fields. Index 0 gets today's date and index 4
                    // the new start date; the end path below writes the period length into index 2
                    // instead. cycleInfo itself is not changed here; the next refreshCycleInfo
                    // picks up the saved record.
                    String[] fields = this.cycleInfo.toStringArray();
                    fields[0] = DateUtils.getTodayString();
                    fields[4] = this.selectedDay.toDateString();
                    if (CycleCalculator.saveRecordFromArray(this.activity, fields)) {
                        RequestHelper.markUcChecked(this.activity);
                        this.startSwitch.setStatus(true);
                        this.endSwitch.setStatus(false);
                        this.selectedDate = this.selectedDay.toDateString();
                        // The switches stay disabled until onLoadData re-enables them, which
                        // blocks a second toggle during the reload.
                        this.startSwitch.setEnabled(false);
                        this.endSwitch.setEnabled(false);
                        // The forced load calls isReady, which sees the saved record and rebuilds
                        // the caches.
                        this.calendarLoader.forceLoad();
                    } else {
                        DialogUtils.showMessage(this.activity, "数据保存失败,不能设置");
                    }
                } else {
                    DialogUtils.showMessage(this.activity, "经期开始时间不可能大于当前时间或100天前吧?");
                }
            }
        } else if (this.selectedDay.isPeriodStart()) {
            // The end switch refuses a day that is already the start, and a day that is already
            // the end cannot be cleared.
            DialogUtils.showMessage(this.activity, "经期的开始时间与结束时间不可能同一天");
        } else if (this.selectedDay.isPeriodEnd()) {
            DialogUtils.showMessage(this.activity, "不能取消经期结束,您可以设置其它天为结束");
        } else {
            Integer endKey = DateUtils.parseDateKey(this.selectedDay.toDateString());
            Integer nowKey = DateUtils.nowSeconds();
            if (endKey.intValue() >= nowKey.intValue()) {
                DialogUtils.showMessage(this.activity, "经期结束时间不可能大于当前时间");
            } else if (endKey.intValue() < this.cycleInfo.getStartTime()) {
                DialogUtils.showMessage(this.activity, "经期结束时间不可能在经期开始时间前");
            } else {
                // Counts days inclusively, and integer division drops any part-day. Example: start
                // at 0 and end at 4*86400 gives (345600+86400)/86400 = 5.
                int periodDays = (endKey.intValue() - this.cycleInfo.getStartTime() + 86400) / 86400;
                if (periodDays < 2) {
                    DialogUtils.showMessage(this.activity, "月经持续时间不可能少于2天吧");
                } else if (periodDays + 14 > this.cycleInfo.getCycleDays()) {
                    DialogUtils.showMessage(this.activity, "周期小于经期加14天,计算结果可能不准确");
                } else {
                    String[] fields = this.cycleInfo.toStringArray();
                    fields[0] = DateUtils.getTodayString();
                    fields[2] = String.valueOf(periodDays);
                    if (CycleCalculator.saveRecordFromArray(this.activity, fields)) {
                        RequestHelper.markUcChecked(this.activity);
                        this.startSwitch.setStatus(false);
                        this.endSwitch.setStatus(true);
                        this.selectedDate = this.selectedDay.toDateString();
                        this.calendarLoader.forceLoad();
                    } else {
                        DialogUtils.showMessage(this.activity, "数据保存失败,不能设置");
                    }
                }
            }
        }

    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Sets the title to the page's year and month, restores the switch state from that
            // page's selected day, and starts a fresh prefetch thread on every selection.
            CalendarView calendarView = (CalendarView) WomanCalendarPage.this.dayViews.get(position);
            int[] yearMonth = calendarView.getYm();
            WomanCalendarPage.this.titleText.setText(yearMonth[0] + "年" + yearMonth[1] + "月");
            WomanCalendarPage.this.refreshPeriodState(calendarView.getSelectedDay());
            (new WomanCalendarPage.PrefetchThread()).start();
        }
    }

    // Prepares the months beside the current page and attaches them on the UI thread
    class PrefetchThread extends Thread {
        @Override
        public void run() {
            CalendarView previous = null;
            CalendarView next = null;
            int current = WomanCalendarPage.this.calendarPager.getCurrentItem();
            // Holds the page while reading its data, so the loader's refreshCycleInfo cannot
            // rebuild it halfway through.
            synchronized (WomanCalendarPage.this) {
                if (current > 0) {
                    // A null from setupCalendar leaves that neighbour unattached; the first and
                    // last pages have only one neighbour.
                    previous = ((CalendarView) WomanCalendarPage.this.dayViews.get(current - 1)).setupCalendar(false,
                            WomanCalendarPage.this.ovulationDate, WomanCalendarPage.this.periodMap,
                            WomanCalendarPage.this.dateStrings);
                }

                if (WomanCalendarPage.this.dayViews.size() - 1 > current) {
                    next = ((CalendarView) WomanCalendarPage.this.dayViews.get(current + 1)).setupCalendar(false,
                            WomanCalendarPage.this.ovulationDate, WomanCalendarPage.this.periodMap,
                            WomanCalendarPage.this.dateStrings);
                }
            }

            if (previous != null || next != null) {
                final CalendarView previousView = previous;
                final CalendarView nextView = next;
                // The cells are attached on the UI thread, since Android views may only be changed
                // there.
                WomanCalendarPage.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (previousView != null) {
                            previousView.attachCells();
                        }

                        if (nextView != null) {
                            nextView.attachCells();
                        }

                    }
                });
            }

        }
    }

    class StartRegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the period registration screen with a "comefrom" extra naming this page, and
            // plays a slide-in transition.
            if (view.getId() == R.id.tomidoy) {
                Intent intent = new Intent();
                intent.putExtra("comefrom", "WomanCalendarPager");
                intent.setClass(WomanCalendarPage.this.activity, RegMenstruationActivity.class);
                WomanCalendarPage.this.activity.startActivity(intent);
                WomanCalendarPage.this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }

        }
    }

    class SwitchListener implements SlideSwitch.OnSwitchChangedListener {
        @Override
        public void onStatusChanged(SlideSwitch slideSwitch, int status) {
            // The begin switch maps to toggle index 0 and the end switch to 1; other ids are
            // ignored.
            switch (slideSwitch.getId()) {
                case R.id.ovulationbeginonoff:
                    WomanCalendarPage.this.onPeriodToggle(0);
                    break;
                case R.id.ovulationendonoff:
                    WomanCalendarPage.this.onPeriodToggle(1);
            }

        }
    }
}
