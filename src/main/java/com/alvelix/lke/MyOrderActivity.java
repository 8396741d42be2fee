/*
 * Shows the user's orders ten at a time, loading the next page when the list is pulled from the
 * end, and lets each row cancel, confirm receipt, view logistics, pay through Alipay or buy the
 * same goods again. loadOrders requests the current page, and its callback appends parsed orders
 * to the shared orders list behind the adapter. It then posts a delayed message to handler, which
 * ends the pull indicator, may turn paging off and closes the first-load dialog. Cancel and
 * receipt go through a confirm dialog, then handleOperationResult, then updateOrderStatus, which
 * patches the row in place. When the first page fails, an error view with a reload action is
 * shown.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.alvelix.order.adapter.OrderListAdapter;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.controlview.WebLoadErrorView.OnReloadListener;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.network.ApiService.ApiCallback;
import com.alvelix.lke.util.AccountInfo;
import com.alvelix.lke.util.AlipayHelper;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.DialogUtils.ConfirmCallback;
import com.alvelix.lke.util.RecordInfo;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.alvelix.lke.widget.OrderActionListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends AppCompatActivity implements OrderActionListener {
	
	private ApiService orderApi;
	private PullToRefreshListView orderList;
	/**
	 * Backing list of the adapter: loadOrders appends to it, updateOrderStatus edits entries in
	 * place, and every row position handed to the action methods indexes into it.
	 */
	private ArrayList<RecordInfo> orders;
	private OrderListAdapter orderAdapter;
	private WebLoadErrorView errorView;
	/**
	 * True while the full-screen loading dialog from the first load or a reload is up; loadOrders
	 * also reads it to tell an empty first result from an empty later page, and handler clears it
	 * when it closes the dialog.
	 */
	private boolean showingProgress = false;
	private boolean refreshing = false;
	/**
	 * Next page to request, starting at 1; page 1 decides whether a failure shows the error view
	 * or only a toast.
	 */
	private int page = 1;
	private String comeFrom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		
		Toolbar buyToolBar = findViewById(R.id.toolbar);
		buyToolBar.setTitle("");
		setSupportActionBar(buyToolBar);
		StatusBarUtil.setStatusBarColor(this, Color.rgb(0xff, 0x87, 0x9a));
		
		buyToolBar.setNavigationIcon(R.mipmap.top_fanhui);
		buyToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		comeFrom = getIntent().getStringExtra("comefrom");
		
		initList();
	}
	
	/**
	 * 初始化列表数据
	 */
	private void initList() {
		orderApi = new ApiService();
		ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();
		orderList = findViewById(R.id.pull_refresh_list);
		ListView actualListView = orderList.getRefreshableView();
		orders = new ArrayList<RecordInfo>();
		orderAdapter = new OrderListAdapter(MyOrderActivity.this, orders, imageLoader, this);
		actualListView.setAdapter(orderAdapter);
		
		// Only pulling up at the bottom triggers a load; there is no pull-down refresh of the
		// whole list.
		orderList.setMode(Mode.PULL_FROM_END);
		orderList.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The refresh callback fires only on pull-from-end, so it only appends the next
				// page; the view is already refreshing when it calls back (until onRefreshComplete).
				if (refreshView.isRefreshing()) {
					refreshing = true;
					loadOrders();
				}
			}
		});
		
		// Set before the first request so the handler closes this dialog and an empty result is
		// shown as the no-orders image.
		showingProgress = true;
		ApplicationController.getInstance().showLoadingDialog(this, null);
		loadOrders();
	}
	
	@Override
	public void onOrderAction(View view, View parent, int position, int id, final String orderId, RecordInfo order) {
		switch (id) {
		case R.id.cancelbtn: // 取消订单
			cancelOrder(position, orderId);
			break;
			
		case R.id.shipbtn: // 确认收货
			confirmReceipt(position, orderId);
			break;
			
		case R.id.logisticsbtn: // 查看物流
			Intent logisticsIntent = new Intent();
			logisticsIntent.putExtra("order_id", orderId);
			logisticsIntent.setClass(MyOrderActivity.this, LogisticsActivity.class);
			startActivity(logisticsIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
			
		case R.id.paybtn:
			final HashMap<String, String> payparams = new HashMap<String, String>();
			payparams.put("order_id", order.getId());
			payparams.put("order_type", "0");
			ApplicationController.getInstance().showLoadingDialog(this, "正在处理...");
			// Fetches signed Alipay data for the order with order_type "0"; a non-empty "data"
			// string goes straight to AlipayHelper.pay2, anything else ends in a message dialog.
			orderApi.getAlipaySignaturesUrl(this, payparams, new ApiCallback() {
				@Override
				public void onResult(boolean status, String message, JSONObject response) {
					ApplicationController.getInstance().dismissProgress();
					boolean success = false;
					if (status) {
						try {
							if (response.getBoolean("Result")) {
								String data = null;
								try {
									data = response.getString("data");
								} catch (JSONException je) {}
								if (data != null && !data.equals("")) {
									new AlipayHelper(MyOrderActivity.this).pay2(data);
									success = true;
								} else {
									message = "支付数据为空";
								}
							} else {
								message = response.getString("MessageString");
							}
						} catch (JSONException je) {}
					}
					if (!success) {
						// With a failed request the callback's own message is shown, falling back
						// to the fixed text when it is null or empty.
						DialogUtils.showMessage(MyOrderActivity.this, (message == null || message.equals("")) ? "获取支付数据失败" : message);
					}
				}
			});
			break;
			
		case R.id.twicebuybtn:
			buyAgain(position, orderId);
			break;
		}
	}
	
	/**
	 * Rebuilds a cart from the order's items as
	 * {"cart":[{"goods_id","goods_number","spec_id"},...]}, URL-encodes it as UTF-8 and opens
	 * OrderActivity with it under "cartjson".
	 */
	private void buyAgain(int position, String orderId) {
		String cartJson = "";
		AccountInfo[] items = orders.get(position).getItems();
		try {
			JSONObject cartData = new JSONObject();
			JSONArray cart = new JSONArray();
			for (int i = 0; i < items.length; i++) {
				JSONObject goods = new JSONObject();
				goods.put("goods_id", items[i].getGoodsId());
				goods.put("goods_number", items[i].getGoodsNumber());
				goods.put("spec_id", items[i].getSpecId());
				cart.put(goods);
			}
			cartData.put("cart", cart);
			String rawJson = cartData.toString();
			cartJson = "";
			try {
				cartJson = URLEncoder.encode(new String(rawJson.getBytes(), "UTF-8"), "UTF-8");
			} catch (Exception e) {}
		} catch (JSONException e) {
			cartJson = "";
		}
		// A JSON or encoding failure leaves cartJson empty and stops here; an order with no items
		// still yields {"cart":[]} and goes on.
		if (cartJson == null || cartJson.equals("")) {
			DialogUtils.showMessage(MyOrderActivity.this, "找不到该订单商品");
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("cartjson", cartJson);
		intent.putExtra("comefrom", "MyOrderActivity");
		intent.setClass(this, OrderActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 取消订单
	 */
	private void cancelOrder(int position, String orderId) {
		// The trailing arguments orderId and the position string are the ones read back as
		// params[0] and params[1] when the user confirms.
		DialogUtils.showConfirmCancel(this, "确认要取消订单吗?", new ConfirmCallback() {
			@Override
			public void onConfirm(String btnTag, String... params) {
				if (btnTag == "confirm") {
					ApplicationController.getInstance().showLoadingDialog(MyOrderActivity.this, "正在处理...");
					// The second argument is sent as "orderId,position", for example "abc,3";
					// updateOrderStatus reads the position back from the echoed backdata.
					orderApi.cancelUuidOrder(MyOrderActivity.this, params[0], params[0] + "," + params[1], new ApiCallback() {
						@Override
						public void onResult(boolean status, String message, JSONObject response) {
							handleOperationResult(status, message, response, "取消订单失败");
						}
					});
				}
			}
		}, orderId, String.valueOf(position));
	}
	
	/**
	 * 确定收货
	 */
	private void confirmReceipt(int position, String orderId) {
		DialogUtils.showConfirmCancel(this, "确认收到货了吗?", new ConfirmCallback() {
			@Override
			public void onConfirm(String btnTag, String... params) {
				if (btnTag == "confirm") {
					ApplicationController.getInstance().showLoadingDialog(MyOrderActivity.this, "正在处理...");
					// Sends the same "orderId,position" backdata as cancelOrder so
					// updateOrderStatus can find the row.
					orderApi.receivedUuidOrder(MyOrderActivity.this, params[0], params[0] + "," + params[1], new ApiCallback() {
						@Override
						public void onResult(boolean status, String message, JSONObject response) {
							handleOperationResult(status, message, response, "收货确认失败");
						}
					});
				}
			}
		}, orderId, String.valueOf(position));
	}
	
	/**
	 * 处理操作结果
	 */
	private void handleOperationResult(boolean status, String message, JSONObject response, String errorMsg) {
		ApplicationController.getInstance().dismissProgress();
		if (status) {
			boolean success = false;
			try {
				if (response.getBoolean("Result")) {
					success = true;
				} else {
					message = response.getString("MessageString");
				}
			} catch (JSONException je) {}
			if (success) {
				updateOrderStatus(response);
			} else {
				DialogUtils.showMessage(MyOrderActivity.this, (message == null || message.equals("")) ? errorMsg : message);
			}
		}
	}
	
	/**
	 * 更新订单状态
	 */
	private void updateOrderStatus(JSONObject response) {
		try {
			JSONObject orderData = response.getJSONObject("data");
			String backData = response.getString("backdata");
			Integer position = Integer.valueOf(backData.split(",")[1]);
			orders.get(position).setStatus(orderData.getString("status"));
			orders.get(position).setStatusName(orderData.getString("status_name"));
			orders.get(position).setCanCancel(orderData.getString("can_cancel"));
			orders.get(position).setCanPay(orderData.getString("can_pay"));
			orders.get(position).setCanShip(orderData.getString("can_ship"));
			orders.get(position).setCanLogistics(orderData.getString("can_logistics"));
			orders.get(position).setTwiceBuy(orderData.getString("twice_buy"));
			orderAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	// 消息Handler
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 1) {
				// onRefreshComplete() is called on every outcome so the pull indicator always finishes.
				orderList.onRefreshComplete();
				if (refreshing) {
					refreshing = false;
				}
			} else {
				orderList.onRefreshComplete();
				// Codes 2 and 3 both turn pulling off, since no further page is expected.
				if (msg.what == 2 || msg.what == 3) {
					orderList.setMode(Mode.DISABLED);
					if (msg.what == 2) {
						Toast.makeText(MyOrderActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 3) {
						ImageView noOrderImage = findViewById(R.id.noorder);
						noOrderImage.setImageResource(R.mipmap.message_noorder);
						noOrderImage.setVisibility(View.VISIBLE);
					}
				} else {
					// A failure on page 1 also turns pulling off; the error view's reload turns it
					// back on.
					if (page == 1) {
						orderList.setMode(Mode.DISABLED);
					}
				}
			}
			// Guarded by the flag so the dialog is closed only once, after the first load or a
			// reload.
			if (showingProgress) {
				showingProgress = false;
				ApplicationController.getInstance().dismissProgress();
			}
		}
	};
	
	/**
	 * 加载订单数据
	 */
	private void loadOrders() {
		orderApi.uuidOrderList(this, page, 10, new ApiCallback() {
			@Override
			public void onResult(boolean status, String message, JSONObject response) {
				// Only a first-page load starts out as an error, so later-page failures just toast
				// while the first page's show the error view.
				boolean loadErr = (page == 1);
				if (status) {
					try {
						if (response.getBoolean("Result")) {
							JSONArray orderArray = response.getJSONArray("data");
							for (int i = 0; i < orderArray.length(); i++) {
								RecordInfo order = RequestHelper.parseOrder(orderArray.getJSONObject(i));
								if (order != null) {
									orders.add(order);
								}
							}
							// Example: the first load returns 0 rows, so code 3 is posted and page
							// stays 1; on a later page 0 rows post code 2 and page is still
							// incremented.
							if (showingProgress && orderArray.length() <= 0) { // 提示没有数据
								handler.sendMessageDelayed(handler.obtainMessage(3), 200);
							} else {
								orderAdapter.notifyDataSetChanged();
								handler.sendMessageDelayed(handler.obtainMessage((orderArray.length() > 0) ? 1 : 2), 200);
								page++;
							}
							loadErr = false;
						} else {
							handler.sendMessageDelayed(handler.obtainMessage(0), 200);
							if (page > 1) {
								Toast.makeText(MyOrderActivity.this, response.getString("MessageString"), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException je) {
						handler.sendMessageDelayed(handler.obtainMessage(0), 200);
						// Replaces the message so the error view shows the parse-failure text.
						message = "数据解释出错";
						if (page > 1) {
							Toast.makeText(MyOrderActivity.this, "数据解释出错", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					handler.sendMessageDelayed(handler.obtainMessage(0), 200);
					if (page > 1) {
						Toast.makeText(MyOrderActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
				if (loadErr) {
					showErrorView(true, message);
				} else {
					if (page == 1) {
						showErrorView(false, null);
					}
				}
			}
		});
	}
	
	/**
	 * 显示或隐藏数据异常视图
	 */
	private void showErrorView(boolean isShow, String err) {
		if (isShow) {
			if (errorView == null) {
				errorView = new WebLoadErrorView(this, false);
				((RelativeLayout) findViewById(R.id.root)).addView(errorView);
				errorView.setOnReLoadListener(new OnReloadListener() {
					@Override
					public void onReload() {
						errorView.showLoading();
						orderList.setMode(Mode.PULL_FROM_END);
						showingProgress = true;
						ApplicationController.getInstance().showLoadingDialog(MyOrderActivity.this, null);
						loadOrders();
					}
				});
			}
			// An empty or null err keeps whatever text the view already shows.
			if (err != null && !err.equals("")) {
				errorView.setErrText(err);
			}
			errorView.showError();
		} else {
			if (errorView != null) {
				((RelativeLayout) findViewById(R.id.root)).removeView(errorView);
				errorView.removeAllViews();
				errorView.release();
				// Cleared so the next error builds a fresh view.
				errorView = null;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyOrderActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyOrderActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels outstanding requests under these three tags when the screen is destroyed.
		ApplicationController.getInstance().cancelAllByTags(new String[] { "UuidOrderList", "CancelUuidOrder","ReceivedUuidOrder" });
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// CLEAR_TOP returns to an existing GoodsActivity in the task by removing the activities
		// above it.
		intent.setClass(this, GoodsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
}
