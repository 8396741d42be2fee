/*
 * Shows hour and minute wheels in a full-width popup and reports their item indices when the
 * submit button is pressed. initView sets up wheels for 0 to 23 and 0 to 59 and positions them
 * through setTime. It then registers a shared change listener that copies each wheel's current
 * item into hourSelectedIndex or minuteSelectedIndex. notifyListener sends those two fields, so
 * they must track the wheels. Cancel just closes the popup.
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

public class TimePickerPopup extends PopupWindow implements View.OnClickListener {
	private View contentView;
	private OnTimeSelectedListener listener;
	private ImageView confirmView, cancelView;
	private NumberWheelAdapter hourAdapter, minuteAdapter;
	private WheelView hourView, minuteView;
	/**
	 * Mirror the wheels' current items: set directly at the end of setup, and afterwards only by
	 * the change listener.
	 */
	private int hourSelectedIndex, minuteSelectedIndex;
	private Activity activity;
	private ViewFlipper flipper;

	public TimePickerPopup(Activity mActivity) {
		super(mActivity);
		activity = mActivity;
		// Null starting values put both wheels at item 0.
		initView(null, null);
	}

	private void initView(String hour, String minute) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.select_time, null);
		flipper = new ViewFlipper(activity);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		hourView = contentView.findViewById(R.id.hourview);
		minuteView = contentView.findViewById(R.id.minuteview);
		confirmView = contentView.findViewById(R.id.submit);
		cancelView = contentView.findViewById(R.id.cancel);
		confirmView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel == hourView)
					hourSelectedIndex = hourView.getCurrentItem();
				else if (wheel == minuteView)
					minuteSelectedIndex = minuteView.getCurrentItem();
			}
		};
		hourAdapter = new NumberWheelAdapter(activity, 0, 23, 5);
		hourView.setViewAdapter(hourAdapter);
		minuteAdapter = new NumberWheelAdapter(activity, 0, 59, 5);
		minuteView.setViewAdapter(minuteAdapter);

		// The listeners are added after setTime, so the starting position is copied into the
		// fields by hand just below.
		setTime(hour, minute);
		hourView.addChangedListener(wheelListener);
		minuteView.addChangedListener(wheelListener);

		// This explicit read lets a submit with no wheel movement report the starting time.
		hourSelectedIndex = hourView.getCurrentItem();
		minuteSelectedIndex = minuteView.getCurrentItem();

		flipper.addView(contentView);
		// 100 * 60000 ms is 100 minutes between flips of the single child.
		flipper.setFlipInterval(100 * 60000);
		setContentView(flipper);

		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.update();
	}

	public void setTime(String hourInit, String minuteInit) {
		// Null, empty or non-numeric input selects item 0, and a parsed number is used directly as
		// the item index, so "7" selects item 7.
		if (hourInit == null || hourInit.equals(""))
			hourView.setCurrentItem(0);
		else
			try {
				hourView.setCurrentItem(Integer.valueOf(hourInit));
			} catch (Exception ex) {
				hourView.setCurrentItem(0);
			}

		if (minuteInit == null || minuteInit.equals(""))
			minuteView.setCurrentItem(0);
		else
			try {
				minuteView.setCurrentItem(Integer.valueOf(minuteInit));
			} catch (Exception ex) {
				minuteView.setCurrentItem(0);
			}
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		flipper.startFlipping();
	}

	// 单位处理
	private class NumberWheelAdapter extends NumericWheelAdapter {
		int itemIndex;
		int selectedIndex;// current selectedIndex

		public NumberWheelAdapter(Context context, int minValue, int maxValue, int currentValue) {
			super(context, minValue, maxValue);
			this.selectedIndex = currentValue;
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

	@Override
	public void onClick(View v) {
		// Only submit reports the time; both buttons dismiss the popup.
		if (v.getId() == R.id.submit)
			notifyListener();
		dismiss();
	}

	public void setListener(OnTimeSelectedListener listener) {
		this.listener = listener;
	}

	private void notifyListener() {
		if (listener != null)
			listener.onTimeSelected(hourSelectedIndex, minuteSelectedIndex);
	}

	public interface OnTimeSelectedListener {
		/**
		 * Both arguments are wheel item indices.
		 */
		void onTimeSelected(int hourIndex, int minuteIndex);
	}
}
