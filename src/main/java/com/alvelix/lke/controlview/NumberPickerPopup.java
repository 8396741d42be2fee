/*
 * Shows a single number wheel in a full-width popup and reports the chosen wheel item index when
 * the submit button is pressed. initView inflates the layout and wires the buttons. It also adds a
 * change listener that copies the wheel's current item into selectIndex, and wraps the content in
 * a ViewFlipper whose flipping starts when the popup is shown. Cancel only closes the popup.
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

public class NumberPickerPopup extends PopupWindow implements View.OnClickListener {
	private View contentView;
	private TextWheelAdapter adapter;
	private WheelView wheelView;
	private ImageView confirmView, cancelView;
	private NumberPickListener pickerListener;
	private String init;
	private Activity activity;
	private int minSelectedIndex=1,maxSelectedIndex=10;
	/**
	 * Updated only by wheel change events; until the first change it keeps its default of 0.
	 */
	private int selectIndex;	
	private ViewFlipper flipper;
	
	public NumberPickerPopup(Activity mActivity) {
		super(mActivity);
		activity=mActivity;
		initView();
	}
	
	private void initView(){
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.select_single, null);
		// 添加view
		flipper = new ViewFlipper(activity);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		wheelView=contentView.findViewById(R.id.selectview);
		confirmView = contentView.findViewById(R.id.submit);
		cancelView = contentView.findViewById(R.id.cancel);
		confirmView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateSelection(wheelView);
			}
		};
		// The wheel lists the numbers 1 to 10.
		adapter = new TextWheelAdapter(activity, 1, 10, 5,init);
		wheelView.setViewAdapter(adapter);
		wheelView.addChangedListener(wheelListener);
		
		flipper.addView(contentView);
		// 100 * 60000 ms is 100 minutes between flips of a one-child flipper.
		flipper.setFlipInterval(100*60000);		
		setContentView(flipper);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.update();
	}
	
	/**
	 * The listener receives this item index, not the number drawn at it.
	 */
	private void updateSelection(WheelView wheel){
		selectIndex=wheel.getCurrentItem();
	}
	
	@Override
	public void showAtLocation (View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		flipper.startFlipping();
	}
	
	// 单位处理
	private class TextWheelAdapter extends NumericWheelAdapter {
		int itemIndex;
		int selectedIndex;// current selectedIndex

		public TextWheelAdapter (Context context, int minValue, int maxValue, int currentValue, String textaddition) {
			super(context, minValue, maxValue, textaddition);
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
		// Only submit reports a value; both buttons dismiss the popup.
		if(v.getId()==R.id.submit)
			notifyListener();			
		dismiss();
	}
	
	public void setListener(NumberPickListener listener){
		pickerListener=listener;
	}
	 
	private void notifyListener(){
		// Without a listener the pick is dropped.
		if(pickerListener!=null)
			pickerListener.onValueSelected(selectIndex);		
	}
	
	public interface NumberPickListener{
		void onValueSelected(int index);
	}

}
