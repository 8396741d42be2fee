/*
 * Lists Area options as radio rows in a full-width popup and reports the key and value of the row
 * the user taps. buildItems creates one RadioItemView per entry and pre-checks each entry whose
 * key equals the given data. A tap stores that row's key and value and notifies the listener. It
 * then re-checks the rows so only those with a matching key stay checked, and dismisses the popup.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.alvelix.lke.R;
import com.alvelix.lke.util.Area;

public class OptionPopup extends PopupWindow{
	private View contentView;
	private LinearLayout itemsView; 
	private Activity activity;
	private OnItemSelectedListener listener;
	/**
	 * Stay empty until a row is tapped.
	 */
	private String key="",value="";//default value
	private ViewFlipper flipper;
	
	public OptionPopup(Activity mActivity,Area[] area,String data) {
		super(mActivity);
		activity=mActivity;
		buildItems(area,data);
	}
	
	private void buildItems(Area[] area,String data){		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.select_radio, null);
		flipper = new ViewFlipper(activity);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		itemsView=contentView.findViewById(R.id.radiobox);		
		Context context=activity.getBaseContext();
		for(int i=0;i<area.length;i++){
			boolean issel=false;
			// data must not be null, since equals is called on it; an empty string checks no row,
			// and duplicate keys matching data all start checked.
			if(!data.equals("")){
				if(area[i].getKey().equals(data))
					issel=true;
			}				
				
			addItem(area[i],context,issel);
		}			
		flipper.addView(contentView);
		flipper.setFlipInterval(100*60000);		
		setContentView(flipper);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.update();
	}
	
	@Override
	public void showAtLocation (View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		flipper.startFlipping();
	}	
	
	private void addItem(final Area area,Context context,boolean isdetected){
		final RadioItemView item=new RadioItemView(context,area,isdetected);
		itemsView.addView(item);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			  
				// The listener is called before the checks are refreshed and before the popup
				// closes.
				key=item.getKey();
				value=item.getValue();
				notifyListener();
				refreshChecks();
				dismissPopup();
			}
		});
		
	}
	
	
	private void dismissPopup(){
		this.dismiss();
	}
	
	private void refreshChecks(){
		for(int j=0;j<itemsView.getChildCount();j++){
			// Every child is cast to RadioItemView, so radiobox must hold only rows added by
			// addItem.
			RadioItemView child=(RadioItemView)itemsView.getChildAt(j);
			if(child.getKey().equals(key)){
				child.setStatus(true);								
			}else
				child.setStatus(false);
		}
		
	}
	
	public interface OnItemSelectedListener {
		void onItemSelected(String 	key,String data);
	}
	
	public void setListener(OnItemSelectedListener listener){
		this.listener=listener;
	}
	
	private void notifyListener(){
		if(listener!=null)
			listener.onItemSelected(key,value);	
		
	}
	
	

}
