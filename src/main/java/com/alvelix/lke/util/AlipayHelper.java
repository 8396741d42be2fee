/*
 * Starts an Alipay payment on a worker thread and shows the outcome as a toast. pay2 runs the
 * blocking PayTask call away from the calling thread. It then posts the raw result string as
 * message 1 to a handler, which parses it with PayResult and picks the toast from its status.
 */
package com.alvelix.lke.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

public class AlipayHelper {
	
	private Context context;
	
	public AlipayHelper(Context context){
		this.context = context;
	}
	
	/**
	 * The handler is created during construction with no Looper argument, so it delivers to the
	 * thread that built the helper, and that thread needs a Looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				PayResult result = new PayResult((String) msg.obj);
				result.parse();
				String stat = result.getResultStatus();
				if(TextUtils.equals(stat, "9000")){
					Toast.makeText(AlipayHelper.this.context, "支付成功", Toast.LENGTH_SHORT).show();
				} else if(TextUtils.equals(stat, "8000")){
					Toast.makeText(AlipayHelper.this.context, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AlipayHelper.this.context, "支付失败,请重新支付", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	public void pay2(final String orderInfo){
		Runnable payRunnable = new Runnable(){
			public void run(){
				// The context is cast to Activity here, so the helper must be built with an
				// Activity.
				PayTask aliPay = new PayTask((Activity) AlipayHelper.this.context);
				String result = aliPay.pay(orderInfo, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				AlipayHelper.this.handler.sendMessage(msg);
			}
		};
		
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
}
