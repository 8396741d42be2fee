package com.alvelix.order.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.util.TextFields;
import com.alvelix.lke.widget.CircleNetworkImage;

import java.util.ArrayList;

/**
 * Shows TextFields rows in babyres_list_item, reusing rows through BabyResViewHolder.
 */
public class BabyResAdapter extends BaseAdapter {
	// private instance variables
	private Activity activity;
	private ArrayList<TextFields> items;
	private ImageLoader imageLoader = null;
	
	// default constructor
	public BabyResAdapter() {
		// Leaves activity and items null. getCount and getView need the two-argument constructor.
		super();
	}
	
	// define constructor with arguments
	public BabyResAdapter(Activity activity, ArrayList<TextFields> items) {
		this.activity = activity;
		this.items = items;
	}

	// function to return list item view
	public View getView(int position, View convertview, ViewGroup parent) {
		View itemview = convertview;
		BabyResViewHolder holder;
				
		// check whether to inflate the item view
		if(convertview == null) {
			
			// inflate the item view
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemview = inflater.inflate(R.layout.babyres_list_item, null);
			
			// create view holder
			holder = new BabyResViewHolder();
			holder.image = itemview.findViewById(R.id.res_image);
			holder.title = itemview.findViewById(R.id.res_title);
			holder.come = itemview.findViewById(R.id.res_come);
			holder.popNum = itemview.findViewById(R.id.res_popnum);
			
			// set holder as tag
			itemview.setTag(holder);
			
		} else {
			
			// use view holder
			holder = (BabyResViewHolder) convertview.getTag();
		}
		
		// check whether image loader was initialed
		if(imageLoader == null) {
			// The loader is fetched from the application on the first bind and reused for every
			// row.
			imageLoader = ApplicationController.getInstance().getImageLoader();
		}

		// load item image
		holder.image.setImageUrl(items.get(position).getHeadIco(), imageLoader);
		
		// set values to item view
		holder.title.setText(items.get(position).getTitle());
		holder.come.setText(items.get(position).getResCome());
		holder.popNum.setText(items.get(position).getPopNum());
		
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
	
	// define view holder
	static class BabyResViewHolder {
		public CircleNetworkImage image;
		public TextView title;
		public TextView come;
		public TextView popNum;
	}
}
