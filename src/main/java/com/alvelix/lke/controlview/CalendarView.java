/*
 * Shows one month as a Sunday-first grid: a weekday header, then six rows of day cells padded with
 * trailing days of the previous month and leading days of the next. Each cell is a DayCell holding
 * a CycleState built by buildDay from the caller's ovulation date, period list and marked-day
 * lists, and cells are kept in dayCells under unpadded "y-m-d" keys in grid order. A caller sets
 * the month through refresh, builds cells with setupCalendar if the map is empty, then places them
 * with attachCells or applySelectedKey. Clicks pass through DayClickListener to selectDay or
 * straight to the day listener.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelix.lke.util.CycleState;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.view.WomanCalendarPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CalendarView extends LinearLayout {

	private int densityDpi = 0;
	private WomanCalendarPage.OnDayClickListener dayListener;
	private Context context;
	/**
	 * Six rows of seven cells give room for 42 cells, which is as many as buildCells produces when
	 * it pads the grid.
	 */
	private LinearLayout[] rowViews = new LinearLayout[6];
	/**
	 * The tag is not read here except to hand it back unchanged to the listener in notifyDayClick.
	 */
	private int tag = 0;
	private int todayYear = 0;
	private int todayMonth = 0;
	private int todayDay = 0;
	private int year = 0;
	private int month = 0;
	/**
	 * Set by refresh: true when the month changed and the rows must be emptied and refilled, false
	 * when the existing cells were only updated in place.
	 */
	private boolean needsRebuild=false;

	/**
	 * 日期索引
	 */
	private LinkedHashMap<String, DayCell> dayCells = null;

	/**
	 * An empty string means no day is selected; otherwise this is a dayCells key.
	 */
	private String selectedKey = "";

	/**
	 * The month and year stay 0 until refresh sets them, so refresh has to run before
	 * setupCalendar builds any cells.
	 */
	public CalendarView(Context context, int tag, int densityDpi,
			WomanCalendarPage.OnDayClickListener onDayClickListener) {
		super(context);
		this.context = context;
		this.tag = tag;
		this.densityDpi = densityDpi;
		this.dayListener = onDayClickListener;
		this.dayCells = new LinkedHashMap<String, DayCell>();
		this.buildLayout();
	}

	private void buildLayout() {
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);

		// 按周组装星期标题
		LinearLayout titleLayout = new LinearLayout(this.context);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 15);
		titleLayout.setLayoutParams(lp);

		TextView tv1 = new TextView(this.context);
		tv1.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv1.setText("周日");
		tv1.setTextColor(Color.rgb(211, 205, 207));
		tv1.setTextSize(14);
		tv1.setGravity(Gravity.CENTER);
		titleLayout.addView(tv1);

		TextView tv2 = new TextView(this.context);
		tv2.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv2.setText("周一");
		tv2.setTextColor(Color.rgb(211, 205, 207));
		tv2.setTextSize(14);
		tv2.setGravity(Gravity.CENTER);
		titleLayout.addView(tv2);

		TextView tv3 = new TextView(this.context);
		tv3.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv3.setText("周二");
		tv3.setTextColor(Color.rgb(211, 205, 207));
		tv3.setTextSize(14);
		tv3.setGravity(Gravity.CENTER);
		titleLayout.addView(tv3);

		TextView tv4 = new TextView(this.context);
		tv4.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv4.setText("周三");
		tv4.setTextColor(Color.rgb(211, 205, 207));
		tv4.setTextSize(14);
		tv4.setGravity(Gravity.CENTER);
		titleLayout.addView(tv4);

		TextView tv5 = new TextView(this.context);
		tv5.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv5.setText("周四");
		tv5.setTextColor(Color.rgb(211, 205, 207));
		tv5.setTextSize(14);
		tv5.setGravity(Gravity.CENTER);
		titleLayout.addView(tv5);

		TextView tv6 = new TextView(this.context);
		tv6.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv6.setText("周五");
		tv6.setTextColor(Color.rgb(211, 205, 207));
		tv6.setTextSize(14);
		tv6.setGravity(Gravity.CENTER);
		titleLayout.addView(tv6);

		TextView tv7 = new TextView(this.context);
		tv7.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv7.setText("周六");
		tv7.setTextColor(Color.rgb(211, 205, 207));
		tv7.setTextSize(14);
		tv7.setGravity(Gravity.CENTER);
		titleLayout.addView(tv7);

		this.addView(titleLayout);

		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The row padding and shared layout params give every week row the same full width and the
		// same bottom gap as the header.
		for (int i = 0; i < 6; i++) {
			this.rowViews[i] = new LinearLayout(this.context);
			this.rowViews[i].setOrientation(LinearLayout.HORIZONTAL);
			this.rowViews[i].setLayoutParams(cp);
			this.rowViews[i].setPadding(0, 0, 0, 15);
			this.addView(this.rowViews[i]);
		}

	}

	/**
	 * Builds cells only when the map is empty and returns null when cells already exist, so
	 * callers can tell whether a new build happened; atOnce false defers adding cells to the rows.
	 */
	public CalendarView setupCalendar(boolean atOnce, String ovulationDay,
			HashMap<String, ArrayList> dataLists, ArrayList listperiod) {
		if (dayCells!=null&&dayCells.size()>0){
			return null;
		}
		this.buildCells(atOnce, ovulationDay, dataLists, listperiod);
		return this;
	}

	/**
	 * 刷新
	 */
	public void refresh(int todayYear, int todayMonth, int todayDay, int year,
			int month, String ovulationDay, HashMap<String, ArrayList> dataLists,
			ArrayList listperiod) {
		this.todayYear = todayYear;
		this.todayMonth = todayMonth;
		this.todayDay = todayDay;
		this.selectedKey = "";

		// 若日历为同一年，同一月，则无需重绘
		if (this.year == year && this.month == month) {
			this.needsRebuild=false;
			for (String key : this.dayCells.keySet()) {
				CycleState dayState = this.dayCells.get(key).getDayInfo();
				int[] d = dayState.getDate();
				dayState = this.buildDay(key, d[0], d[1], d[2], dayState.isInMonth(),
						dayState, ovulationDay, dataLists, listperiod);
				this.dayCells.get(key).setDayInfo(dayState);
			}
		} else {
			this.needsRebuild=true;
			this.year = year;
			this.month = month;
			this.dayCells.clear();
			// A changed month is rebuilt here only when it is today's month; for any other month
			// the map is left empty, so a later setupCalendar call will build it.
			if (todayYear==year&&todayMonth==month){
				this.fillMonth(ovulationDay, dataLists, listperiod);
			}
		}
	}

	private void fillMonth(String ovulationDay, HashMap<String, ArrayList> dataLists,
			ArrayList listperiod) {
		this.buildCells(true, ovulationDay, dataLists, listperiod);
	}

	/**
	 * Lays out cells in three passes (previous-month tail, the month itself, next-month head),
	 * advancing the column ic and row ir together so that each cell records the row it belongs to.
	 */
	private void buildCells(boolean atOnce, String ovulationDay,
			HashMap<String, ArrayList> dataLists, ArrayList listperiod) {
		String d;
		int ir = 0;
		int ic = 0;
		// 月初的前几天所属的上月
		int firstWeekday = DateUtils.getWeekdayIndex(this.year + "-" + this.month
				+ "-1");
		if (firstWeekday >= 0) {
			// January's leading days come from December of the year before.
			int py = this.month == 1 ? this.year - 1 : this.year;
			int pm = this.month == 1 ? 12 : this.month - 1;
			int pmaxDate = DateUtils.getMaxDayOfMonth(py + "-" + pm + "-1");
			// firstWeekday is the weekday of the 1st, with index 0 being Sunday as in the header.
			// When the 1st is a Sunday, a whole row of the previous month is shown. Example:
			// pmaxDate 30 and firstWeekday 3 give days 28, 29 and 30.
			int pbegin = firstWeekday == 0 ? pmaxDate - 6 : pmaxDate - firstWeekday + 1;
			for (int ldi = pbegin; ldi <= pmaxDate; ldi++) {
				d = py + "-" + pm + "-" + ldi;
				CycleState dayState = this.buildDay(d, py, pm, ldi, false, null,
						ovulationDay, dataLists, listperiod);
				// The row index is stored in the cell so that attachCells and applySelectedKey can
				// later add it to the right row without recomputing the grid.
				final DayCell cell = new DayCell(this.context, dayState, ir,
						this.densityDpi);
				cell.setOnClickListener(new DayClickListener());
				cell.refresh();
				this.dayCells.put(d, cell);
				// With atOnce false the cell is only indexed; it will not be visible until
				// attachCells or applySelectedKey adds it.
				if (atOnce) {
					this.rowViews[ir].addView(cell);
				}
				ic++;
				if (ic >= 7) {
					ic = 0;
					ir++;
				}
			}
		}

		// 月份
		int smaxDate = DateUtils.getMaxDayOfMonth(this.year + "-" + this.month
				+ "-1");
		// In-month cells are built with inMonth true, which is what makes them selectable in
		// DayClickListener.
		for (int dm = 1; dm <= smaxDate; dm++) {
			d = this.year + "-" + this.month + "-" + dm;
			CycleState dayState = this.buildDay(d, this.year, this.month, dm, true,
					null, ovulationDay, dataLists, listperiod);
			DayCell cell = new DayCell(this.context, dayState, ir, this.densityDpi);
			cell.setOnClickListener(new DayClickListener());
			cell.refresh();
			this.dayCells.put(d, cell);
			if (atOnce) {
				this.rowViews[ir].addView(cell);
			}
			ic++;
			if (ic >= 7) {
				ic = 0;
				ir++;
			}
		}

		// 月末的后几天所属的下月
		int lastWeekday = DateUtils.getWeekdayIndex(this.year + "-" + this.month
				+ "-" + smaxDate);
		if (lastWeekday <= 6) {
			int ny = this.month == 12 ? this.year + 1 : this.year;
			int nm = this.month == 12 ? 1 : this.month + 1;
			// ndi first fills the rest of the last row, then adds whole rows until row 5 is
			// reached. Example: 30 days starting on a Wednesday gives 3 leading days and 33 cells
			// in all, so ir is 4 and lastWeekday is 4; ndi = 2 + 7 = 9, which ends at 42 cells.
			int ndi = 7 - lastWeekday - 1;
			// A Saturday month end has already moved ir past a full row, so ir is stepped back to
			// count rows, then moved forward again if padding rows follow. If row 5 is already
			// full, ndi stays 0 and no next-month cells are added.
			if (lastWeekday == 6) {
				ir = ir - 1;
				if (ir < 5) {
					ndi = ndi + (5 - ir) * 7;
					ir = ir + 1;
				}
			} else {
				if (ir < 5) {
					ndi = ndi + (5 - ir) * 7;
				}
			}

			for (int ldi = 1; ldi <= ndi; ldi++) {
				d = ny + "-" + nm + "-" + ldi;
				CycleState dayState = this.buildDay(d, ny, nm, ldi, false, null,
						ovulationDay, dataLists, listperiod);
				final DayCell cell = new DayCell(this.context, dayState, ir,
						this.densityDpi);
				cell.setOnClickListener(new DayClickListener());
				cell.refresh();
				this.dayCells.put(d, cell);
				if (atOnce) {
					this.rowViews[ir].addView(cell);
				}
				ic++;
				if (ic >= 7) {
					ic = 0;
					ir++;
				}
			}
		}

	}

	/**
	 * Adds every indexed cell to its recorded row, in map order. This is meant for cells built
	 * with atOnce false; cells already added would be added a second time.
	 */
	public void attachCells() {
		for (String dkey : this.dayCells.keySet()) {
			int ir = this.dayCells.get(dkey).getRow();
			this.rowViews[ir].addView(this.dayCells.get(dkey));
		}
	}

	/**
	 * After a month change the rows are emptied and all cells are re-added; otherwise each cell is
	 * only refreshed. The cell whose toDateString equals selectedKey is checked, and a null, empty
	 * or unmatched key leaves this.selectedKey as refresh reset it.
	 */
	public void applySelectedKey(final String selectedKey) {
		if (this.needsRebuild){
			this.clearRows();
		}
		// 选中日期
		for (String dkey : this.dayCells.keySet()) {
			if (selectedKey!=null&&!selectedKey.equals("")&&this.dayCells.get(dkey).getDayInfo()
					.toDateString().equals(selectedKey)) {
				this.dayCells.get(dkey).setDayChecked(true);
				this.selectedKey = selectedKey;
			}
			if (this.needsRebuild){
				int ir = this.dayCells.get(dkey).getRow();
				this.rowViews[ir].addView(this.dayCells.get(dkey));	
			}
			else{
				this.dayCells.get(dkey).refresh();
			}
		}
	}

	/**
	 * Reuses dayState when one is given so that refresh updates cells in place. dataLists must
	 * hold "perioday" and "ovulationday" lists, and ovulationDay and listPeriod must be non-null.
	 * Keys are compared as unpadded "y-m-d" strings.
	 */
	private CycleState buildDay(String datekey, int y, int m, int day,
			boolean inMonth, CycleState dayState, String ovulationDay,
			HashMap<String, ArrayList> dataLists, ArrayList listPeriod) {
		if (dayState == null) {
			dayState = new CycleState();
		}
		dayState.setChecked(false);
		dayState.setInMonth(inMonth);
		dayState.setDate(new int[] { y, m, day });
		dayState
				.setNote(this.todayYear == y
						&& this.todayMonth == m
						&& this.todayDay == day ? "今" : String.valueOf(day));
		dayState.setInCurrentPeriod(listPeriod.contains(datekey));
		dayState.setPeriodDay(dataLists.get("perioday").contains(datekey));
		dayState.setOvulationDay(ovulationDay.equals(datekey));
		dayState.setOvulationPeriod(dataLists.get("ovulationday").contains(datekey));

		// 标记经期的首日和末日
		if (listPeriod.size() > 0) {
			// Only the first and last entries of listPeriod mark the start and end. With a single
			// entry, that day is marked as the start only, because the first branch wins.
			if (listPeriod.get(0).equals(datekey)) {// 开始日
				dayState.setPeriodStart(true);
				dayState.setPeriodEnd(false);
			} else if (listPeriod.get(listPeriod.size() - 1).equals(datekey)) {// 结束日
				dayState.setPeriodStart(false);
				dayState.setPeriodEnd(true);
			} else {
				dayState.setPeriodStart(false);
				dayState.setPeriodEnd(false);
			}
		} else {
			dayState.setPeriodStart(false);
			dayState.setPeriodEnd(false);
		}
		return dayState;
	}

	private void clearRows() {
		for (int i = 0; i < 6; i++) {
			this.rowViews[i].removeAllViews();
		}
	}

	public int[] getYm() {
		return new int[] { this.year, this.month };
	}

	/**
	 * 选中的日期单元格.缓存
	 */
	public CycleState getSelectedDay() {
		// Reads the state through the map, so it reflects any in-place update made by refresh.
		if (!this.selectedKey.equals("")
				&& this.dayCells.containsKey(this.selectedKey)) {
			return this.dayCells.get(this.selectedKey).getDayInfo();
		}
		return null;
	}

	/**
	 * 选择日期
	 */
	public void selectDay(CycleState dayState, boolean isFromView) {
		// toDateString must match the "y-m-d" keys of dayCells for the lookup to succeed. Choosing
		// the day that is already selected does nothing, and the listener is notified only when
		// isFromView is true.
		String dkey = dayState.toDateString();
		if (!this.selectedKey.equals(dkey)) {
			// 新的选中
			this.dayCells.get(dkey).setDayChecked(true);
			// 之前选中的
			if (!this.selectedKey.equals("")) {
				this.dayCells.get(this.selectedKey).setDayChecked(false);
			}

			this.selectedKey = dkey;
			if (isFromView)
				this.notifyDayClick(dayState);
		}
	}

	private void notifyDayClick(CycleState dayState) {
		if (this.dayListener != null) {
			this.dayListener
					.onDayClick(dayState, this.year, this.month, this.tag);
		}
	}

	/**
	 * Out-of-month cells still reach the day listener but never change the selection, so the
	 * caller decides how to respond, for example by moving to that month.
	 */
	class DayClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			CycleState dayState = ((DayCell) v).getDayInfo();
			if (dayState.isInMonth()) {
				selectDay(dayState, true);
			} else {
				notifyDayClick(dayState);
			}

		}

	}

}
