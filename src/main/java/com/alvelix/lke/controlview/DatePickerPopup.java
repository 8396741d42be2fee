/*
 * Shows year, month and day wheels in a full-width popup and reports the chosen date as an
 * unpadded "year-month-day" string. The constructor parses a starting date into wheel indices,
 * builds the year and month wheels, and lets updateDays size the day wheel to the chosen month.
 * Each wheel change runs updateDays again, which clamps the day and rewrites savedate. The submit
 * button hands savedate to the listener and closes the popup; cancel only closes it.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvelix.lke.R;
import com.alvelix.lke.widget.NumericWheelAdapter;
import com.alvelix.lke.widget.OnWheelChangedListener;
import com.alvelix.lke.widget.WheelView;

import java.util.Calendar;

public class DatePickerPopup extends PopupWindow implements View.OnClickListener {

	private View contentView;
	private DateWheelAdapter yearAdapter, monthAdapter, dayAdapter;
	private WheelView yearView, monthView, dayView;
	/**
	 * Fallback wheel indices, kept only when the starting date string has fewer than three
	 * dash-separated parts.
	 */
	private int mYearIndex = 80;
	private int mMonthIndex = 5;
	private int mDayIndex = 14;
	private String[] datelabels;
	private ImageView confirmView, cancelView;
	private DateSelectListener mdateListener;
	private String savedate;
	private Activity activity;
	/**
	 * Span of the year wheel on each side of the current year; the constructor keeps these 70-year
	 * defaults when given negative arguments.
	 */
	private int mYearBeforeNow = 70;// 默认前后70年
	private int mYearAfterNow = 70;
	private TextView datetitle;
	private ViewFlipper flipper;

	public DatePickerPopup(Activity activity, String selected_date, int year_before_now, int year_after_now) {
		super(activity);
		this.activity = activity;
		savedate = selected_date;

		if (year_after_now >= 0)
			mYearAfterNow = year_after_now;
		if (year_before_now >= 0)
			mYearBeforeNow = year_before_now;
		initView();
	}

	private void initView() {
		Calendar calendar = Calendar.getInstance();
		// With no date given, today is used; Calendar.MONTH counts from 0, hence the +1.
		if (savedate == null)// 新增
			savedate = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DATE);
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.newbirthday, null);
		// 添加view
		flipper = new ViewFlipper(activity);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		yearView = contentView.findViewById(R.id.year);
		monthView = contentView.findViewById(R.id.month);
		dayView = contentView.findViewById(R.id.day);
		confirmView = contentView.findViewById(R.id.submit);
		cancelView = contentView.findViewById(R.id.cancel);
		confirmView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		datetitle = contentView.findViewById(R.id.dateTile);		

		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(yearView, monthView, dayView);
			}
		};

		int curYear = calendar.get(Calendar.YEAR);
		// The year index is the offset from the first wheel year: with 70 years before now, a year
		// 5 years back gives 70 - 5 = 65. Month and day become zero-based, and a non-numeric part
		// makes Integer.parseInt throw NumberFormatException.
		if ((savedate != null) && savedate.contains("-")) {
			String[] temp = savedate.split("-");
			if (temp.length >= 3) {

				mYearIndex = mYearBeforeNow - (curYear - Integer.parseInt(temp[0]));
				mMonthIndex = Integer.parseInt(temp[1]) - 1;
				mDayIndex = Integer.parseInt(temp[2]) - 1;
			}
		}
		// 年、月、日的单位标签
		datelabels = activity.getResources().getStringArray(R.array.date);

		monthAdapter = new DateWheelAdapter(activity, 1, 12, 5);
		monthAdapter.setLabel(datelabels[1]);
		monthView.setViewAdapter(monthAdapter);
		monthView.setCurrentItem(mMonthIndex);
		monthView.addChangedListener(wheelListener);

		// The year wheel runs from curYear - mYearBeforeNow to curYear + mYearAfterNow, so index 0
		// is the earliest year, which matches the index computed above.
		yearAdapter = new DateWheelAdapter(activity, curYear - mYearBeforeNow, curYear + mYearAfterNow, 80);
		yearAdapter.setLabel(datelabels[0]);
		yearView.setViewAdapter(yearAdapter);
		yearView.setCurrentItem(mYearIndex);
		yearView.addChangedListener(wheelListener);

		// 更新到正确的日期
		updateDays(yearView, monthView, dayView);
		// The first updateDays gives the day wheel an adapter sized to the chosen month before the
		// saved day index is applied. The second clamps that day and rebuilds savedate from the
		// wheels.
		dayView.setCurrentItem(mDayIndex);
		updateDays(yearView, monthView, dayView);
		dayView.addChangedListener(wheelListener);
		
		flipper.addView(contentView);
		// A single child with an interval of 100 * 60000 ms flips every 100 minutes; flipping
		// starts in showAtLocation.
		flipper.setFlipInterval(100*60000);		
		setContentView(flipper);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.update();
	}

	// refresh date content
	public void setDate(String setdate) {
		// The string is stored as given and is what the listener receives until updateDays next
		// rewrites it; the index arithmetic matches initView.
		savedate = setdate;
		if ((savedate != null) && savedate.contains("-")) {
			String[] temp = savedate.split("-");
			if (temp.length >= 3) {
				Calendar calendar = Calendar.getInstance();
				int curYear = calendar.get(Calendar.YEAR);// 系统年份
				mYearIndex = mYearBeforeNow - (curYear - Integer.parseInt(temp[0]));
				mMonthIndex = Integer.parseInt(temp[1]) - 1;
				mDayIndex = Integer.parseInt(temp[2]) - 1;
				// 当前
				monthView.setCurrentItem(mMonthIndex);
				yearView.setCurrentItem(mYearIndex);
				dayView.setCurrentItem(mDayIndex);
			}
		}
	}

	@Override
	public void showAtLocation (View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		flipper.startFlipping();
	}
	
	// set day view visibility
	public void setDayVisible(int visible) {
		// The argument is a flag, not a View visibility constant: a positive value shows the day
		// wheel, and zero or less removes it from layout with GONE.
		dayView.setVisibility(visible > 0 ? WheelView.VISIBLE : WheelView.GONE);
	}

	// 单位处理
	private class DateWheelAdapter extends NumericWheelAdapter {
		int itemIndex;
		int curValue;// current Index

		public DateWheelAdapter(Context context, int minValue, int maxValue, int currentValue) {
			super(context, minValue, maxValue);
			this.curValue = currentValue;
			this.setTextSize(22);
			this.setTextColor(Color.rgb(88, 88, 88));
		}

		@Override
		protected void configureTextView(TextView itemsView) {
			super.configureTextView(itemsView);
			itemsView.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public CharSequence getItemText(int index) {
			itemIndex = index;
			return super.getItemText(index);
		}
	}

	/**
	 * Reads the year and month from their wheels, then rebuilds the day wheel for that month's
	 * length and keeps the selected day inside it.
	 */
	private void updateDays(WheelView year, WheelView month, WheelView day) {
		// 计算年
		Calendar calendar = Calendar.getInstance();
		// 从1日开始计算，避免切换年月时日期溢出到下个月
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// The year shown on the wheel: (current year - mYearBeforeNow) + year index, e.g. (Y - 70) + i.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - mYearBeforeNow + year.getCurrentItem());

		// 计算月
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		// 计算每月最大日期数
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A new adapter on each call makes the day wheel's item count follow the month length, for
		// example 29 items for a leap-year February.
		dayAdapter = new DateWheelAdapter(activity, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		dayAdapter.setLabel(datelabels[2]);
		day.setViewAdapter(dayAdapter);// 更新日期
		// Clamp example: moving to a 30-day month turns item 30 (the 31st) into min(30, 31) - 1 =
		// 29. savedate is then rebuilt without zero padding, so the 5th of March becomes Y-3-5.
		day.setCurrentItem(java.lang.Math.min(maxDays, day.getCurrentItem() + 1) - 1, true);

		// refresh save date
		savedate = calendar.get(Calendar.YEAR) + "-"
				+ (1 + month.getCurrentItem()) + "-"
				+ (day.getCurrentItem() + 1);
	}   
 
	@Override
	public void onClick(View v) {
		// Only the submit button reports the date; both buttons close the popup.
		if (v.getId() == R.id.submit) {
			notifyResult();
		}
		dismiss();
	}

	public void setOnDateSelectedListener(DateSelectListener listener) {
		mdateListener = listener;
	}

	private void notifyResult() {
		// Without a registered listener the confirmed date goes nowhere.
		if (mdateListener != null)
			mdateListener.onDateSelected(savedate);
	}

	public interface DateSelectListener {
		void onDateSelected(String data);
	}

}
