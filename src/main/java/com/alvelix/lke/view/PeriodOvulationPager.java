/*
 * Shows a month calendar that marks the current period days and the next ovulation day, both
 * derived from a stored cycle record, and lets the user mark a selected past day as a period start
 * or end. On the first resume, onResume wires the views and listeners and loads the
 * comma-separated record into periodData. refreshView then either opens the registration screen
 * when no valid record exists, or recomputes ovulation and redraws. Day taps and the year-month
 * picker both go through onDaySelected. The two switches go through onSwitchToggled, which edits
 * periodData in place, saves it, and restores the old field if the save fails.
 */
package com.alvelix.lke.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.RegMenstruationActivity;
import com.alvelix.lke.controlview.CalendarOverlay;
import com.alvelix.lke.controlview.DatePickerPopup;
import com.alvelix.lke.controlview.LkeCalendar;
import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.controlview.TitleBarView;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

import java.util.ArrayList;
import java.util.Calendar;

// 根据周期计算排卵日期
public class PeriodOvulationPager extends BasePager {

	private LkeCalendar calendar;
	private DatePickerPopup yearMonthPicker;
	private SlideSwitch beginSwitch;
	private SlideSwitch endSwitch;
	private ApiService menstruationModel;
	
	private LinearLayout ovulationBox, onOffLayout;
	private TextView ovulationDayText, titleText, noSetFutureText;
	/**
	 * Holds the split record. Null means the record is missing or failed validation, and
	 * refreshView then sends the user to registration instead of drawing.
	 */
	private String[] periodData; // 经期数据
	private ArrayList periodDayList; // 经期日期
	/**
	 * Holds every input of the last calendar build joined into one string, so updateCalendar can
	 * skip rebuilding when nothing changed.
	 */
	private String lastCalendarState = ""; // 最后一次日历状态
	private Toolbar toolbar;

	private int year = 0;
	private int todayYear = 0;
	private int month = 0;
	private int todayMonth = 0;
	private int todayDay = 0;
	/**
	 * True only while the shown month is today's month. Only then does a change of day move the
	 * view to the new current month.
	 */
	private boolean autoResetSelection = true;
	
	private int startYear = 0;
	private int startMonth = 0;
	private int startDay = 0;
	private int periodDays = 0;
	private int cycleDays = 0;
	private String ovulationDate = "";
	private String selectedDate = "";
	private boolean beginSet = false;
	private boolean endSet = false;
	private int selYear = 0;
	private int selMonth = 0;
	private int selDay = 0;
	
	public PeriodOvulationPager(Context context) {
		super(context, "PeroidOvulationPager");
	}
	
	@Override
	public View createView(LayoutInflater inflater) {
		rootView = inflater.inflate(R.layout.pager_periodovulation, null);

		toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.addView(new TitleBarView(context, 0));
		return rootView;
	}
	
	public void refreshView(boolean arg) {
		if (periodData == null) {
			Intent intent = new Intent();
            intent.setClass(activity, RegMenstruationActivity.class);
            intent.putExtra("comefrom", "err");
            activity.startActivity(intent);
			return;
		}

		Calendar calendar = Calendar.getInstance();
		int ty = calendar.get(Calendar.YEAR);
		int tm = calendar.get(Calendar.MONTH) + 1;
		int td = calendar.get(Calendar.DAY_OF_MONTH);
		
		// The first call always enters this block because the today fields start at 0. After that
		// it runs only when the date has changed since the last refresh.
		if (todayDay != td || todayMonth != tm || todayYear != ty) {
			todayYear = ty;
			todayMonth = tm;
			todayDay = td;
		
			// If the day rolls over into a new month while the user is viewing the old current
			// month, the selection is cleared and the view jumps to the new month. A month the
			// user navigated to stays as it is.
			if (autoResetSelection && (todayYear != year || todayMonth != month)) {
				selectedDate = "";
				beginSet = false;
				endSet = false;
				selYear = 0;
				selMonth = 0;
				selDay = 0;
				year = todayYear;
				month = todayMonth;
			}
		}
		
		computeOvulation();
		// Passes checkState true, so the calendar is rebuilt only if some input differs from the
		// last build.
		updateCalendar("", true); 
		if (pageHelper == null) {
			pageHelper = new CalendarOverlay(menstruationModel, (RelativeLayout)rootView.findViewById(R.id.root), rootView.findViewById(R.id.root));
		}
		pageHelper.updateOverlay(activity, null);
	}
	
	@Override
	public void onResume() {
		// Keeps the value from before super.onResume runs. When it is null, views and listeners
		// are set up and the record is loaded. Otherwise only a pending record stored under
		// regetstartdata is applied.
		String lastState = pageState;
		super.onResume();
		if (lastState == null) {
			menstruationModel = new ApiService();
			autoResetSelection = true;
			rootView.findViewById(R.id.tomidoy).setOnClickListener(new ClickHandler());
			titleText = rootView.findViewById(R.id.bartitle);
			titleText.setText(year + "年" + month + "月");
			titleText.setOnClickListener(new ClickHandler());
			calendar = rootView.findViewById(R.id.lkecalendar); 
			calendar.setOnSelDayListener(new LkeCalendar.OnSelDayListener() {
				@Override
				public void onSelDayChanged(String selectedDay, boolean isBeginOn, boolean  isEndOn, int[] ymd) {
					// ymd can be empty. When it holds a year and month, onDaySelected handles a
					// possible month change first.
					if (ymd.length > 0) {
						onDaySelected(ymd[0], ymd[1], selectedDay);
					}
					beginSwitch.setStatus(isBeginOn);
					endSwitch.setStatus(isEndOn);
					beginSet = isBeginOn;
					endSet = isEndOn;
					selectedDate = selectedDay;
					if (!selectedDay.equals("")) {
						// selectedDay uses the unpadded y-m-d form, which is split into the three
						// sel fields that updateVisibility and the begin switch use.
						String[] dd = selectedDay.split("-");
						selYear = Integer.valueOf(dd[0]);
						selMonth  = Integer.valueOf(dd[1]);
						selDay  = Integer.valueOf(dd[2]);
					}
					updateVisibility();
				}
			});
			ovulationDayText = rootView.findViewById(R.id.ovulationday);
			ovulationBox = rootView.findViewById(R.id.ovulationbox);
			onOffLayout = rootView.findViewById(R.id.onofflayout);
			noSetFutureText = rootView.findViewById(R.id.nosetfutureday);
			beginSwitch = rootView.findViewById(R.id.ovulationbeginonoff);
			// Both switches are set to not change status on their own. Their status is set from
			// code only after onSwitchToggled has validated and saved.
			beginSwitch.setAutoChangeStatus(false);
			beginSwitch.setOnSwitchChangedListener(new BeginEndSwitchListener());
			endSwitch = rootView.findViewById(R.id.ovulationendonoff);
			endSwitch.setAutoChangeStatus(false);
			endSwitch.setOnSwitchChangedListener(new BeginEndSwitchListener());
			loadPeriodData(null);
		} else {
			String lastData = PrefsHelper.getString(activity, "LkeTmpData", "regetstartdata", "");
			if (lastData != null && !lastData.equals("")) {
				// The value is removed before it is loaded, so a record handed over this way is
				// applied only once.
				PrefsHelper.removeValue(activity, "LkeTmpData", "regetstartdata");
				loadPeriodData(lastData);
			}
		}
		refreshView(true);
	}

	/**
	 * Resets the shown month to today, then parses data or, when that is empty, the stored record.
	 * Any failed check leaves periodData null.
	 */
	private void loadPeriodData(String data) {
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		titleText.setText(year + "年" + month + "月");
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (data == null || data.equals("")) {
			// 加载周期数据
			data = ProviderHelper.getValue(activity, ApplicationController.getInstance().getStartDataKey());
		}
		if (data == null || data.equals("")) {
			return;
		}
		
		periodData = data.split(",");
		// The record must have exactly five comma-separated fields. Index 0 is the save date, 2 is
		// periodDays, 3 is cycleDays and 4 is the start date (y-m-d).
		if (periodData.length != 5) {
			periodData = null;
			return;
		}
		String[] dd = periodData[4].split("-");
		if (dd.length != 3) {
			periodData = null;
		}
		try { 			
			startYear = Integer.valueOf(dd[0]);
			startMonth = Integer.valueOf(dd[1]);
			startDay = Integer.valueOf(dd[2]);
			String key = startYear + "-" + startMonth + "-" + startDay;
			int md = DateUtils.getMaxDayOfMonth(key);
			// The start date must fall between the year 2000 and today, and must be a real day of
			// its month. A start later in the current month than today fails.
			if (!(startYear >= 2000 && startYear <= year && startMonth > 0 && startMonth <= 12 
				&& !(startYear == year && startMonth > month ) && startDay > 0 && startDay <= md 
				&& !(startYear == year && startMonth == month && startDay > today))) {
				periodData = null;
			}
			
			// A parse error in any field lands in the catch below, which also leaves periodData
			// null.
			periodDays = Integer.valueOf(periodData[2]);
			cycleDays = Integer.valueOf(periodData[3]);
			// periodDays must be between 1 and 50 and less than cycleDays.
			if (!(periodDays >= 1 && periodDays <= 50)) { 
				periodData = null;
			} else { 
				if (periodDays >= cycleDays) { 
					periodData = null;
				}
			}
        } catch (Exception ex) { 
        	periodData = null;
       	}
	}

	private void computeOvulation() {
		// Reads the first two entries of the result as epoch seconds.
		Integer[] ovulationDays = CycleCalculator.calcOvulationDays(activity, periodData);		
		int today = DateUtils.getToday();
		// ovulationDays holds epoch seconds. Once the first ovulation value is more than two days
		// in the past, the second one is shown instead. For example, if ovulationDays[0] is three
		// days before today, ovulationDays[0] + 172800 is still below today, so idx becomes 1.
		int idx = ovulationDays[0] + 2*24*60*60 < today ? 1 : 0;
		// The full date is kept for the calendar marker, but the box shows only the day number.
		int[] ymd = DateUtils.getDateParts(ovulationDays[idx]); // 排卵日期
		
		ovulationDate = ymd[0] + "-" + ymd[1] + "-" + ymd[2];
		ovulationBox.setVisibility(View.VISIBLE);
		ovulationDayText.setText(String.valueOf(ymd[2]));
		buildPeriodDays(); // 构建经期
	}
	
	// 构建当前经期日期
	private void buildPeriodDays() {
		// Starts from the start date in epoch seconds and adds 86400 for each following day.
		int dayTime = DateUtils.parseDateKey(startYear + "-" + startMonth + "-" + startDay);
		
		periodDayList = new ArrayList();
		periodDayList.add(startYear + "-" + startMonth + "-" + startDay);
		// The list ends up with periodDays entries, one per day starting from the start date.
		for (int i = 0; i < periodDays - 1; i++) {
			dayTime += 24*60*60;
			// Replacing "-0" with "-" strips zero padding, so "-03-07" becomes "-3-7". This
			// matches the unpadded keys used everywhere else.
			periodDayList.add(DateUtils.formatEpochSeconds(dayTime, "yyyy-MM-dd").replace("-0", "-"));
		}
	}
	
	// 更新日历
	private void updateCalendar(String selDay, boolean checkState) {
		String curCalendarState = year + "," + month + "," + todayYear + "," + todayMonth + "," 
				+ todayDay + "," + ovulationDate + "," + startYear + "," + startMonth + "," + startDay + "," + cycleDays + "," + periodDays;
		// A forced call (checkState false) always rebuilds, which is what the selection and switch
		// paths need.
		if (checkState && lastCalendarState.equals(curCalendarState)) {
			return;
		}
		lastCalendarState = curCalendarState;
		calendar.setYearMonth(year, month);
		calendar.setToday(todayYear, todayMonth, todayDay);
		calendar.setLatelyovulday(ovulationDate);
		calendar.setLastperioddayarr(periodDayList);
		calendar.setDayLkemap(CycleCalculator.buildCalendarEvents(activity, startYear, startMonth, startDay, cycleDays, periodDays, year, month));

		if (!selDay.equals("")) {
			calendar.setSelday(selDay);
		}
		calendar.buildCalendar();
		// If the rebuilt calendar has no selected day, the local selection is cleared too, so the
		// switches cannot act on a stale date.
		if (calendar.getSelday().equals("")) {
			beginSet = false;
			endSet = false;
			selectedDate = "";
			selYear = 0;
			selMonth = 0;
			this.selDay = 0;
		}
	}
	
	// 选择日期处理
	private void onDaySelected(int y, int m, String sday) {
		// Moving to another month drops the selection and turns both switches off.
		if (year != y || month != m) {
			beginSet = false;
			endSet = false;
			selectedDate = "";
			selYear = 0;
			selMonth = 0;
			selDay = 0;
			beginSwitch.setStatus(false);
			endSwitch.setStatus(false);
		}
		
		year = y;
		month = m;
		autoResetSelection = (year == todayYear && month == todayMonth);
		
		titleText.setText(y + "年" + m + "月");
		updateVisibility();
		// The old selection is cleared first, then updateCalendar runs forced with sday as the new
		// selection.
		calendar.clearSelDay();
		computeOvulation();
		updateCalendar(sday, false); 
	}
	
	private void updateVisibility() {
		// For a future month the switches are hidden. For a past month they are shown. In the
		// current month they are hidden only when the selected day is after today.
		if (year > todayYear || (year == todayYear && month > todayMonth)) {
			onOffLayout.setVisibility(View.GONE);
			noSetFutureText.setVisibility(View.VISIBLE);
		} else if (year < todayYear || (year == todayYear && month < todayMonth)) {
			onOffLayout.setVisibility(View.VISIBLE);
			noSetFutureText.setVisibility(View.GONE);
		} else {
			if (!selectedDate.equals("") && selDay > todayDay) {
				onOffLayout.setVisibility(View.GONE);
				noSetFutureText.setVisibility(View.VISIBLE);
			} else {
				onOffLayout.setVisibility(View.VISIBLE);
				noSetFutureText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Index 0 is the begin switch and 1 is the end switch. Each successful change saves the record
	 * before any state or view is updated.
	 */
	private void onSwitchToggled(int switchIndex) { 
		if (selectedDate.equals("")) {
			DialogUtils.showMessage(activity, "请先选择哪天");
			return;
		} 
		
		if (switchIndex == 0) { // begin switch 
			// A day already marked as the start cannot be unmarked. Only another day can become
			// the new start.
			if (beginSet) {
				DialogUtils.showMessage(activity, "已设置为开始的不能取消\n\n您可以选择其它天开始经期");
				return;
			}
			
			Integer startKey = DateUtils.parseDateKey(selectedDate); 
			Integer nowSeconds = DateUtils.nowSeconds();
			// The new start must be earlier than now and no more than 100 days back, which is
			// 8,640,000 seconds.
			if (startKey < nowSeconds && startKey >= nowSeconds - 100*24*60*60) {
				// The old start date is kept so the array can be restored if the save fails.
				String orgBegin = periodData[4];
				periodData[4] = selectedDate;
				if (savePeriodData()) {
					RequestHelper.markUcChecked(activity);
					beginSwitch.setStatus(true);
					endSwitch.setStatus(false);
					startYear = selYear;
					startMonth = selMonth;
					startDay = selDay;
					computeOvulation();
					updateCalendar("", false);
					beginSet = true;
				} else {
					periodData[4] = orgBegin;
					DialogUtils.showMessage(activity, "数据保存失败,不能设置");
				}
			} else {
				DialogUtils.showMessage(activity, "经期开始时间不可能大于当前时间或100天前吧?");
			}
		} else { // end switch 
			// beginSet describes the selected day, so this rejects ending the period on the day it
			// starts.
			if (beginSet) {
				DialogUtils.showMessage(activity, "经期的开始时间与结束时间不可能同一天"); 
				return;
			}
			if (endSet) {
				DialogUtils.showMessage(activity, "不能取消经期结束,您可以设置其它天为结束");
				return;
			}
			
			Integer endKey = DateUtils.parseDateKey(selectedDate);
			Integer nowSeconds = DateUtils.nowSeconds();

			if (endKey >= nowSeconds) {
				DialogUtils.showMessage(activity, "经期结束时间不可能大于当前时间");
				return;			
			}
			Integer startKey = DateUtils.parseDateKey(startYear + "-" + startMonth + "-" + startDay); 
			if (endKey <= startKey) {
				DialogUtils.showMessage(activity, "经期结束时间不可能在经期开始时间前");
				return;
			}
			// Counts both ends inclusively. A start on day 1 and an end on day 5 gives (4*86400 +
			// 86400) / 86400 = 5.
			Integer len = (endKey - startKey + 24*60*60)/(24*60*60);
			if (len < 2) {
				DialogUtils.showMessage(activity, "月经持续时间不可能少于2天吧");
				return;
			}
			// The period length plus 14 days must fit within cycleDays. If it doesn't, nothing
			// is saved, and the message only warns that results may be inaccurate.
			if (len + 14 > cycleDays) {
				// With cycleDays 28, a length of 15 gives 29 and is rejected, while a length of 14
				// gives exactly 28 and passes.
				DialogUtils.showMessage(activity, "周期小于经期加14天,计算结果可能不准确");
				return;
			}

			String orgPeriodDays = periodData[2];
			periodData[2] = String.valueOf(len);
			if (savePeriodData()) {
				RequestHelper.markUcChecked(activity);
				beginSwitch.setStatus(false);
				endSwitch.setStatus(true);
				// periodDays changes only after a successful save, so the calendar never shows an
				// unsaved length.
				periodDays = len;
				computeOvulation();
				updateCalendar("", false);
				endSet = true;
			} else {
				periodData[2] = orgPeriodDays;
				DialogUtils.showMessage(activity, "数据保存失败,不能设置");
			}
		}
	}

	// 保存周期数据
	private boolean savePeriodData() {	
		Calendar cal = Calendar.getInstance();
		// 第一项记录为保存当天的日期
		periodData[0] = cal.get(Calendar.YEAR) + "-" + ((cal.get(Calendar.MONTH) + 1)) + "-" + cal.get(Calendar.DAY_OF_MONTH);
		return CycleCalculator.saveRecordFromArray(activity, periodData);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending requests with these tags are cancelled when the main pager is destroyed.
		ApplicationController.getInstance().cancelAllByTags(new String[] { "ProbaformulaData", "RefreshGlobalData" });
	}
	
	
	// ---------------------------------------------> 处理点击 <---------
	class ClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The title opens the year-month picker, and the tomidoy view opens the registration
			// screen.
			switch(arg0.getId()){
			case R.id.bartitle:
				if (yearMonthPicker == null) {
					// Turns the title "Y年M月" into "Y-M-1". The picker is built only once, so this
					// starting date comes from the month shown at the first tap.
					String day = titleText.getText().toString().replace("年", "-").replace("月", "-") + "1"; 
					yearMonthPicker = new DatePickerPopup(activity, day, 2, 2);
					yearMonthPicker.setDayVisible(0); 
					yearMonthPicker.setOnDateSelectedListener(new DatePickerPopup.DateSelectListener() {
						@Override
						public void onDateSelected(String day) {
							String[] ymd = day.split("-");
							int year = Integer.valueOf(ymd[0]);
							int month = Integer.valueOf(ymd[1]);
							// An empty day string means the chosen month opens with no day
							// selected.
							onDaySelected(year, month, "");
						}
					});
				}
				yearMonthPicker.showAtLocation((View) rootView.findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
				break;
			case R.id.tomidoy:
				Intent intent = new Intent();
	            intent.putExtra("comefrom", "PeroidOvulationPager");
	            intent.setClass(activity, RegMenstruationActivity.class);
	            activity.startActivity(intent);
	            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}				
		}
	}
	
	// ---------------------------------------------> 处理开关变化 ---------------->
	class BeginEndSwitchListener implements SlideSwitch.OnSwitchChangedListener {
		@Override
		public void onStatusChanged(SlideSwitch v,int status) {
			// Both switches share this listener. The status passed in is ignored, and
			// onSwitchToggled decides whether the change is accepted.
			switch (v.getId()) {
				case R.id.ovulationbeginonoff:
					onSwitchToggled(0);
					break;
				case R.id.ovulationendonoff:
					onSwitchToggled(1);
					break;		
			}
		}
	}

}
