/*
 * Draws one day of a month calendar grid, with the day number at the top and an optional period
 * start or end marker below it. Eight boolean flags describe the day. Each setter calls
 * refreshStyle, which picks the background circle, text colour and marker from those flags, and
 * setDayState is one of these setters, setting all eight flags at once. Each text change calls
 * updatePadding, which sizes the space around the number by screen density and text length. The
 * cell also stores the year, month and day it was given, so callers can read them back.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.util.RequestHelper;

public class DayCellView extends RelativeLayout {
	/**
	 * Read only by refreshStyle; isncmonth marks a cell outside the displayed month, which never
	 * shows the selection ring.
	 */
	private boolean isPeriod = false, isforecastperiod = false, isovulation = false, isCovulation = false,
			            issel = false, isperiodbegin = false, isperiodend = false, isncmonth = false;
	private TextView dayText;
	private ImageView markerView;
	/**
	 * Screen density in dpi, passed by the caller; 0 falls into the larger padding set.
	 */
	private int densityDpi = 0;
	private int year = 0, month = 0, day = 0;// current date
	private Context context;

	public DayCellView(Context context, int densityDpi) {
		super(context);
		this.context = context;
		this.densityDpi = densityDpi;
		initViews();
	}

	private void initViews() {
		// Zero width with weight 1 gives each cell an equal share of a horizontal LinearLayout
		// row.
		this.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// The marker's BELOW rule refers to this id, so the day text must carry it before the
		// marker is laid out.
		int dayText_id = RequestHelper.generateViewId();
		dayText = new TextView(context);
		dayText.setId(dayText_id);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 10);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		dayText.setLayoutParams(layoutParams);
		dayText.setText("0");
		dayText.setTextColor(Color.rgb(208, 202, 202));
		dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_28_dip));
		dayText.setGravity(Gravity.CENTER);
		this.addView(dayText);

		markerView = new ImageView(context);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.BELOW, dayText_id);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		markerView.setLayoutParams(layoutParams2);
		this.addView(markerView);

	}

	public void setText(String text) {
		// The 今 marker is shown as is and leaves day unchanged. Any other text must be an integer,
		// since Integer.valueOf throws NumberFormatException otherwise.
		if ("今".equals(text)) // 今天
		{
			dayText.setText(text);
		} else {
			day = Integer.valueOf(text);
			dayText.setText(text);// 今之外的日期，设置日number
		}

		updatePadding();
	}

	public void setText(int param) {
		day = param;
		dayText.setText(String.valueOf(param));
		updatePadding();
	}

	public String getText() {
	
		return dayText.getText().toString();

	}

	public int getDay() {
		return day;

	}

	/**
	 * Replaces whatever text was shown, including the 今 marker, with the plain day number.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		dayText.setText(String.valueOf(day));
		updatePadding();
	}

	/**
	 * Returns the values exactly as passed to setDate or setText, with no month offset applied.
	 */
	public int[] getYMD() {
		return new int[] { year, month, day };
	}

	public String getYMDStr() {
		// Parts are joined without zero padding, so year Y, month 3 and day 5 give "Y-3-5".
		return "" + year + "-" + month + "-" + day;
	}

	/**
	 * Padding is in pixels and widens the background around narrower text. A density between 1
	 * and 319 dpi uses the small set, for example 18 px sides for one digit against 12 for two. A
	 * density of 0 or xhdpi (320 dpi) and above uses the larger set.
	 */
	private void updatePadding() {
		String text = dayText.getText().toString();

		if (densityDpi < DisplayMetrics.DENSITY_XHIGH && densityDpi > 0) {
			if (text.equals("今"))
				dayText.setPadding(13, 9, 13, 9);
			else if (text.length() == 1)
				dayText.setPadding(18, 9, 18, 9);
			else
				dayText.setPadding(12, 9, 12, 9);

		} else {
			if (text.equals("今"))
				dayText.setPadding(17, 12, 17, 12);
			else if (text.length() == 1)
				dayText.setPadding(23, 12, 23, 12);
			else
				dayText.setPadding(16, 12, 16, 12);
		}
	}

	/**
	 * Sets all eight flags and restyles once, whereas the single setters each restyle on their
	 * own.
	 */
	public void setDayState(boolean selected, boolean otherMonth, boolean recordedPeriod, boolean forecastPeriod,
			boolean ovulationDay, boolean ovulationPeriod, boolean periodBegin, boolean periodEnd) {
		this.issel = selected;
		this.isforecastperiod = forecastPeriod;
		this.isncmonth = otherMonth;
		this.isovulation = ovulationDay;
		this.isCovulation = ovulationPeriod;
		this.isPeriod = recordedPeriod;
		this.isperiodbegin = periodBegin;
		this.isperiodend = periodEnd;
		refreshStyle();
	}

	public void setIsperiod(boolean isperiod) {
		this.isPeriod = isperiod;
		refreshStyle();
	}

	public boolean getIsperiod() {
		return isPeriod;
	}

	public void setIsforecastperiod(boolean isforecastperiod) {
		this.isforecastperiod = isforecastperiod;
		refreshStyle();
	}

	public boolean getIsforecastperiod() {
		return isforecastperiod;
	}

	public void setIsovulation(boolean isovulation) {
		this.isovulation = isovulation;
		refreshStyle();
	}

	public boolean getIsovulation() {
		return isovulation;
	}

	public void setIscovulation(boolean iscovulation) {
		this.isCovulation = iscovulation;
		refreshStyle();
	}

	public boolean getIscovulation() {
		return isCovulation;
	}

	public void setIssel(boolean issel) {
		this.issel = issel;
		refreshStyle();
	}

	public boolean getIssel() {
		return issel;
	}

	public void setIsperiodbegin(boolean isperiodbegin) {
		this.isperiodbegin = isperiodbegin;
		refreshStyle();
	}

	public boolean getIsperiodbegin() {
		return isperiodbegin;
	}

	public void setIsperiodend(boolean isperiodend) {
		this.isperiodend = isperiodend;
		refreshStyle();
	}

	public boolean getIsperiodend() {
		return isperiodend;
	}

	public void setIsncmonth(boolean isncmonth) {
		this.isncmonth = isncmonth;
		refreshStyle();
	}

	public boolean getIsncmonth() {
		return isncmonth;
	}

	/**
	 * When several flags are set, the first match wins: recorded period, then forecast period,
	 * then ovulation day, then ovulation period, else a plain day. Other-month cells use filled
	 * circles only. Current-month cells swap to the ring variant when selected, and a selected
	 * plain day gets a light blue circle with white text.
	 */
	private void refreshStyle() {
		if (isncmonth) {// 侧栏月
			if (isPeriod) {// 月经期
				dayText.setBackgroundResource(R.drawable.red_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isforecastperiod) {// 预测月经期
				dayText.setBackgroundResource(R.drawable.pink_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isovulation) {// 排资期
				dayText.setBackgroundResource(R.drawable.violet_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isCovulation) {// 易孕期
				dayText.setBackgroundResource(R.drawable.violetlight_circle);
				dayText.setTextColor(Color.WHITE);
			} else {// 安全期
				dayText.setBackgroundResource(0);
				dayText.setTextColor(Color.rgb(208, 202, 202));
			}
		} else {// 当前月
			if (isPeriod) {// 月经期
				dayText.setBackgroundResource(issel ? R.drawable.red_circle_ring : R.drawable.red_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isforecastperiod) {// 预测月经期
				dayText
						.setBackgroundResource(issel ? R.drawable.pink_circle_ring : R.drawable.pink_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isovulation) {// 排资期
				dayText.setBackgroundResource(
						issel ? R.drawable.violet_circle_ring : R.drawable.violet_circle);
				dayText.setTextColor(Color.WHITE);
			} else if (isCovulation) {// 易孕期
				dayText.setBackgroundResource(
						issel ? R.drawable.violetlight_circle_ring : R.drawable.violetlight_circle);
				dayText.setTextColor(Color.WHITE);
			} else {// 当前，安全期
				dayText.setBackgroundResource(issel ? R.drawable.ligthbue_circle : 0);
				if (issel) {
					dayText.setTextColor(Color.WHITE);
				} else {

					dayText.setTextColor(Color.BLACK);
				}
			}
		}
		// 月经期始末标记
		if (isperiodbegin) {
			// A start marker wins over an end marker when both flags are set.
			markerView.setImageResource(R.drawable.day_icon_start_small);
			markerView.setVisibility(View.VISIBLE);
		} else if (isperiodend) {
			markerView.setImageResource(R.drawable.day_icon_end_small);
			markerView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so unmarked cells stay as tall
			// as marked ones.
			markerView.setVisibility(View.INVISIBLE);
		}
	}
}
