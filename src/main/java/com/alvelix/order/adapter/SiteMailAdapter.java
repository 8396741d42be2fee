package com.alvelix.order.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.util.MailItem;

import java.util.ArrayList;

public class SiteMailAdapter extends BaseAdapter {
	
	// private instance variables
	private Activity activity;
	private ArrayList<MailItem> items;
	
	// default constructor
	public SiteMailAdapter() {
		super();
	}
	
	// define constructor with arguments
	public SiteMailAdapter(Activity activity, ArrayList<MailItem> items) {
		this.activity = activity;
		this.items = items;
	}

	// function to return list item view
	public View getView(int position, View convertview, ViewGroup parent) {
		// A recycled view already carries its holder as tag, so only new views are inflated.
		View itemview = convertview;
		SiteMailViewHolder holder;
				
		// check whether to inflate the item view
		if(convertview == null) {
			
			// inflate the item view
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemview = inflater.inflate(R.layout.sitemail_list_item, null);
			
			// create view holder
			holder = new SiteMailViewHolder();
			holder.title = itemview.findViewById(R.id.title);
			holder.addTime = itemview.findViewById(R.id.add_time);
			
			// set holder as tag
			itemview.setTag(holder);
			
		}else {
			
			// use view holder
			holder = (SiteMailViewHolder) convertview.getTag();
		}
		
		// set values to item view
		holder.title.setText(items.get(position).getTitle().toString());
		holder.addTime.setText(items.get(position).getAddTime().toString());
		// isRead, title and add time must not be null. "1" marks a read mail with a lighter title,
		// and anything else is grey. Both branches set the colour because recycled rows keep the
		// previous one.
		if(items.get(position).getIsRead().toString().equals("1")) {
			holder.title.setTextColor(Color.rgb(208, 192, 193));
		} else {
			holder.title.setTextColor(Color.rgb(128, 128, 128));
		}
		
		// return the item view
		return itemview;
	}

	// function to return number of items
	public int getCount() {
		return items.size();
	}

	// function to return an item
	public Object getItem(int position) {
		return items.get(position);
	}

	// function to return an id of an item
	public long getItemId(int position) {
		// Ids are positions, so they change when items are inserted or removed.
		return position;
	}
	
	// define a view holder for site mail
	static class SiteMailViewHolder {
		public TextView title;
		public TextView addTime;
	}
}
