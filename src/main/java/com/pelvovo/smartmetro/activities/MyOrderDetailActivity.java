/*
 * Shows one order's details and lets the user pay for it, delete it or ask for after-sales
 * service. onCreate binds the views. initData then reads the order ids and business type from the
 * launching Intent and runs GetOrderTask. onGetOrder fills the screen and uses the order status to
 * pick the progress step, the visible buttons and their click handlers. Alipay payment runs on two
 * background threads that report through mHandler: an account check first, then the pay call, and
 * a successful pay reloads the order. WeChat payment fetches a prepay id, then onGetWechatPay
 * builds and signs a PayReq and sends it through the shared IWXAPI; both payment paths read
 * PaySumOrderID, subject and totalPrice, so the order must be loaded first.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.task.DeleteOrderTask;
import com.pelvovo.smartmetro.task.GetOrderTask;
import com.pelvovo.smartmetro.task.GetWechatPayTask;
import com.pelvovo.smartmetro.util.PayUtils;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.alipay.PayResult;
import com.pelvovo.smartmetro.wxapi.WXPayUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyOrderDetailActivity extends BaseActivity implements GetOrderTask.OnGetOrder,
		GetWechatPayTask.OnGetWechatPayListener, DeleteOrderTask.DeleteOrderListener {

	/**
	 * UI
	 */
	private TextView tv_payMethod;// 付款方式
	private TextView tv_createTime;// 创建时间
	private LinearLayout ll_createsingleorder_alipay;// 支付宝支付
	private LinearLayout ll_createsingleorder_wechat;// 微信支付

	/**
	 * 支付宝常量
	 */
	String PaySumOrderID;// 付款订单号
	/**
	 * Set by onGetOrder to the name of the first entry in goodList, then appended after
	 * PaySumOrderID to make the Alipay order title.
	 */
	String subject;// 付款主题
	/**
	 * Set by onGetOrder from the response's totalPrice. It is shown as the total, sent to Alipay
	 * and passed to the after-sales screen.
	 */
	String totalPrice;// 总的支付金额
	
	/**
	 * 获取微信预支付订单
	 */
	private final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);// 在微信中注册APPID
	private WXPayUtils wxPayUtils;// 微信支付的工具类
	/**
	 * 获取服务器参数
	 */
	private String sid;
	/**
	 * Taken from the Intent's orderid extra and sent to both GetOrderTask and DeleteOrderTask.
	 */
	private String oid;// 当前订单的编号
	
	/**
	 * Bound in setBusinessType, not initView. Its text at click time becomes the after-sales
	 * "type" extra.
	 */
	private TextView tv_orderlist_pname;// 商品价格标签
	private TextView tv_orderlist_detail_total;// 合计标签
	
	/**
	 * Gets a click handler only when the loaded order has status 500.
	 */
	private LinearLayout ll_myorderdelete;//  删除订单的点击响应控件


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_detail);

		// initView must come first, because the callback started by initData writes into the views
		// bound here.
		initView();
		initData();

	}

	/**
	 * PayTask calls block, so the account check runs on a new thread. The Boolean result is posted
	 * to mHandler as SDK_CHECK_FLAG, and the handler for that flag starts the real payment.
	 */
	private void CheckAlipay() {
		
		Runnable checkAlipayRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(MyOrderDetailActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask
						.checkAccountIfExist();
				// The result is boxed into msg.obj, because the handler runs on the main thread
				// and not on this worker.
				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkAlipayRunnable);
		checkThread.start();

		
	}
	
	/**
	 * 获取微信预支付订单
	 */
	private void CheckWechatpay() {
		
		// The answer comes back in onGetWechatPay. Integer.parseInt throws NumberFormatException
		// if PaySumOrderID is null or not numeric.
		GetWechatPayTask task = new GetWechatPayTask(this);
		task.setListener(this);
		task.execute(Integer.parseInt(PaySumOrderID));
	
	}
	
	/**
	 * 获取后台数据
	 */
	private void initData(){
		// Also called again after an Alipay success, so that the status shown reflects the
		// payment.
		Intent intent =getIntent();
		PaySumOrderID = intent.getStringExtra("orderSumID");// 订单号
		oid = intent.getStringExtra("orderid");
		// The businessType extra must be present, because setBusinessType calls equals on it.
		setBusinessType(intent.getStringExtra("businessType"));// 取订单的业务类型
		GetOrderTask task = new GetOrderTask(context);
		task.setListener(this);
		task.execute(oid);
	}
	/**
	 * 删除订单
	 */
	private void deleteOrder(){
		DeleteOrderTask task = new DeleteOrderTask(context);
		task.setListener(this);
		task.execute(oid);
	}

	private void initView() {
		View imgLeft = findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_header);
		tvTitle.setText("订单详情");

		tv_payMethod = (TextView) findViewById(R.id.tv_payMethod);
		ll_createsingleorder_alipay = (LinearLayout) findViewById(R.id.ll_createsingleorder_alipay);
		ll_createsingleorder_wechat = (LinearLayout) findViewById(R.id.ll_createsingleorder_wechat);
		ll_myorderdelete = (LinearLayout) findViewById(R.id.ll_myorderdelete);
		tv_createTime = (TextView) findViewById(R.id.tv_createTime);
	}

	/**
	 * Expects Integer values for code and status. The progress display has three steps: the bill,
	 * send and received icons, joined by lines v1 and v2, with captions tv1 to tv3. Each branch
	 * colours the steps up to the current one.
	 */
	@Override
	public void onGetOrder(final HashMap<String, Object> map) {

		if ((Integer) map.get("code") == 200) {
			int status = (Integer) map.get("status");
			/**
			 * 付款方式
			 */
			setPayMethod((String) map.get("payMethod"));
			/**
			 * 创建时间
			 */
			tv_createTime.setText((String) map.get("createTime"));

			View v1 = findViewById(R.id.v_myorderdetail_ontheway);// 横线
			View v2 = findViewById(R.id.v_myorderdetail_ok);// 横线
			ImageView ivsend = (ImageView) findViewById(R.id.iv_myorderdetail_send);// 订单送出
			ImageView ivbill = (ImageView) findViewById(R.id.iv_myorderdetail_bill);// 产生账单
			ImageView ivreceived = (ImageView) findViewById(R.id.iv_myorderdetail_received);// 订单完成

			final Button btn_request = (Button) findViewById(R.id.btn_request);// 售后申请
			// The after-sales button and the barcode start hidden, so only the branches that show
			// them make them visible. Statuses 10 and 500 leave both hidden.
			btn_request.setVisibility(View.GONE);
			TextView tv1 = (TextView) findViewById(R.id.tv_myorderdetail_1);
			TextView tv2 = (TextView) findViewById(R.id.tv_myorderdetail_2);
			TextView tv3 = (TextView) findViewById(R.id.tv_myorderdetail_3);

			ImageView ivBarCode = (ImageView) findViewById(R.id.iv_myorderdetail_barcode);
			ivBarCode.setVisibility(View.GONE);
			// The order of the branches matters. Status 10 is also below 25 and status 500 is also
			// at least 40, so the equality tests must run before the ranges. A status from 32 to
			// 39 matches no branch and keeps the layout's default look.
			if (status == 10) {// 代付款

				// Overwrites the text that setPayMethod set above, because an unpaid order has no
				// payment method.
				tv_payMethod.setText("未付款");
				ll_createsingleorder_alipay.setVisibility(View.VISIBLE);
				ll_createsingleorder_alipay
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 支付宝
								CheckAlipay();

							}
						});// 支付宝支付
				ll_createsingleorder_wechat.setVisibility(View.VISIBLE);
				ll_createsingleorder_wechat
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 微信支付
								CheckWechatpay();

							}
						});

				v1.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				v2.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				ivsend.setImageResource(R.drawable.order_detail_state2_def);
				ivreceived.setImageResource(R.drawable.order_detail_state3_def);

				tv1.setTextColor(getResources().getColor(R.color.text_gray_light));
				tv2.setTextColor(getResources().getColor(R.color.text_gray_light));
				tv3.setTextColor(getResources().getColor(R.color.text_gray_light));

				
			} else if(status==500){
				tv_payMethod.setText("订单取消");
				ll_myorderdelete.setOnClickListener(new View.OnClickListener() {
					

					@Override
					public void onClick(View v) {
						// 删除订单
						deleteOrder();

					}
				});
			}else if (status < 25) {// 待领取

				btn_request.setVisibility(View.VISIBLE);

				v1.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				v2.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				ivbill.setImageResource(R.drawable.order_detail_state1_cur);
				ivsend.setImageResource(R.drawable.order_detail_state2_def);
				ivreceived.setImageResource(R.drawable.order_detail_state3_def);

				tv1.setTextColor(getResources().getColor(R.color.text_blue));
				tv2.setTextColor(getResources().getColor(R.color.text_gray_light));
				tv3.setTextColor(getResources().getColor(R.color.text_gray_light));

			} else if (status >= 25 && status < 31) {// 待配送
				btn_request.setVisibility(View.VISIBLE);
				v1.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				v2.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				ivbill.setImageResource(R.drawable.order_detail_state1_cur);
				ivsend.setImageResource(R.drawable.order_detail_state2_def);
				ivreceived.setImageResource(R.drawable.order_detail_state3_def);

				tv1.setTextColor(getResources().getColor(R.color.text_black));
				tv2.setTextColor(getResources().getColor(R.color.text_gray_light));
				tv3.setTextColor(getResources().getColor(R.color.text_gray_light));

			} else if (status == 31) {// 待提货
				btn_request.setVisibility(View.VISIBLE);
				v1.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				v2.setBackgroundColor(getResources().getColor(
						R.color.default_image_bg));
				ivbill.setImageResource(R.drawable.order_detail_state1_cur);
				ivsend.setImageResource(R.drawable.order_detail_state2_cur);
				ivreceived.setImageResource(R.drawable.order_detail_state3_def);

				tv1.setTextColor(getResources().getColor(R.color.text_black));
				tv2.setTextColor(getResources().getColor(R.color.text_blue));
				tv3.setTextColor(getResources().getColor(R.color.text_gray_light));
				ivBarCode.setVisibility(View.VISIBLE);

				// The barcode image is loaded only for status 31, the one branch that shows
				// ivBarCode.
				imageLoader
						.displayImage(map.get("barcode").toString(), ivBarCode,
								displayImageOptions);

			} else if (status >= 40) {// 已完成
				btn_request.setVisibility(View.VISIBLE);
				v1.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				v2.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				ivbill.setImageResource(R.drawable.order_detail_state1_cur);
				ivsend.setImageResource(R.drawable.order_detail_state2_cur);
				ivreceived.setImageResource(R.drawable.order_detail_state3_cur);

				tv1.setTextColor(getResources().getColor(R.color.text_black));
				tv2.setTextColor(getResources().getColor(R.color.text_black));
				tv3.setTextColor(getResources().getColor(R.color.text_blue));

			}

			// Only the first goodList entry is displayed and used for the Alipay title and the
			// after-sales extras. An empty list throws IndexOutOfBoundsException here.
			HashMap<String, Object> good = ((List<HashMap<String, Object>>) map
					.get("goodList")).get(0);

			/**
			 * 支付宝
			 */
			subject = good.get("name").toString();
			totalPrice = (String) map.get("totalPrice");

			imageLoader.displayImage(good.get("picture").toString(),
					(ImageView) findViewById(R.id.iv_orderlist_image),
					displayImageOptions);
			((TextView) findViewById(R.id.tv_orderlist_name)).setText(good.get(
					"name").toString());
			((TextView) findViewById(R.id.tv_orderlist_price)).setText(good.get(
					"price").toString());
			((TextView) findViewById(R.id.tv_orderlist_count)).setText(good.get(
					"count").toString());
			((TextView) findViewById(R.id.tv_myorderdetail_number)).setText(map.get("orderCode").toString());

			TextView tvAddName = (TextView) findViewById(R.id.tv_myorderdetail_addname);
			TextView tvAddress = (TextView) findViewById(R.id.tv_myorderdetail_address);

			TextView tvTotal = (TextView) findViewById(R.id.tv_myorderdetail_total);
			tvTotal.setText(totalPrice);
			// A positive bySelfPOI marks a self-pickup order, and its id is kept as the tag on
			// tvAddName. The sendMethod check below can overwrite both texts.
			if ((Integer) map.get("bySelfPOI") > 0) {
				tvAddName.setTag(map.get("bySelfPOI"));
				tvAddName.setText("自提-" + map.get("bySelfName").toString());
				tvAddress.setText(map.get("bySelfAddress").toString());
			}

			//取到详细的数据
			JSONObject object = null;
			try {
				object = new JSONObject(map.get("address")
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//判断订单的类型 1快递 4智能柜
			if (map.get("sendMethod").equals("1")) {
			 tvAddName.setText("快递-"+object.optString("RevName")+object.optString("Telephone"));
			 tvAddress.setText(object.optString("DetailAddress"));// 详细地址
			}else if(map.get("sendMethod").equals("4")){
				tvAddName.setText("智能柜-"+object.optString("Telephone"));
				 tvAddress.setText(object.optString("DetailAddress"));// 详细地址
			}

			// The listener captures map and good from this response. A later reload installs a new
			// listener with the new values.
			btn_request.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							SaleApplicationActivity.class);
					intent.putExtra("OrderID", map.get("orderID").toString());
					
					intent.putExtra("totalPrice", totalPrice);
					
					intent.putExtra("orderCode", map.get("orderCode").toString());
					

					intent.putExtra("picture", good.get("picture").toString());
					intent.putExtra("name", good.get("name").toString());
					intent.putExtra("price", good.get("price").toString());
					intent.putExtra("count", good.get("count").toString());
					intent.putExtra("type", tv_orderlist_pname.getText().toString());// 订单的类型 产品还是服务
					intent.putExtra("goodid", good.get("id").toString());
					startActivity(intent);

				}
			});

		} else {
			// A failure shows the server message only when it is not empty.
			if (!"".equals(map.get("message").toString())) {
				ToastUtils.showToast(context, map.get("message").toString());
			}
		}
		// Reached on both success and failure, so the spinner always goes away.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}

	/**
	 * "1" means Alipay, and any other value shows WeChat. A null payMethod throws.
	 */
	private void setPayMethod(String payMethod) {
		if (payMethod.equals("1")) {
			tv_payMethod.setText("支付宝支付");
		} else {
			tv_payMethod.setText("微信支付");
		}

	}
	
	/**
	 * Only business types 2, 4 and 8 replace the labels with price wording. Other types keep the
	 * layout's text.
	 */
	private void setBusinessType(String businessType) {
		tv_orderlist_pname = (TextView) findViewById(R.id.tv_orderlist_pname);
		tv_orderlist_detail_total = (TextView) findViewById(R.id.tv_orderlist_detail_total);
		
		if (businessType.equals("2") || businessType.equals("4") || businessType.equals("8") ) {// 这些业务类型显示价格标签
			tv_orderlist_pname.setText("价格：");
			tv_orderlist_detail_total.setText("合计价格：");
		}
	}
	
	/**
	 * The what codes that tell the two Alipay worker results apart in mHandler.
	 */
	private static final int SDK_PAY_FLAG = 12001;
	private static final int SDK_CHECK_FLAG = 12002;

	/**
	 * Built on the main thread when the activity is created, so handleMessage runs on the UI
	 * thread and may touch views. Both Alipay workers post here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtils.showToast(context, "支付成功");
					initData();
					ll_createsingleorder_alipay.setVisibility(View.GONE);
					ll_createsingleorder_wechat.setVisibility(View.GONE);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.showToast(context, "支付结果确认中");

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						ToastUtils.showToast(context, "支付失败");

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {

				// Builds the signed-order string from the notify URL, PaySumOrderID, the order
				// title, a body text and totalPrice. It is final so the worker below can capture
				// it.
				final String PayInfo = PayUtils
						.alipayInfo(
								"https://shop.example/PAY/Alipay/FinishAliPay",
								PaySumOrderID, PaySumOrderID + subject, "这是不错的内容", totalPrice
								);
				final Runnable alipayRunnable = new Runnable() {

					@Override
					public void run() {
						// PayTask.pay blocks while Alipay runs, so it is called on a new thread.
						// Its result string is posted back as SDK_PAY_FLAG.
						PayTask alipay = new PayTask(MyOrderDetailActivity.this);
						String result = alipay.pay(PayInfo);
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};

				Thread alipayThread = new Thread(alipayRunnable);
				alipayThread.start();
			}
			default:
				break;
			}
		};
	};

	/**
	 * A success only shows a toast. The activity stays open and the view is not reloaded.
	 */
	@Override
	public void onDeleteOrder(HashMap<String, Object> map) {
		if ((Integer) map.get("code") == 200) {
			ToastUtils.showToast(this, "删除成功");
		} else {
			ShowTip(map.get("message").toString());
		}
	}

	@Override
	public void onGetWechatPay(HashMap<String, Object> map) {
		// An empty map is ignored without any message.
		if (!map.isEmpty()) {

			if ((Integer) map.get("code") == 200) {
				String prepayid=map.get("prepayID").toString();
				wxPayUtils = new WXPayUtils();
				final PayReq req = new PayReq();
				req.appId = "YOUR_WECHAT_APP_ID";
				req.prepayId = prepayid;
				// The timestamp and nonce come fresh from WXPayUtils for each request, and both
				// are also part of the signed fields below.
				req.timeStamp = String.valueOf(wxPayUtils.genTimeStamp());
				req.nonceStr = wxPayUtils.genNonceStr();
				req.partnerId = "YOUR_WECHAT_PARTNER_ID";
				req.packageValue = "Sign=WXPay";

				// Holds the same six values as req, with keys in alphabetical order. genAppSign
				// turns them into req.sign, so any change to a req field made after this point
				// would not be covered by the signature.
				List<NameValuePair> signParams = new LinkedList<NameValuePair>();
				signParams.add(new BasicNameValuePair("appid", req.appId));
				signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
				signParams.add(new BasicNameValuePair("package", req.packageValue));
				signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
				signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
				signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
				req.sign = wxPayUtils.genAppSign(signParams);

				// Registers the app id and hands the signed request to WeChat.
				api.registerApp("YOUR_WECHAT_APP_ID");
				api.sendReq(req);
			} else {
				String msg = (String) map.get("message");
				ToastUtils.showToast(context, msg);
			}
		}

	}
}
