/*
 * Binds order records to rows showing add time, status, fees, five action buttons and a nested
 * list of goods. getView reuses a recycled row through its view holder and stores that holder in a
 * shared field. addItemViews then fills the goods list from the same field, so it must run right
 * after getView sets it. Each button click is forwarded to the OrderActionListener with the row,
 * position, the button's view id, order id and record.
 */
package com.alvelix.order.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.controlview.GoodsItemView;
import com.alvelix.lke.util.AccountInfo;
import com.alvelix.lke.util.RecordInfo;
import com.alvelix.lke.widget.OrderActionListener;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
	
	// private instance variables
	private Activity activity;
	private ArrayList<RecordInfo> items;
	/**
	 * Holds the holder of the row being bound; addItemViews reads it and each getView call
	 * overwrites it.
	 */
	private OrderViewHolder holder;
	private OrderActionListener listener;
	/**
	 * May be null from the constructor, in which case getView falls back to the application's
	 * loader.
	 */
	private ImageLoader imageLoader;
	
	// default constructor
	public OrderListAdapter() {
		super();
	}
	
	// define constructor with arguments
	public OrderListAdapter(Activity activity, ArrayList<RecordInfo> items, ImageLoader imageLoader, OrderActionListener listener) {
		this.activity = activity;
		this.items = items;
		this.imageLoader = imageLoader;
		this.listener = listener;
	}

	// function to return list item view
	public View getView(final int position, View convertview, ViewGroup parent) {
		final View itemview;
		final ViewGroup parentSub = parent;
		holder = null;
		
		// check whether to inflate the item view
		if(convertview == null) {
			
			// inflate the item view
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemview = inflater.inflate(R.layout.myorder_list_item, null);
			
			// create view holder
			holder = new OrderViewHolder();
			
			holder.addTime = itemview.findViewById(R.id.add_time_box);
			holder.statusName = itemview.findViewById(R.id.status_name_box);
			holder.orderFee = itemview.findViewById(R.id.order_fee_box);
			holder.twiceBuyButton = itemview.findViewById(R.id.twicebuybtn);
			holder.cancelButton = itemview.findViewById(R.id.cancelbtn);
			holder.logisticsButton = itemview.findViewById(R.id.logisticsbtn);
			holder.payButton = itemview.findViewById(R.id.paybtn);
			holder.shipButton = itemview.findViewById(R.id.shipbtn);
			holder.goodsList = itemview.findViewById(R.id.ordergoodslist);
			
			// set holder as tag
			itemview.setTag(holder);
			
		} else {
			
			// use view holder
			holder = (OrderViewHolder) convertview.getTag();
			// A recycled row keeps its holder in the tag set when it was first inflated.
			itemview = convertview;
		}
		
		// check whether image loader was initialed
		if(imageLoader == null) {
			imageLoader = ApplicationController.getInstance().getImageLoader();
		}
		
		// set values to item view
		holder.addTime.setText(items.get(position).getAddTime());
		holder.statusName.setText(items.get(position).getStatusName());
		String status = items.get(position).getStatus();
		// Status codes 2 to 5 each get their own colour, and any other code falls back to dark
		// grey. The colour is set on every bind because a recycled row keeps its previous one.
		if(status.equals("2")) {
			holder.statusName.setTextColor(Color.rgb(231, 4, 11));
		} else if(status.equals("3")) {
			holder.statusName.setTextColor(Color.rgb(51, 163, 226));
		} else if(status.equals("4")) {
			holder.statusName.setTextColor(Color.rgb(255, 120, 0));
		} else if(status.equals("5")) {
			holder.statusName.setTextColor(Color.rgb(66, 181, 0));
		} else {
			holder.statusName.setTextColor(Color.rgb(51, 51, 51));
		}
		// Fees are shown as the record gives them, with no formatting or rounding.
		holder.orderFee.setText("运费:" + items.get(position).getShippingFee() + "元，合计:￥" + items.get(position).getTotalFee() + "元");
		
		final RecordInfo item = items.get(position);
		final String orderId = item.getId();
		
		// twice buy button
		if(items.get(position).getTwiceBuy().equals("1")) {
			holder.twiceBuyButton.setVisibility(View.VISIBLE);
		} else {
			holder.twiceBuyButton.setVisibility(View.GONE);
		}
		// The listener receives the button's own view id and uses it to tell the five actions
		// apart.
		final int twiceBuyId = holder.twiceBuyButton.getId();
		// A new listener is attached on each bind, so a recycled row reports the current position,
		// order id and record, not the ones it was first built for.
		holder.twiceBuyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOrderAction(itemview, parentSub, position, twiceBuyId, orderId, item);
			}
		});
		
		// cancel button
		if(items.get(position).getCanCancel().equals("1")) {
			holder.cancelButton.setVisibility(View.VISIBLE);
		} else {
			holder.cancelButton.setVisibility(View.GONE);
		}
		final int cancelId = holder.cancelButton.getId();
		holder.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOrderAction(itemview, parentSub, position, cancelId, orderId, item);
			}
		});
		
		// logistics button
		if(items.get(position).getCanLogistics().equals("1")) {
			holder.logisticsButton.setVisibility(View.VISIBLE);
		} else {
			holder.logisticsButton.setVisibility(View.GONE);
		}
		final int logisticsId = holder.logisticsButton.getId();
		holder.logisticsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOrderAction(itemview, parentSub, position, logisticsId, orderId, item);
			}
		});
		
		// pay button
		if(items.get(position).getCanPay().equals("1")) {
			holder.payButton.setVisibility(View.VISIBLE);
		} else {
			holder.payButton.setVisibility(View.GONE);
		}
		final int payId = holder.payButton.getId();
		holder.payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOrderAction(itemview, parentSub, position, payId, orderId, item);
			}
		});
		
		// ship button
		if(items.get(position).getCanShip().equals("1")) {
			holder.shipButton.setVisibility(View.VISIBLE);
		} else {
			holder.shipButton.setVisibility(View.GONE);
		}
		final int shipId = holder.shipButton.getId();
		holder.shipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOrderAction(itemview, parentSub, position, shipId, orderId, item);
			}
		});
		
		// Runs after the holder field was set above, so the goods go into this row's list.
		addItemViews(items.get(position).getItems());
		
		// return the item view
		return itemview;
	}
	
	// private function to add goods items
	private void addItemViews(final AccountInfo[] goods) {
		GoodsItemView goodsView;
		View divider;
		
		// Clears goods left over from the record this row showed before it was recycled.
		holder.goodsList.removeAllViews();
		// Each goods entry is followed by a one-pixel divider, the last one included; an empty
		// array leaves the list empty.
		for(int i = 0;i < goods.length;i++) {
			goodsView = new GoodsItemView(activity, goods[i], imageLoader);
			
			// add to the list
			holder.goodsList.addView(goodsView);
			
			// add divider
			divider = new View(activity);
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
			divider.setBackgroundColor(Color.rgb(212, 208, 200));
			
			// add to the list
			holder.goodsList.addView(divider);
		}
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
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}
	
	// define view holder
	static class OrderViewHolder {
		public TextView addTime;
		public TextView statusName;
		public TextView orderFee;
		public ImageView twiceBuyButton;
		public ImageView cancelButton;
		public ImageView logisticsButton;
		public ImageView payButton;
		public ImageView shipButton;
		public LinearLayout goodsList;
	}
}
