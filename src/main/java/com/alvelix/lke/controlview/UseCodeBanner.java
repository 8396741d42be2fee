/*
 * Shows a red banner under the toolbar that opens a use-code popup when tapped and hides itself
 * once that popup reports the code verified. The popup is created on the first tap and reused
 * after that, and its dismiss handler is the only place where verified changes: it hides the
 * banner on success or clears the popup on failure, then tells the listener either way.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;

public class UseCodeBanner extends LinearLayout {

	private UseCodePopup useCodePopup;
	/**
	 * Holds the result of the most recent popup dismissal and is passed to the change listener.
	 */
	private boolean verified = false;
	private Activity activity;
	private Context context;
	private View anchorView;
	private OnUseCodeChangeListener changeListener;
	
	public interface OnUseCodeChangeListener{
		void onChanged(boolean verified);
	}

	public UseCodeBanner(Activity activity, Context context, View anchorView) {
		super(context);
		this.activity = activity;
		this.context = context;
		this.anchorView = anchorView;
		this.initViews();
	}

	private void initViews() {
		// These are RelativeLayout params, so the banner must sit in a RelativeLayout that
		// contains a view with the toolbar id.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
		this.setLayoutParams(lp);
		this.setPadding(0, 12, 0, 12);
		this.setBackgroundColor(Color.rgb(248, 7, 14));
		TextView tv = new TextView(this.context);
		tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.dimen_28_dip));
		this.addView(tv);
		SpannableString ss = new SpannableString(
				"禾安达助孕神器仅供本店客户使用，请输入使用码>>");
		// Colour and underline cover characters 16 to 23 of the text, the closing prompt, so that
		// part reads as a link.
		ss.setSpan(new ForegroundColorSpan(Color.rgb(255, 194, 8)), 16, 24,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new UnderlineSpan(), 16, 24,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		tv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (useCodePopup == null) {
					useCodePopup = new UseCodePopup(activity);
					useCodePopup
							.setOnDismissListener(new PopupWindow.OnDismissListener() {

								public void onDismiss() {
									// cancelAll is called with the "CheckUseCode" tag on every
									// dismissal, before the popup's verified state is read.
									ApplicationController.getInstance().cancelAll((Object) "CheckUseCode");
									if (useCodePopup.isVerified()) {
										verified = true;
										hideBanner();
									} else {
										verified = false;
										useCodePopup.clear();
									}
									notifyChange();
								}
							});
				}
				useCodePopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
			}
		});
	}
	
	private void hideBanner(){
		this.setVisibility(View.GONE);
	}
	
	public void setOnChangeListener(OnUseCodeChangeListener onChangeListener){
		this.changeListener=onChangeListener;
	}
	
	private void notifyChange(){
		if (this.changeListener!=null){
			this.changeListener.onChanged(this.verified);
		}
	}

}
