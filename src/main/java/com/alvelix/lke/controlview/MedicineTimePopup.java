/*
 * Runs a full-screen popup in which the user picks the date a medicine was first taken. The date
 * shown drives a day-count message, and confirming writes the date back as a seconds value.
 * setData loads an array whose element 1 holds the start time, the time text opens a lazily
 * created DatePickerPopup whose callback updates both texts, and the complete button checks the
 * chosen date before marking the data confirmed. getData returns the array only after
 * confirmation. dismiss drops the picker so that the next opening builds it again from the text
 * then shown.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvelix.lke.R;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.DialogUtils;

public class MedicineTimePopup extends PopupWindow implements
		android.view.View.OnClickListener {

	private Activity activity;
	private ImageView closeButton;
	private TextView timeText;
	private TextView dayCountText;
	private TextView completeButton;

	private DatePickerPopup datePicker;
	private View popupView;
	private View anchorView;
	private ViewFlipper flipper;

	private String[] dataValues;
	
	/**
	 * This flag is reset by each setData call and set only by the complete button, so getData
	 * returns null after close or any other dismissal.
	 */
	private boolean confirmed=false;

	public MedicineTimePopup(Activity activity, View anchorView) {
		super(activity);
		this.activity = activity;
		this.anchorView = anchorView;

		this.initViews();
	}

	private void initViews() {
		LayoutInflater li = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.popupView = li.inflate(R.layout.tookmedicinetimepopup, null);
		this.flipper = new ViewFlipper(this.activity);
		this.flipper.setLayoutParams(new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		this.closeButton = this.popupView
				.findViewById(R.id.takelkeclose);
		this.closeButton.setOnClickListener(this);
		this.timeText = this.popupView.findViewById(R.id.takelketime);
		this.timeText.setOnClickListener(this);
		this.dayCountText = this.popupView
				.findViewById(R.id.takelkeword3);
		this.completeButton = this.popupView
				.findViewById(R.id.takecomplete);
		this.completeButton.setOnClickListener(this);

		// The inflated layout is wrapped in a ViewFlipper, and that flipper, not the layout,
		// becomes the popup content.
		this.flipper.addView(this.popupView);
		this.flipper.setFlipInterval(6000000);

		this.setContentView(this.flipper);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.update();
	}
	
	/**
	 * Element 1 is treated as a timestamp string only when it has at least 10 characters. A parse
	 * or format failure is swallowed and leaves both texts as they were, while a shorter value
	 * shows the placeholder date and a zero-day message.
	 */
	public void setData(String[] sValues){
		confirmed=false;
		dataValues=sValues;
		if(dataValues[1].length()>=10){
			try{
				long l=Long.valueOf(dataValues[1]);
				String s=DateUtils.formatTimestamp(String.valueOf(l), "yyyy年MM月dd日");
				timeText.setText(s);
				dayCountText.setText(CycleCalculator.buildStatusMessage("\n", l));
			}
			catch(Exception ex){
			}
		}
		else{
			timeText.setText("---- 年 -- 月 -- 日");
			dayCountText.setText("已服用0天\n再坚持服用60天就能备孕啦！");
		}
	}
	
	public String[] getData(){
		if (confirmed){
			return dataValues;
		}
		else{
			return null;
		}
	}

	/**
	 * Flipping starts only when the popup is shown through this overload.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		this.flipper.startFlipping();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takecomplete: {
			// Turns the shown "yyyy年MM月dd日" text back into "yyyy-MM-dd". The placeholder becomes
			// "---- - -- - -- ", which is only blanks once the dashes are removed, so it counts as
			// no date and triggers the prompt.
			String sSelday=this.timeText.getText().toString()
					.replace("年", "-").replace("月", "-").replace("日", "");
			sSelday=sSelday.replace("-", "").trim().equals("")?null:sSelday;
			if(sSelday==null){
				DialogUtils.showMessage(activity, "请先选择服用日期");
				return;
			}
			// The chosen date is turned into an integer and checked against the current time in
			// seconds, so a future start date is refused. The value then replaces element 1, so
			// setData must have been called first.
			Integer i = DateUtils.parseDateAsInt(sSelday,null);
			if(i>DateUtils.nowSeconds()){
				DialogUtils.showMessage(activity, "开始服用时间不可能大于当前时间");
				return;
			}
			dataValues[1]=String.valueOf(i);
			confirmed=true;
			dismiss();
			break;
		}
		case R.id.takelketime:
			if (datePicker == null) {
				String sSelday=this.timeText.getText().toString()
						.replace("年", "-").replace("月", "-").replace("日", "");
				sSelday=sSelday.replace("-", "").trim().equals("")?null:sSelday;
				// The picker starts from the date shown, or from null while the placeholder is up,
				// and its callback updates the day count and the text that the complete button
				// later parses.
				datePicker = new DatePickerPopup(activity, sSelday, 5, 5);
				datePicker
						.setOnDateSelectedListener(new DatePickerPopup.DateSelectListener() {
							public void onDateSelected(String d) {
								String[] da=d.split("-");
								Integer i = DateUtils.parseDateAsInt(d,null);
								dayCountText.setText(CycleCalculator.buildStatusMessage(
										"\n", i));
								timeText.setText(da[0] + "年" + da[1] + "月" + da[2]
										+ "日");
							}
						});
			} else {
				String sSelday=this.timeText.getText().toString()
						.replace("年", "-").replace("月", "-").replace("日", "");
				sSelday=sSelday.replace("-", "").trim().equals("")?null:sSelday;
				// A reused picker is moved to the date shown, but only when there is a real date.
				if (sSelday != null && !sSelday.equals("")) {
					datePicker.setDate(sSelday);
				}
			}
			datePicker.showAtLocation(this.anchorView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.takelkeclose:
			dismiss();
			break;
		default:
			dismiss();
			break;
		}
	}

	@Override
	public void dismiss() {
		datePicker = null;
		super.dismiss();
	}
}
