/*
 * Screen shown after an order is placed, or when an unpaid order is reopened, offering payment,
 * the order list, customer chat and a way home. onCreate reads a "downorder" flag and a serialized
 * order record from the intent; with no flag and an order present, it retitles itself as a payment
 * page and hides the success text. If the order can be paid, the pay button appears and, for pay
 * id "5", Alipay payment starts at once. ActionClickListener routes the buttons' clicks.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelix.lke.util.AlipayHelper;
import com.alvelix.lke.util.RecordInfo;
import com.alvelix.lke.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

public class OrderDoneActivity extends AppCompatActivity {
	
	/**
	 * True when opened straight after placing an order; it keeps the success text and also makes
	 * back presses do nothing.
	 */
	private boolean fromDownOrder = false;
	/**
	 * Order passed in as a Serializable extra; may be null, and every use checks for that.
	 */
	private RecordInfo orderInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		fromDownOrder = data.getBooleanExtra("downorder", false);
		orderInfo = (RecordInfo) data.getSerializableExtra("orderInfo");
		setContentView(R.layout.activity_orderdone);
		
		Toolbar buyToolBar = findViewById(R.id.toolbar);
		buyToolBar.setTitle("");
		setSupportActionBar(buyToolBar);
		StatusBarUtil.setStatusBarColor(this, Color.rgb(0xff, 0x87, 0x9a));
		
		if (!fromDownOrder && orderInfo!=null) {
			TextView orderbuysucc = findViewById(R.id.orderbuysucc);
			orderbuysucc.setVisibility(View.GONE);
			TextView bartitle = findViewById(R.id.bartitle);
			bartitle.setText("支付订单");
		}
		
		ImageView myorderBtn = findViewById(R.id.myorder);
		myorderBtn.setOnClickListener(new ActionClickListener());
		
		ImageView cuscallBtn = findViewById(R.id.callcus);
		cuscallBtn.setOnClickListener(new ActionClickListener());
		
		ImageView backindex = findViewById(R.id.backindex);
		backindex.setOnClickListener(new ActionClickListener());
		
		ImageView btnpay = findViewById(R.id.btnpay);
		btnpay.setOnClickListener(new ActionClickListener());
		
		// can_pay "1" shows the pay button. Payment starts at once only when the pay id is "5"
		// (Alipay), with the order's Alipay payment data.
		if(orderInfo!=null && orderInfo.getCanPay().equals("1")){
			btnpay.setVisibility(View.VISIBLE);
			if(orderInfo.getPayId().equals("5")){
				this.startPayment(orderInfo.getAlipayPayInfo());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OrderDoneActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OrderDoneActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		// After placing an order the back key is ignored, so the user leaves only through the
		// screen's buttons.
		if (fromDownOrder) return;
		Intent intent = new Intent();
		intent.putExtra("comefrom","OrderDoneActivity");
		// Opens the order list, clearing activities above it if it is already in the task, and
		// marks the caller as OrderDoneActivity.
		intent.setClass(OrderDoneActivity.this, MyOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		OrderDoneActivity.this.finish();
	}
	
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	/**
	 * 事件监听处理器
	 */
	class ActionClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View clickItem) {
			switch (clickItem.getId()) {
			case R.id.backindex:
				Intent intent = new Intent();
				intent.setClass(OrderDoneActivity.this, MainActivityPager.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				OrderDoneActivity.this.startActivity(intent);
				OrderDoneActivity.this.finish();
				break;
			case R.id.myorder:
				Intent myOrderIntent = new Intent();
				myOrderIntent.putExtra("comefrom","OrderDoneActivity");
				myOrderIntent.setClass(OrderDoneActivity.this, MyOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				OrderDoneActivity.this.startActivity(myOrderIntent);
				OrderDoneActivity.this.finish();
				break;
			case R.id.callcus:
				// initAndStartChat reports failure by returning false, which is turned into a
				// toast.
				if (!ApplicationController.getInstance().initAndStartChat()) {
					Toast.makeText(OrderDoneActivity.this, "启动聊天窗口失败", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btnpay:
				if(orderInfo!=null){
					// Only orders whose pay id is "5" (Alipay) can be paid here; any other value gets
					// an upgrade prompt instead.
					if(orderInfo.getPayId().equals("5")){
						startPayment(orderInfo.getAlipayPayInfo());
					}else{
						Toast.makeText(OrderDoneActivity.this, "该版本不支持,请升级", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(OrderDoneActivity.this, "订单数据为NULL", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		
	}
	/**
	 * The parameter shadows the orderInfo field; it carries the order's Alipay payment string,
	 * which AlipayHelper.pay2 receives unchanged.
	 */
	public void startPayment(String orderInfo){
		new AlipayHelper(OrderDoneActivity.this).pay2(orderInfo);
	}
}
