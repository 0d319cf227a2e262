/*
 * Runs an Alipay payment for an order whose details arrive as intent extras, then reacts to the
 * outcome. onCreate builds a main-thread Handler, reads the extras and starts a worker that checks
 * for an Alipay account. That worker posts message 12002, on which the handler builds the order
 * string and starts a second worker running PayTask.pay. The second worker posts 12001 with the
 * raw result, which the handler maps to a toast and, on success, may use to open a ticket page
 * named by MyApplication.AliPaysuccess_Goto.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.util.PayUtils;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.alipay.PayResult;

public class AlipayFromHtmlActivity extends BaseActivity
{
	private String notify_url;
	private String orderID;
	private String subject;
	private String body;
	private String price;
	/**
	 * Created in onCreate on the main thread, so both worker threads use it to hand their results
	 * back to the UI thread.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_single_order);
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what)
				{
					default:
						return;
					case 12001:	// payment result
						PayResult payResult = new PayResult((String)msg.obj);
						payResult.getResult();
						String resultStatus = payResult.getResultStatus();
						// Status 9000 counts as paid and 8000 as still being confirmed; any other
						// status, including null, falls through to the failure toast.
						if(TextUtils.equals(resultStatus, "9000"))
						{
							ToastUtils.showToast(context, "支付成功");
							if(MyApplication.AliPaysuccess_Goto != null && !"".equals(MyApplication.AliPaysuccess_Goto) && MyApplication.AliPaysuccess_Goto.endsWith("!"))
							{
								MyApplication.AliPaysuccess_Goto = MyApplication.AliPaysuccess_Goto.substring(0, MyApplication.AliPaysuccess_Goto.length() - 1);
								Intent intent = new Intent(AlipayFromHtmlActivity.this, ItvmTicketActivity.class);
								SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
								shared.getString("uid", "");
								String orderCode = shared.getString("orderCode", "");
								String Path = Environment.getDataDirectory().getPath();
								Path = Path + "/data/" + getPackageName() + "/SmartMetro/assets/";
								intent.putExtra("url", "file://" + Path + MyApplication.AliPaysuccess_Goto + orderCode);
								startActivity(intent);
							}
							// Cleared after every successful payment, whether or not a page was
							// opened, so a later payment does not reuse the same target.
							MyApplication.AliPaysuccess_Goto = "";
							break;
						}
						if(TextUtils.equals(resultStatus, "8000"))
						{
							ToastUtils.showToast(context, "支付结果确认中");
							break;
						}
						ToastUtils.showToast(context, "支付失败");
						break;
					
					case 12002:	// account check done, start payment
						// Built from the fields set by initData, which runs in onCreate before the
						// account check is started.
						String PayInfo = PayUtils.alipayInfo(notify_url, orderID, subject, body, price);
						Runnable payRunnable = new Runnable()
						{

							@Override
							public void run()
							{
								// PayTask.pay blocks until the payment finishes, so it runs off
								// the main thread and reports back through mHandler.
								PayTask alipay = new PayTask(AlipayFromHtmlActivity.this);
								String result = alipay.pay(PayInfo);
								Message msg = new Message();
								msg.what = 12001;
								msg.obj = result;
								
								mHandler.sendMessage(msg);
							}

						};
						Thread alipayThread = new Thread(payRunnable);
						alipayThread.start();
						break;
				}
			}

		};
		
		initData();
		CheckAlipay();
		finish();
	}
	
	private void initData()
	{
		Intent intent = getIntent();
		notify_url = intent.getStringExtra("notify_url");
		orderID = intent.getStringExtra("orderID");
		subject = intent.getStringExtra("subject");
		body = intent.getStringExtra("body");
		price = intent.getStringExtra("price");
	}
	
	private void CheckAlipay()
	{
		Runnable checkAlipayRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				PayTask payTask = new PayTask(AlipayFromHtmlActivity.this);
				boolean isExist = payTask.checkAccountIfExist();
				
				Message msg = new Message();
				msg.what = 12002;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
			
		};
		Thread checkThread = new Thread(checkAlipayRunnable);
		checkThread.start();
	}
}
